/*
 * Loads a binary map made of sprite resource names, three tables of placed records and several
 * rule tables, works out which records are shown, and draws and hit-tests the map together with
 * movable Layer objects. loadMap or loadMapWithAnims first calls readHeader to parse the file,
 * then builds sprites from resourceNames. setActiveIds and setState supply the inputs that
 * updateVisibility turns into per-record flags; it does this lazily, on the first drawView or
 * isTileActive call after a load. drawView paints the door records, then interleaves objects with
 * tile records by vertical position, while drawZones and drawOverlays paint the portal records and
 * the overlay layers.
 */
package com.renrelix.game;

import app.ui.overlay.Bitmap2;
import app.ui.overlay.Graphics;
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

public class TileMap {
    /**
     * Tile rules: element 0 is a tileData index, and the remaining elements are ids that must all
     * be present in activeIds for that tile to stay visible. Filled by readHeader and set to null
     * once updateVisibility has applied it.
     */
    private int[][] groupMembership;
    /**
     * Same shape as groupMembership, but element 0 indexes doorData and the result goes into
     * overlayVisible.
     */
    private int[][] rulesB;
    /**
     * Same shape as groupMembership, but element 0 indexes portalData and the result goes into
     * layer3Active.
     */
    private int[][] rulesC;
    /**
     * Tile state rules: element 0 is a tileData index, and the rest are state values; the tile
     * stays visible only if stateValue equals one of them.
     */
    private short[][] rulesD;
    /**
     * Door state rules: element 0 is a doorData index and element 1 is the single state value it
     * requires; any other stateValue hides the record.
     */
    private short[][] rulesE;
    /**
     * Portal state rules, laid out like rulesE, applied to layer3Active.
     */
    private short[][] rulesF;
    /**
     * Each row is {sprite index, x, y}. drawView only gets correct depth order when rows are
     * sorted by ascending y, because it places objects between consecutive rows by comparing posY
     * with row y values.
     */
    public short[][] tileData;
    private short[][] doorData;
    private short[][] portalData;
    /**
     * Per-record flags for tileData, doorData and portalData. Each stays null until
     * updateVisibility builds it; readHeader resets them to null so a reloaded map gets fresh
     * flags.
     */
    private boolean[] tileVisible;
    private boolean[] overlayVisible;
    private boolean[] layer3Active;
    /**
     * Ids tested by the membership rules. They must be set before the first visibility build after
     * loading, because the flags are not rebuilt later.
     */
    private int[] activeIds;
    /**
     * Compared against rulesD, rulesE and rulesF during the single visibility build.
     */
    private int stateValue;
    /**
     * World-space rectangle used to cull drawing and to offset the graphics origin. The values are
     * cast to short, so inputs outside the short range wrap.
     */
    private short viewX, viewY, viewWidth, viewHeight;
    private String basePath;
    private String baseUrl;
    /**
     * Held only between readHeader and the end of loadMap or loadMapWithAnims, which set both to
     * null.
     */
    private String[] resourceNames;
    /**
     * Indexed by element 0 of the record rows. A slot stays null for an empty name or an extension
     * other than .gf, .png or .av, and every draw and collision loop checks for null before using
     * it.
     */
    public CollisionShape[] sprites;
    private short[][] spriteIndices;
    /**
     * drawView re-sorts this array by ascending posY, which moves null slots to the end; the paint
     * loops rely on that because they stop at the first null.
     */
    public Layer[] objects;
    public Layer[] overlays;
    Layer[] extras;

    /**
     * Set by the constructor, so it refers to the most recently constructed map.
     */
    static TileMap instance;

    public TileMap() {
        instance = this;
    }

    /** Shell sort on posY; order 0 sorts ascending, any other value descending. Null entries count as 32767. */
    public static void sortByX(Layer[] items, int order) {
        if (items == null)
            return;
        int n = items.length;
        for (int gap = n / 2; gap != 0; gap /= 2)
            for (int i = gap; i < n; i++) {
                Layer temp = null;
                short currentX = items[i] == null ? (short) 32767 : (temp = items[i]).posY;
                int j = i - gap;
                short prevX = items[j] == null ? (short) 32767 : items[j].posY;

                // Example for order 0 with posY values [5, 3] and gap 1: at i=1, currentX=3 and
                // prevX=5, so items[0] shifts to index 1 and j becomes -1. The loop breaks and
                // temp lands at index 0, giving [3, 5]. Null slots compare as 32767 and therefore
                // sink to the end.
                if (order == 0)
                    while (currentX < prevX && j >= 0) {
                        // The bound checks before each read stop j from leaving the array after it
                        // steps down by gap.
                        if (j >= n)
                            break;
                        items[j + gap] = items[j];
                        j -= gap;
                        if (j < 0 || j >= n)
                            break;
                        prevX = items[j] == null ? (short) 32767 : items[j].posY;
                    }
                else
                    while (currentX > prevX && j >= 0 && j < n) {
                        items[j + gap] = items[j];
                        j -= gap;
                        if (j < 0 || j >= n)
                            break;
                        prevX = items[j] == null ? (short) 32767 : items[j].posY;
                    }

                // j + gap is the hole left by the last shift, or i itself when nothing moved.
                items[j + gap] = temp;
            }
    }

