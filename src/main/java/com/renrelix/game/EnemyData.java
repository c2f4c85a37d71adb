/*
 * Reads the enemy table from "/bin/enemy.txt" once into static arrays that all share one row
 * index, and maps an enemy id to that row index. load fills everything: the id, name and sub-name
 * of each row, a fixed block of integer stats, and optional comma-separated drop, skill and extra
 * lists. A list stays null when its column holds "-1" or "0". findIndexById scans the id list that
 * load builds, so it returns -1 until load has run.
 */
package com.renrelix.game;

public class EnemyData {
    byte typeCode;

    static String[] names;

    static String[] subNames;

    /**
     * Row i holds valueCount integers parsed from consecutive columns starting at column 3, so
     * with valueCount 11 that is columns 3 to 13.
     */
    static int[][] intStats;
    /** Number of integer stat columns per enemy row. */
    static byte valueCount = 11;

    public byte[] equipMinStars;

    public short[][] skills;

    static short[][] dropIds;
    static short[][] dropCounts;
    static byte[][] dropChances;

    static byte[][] dropFlags;
    static short[][] skillIds;
    static short[][] skillValues;
    static byte[][] skillChances;

    static short[][] extraIds;
    static short[][] extraValues;
    static short[][][] skillTable;

    private static short[] enemyIds;
    int[] ints;
    public short[] itemDrops;
    public short[] itemChances;
    public byte[] itemMinStars;
    public short[] equipDrops;
    public short[] equipChances;
    public short[] materialDrops;
    public short[] materialChances;

    static short[] strongList;

    static short[][] addTable;

    static short[][] outTable;

    /** Text between the "attack:" and "attackEnd" markers of the enemy file. */
    static String attackScript;

    /**
     * Scans enemyIds and returns the first matching row index. It returns -1 when the id is zero
     * or negative, when load has not filled the table, or when no row matches. For ids 5, 9, 9, a
     * search for 9 gives 1.
     */
    public static short findIndexById(int enemyId) {
        short idx = -1;
        for (short i = 0; enemyId > 0 && enemyIds != null && i < enemyIds.length; i++) {
            if (enemyIds[i] == enemyId) {
                idx = i;
                break;
            }
        }
        return idx;
    }

    public static void load() {
        // The names check makes the file load only once; if the enemy section yields no rows,
        // names stays null and the next call reads the file again.
        if (names == null) {
            String text = ResourceUtil.loadTextAuto("/bin/enemy.txt");
            if (attackScript == null) {
                attackScript = ResourceUtil.substringBetween(text, "attack:", "attackEnd");
            }
            // Each row is split on tabs: column 0 is the id, 1 the name, 2 the sub-name, 3 to 13
            // the stats, and 14 to 23 the optional lists.
            String[][] arr = ResourceUtil.readStringTable(text, "enemy:", "end", null, "\t");
            strongList = ResourceUtil.parseShortArray(text, "strong");
            addTable = ResourceUtil.readShortRows(text, "add:", "end", "\t");
            outTable = ResourceUtil.readShortRows(text, "out:", "end", "\t");
            if (arr != null) {
                // Every per-row array is sized to the row count up front so index i lines up
                // across all of them; entries for absent lists stay null, so readers must check
                // for null.
                intStats = new int[arr.length][];
                dropFlags = new byte[arr.length][];
                dropIds = new short[arr.length][];
                dropCounts = new short[arr.length][];
                dropChances = new byte[arr.length][];
                skillIds = new short[arr.length][];
                skillValues = new short[arr.length][];
                skillChances = new byte[arr.length][];
                extraIds = new short[arr.length][];
                extraValues = new short[arr.length][];
                skillTable = new short[arr.length][][];
                for (short i = 0; i < arr.length; i++) {
                    // enemyIds, names and subNames grow by appending, so their index equals i only
                    // because load fills them once, starting from null.
                    enemyIds = ResourceUtil.appendShort(enemyIds, ResourceUtil.parseShort(arr[i][0]));
                    names = ResourceUtil.appendString(names, arr[i][1]);
                    subNames = ResourceUtil.appendString(subNames, arr[i][2]);
                    intStats[i] = new int[valueCount];
                    for (int k = 0; k < valueCount; k++) {
                        intStats[i][k] = ResourceUtil.parseInt(arr[i][k + 3]);
                    }
                    // A column holding "-1" or "0" means the enemy has no such list.
                    if (!arr[i][14].equals("-1") && !arr[i][14].equals("0")) {
                        dropFlags[i] = ResourceUtil.getByteArrayValue(arr[i][14], ",");
                    }
                    // Only column 15 is tested; columns 16 and 17 are then parsed as the counts
                    // and chances that go with the ids in column 15.
                    if (!arr[i][15].equals("-1") && !arr[i][15].equals("0")) {
                        dropIds[i] = ResourceUtil.getShortArrayValue(arr[i][15], ",");
                        dropCounts[i] = ResourceUtil.getShortArrayValue(arr[i][16], ",");
                        dropChances[i] = ResourceUtil.getByteArrayValue(arr[i][17], ",");
                    }
                    if (!arr[i][18].equals("-1") && !arr[i][18].equals("0")) {
                        skillIds[i] = ResourceUtil.getShortArrayValue(arr[i][18], ",");
                        skillValues[i] = ResourceUtil.getShortArrayValue(arr[i][19], ",");
                        skillChances[i] = ResourceUtil.getByteArrayValue(arr[i][20], ",");
                    }
                    if (!arr[i][21].equals("-1") && !arr[i][21].equals("0")) {
                        extraIds[i] = ResourceUtil.getShortArrayValue(arr[i][21], ",");
                        extraValues[i] = ResourceUtil.getShortArrayValue(arr[i][22], ",");
                    }
                    // Column 23 is optional: rows with fewer than 24 fields skip it, and otherwise
                    // it is split by "|" and "," into rows of shorts.
                    if (arr[i].length >= 24 && !arr[i][23].equals("-1") && !arr[i][23].equals("0")) {
                        skillTable[i] = HudRenderer.parseShortRows(arr[i][23], "|", ",");
                    }
                }
            }
        }
    }
}
