package com.renrelix.game;

/**
 * Each action holds an array of raw key codes so several keys can trigger it; the arrays are
 * public and may be replaced at run time.
 */
public class KeyMap {

    /* Raw key codes of each control */
    public static short[] upKeys = {-1};
    public static short[] downKeys = {-2};
    public static short[] leftKeys = {-3};
    public static short[] rightKeys = {-4};
    public static short[] fireKeys = {-5};

    public static short[] softKeyLeft = {-6};    
    public static short[] softKeyRight = {-7};

    /* Raw key codes of the digits 0-9 */
    public static short[][] digitKeys = {{48},
        {49}, {50}, {51},
        {52}, {53}, {54},
        {55}, {56}, {57}};

    public static short[] starKeys = {42};

    public static short[] hashKeys = {35};

    /**
     * Action codes returned for the soft keys; they differ from every other code mapKeyToAction
     * returns.
     */
    public static short softKeyLeftCode = 998;

    public static short softKeyRightCode = 999;


    /**
     * Translates raw hardware keycodes into logical game actions.
     * Checks fire, directionals, soft keys, star, pound and numeric keys.
     * 
     * @param rawCode The platform-specific key code from the event handler.
     * @return Logical action code, or 0 if not assigned.
     */
    public static int mapKeyToAction( int rawCode) {
        // Check Fire key
        for (int i = 0; i < fireKeys.length; i++) {
            // The checks run in this order and the first match wins, so a code present in two
            // lists maps to the earlier action.
            if (rawCode == fireKeys[i])
                return 8;
        }
        
        // Check Up key
        for (int i = 0; i < upKeys.length; i++) {
            if (rawCode == upKeys[i])
                return 1;
        }

        // Check Down key
        for (int i = 0; i < downKeys.length; i++) {
            if (rawCode == downKeys[i])
                return 6;
        }

        // Check Left key
        for (int i = 0; i < leftKeys.length; i++) {
            if (rawCode == leftKeys[i])
                return 2;
        }

        // Check Right key
        for (int i = 0; i < rightKeys.length; i++) {
            if (rawCode == rightKeys[i])
                return 5;
        }

        // Check left soft key
        for (int i = 0; i < softKeyLeft.length; i++) {
            if (rawCode == softKeyLeft[i])
                return softKeyLeftCode;
        }
        
        // Check right soft key
        for (int i = 0; i < softKeyRight.length; i++) {
            if (rawCode == softKeyRight[i])
                return softKeyRightCode;
        }

        // Check Asterisk
        for (int i = 0; i < starKeys.length; i++) {
            // Star and hash return 42 and 35, the same values as their default raw codes.
            if (rawCode == starKeys[i])
                return 42;
        }
        
        // Check Pound sign
        for(int i = 0; i < hashKeys.length; i++) {
            if (rawCode == hashKeys[i])
                return 35;
        }

        // Check Numeric keys (0-9)
        for (int row = 0; row < digitKeys.length; row++) {
            for (int k = 0; k < digitKeys[row].length; k++) {
                // The remaining digits return 48 plus the digit, which equals their default raw
                // codes.
                if (digitKeys[row][k] == rawCode) {
                    // Digits 2, 4, 5, 6 and 8 act as up, left, fire, right and down
                    if (row == 0)
                        return 48;
                    if (row == 1)
                        return 49;
                    if (row == 2)
                        return 1;
                    if (row == 3)
                        return 51;
                    if (row == 4)
                        return 2;
                    if (row == 5)
                        return 8;
                    if (row == 6)
                        return 5;
                    if (row == 7)
                        return 55;
                    if (row == 8)
                        return 6;
                    if (row == 9)
                        return 57;
                }
            }
        }

        // Key not handled
        return 0;
    }
}