    // ==================== Map data access ====================

    /** Read binary map file header and map data */
    private boolean readHeader(String mapPath, String spriteBasePath, String assetBaseUrl) {
        basePath = spriteBasePath;
        baseUrl = assetBaseUrl;
        // Adds a trailing slash so the URL can be joined directly with a file name, for example
        // "assets" becomes "assets/".
        if (baseUrl != null && !baseUrl.endsWith("/")) {
            baseUrl = new StringBuffer(String.valueOf(baseUrl)).append("/").toString();
        }

        // Clears the previous map's data before parsing. The visibility flags must be null here so
        // that updateVisibility rebuilds them for the new records.
        resourceNames = null;
        spriteIndices = null;
        tileData = null;
        doorData = null;
        portalData = null;
        tileVisible = null;
        overlayVisible = null;
        layer3Active = null;

        // GameSettings.cacheMap chooses between the cached loader, which uses a cache group, and a
        // direct load. A null result means the file could not be read, and the load is abandoned.
        byte[] mapBytes = GameSettings.cacheMap
                ? ResourceCache.loadBytes(mapPath, GameSettings.cacheMapGroup)
                : ResourceUtil.loadBytes(mapPath);

        if (mapBytes == null) {
            return false;
        }

        ByteArrayInputStream bis = new ByteArrayInputStream(mapBytes);
        DataInputStream dis = new DataInputStream(bis);

        try {
            // The file is read as big-endian DataInputStream values in a fixed order: a name count
            // and modified-UTF names, the sprite index lists, three record tables, then six rule
            // tables. Reading out of this order misaligns every later field.
            short totalRecords = dis.readShort();
            resourceNames = new String[totalRecords];
            for (int i = 0; i < totalRecords; i++) {
                resourceNames[i] = dis.readUTF();
            }

            short numSprites = dis.readShort();
            spriteIndices = new short[numSprites][];
            for (int i = 0; i < numSprites; i++) {
                // The list length is a signed byte, so a count of zero or less leaves
                // spriteIndices[i] null.
                byte numIndices = dis.readByte();
                if (numIndices > 0) {
                    spriteIndices[i] = new short[numIndices];
                    for (int j = 0; j < numIndices; j++) {
                        spriteIndices[i][j] = dis.readShort();
                    }
                }
            }

            // Each record is exactly three shorts, {sprite index, x, y}. A count of zero leaves
            // the table null, and the draw loops then skip it.
            short numTileRecords = dis.readShort();
            if (numTileRecords > 0) {
                tileData = new short[numTileRecords][];
                for (int i = 0; i < numTileRecords; i++) {
                    tileData[i] = new short[3];
                    for (int j = 0; j < 3; j++) {
                        tileData[i][j] = dis.readShort();
                    }
                }
            }

            short numDoorRecords = dis.readShort();
            if (numDoorRecords > 0) {
                doorData = new short[numDoorRecords][];
                for (int i = 0; i < numDoorRecords; i++) {
                    doorData[i] = new short[3];
                    for (int j = 0; j < 3; j++) {
                        doorData[i][j] = dis.readShort();
                    }
                }
            }

            short numPortalRecords = dis.readShort();
            if (numPortalRecords > 0) {
                portalData = new short[numPortalRecords][];
                for (int i = 0; i < numPortalRecords; i++) {
                    portalData[i] = new short[3];
                    for (int j = 0; j < 3; j++) {
                        portalData[i][j] = dis.readShort();
                    }
                }
            }

            // Each rule table has the same framing: a short entry count, then for each entry a
            // short length followed by that many values. The first three tables hold ints and the
            // last three hold shorts.
            short numGroups = dis.readShort();
            if (numGroups > 0) {
                groupMembership = new int[numGroups][];
                for (int i = 0; i < numGroups; i++) {
                    short groupSize = dis.readShort();
                    for (int j = 0; j < groupSize; j++) {
                        // appendInt is called once per value, so the entry grows one element at a
                        // time.
                        groupMembership[i] = ResourceUtil.appendInt(groupMembership[i], dis.readInt());
                    }
                }
            }

            short numRulesB = dis.readShort();
            if (numRulesB > 0) {
                rulesB = new int[numRulesB][];
                for (int i = 0; i < numRulesB; i++) {
                    short ruleSize = dis.readShort();
                    for (int j = 0; j < ruleSize; j++) {
                        rulesB[i] = ResourceUtil.appendInt(rulesB[i], dis.readInt());
                    }
                }
            }

            short numRulesC = dis.readShort();
            if (numRulesC > 0) {
                rulesC = new int[numRulesC][];
                for (int i = 0; i < numRulesC; i++) {
                    short ruleSize = dis.readShort();
                    for (int j = 0; j < ruleSize; j++) {
                        rulesC[i] = ResourceUtil.appendInt(rulesC[i], dis.readInt());
                    }
                }
            }

            short numRulesD = dis.readShort();
            if (numRulesD > 0) {
                rulesD = new short[numRulesD][];
                for (int i = 0; i < numRulesD; i++) {
                    short ruleSize = dis.readShort();
                    for (int j = 0; j < ruleSize; j++) {
                        rulesD[i] = ResourceUtil.appendShort(rulesD[i], dis.readShort());
                    }
                }
            }

            short numDoorRuleRecords = dis.readShort();
            if (numDoorRuleRecords > 0) {
                rulesE = new short[numDoorRuleRecords][];
                for (int i = 0; i < numDoorRuleRecords; i++) {
                    short ruleSize = dis.readShort();
                    for (int j = 0; j < ruleSize; j++) {
                        rulesE[i] = ResourceUtil.appendShort(rulesE[i], dis.readShort());
                    }
                }
            }

            short numPortalRuleRecords = dis.readShort();
            if (numPortalRuleRecords > 0) {
                rulesF = new short[numPortalRuleRecords][];
                for (int i = 0; i < numPortalRuleRecords; i++) {
                    short ruleSize = dis.readShort();
                    for (int j = 0; j < ruleSize; j++) {
                        rulesF[i] = ResourceUtil.appendShort(rulesF[i], dis.readShort());
                    }
                }
            }

            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /** Builds the visibility flags of each record list from the active ids and the state rules, once. */
    private void updateVisibility() {
        // Runs at most once per flag array after each load. All flags start true, and each rule
        // can only turn one off.
        if (tileVisible == null && tileData != null) {
            tileVisible = new boolean[tileData.length];
            for (int i = 0; i < tileVisible.length; i++)
                tileVisible[i] = true;

            // Example: an entry {4, 10, 12} with activeIds {10}. Id 12 is missing, so
            // tileVisible[4] becomes false and the scan stops at the first missing id.
            for (int i = 0; groupMembership != null && i < groupMembership.length; i++) {
                for (int j = 1; j < groupMembership[i].length; j++)
                    if (!ResourceUtil.containsInt(activeIds, groupMembership[i][j])) {
                        tileVisible[groupMembership[i][0]] = false;
                        break;
                    }
            }

            // A tile passes only if stateValue appears among elements 1 onward. An entry with just
            // element 0 therefore always hides its tile.
            for (int i = 0; rulesD != null && i < rulesD.length; i++) {
                boolean active = false;
                for (int j = 1; j < rulesD[i].length; j++)
                    if (rulesD[i][j] == stateValue) {
                        active = true;
                        break;
                    }
                if (!active)
                    tileVisible[rulesD[i][0]] = false;
            }

            // The rules are discarded after use. Changing activeIds or stateValue later has no
            // effect on these flags until the map is reloaded.
            groupMembership = null;
            rulesD = null;
        }

        if (overlayVisible == null && doorData != null) {
            overlayVisible = new boolean[doorData.length];
            for (int i = 0; i < overlayVisible.length; i++)
                overlayVisible[i] = true;

            for (int i = 0; rulesB != null && i < rulesB.length; i++) {
                for (int j = 1; j < rulesB[i].length; j++)
                    if (!ResourceUtil.containsInt(activeIds, rulesB[i][j])) {
                        overlayVisible[rulesB[i][0]] = false;
                        break;
                    }
            }

            for (int i = 0; rulesE != null && i < rulesE.length; i++) {
                // Only element 1 is compared, so these entries carry one required state each.
                if (rulesE[i][1] != stateValue)
                    overlayVisible[rulesE[i][0]] = false;
            }

            rulesB = null;
            rulesE = null;
        }

        if (layer3Active == null && portalData != null) {
            layer3Active = new boolean[portalData.length];
            for (int i = 0; i < layer3Active.length; i++)
                layer3Active[i] = true;

            for (int i = 0; rulesC != null && i < rulesC.length; i++) {
                for (int j = 1; j < rulesC[i].length; j++)
                    if (!ResourceUtil.containsInt(activeIds, rulesC[i][j])) {
                        layer3Active[rulesC[i][0]] = false;
                        break;
                    }
            }

            for (int i = 0; rulesF != null && i < rulesF.length; i++) {
                if (rulesF[i][1] != stateValue)
                    layer3Active[rulesF[i][0]] = false;
            }

            rulesC = null;
            rulesF = null;
        }
    }

    /**
     * Shrinks each array to end at its last non-null slot, for example [a, b, null, null] becomes
     * [a, b]. An array that is entirely null keeps its length.
     */
    public final void trimArrays() {
        if (objects != null) {
            for (int i = objects.length - 1; i >= 0; i--) {
                if (objects[i] != null) {
                    if (i < objects.length - 1) {
                        Layer[] trimmed = new Layer[i + 1];
                        System.arraycopy(objects, 0, trimmed, 0, trimmed.length);
                        objects = trimmed;
                    }
                    break;
                }
            }
        }
        if (overlays != null) {
            for (int i = overlays.length - 1; i >= 0; i--) {
                if (overlays[i] != null) {
                    if (i < overlays.length - 1) {
                        Layer[] trimmed = new Layer[i + 1];
                        System.arraycopy(overlays, 0, trimmed, 0, trimmed.length);
                        overlays = trimmed;
                    }
                    // Returning here ends the method, since overlays is the last array handled.
                    return;
                }
            }
        }
    }

    public final void setViewport(int x, int y, int w, int h) {
        // Narrowed to short to match the record and bounding-box coordinates compared against it.
        viewX = (short) x;
        viewY = (short) y;
        viewWidth = (short) w;
        viewHeight = (short) h;
    }

    /**
     * Draws tile outlines at record positions and then calls update on every visible object and
     * overlay. It does not translate the graphics origin, so the coordinates are passed through
     * unchanged.
     */
    public final void drawAll(Graphics g) {
        for (int i = 0; tileData != null && i < tileData.length; i++) {
            // getBounds supplies {offsetX, offsetY, width, height} relative to the record
            // position; the record is culled when that box misses the viewport.
            if (tileData[i] != null && isTileActive(i) && sprites[tileData[i][0]] != null) {
                short[] bb = sprites[tileData[i][0]].getBounds();
                if (bb != null && ResourceUtil.rectsIntersect(viewX, viewY, viewWidth, viewHeight, tileData[i][1] + bb[0], tileData[i][2] + bb[1], bb[2], bb[3])) {
                    sprites[tileData[i][0]].drawOutline(g, tileData[i][1], tileData[i][2]);
                }
            }
        }

        for (int i = 0; objects != null && i < objects.length; i++) {
            if (objects[i] != null && objects[i].visible) {
                objects[i].update(g);
            }
        }
        for (int i = 0; overlays != null && i < overlays.length; i++) {
            if (overlays[i] != null && overlays[i].visible) {
                overlays[i].update(g);
            }
        }
    }

    public final void drawView(Graphics g, int y, int h) {
        // Builds the flags first, because the door loop below indexes overlayVisible directly and
        // isTileActive reads tileVisible.
        updateVisibility();
        // Sorting by ascending posY puts objects in depth order and moves nulls to the end, which
        // the loops below use as their stop condition.
        sortByX(objects, 0);
        // Shifts world coordinates into screen space, with h as an extra vertical offset. The
        // matching translate at the end restores the origin.
        g.translate(-viewX + 0, -viewY + h);

        // Door records are painted before any object or tile, so they always appear underneath
        // them.
        for (int i = 0; doorData != null && i < doorData.length; i++) {
            if (overlayVisible[i] && sprites[doorData[i][0]] != null) {
                short[] bb = sprites[doorData[i][0]].getBounds();
                if (bb != null && ResourceUtil.rectsIntersect(viewX, viewY, viewWidth, viewHeight, doorData[i][1] + bb[0], doorData[i][2] + bb[1], bb[2], bb[3])) {
                    sprites[doorData[i][0]].draw(g, doorData[i][1], doorData[i][2]);
                }
            }
        }

        int nextObjIndex = 0;
        // With no tile records there is nothing to interleave, so every visible object up to the
        // first null is painted in sorted order.
        if (tileData == null) {
            for (int i = 0; objects != null; i++) {
                if (i >= objects.length)
                    break;
                if (objects[i] == null)
                    break;
                if (objects[i].visible) {
                    short[] bb = objects[i].getFrameSizes();
                    if (bb != null && ResourceUtil.rectsIntersect(viewX, viewY, viewWidth, viewHeight, objects[i].posX + bb[0], objects[i].posY + bb[1], bb[2], bb[3])) {
                        objects[i].paint(g);
                        nextObjIndex = objects.length;
                    }
                }
            }
        } else {
            // Objects at or above the first tile row's y are painted before that row. nextObjIndex
            // records how far the object list has been consumed.
            short tileY = tileData[0][2];
            for (int i = 0; objects != null && i < objects.length && objects[i] != null; i++) {
                if (objects[i].visible) {
                    short[] bb = objects[i].getFrameSizes();
                    if (bb != null) {
                        // A posY beyond the first row ends this pass, because the sorted order
                        // means every later object is also beyond it.
                        if (objects[i].posY > tileY) {
                            break;
                        }
                        if (ResourceUtil.rectsIntersect(viewX, viewY, viewWidth, viewHeight, objects[i].posX + bb[0], objects[i].posY + bb[1], bb[2], bb[3])) {
                            objects[i].paint(g);
                        }
                        nextObjIndex = i + 1;
                    }
                } else {
                    nextObjIndex = i + 1;
                }
            }
        }

        // Example: tile rows at y 10 and 20, objects at posY 5, 15 and 25. Object 5 is painted
        // before row 0, object 15 before row 1, and object 25 after the last row. This gives
        // painter's-order depth by y.
        for (int i = 0; tileData != null && i < tileData.length; i++) {
            if (i > 0 && i < tileData.length) {
                for (int j = nextObjIndex; objects != null && j < objects.length && objects[j] != null; j++) {
                    if (objects[j].visible) {
                        short[] bb = objects[j].getFrameSizes();
                        // Only objects strictly below the previous row and at or above this row
                        // are painted before this row. nextObjIndex then moves past them so they
                        // are not painted again.
                        if (bb != null && objects[j].posY > tileData[i - 1][2]) {
                            if (objects[j].posY > tileData[i][2]) {
                                break;
                            }
                            if (ResourceUtil.rectsIntersect(viewX, viewY, viewWidth, viewHeight, objects[j].posX + bb[0], objects[j].posY + bb[1], bb[2], bb[3])) {
                                objects[j].paint(g);
                            }
                            nextObjIndex = j + 1;
                        }
                    } else {
                        nextObjIndex = j + 1;
                    }
                }
            }

            if (isTileActive(i) && sprites[tileData[i][0]] != null) {
                short[] bb = sprites[tileData[i][0]].getBounds();
                if (bb != null && ResourceUtil.rectsIntersect(viewX, viewY, viewWidth, viewHeight, tileData[i][1] + bb[0], tileData[i][2] + bb[1], bb[2], bb[3])) {
                    sprites[tileData[i][0]].draw(g, tileData[i][1], tileData[i][2]);
                }
            }
        }

        if (tileData != null) {
            // Objects lying below the last tile row are painted after all tiles, starting from
            // where the interleaving stopped.
            short tileY = tileData[tileData.length - 1][2];
            for (int i = nextObjIndex; objects != null && i < objects.length && objects[i] != null; i++) {
                if (objects[i].visible) {
                    short[] bb = objects[i].getFrameSizes();
                    if (bb != null && objects[i].posY > tileY) {
                        if (ResourceUtil.rectsIntersect(viewX, viewY, viewWidth, viewHeight, objects[i].posX + bb[0], objects[i].posY + bb[1], bb[2], bb[3])) {
                            objects[i].paint(g);
                        }
                    }
                }
            }
        }

        // Reverses the translate at the start, so the caller's origin is unchanged afterwards.
        g.translate(viewX - 0, viewY - h);
    }

    /**
     * Grows the array by one slot and copies the old contents on every call. The new layer goes at
     * the end and is moved into depth order by the next sort.
     */
    public final void addObject(Layer layer) {
        if (objects == null) {
            objects = new Layer[1];
        } else {
            Layer[] newArr = new Layer[objects.length + 1];
            System.arraycopy(objects, 0, newArr, 0, objects.length);
            objects = newArr;
        }
        objects[objects.length - 1] = layer;
    }

    public final void loadMap(String mapPath, String spriteBasePath, String assetBaseUrl, String[] extraResources, String[] remapNames, int[] pixelReplacements, int[] colorReplacements, int gridCols, int gridRows) {
        // Nothing is built if parsing fails, and sprites keeps whatever it held before.
        if (readHeader(mapPath, spriteBasePath, assetBaseUrl)) {
            if (resourceNames != null && resourceNames.length > 0) {
                sprites = new CollisionShape[resourceNames.length];
                for (int i = 0; resourceNames != null && i < resourceNames.length; i++) {
                    if (resourceNames[i] != null && !resourceNames[i].equals("")) {
                        String filename = resourceNames[i];
                        // The extension decides the sprite kind: .gf and .png become bitmap
                        // shapes, .av becomes an animation. The comparison is lower-cased, so
                        // "A.PNG" is also treated as an image.
                        if (resourceNames[i].toLowerCase().endsWith(".gf") || resourceNames[i].toLowerCase().endsWith(".png")) {
                            if (0 != 0) {
                                for (int j = 0; 0 != 0 && j < ((Object[]) null).length; j++) {
                                    if (((String) ((Object[]) null)[j]).equals(resourceNames[i])) {
                                        filename = (String) ((Object[]) null)[j];
                                        break;
                                    }
                                }
                            } else if (0 != 0 && i < ((Object[]) null).length && ((Object[]) null)[i] != null) {
                                filename = (String) ((Object[]) null)[i];
                            }
                            Bitmap2 bmp = null;
                            if (0 == 0 && -1 < 0) {
                                // The image path is basePath concatenated directly with the
                                // resource name, so basePath needs its own trailing separator.
                                bmp = ResourceCache.loadImage(
                                        new StringBuffer(String.valueOf(this.basePath)).append(resourceNames[i]).toString(),
                                        0);
                            } else {
                                byte[] imgData = ResourceCache.loadBytes(
                                        new StringBuffer(String.valueOf(this.basePath)).append(filename).toString(),
                                        0);
                                if (imgData != null) {
                                    if (0 != 0) {
                                        imgData = PngProcessor.replaceColors(
                                                imgData,
                                                null,
                                                null);
                                    }
                                    if (-1 >= 0) {
                                        imgData = PngProcessor.adjustBrightness(
                                                imgData, -1);
                                    }
                                    bmp = ResourceUtil.imageFromBytes(imgData);
                                }
                            }
                            // The shape is paired with the index list read for the same resource
                            // position, which may be null if that entry's count was zero or less.
                            sprites[i] = new CollisionShape(bmp,
                                    spriteIndices[i]);
                        } else if (resourceNames[i].toLowerCase().endsWith(".av")) {
                            Cloud anim = new Cloud();
                            // Animation sheets resolve their own assets against baseUrl, which
                            // readHeader normalized to end with a slash.
                            anim.loadSheet(
                                    new StringBuffer(String.valueOf(this.basePath)).append(resourceNames[i]).toString(),
                                    baseUrl,
                                    null,
                                    null, null, null, 0);
                            sprites[i] = new CollisionShape(
                                    anim,
                                    spriteIndices[i]);
                        }
                    }
                }
            }
            // The names and index lists are needed only while building sprites, so they are
            // released once the loop ends.
            resourceNames = null;
            spriteIndices = null;
        }
    }

    public final void loadMapWithAnims(String mapPath, String spriteBasePath, String assetBaseUrl, String[] extraResources, String[] animResources, String[] sectionResources, int[][] remapSrc, int[][] remapDst, int gridCols, int gridRows) {
        if (readHeader(mapPath, spriteBasePath, assetBaseUrl)) {
            if (resourceNames != null && resourceNames.length > 0) {
                sprites = new CollisionShape[resourceNames.length];
                for (int i = 0; resourceNames != null && i < resourceNames.length; i++) {
                    if (resourceNames[i] != null && !resourceNames[i].equals("")) {
                        String filename = resourceNames[i];
                        if (resourceNames[i].toLowerCase().endsWith(".gf") || resourceNames[i].toLowerCase().endsWith(".png")) {
                            if (0 != 0) {
                                for (int j = 0; 0 != 0 && j < ((Object[]) null).length; j++) {
                                    if (((String) ((Object[]) null)[j]).equals(resourceNames[i])) {
                                        filename = (String) ((Object[]) null)[j];
                                        break;
                                    }
                                }
                            } else if (0 != 0 && i < ((Object[]) null).length && ((Object[]) null)[i] != null) {
                                filename = (String) ((Object[]) null)[i];
                            }
                            Bitmap2 bmp = null;
                            // Because -1 >= 0 is false, recoloring requires both sectionResources
                            // and remapDst to be non-null.
                            if (sectionResources != null && (remapDst != null || -1 >= 0)) {
                                boolean found = false;
                                for (int j = 0; sectionResources != null && j < sectionResources.length; j++) {
                                    // A name listed in sectionResources is loaded as raw bytes and
                                    // recolored with the remap pair at the same index. The loop
                                    // does not stop at a match, so a later duplicate entry
                                    // replaces the bitmap.
                                    if (filename.equals(sectionResources[j]) && remapSrc != null && remapDst != null && j < remapSrc.length && j < remapDst.length) {
                                        found = true;
                                        byte[] imgData = ResourceCache.loadBytes(new StringBuffer(String.valueOf(this.basePath)).append(filename).toString(), 0);
                                        if (imgData != null) {
                                            if (remapDst != null) {
                                                imgData = PngProcessor.replaceColors(imgData, remapSrc[j], remapDst[j]);
                                            }
                                            if (-1 >= 0) {
                                                imgData = PngProcessor.adjustBrightness(imgData, -1);
                                            }
                                            bmp = ResourceUtil.imageFromBytes(imgData);
                                        }
                                    }
                                }
                                // Names not listed in sectionResources, or listed without a
                                // matching remap pair, fall back to the plain cached image load.
                                if (!found) {
                                    bmp = ResourceCache.loadImage(new StringBuffer(String.valueOf(this.basePath)).append(filename).toString(), 0);
                                }
                            } else {
                                bmp = ResourceCache.loadImage(new StringBuffer(String.valueOf(this.basePath)).append(filename).toString(), 0);
                            }
                            sprites[i] = new CollisionShape(bmp, spriteIndices[i]);
                        } else if (resourceNames[i].toLowerCase().endsWith(".av")) {
                            Cloud anim = new Cloud();
                            if (sectionResources != null && (remapDst != null || -1 >= 0)) {
                                // The sheet is assembled step by step so that images can be
                                // remapped between reading the raw data and decoding. decodeImages
                                // must come after every remapImage call for the remapped colors to
                                // take effect.
                                SpriteSheet sheet = new SpriteSheet();
                                sheet.loadFile(new StringBuffer(String.valueOf(this.basePath)).append(resourceNames[i]).toString());
                                // Set before loadRawData, so that the sheet's resources are
                                // resolved against baseUrl.
                                sheet.basePath = baseUrl;
                                sheet.loadRawData(null, null, 0);
                                for (int j = 0; j < sectionResources.length; j++) {
                                    // Only indices that have a remap pair in both arrays are
                                    // applied.
                                    if (remapSrc != null && j < remapSrc.length && j < remapDst.length) {
                                        sheet.remapImage(sectionResources[j], remapSrc[j], remapDst[j]);
                                    }
                                }
                                sheet.decodeImages();
                                anim.sheet = sheet;
                            } else {
                                anim.loadSheet(new StringBuffer(String.valueOf(this.basePath)).append(resourceNames[i]).toString(), baseUrl, null, null, 0);
                            }
                            sprites[i] = new CollisionShape(anim, spriteIndices[i]);
                        }
                    }
                }
            }
            resourceNames = null;
            spriteIndices = null;
        }
    }

    public final void setActiveIds(int[] ids) {
        activeIds = ids;
    }

    public final void setExtras(Layer[] layers) {
        extras = layers;
    }

    /**
     * Also triggers the lazy visibility build. When there are no tile records the flags stay null
     * and every index counts as active.
     */
    public final boolean isTileActive(int index) {
        updateVisibility();
        return tileVisible != null ? tileVisible[index] : true;
    }

    /**
     * points is read as consecutive groups of four values {x, y, width, height}, matching the
     * rectsIntersect arguments. The method returns true at the first overlap and false when points
     * is null.
     */
    public final boolean collidesWith(short[] points, Layer[] exclude, int frameIdx) {
        if (points == null) {
            return false;
        }

        for (int i = 0; tileData != null && i < tileData.length; i++) {
            // Only active tiles that have a sprite with bounds are tested. computePoints places
            // the sprite's rectangles at the record position for the given frame.
            if (tileData[i] != null && isTileActive(i) && sprites[tileData[i][0]] != null && sprites[tileData[i][0]].getBounds() != null) {
                short[] tilePoints = sprites[tileData[i][0]].computePoints(tileData[i][1], tileData[i][2], frameIdx);
                if (tilePoints != null) {
                    for (int j = 0; j < points.length; j += 4) {
                        for (int k = 0; k < tilePoints.length; k += 4) {
                            if (ResourceUtil.rectsIntersect(points[j], points[j + 1], points[j + 2], points[j + 3], tilePoints[k], tilePoints[k + 1], tilePoints[k + 2], tilePoints[k + 3])) {
                                return true;
                            }
                        }
                    }
                }
            }
        }

        for (int i = 0; objects != null && i < objects.length; i++) {
            // Objects must be both visible and active to collide. exclude is matched by reference,
            // so a caller can leave itself out of the test.
            if (objects[i] != null && objects[i].visible && objects[i].active) {
                boolean check = true;
                for (int j = 0; exclude != null && j < exclude.length; j++) {
                    if (exclude[j] == objects[i]) {
                        check = false;
                        break;
                    }
                }

                if (check && objects[i].getFrameSizes() != null) {
                    short[] objPoints = objects[i].getFrame(frameIdx);
                    if (objPoints != null) {
                        for (int j = 0; j < points.length; j += 4) {
                            for (int k = 0; k < objPoints.length; k += 4) {
                                if (ResourceUtil.rectsIntersect(points[j], points[j + 1], points[j + 2], points[j + 3], objPoints[k], objPoints[k + 1], objPoints[k + 2], objPoints[k + 3])) {
                                    return true;
                                }
                            }
                        }
                    }
                }
            }
        }

        return false;
    }

    /**
     * Sorts both layer arrays into ascending posY order, with null slots moved to the end.
     */
    public final void sortLayers() {
        sortByX(objects, 0);
        sortByX(overlays, 0);
    }

    /**
     * Takes effect only if set before the visibility flags are first built after a load.
     */
    public final void setState(int state) {
        stateValue = state;
    }

    /**
     * Translates without the h offset used by drawView and drawZones. Painting stops at the first
     * null slot, which the sort has moved to the end.
     */
    public final void drawOverlays(Graphics g, int y, int h) {
        sortByX(overlays, 0);
        g.translate(-viewX, -viewY);

        for (int i = 0; overlays != null && i < overlays.length && overlays[i] != null; i++) {
            if (overlays[i].visible) {
                short[] bb = overlays[i].getFrameSizes();
                if (bb != null && ResourceUtil.rectsIntersect(viewX, viewY, viewWidth, viewHeight, overlays[i].posX + bb[0], overlays[i].posY + bb[1], bb[2], bb[3])) {
                    overlays[i].paint(g);
                }
            }
        }

        g.translate(viewX, viewY);
    }

    /**
     * Clears the slot but does not shrink the array. The next sort moves the resulting null to the
     * end, and trimArrays can then drop it.
     */
    public final void removeObject(Layer layer) {
        int idx = -1;
        for (int i = 0; objects != null && i < objects.length; i++) {
            if (objects[i] == layer) {
                idx = i;
                break;
            }
        }
        if (idx >= 0) {
            objects[idx] = null;
        }
    }

    /**
     * Reads layer3Active without building it. drawView or isTileActive must have run since the
     * last load, so that the flags exist whenever portalData does.
     */
    public final void drawZones(Graphics g, int y, int h) {
        g.translate(-viewX, -viewY + h);

        for (int i = 0; portalData != null && i < portalData.length; i++) {
            if (layer3Active[i] && sprites[portalData[i][0]] != null) {
                short[] bb = sprites[portalData[i][0]].getBounds();
                if (bb != null && ResourceUtil.rectsIntersect(viewX, viewY, viewWidth, viewHeight, portalData[i][1] + bb[0], portalData[i][2] + bb[1], bb[2], bb[3])) {
                    sprites[portalData[i][0]].draw(g, portalData[i][1], portalData[i][2]);
                }
            }
        }

        // Reverses the opening translate, so the caller's origin is unchanged afterwards.
        g.translate(viewX, viewY - h);
    }
}
