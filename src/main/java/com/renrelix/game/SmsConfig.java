/*
 * Holds SMS payment settings that loadConfig reads from "/bin/sms.txt" into static fields, and
 * builds message text and destination numbers in rotation. buildSmsText has two modes: mode 1
 * composes a code from a rotating prefix, gameId, channelId, model number and two-digit payment
 * fields, and mode 2 returns fixed commands in turn. A "/yicha.txt" file holding "command|phone"
 * forces mode 2 with one command and one number. Until loadConfig runs, buildSmsText and
 * nextPhoneNum return null.
 */
package com.renrelix.game;

public class SmsConfig {

    public static String addMenu;

    public static String addMenuLink;

    public static String[] logo;

    public static short[] logoTime;

    public static int[] logoBgColor;

    public static String aboutUs;

    public static String smsMsg;

    public static String channelId;

    public static byte price;

    public static byte sendTimes;

    /**
     * Appended to mode-1 text when loadSubChannels found its file.
     */
    static String subChannels;

    private static byte mode;

    private static String[] smsCommands;

    private static String[] smsPrefixes;

    private static String[] smsPhoneNums;

    /**
     * Shared by both modes; phoneIndex is separate, so texts and numbers rotate independently.
     */
    private static byte commandIndex;

    private static byte phoneIndex;

    private static String gameId;

    /**
     * -1 until loadConfig reads "maxPayTotal".
     */
    static int maxPayTotal = -1;

    static {
        // lookup table that is built but never read
        int[] table = {335, 366, 374, 392, 408, 0, 0, 0, 0, 333, 375, 381, 377, 376, 380, 0, 0, 0, 0, 334, 370, 372, 378,
                385, 352, 321, 397, 382, 0, 371, 386, 383, 0, 0, 0, 0, 0, 0, 0, 0, 0, 398, 367, 402, 403, 394, 406, 390,
                388, 409, 0};
    }

    /**
     * Mode-1 text is the prefix, "D", gameId, channelId, GameSettings.modelNo and "S", then a
     * two-digit value and a two-digit index. Value 5 at index 3 ends in "S0503"; values of 100 or
     * more print in full and widen the field. Returns null in any other mode or when the needed
     * list is missing.
     */
    public static String buildSmsText(int paymentPointIndex) {
        String smsContent = null;

        if (mode == 1 && smsPrefixes != null) {
            StringBuffer smsBuilder = new StringBuffer();
            // Keeps the index inside the list if the list is shorter than before.
            if (commandIndex >= smsPrefixes.length) {
                commandIndex = 0;
            }

            smsBuilder.append(smsPrefixes[commandIndex]);

            smsBuilder.append("D");
            smsBuilder.append(gameId);

            smsBuilder.append(channelId);

            smsBuilder.append(GameSettings.modelNo);

            smsBuilder.append("S");

            // two-digit fields: payment point value and payment point index
            if (SmsShop.serviceTable[paymentPointIndex][1] < 10) {
                smsBuilder.append("0" + SmsShop.serviceTable[paymentPointIndex][1]);
            } else {
                smsBuilder.append(SmsShop.serviceTable[paymentPointIndex][1]);
            }

            if (paymentPointIndex < 10) {
                smsBuilder.append("0" + paymentPointIndex);
            } else {
                smsBuilder.append(paymentPointIndex);
            }

            if (subChannels != null) {
                smsBuilder.append(subChannels);
            }

            smsContent = smsBuilder.toString();

            // Advances and wraps so the next call uses the next prefix.
            commandIndex++;
            if (commandIndex >= smsPrefixes.length) {
                commandIndex = 0;
            }

        } else if (mode == 2 && smsCommands != null) {
            if (commandIndex >= smsCommands.length) {
                commandIndex = 0;
            }
            smsContent = smsCommands[commandIndex];
            commandIndex++;
            if (commandIndex >= smsCommands.length) {
                commandIndex = 0;
            }
        }

        return smsContent;
    }

    public static void loadConfig() {
        String configText = ResourceUtil.loadTextAuto("/bin/sms.txt");

        addMenu = ResourceUtil.getValueByKey(configText, "addMenu");
        addMenuLink = ResourceUtil.getValueByKey(configText, "addMenuLink");
        logo = ResourceUtil.getStringArrayValue(configText, "logo");
        logoTime = ResourceUtil.parseShortArray(configText, "logoTime");
        logoBgColor = ResourceUtil.parseIntArray(configText, "logoBgColor");
        aboutUs = ResourceUtil.substringBetween(configText, "aboutus:", "aboutusEnd");

        mode = ResourceUtil.getByteValue(configText, "mode");
        smsCommands = ResourceUtil.getStringArrayValue(configText, "smsCommand");
        smsPrefixes = ResourceUtil.getStringArrayValue(configText, "smsPrefix");
        smsPhoneNums = ResourceUtil.getStringArrayValue(configText, "smsPhoneNum");
        ResourceUtil.getByteValue(configText, "smsCommandUseType");

        smsMsg = ResourceUtil.getValueByKey(configText, "smsMsg");

        gameId = ResourceUtil.getValueByKey(configText, "gameId");

        channelId = ResourceUtil.getValueByKey(configText, "channelId");

        price = ResourceUtil.getByteValue(configText, "price");
        sendTimes = ResourceUtil.getByteValue(configText, "sendTimes");
        // Zero or negative becomes 1.
        if (sendTimes <= 0) {
            sendTimes = 1;
        }
        maxPayTotal = ResourceUtil.getIntValue(configText, "maxPayTotal");

        ResourceUtil.getValueByKey(configText, "adMsg");
        ResourceUtil.getByteValue(configText, "needCount");
        ResourceUtil.isKeyNonZero(configText, "useFreeCode");
        ResourceUtil.getIntValue(configText, "smsNum");

        ResourceUtil.getValueByKey(configText, "CPID");
        ResourceUtil.getValueByKey(configText, "GAMEID");
        ResourceUtil.getValueByKey(configText, "channelCode");

        // an optional "command|phone" file switches to fixed-command mode
        String yichaText = ResourceUtil.loadText("/yicha.txt", false);
        // The yicha file must hold both parts; its one command and one number replace any lists
        // read from sms.txt.
        String[] commandParts = ResourceUtil.splitString(yichaText, "|");
        if (commandParts != null) {
            mode = 2;
            smsCommands = new String[1];
            smsPhoneNums = new String[1];
            smsCommands[0] = commandParts[0];
            smsPhoneNums[0] = commandParts[1];
        }
    }

    public static void loadSubChannels() {
        subChannels = ResourceUtil.loadText("/bin/subChannels.txt", false);
    }

    /**
     * Round robin: with three numbers, calls return entries 0, 1, 2, 0 and so on; returns null
     * when there is no list.
     */
    public static String nextPhoneNum() {
        String phoneNum = null;
        if (smsPhoneNums != null) {
            if (phoneIndex >= smsPhoneNums.length) {
                phoneIndex = 0;
            }
            phoneNum = smsPhoneNums[phoneIndex];
            phoneIndex++;
            if (phoneIndex >= smsPhoneNums.length) {
                phoneIndex = 0;
            }
        }
        return phoneNum;
    }
}
