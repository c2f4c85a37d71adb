/*
 * Loads a binary tile map and draws it culled to a camera viewport. The map holds a tile table of
 * source rectangles in shared images, per-layer lists of column, row and tile-id placements, a
 * split index between lower and upper layers, and a list of typed rectangles. loadFile reads the
 * bytes and parseData fills the arrays; load then fetches the named images, and applyImages may
 * pre-cut tiles depending on GameSettings.cutMapImg. setViewport sets the camera rectangle that
 * drawTiles culls against before drawLower, drawUpper or drawAll run. The rectangles feed
 * hasCollision (type 1) and getRects (type 2), and drawSprites can outline them.
 */
package com.renrelix.game;

import app.ui.overlay.Bitmap2;
import app.ui.overlay.Graphics;
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;

public class TileMap2
{
    /**
     * Camera top-left in map pixels, followed by the view width and height, all set by setViewport
     * and used only for culling.
     */
    private short offsetX;
    private short offsetY;
    private short viewX;
    private short viewY;
    private short width;
    private short height;
    private byte tileW;
    private byte tileH;
    private String[] imageNames;
    private Bitmap2[] images;
    /**
     * Per-tile table indexed by tile id: source image index (read as unsigned with & 0xFF), source
     * rectangle, and a frame value passed as the transform to drawRegion and Bitmap2.createImage.
     */
    private byte[] tileImageIndex;
    private short[] tileX;
    private short[] tileY;
    private short[] tileSrcW;
    private short[] tileSrcH;
    private byte[] tileFrame;
    private Bitmap2[] tileImages;
    /**
     * Per layer and per placement: grid column, grid row and tile id; a layer stored with no
     * placements stays null and is skipped when drawing.
     */
    private byte[][] layerCol;
    private byte[][] layerRow;
    private short[][] layerTiles;
    /**
     * First layer drawn by drawUpper; lower layers go to drawLower, and -1, set by reset, leaves
     * every layer to drawLower.
     */
    private byte topLayer;
    private short[] spriteX;
    private short[] spriteY;
    private short[] spriteW;
    private short[] spriteH;
    private byte[] spriteColor;
    private byte version = 1;
    private String basePath;


    /**
     * Draws the placements of the layers listed in tiles, translating so the camera corner
     * (offsetX, offsetY) lands at (x, y), and skips cells outside both the view and the clip.
     */
    private void drawTiles(Graphics g, short[] tiles, int x, int y)
    {
        if (tiles == null) {
            return;
        }
        int absRight = this.offsetX + this.viewX;
        int absBottom = this.offsetY + this.viewY;
        g.translate(x - this.offsetX, y - this.offsetY);
        // visible tile range, limited by both the view and the current clip
        short colStart = (short)Math.max(this.offsetX / this.tileW, g.getClipX() / this.tileW);
        short rowStart = (short)Math.max(this.offsetY / this.tileH, g.getClipY() / this.tileH);
        // The end column rounds up to include a partly visible cell: with tileW 16, offsetX 40 and
        // viewX 100, absRight 140 gives 8 whole columns plus 1 for the remainder, so the view
        // spans columns 2 to 9 before the clip narrows it.
        short colEnd = (short)Math.min(absRight / this.tileW + (absRight % this.tileW != 0 ? 1 : 0), (g.getClipX() + g.getClipWidth()) / this.tileW);
        short rowEnd = (short)Math.min(absBottom / this.tileH + (absBottom % this.tileH != 0 ? 1 : 0), (g.getClipY() + g.getClipHeight()) / this.tileH);
        // tiles holds layer indices; layerTiles turns each placement into a tile id, and columns
        // and rows, read as signed bytes, lie in -128 to 127.
        for (int i = 0; i < tiles.length; i++) {
            for (int j = 0; this.layerCol[tiles[i]] != null && j < this.layerCol[tiles[i]].length; j++) {
                int tilePixelX = this.layerCol[tiles[i]][j] * this.tileW;
                int tilePixelY = this.layerRow[tiles[i]][j] * this.tileH;
                if (this.tileSrcW[this.layerTiles[tiles[i]][j]] <= this.tileW && this.tileSrcH[this.layerTiles[tiles[i]][j]] <= this.tileH) {
                    if (this.layerCol[tiles[i]][j] >= colStart && this.layerCol[tiles[i]][j] <= colEnd && this.layerRow[tiles[i]][j] >= rowStart && this.layerRow[tiles[i]][j] <= rowEnd) {
                        // A pre-cut tile image is preferred; otherwise the source region is cut
                        // from its shared image with the tile's frame transform.
                        if (this.tileImages != null && this.tileImages[this.layerTiles[tiles[i]][j]] != null) {
                            g.drawImage(this.tileImages[this.layerTiles[tiles[i]][j]], tilePixelX, tilePixelY, 20);
                        } else if (this.images != null && this.images[this.tileImageIndex[this.layerTiles[tiles[i]][j]] & 0xFF] != null) {
                            g.drawRegion(this.images[this.tileImageIndex[this.layerTiles[tiles[i]][j]] & 0xFF], this.tileX[this.layerTiles[tiles[i]][j]], this.tileY[this.layerTiles[tiles[i]][j]], this.tileSrcW[this.layerTiles[tiles[i]][j]], this.tileSrcH[this.layerTiles[tiles[i]][j]], this.tileFrame[this.layerTiles[tiles[i]][j]], tilePixelX, tilePixelY, 20);
                        }
                    }
                } else if (ResourceUtil.rectsIntersect(this.offsetX, this.offsetY, this.viewX, this.viewY, tilePixelX, tilePixelY, this.tileSrcW[this.layerTiles[tiles[i]][j]], this.tileSrcH[this.layerTiles[tiles[i]][j]])) {
                    // oversized tiles are tested against the view rectangle instead
                    if (this.tileImages != null && this.tileImages[this.layerTiles[tiles[i]][j]] != null) {
                        g.drawImage(this.tileImages[this.layerTiles[tiles[i]][j]], tilePixelX, tilePixelY, 20);
                    } else if (this.images != null && this.images[this.tileImageIndex[this.layerTiles[tiles[i]][j]] & 0xFF] != null) {
                        g.drawRegion(this.images[this.tileImageIndex[this.layerTiles[tiles[i]][j]] & 0xFF], this.tileX[this.layerTiles[tiles[i]][j]], this.tileY[this.layerTiles[tiles[i]][j]], this.tileSrcW[this.layerTiles[tiles[i]][j]], this.tileSrcH[this.layerTiles[tiles[i]][j]], this.tileFrame[this.layerTiles[tiles[i]][j]], tilePixelX, tilePixelY, 20);
                    }
                }
            }
        }
        g.translate(-(x - this.offsetX), -(y - this.offsetY));
    }


    /**
     * Fills the map fields from the file layout and returns true; returns false for null data, a
     * version byte other than version, or any IOException, including running out of bytes, leaving
     * fields read so far in place.
     */
    private boolean parseData(byte[] data)
    {
        if (data == null) {
            return false;
        }
        ByteArrayInputStream bais = new ByteArrayInputStream(data);
        DataInputStream dais = new DataInputStream(bais);
        try {
            // The first three bytes are read but not compared; only the version byte is checked.
            byte[] mapMagic = new byte[3];
            dais.read(mapMagic);
            byte mapVersion = dais.readByte();
            if (mapVersion != this.version) {
                return false;
            }
            this.width = dais.readShort();
            this.height = dais.readShort();
            this.tileW = dais.readByte();
            this.tileH = dais.readByte();
            short imgCount = (short)(dais.readByte() & 0xFF);
            if (imgCount > 0) {
                this.imageNames = new String[imgCount];
                for (int i = 0; i < imgCount; i++) {
                    this.imageNames[i] = dais.readUTF();
                }
            }
            short tileCount = dais.readShort();
            if (tileCount > 0) {
                this.tileImageIndex = new byte[tileCount];
                this.tileX = new short[tileCount];
                this.tileY = new short[tileCount];
                this.tileSrcW = new short[tileCount];
                this.tileSrcH = new short[tileCount];
                this.tileFrame = new byte[tileCount];
                // each flag selects a short (1) or an unsigned byte for its field
                byte[] flags = new byte[4];
                dais.read(flags);
                // Each tile record is an image index byte, then x, y, width and height in the
                // sizes chosen by flags, then a frame byte; flags {1,0,0,0} make each record
                // 1+2+1+1+1+1 = 7 bytes.
                for (int i = 0; i < tileCount; i++) {
                    this.tileImageIndex[i] = dais.readByte();
                    if (flags[0] == 1) {
                        this.tileX[i] = dais.readShort();
                    } else {
                        this.tileX[i] = (short)(dais.readByte() & 0xFF);
                    }
                    if (flags[1] == 1) {
                        this.tileY[i] = dais.readShort();
                    } else {
                        this.tileY[i] = (short)(dais.readByte() & 0xFF);
                    }
                    if (flags[2] == 1) {
                        this.tileSrcW[i] = dais.readShort();
                    } else {
                        this.tileSrcW[i] = (short)(dais.readByte() & 0xFF);
                    }
                    if (flags[3] == 1) {
                        this.tileSrcH[i] = dais.readShort();
                    } else {
                        this.tileSrcH[i] = (short)(dais.readByte() & 0xFF);
                    }
                    this.tileFrame[i] = dais.readByte();
                }
            }
            // The layer count is a signed byte; each layer is a short placement count followed by
            // column, row and tile-id entries.
            byte layerCount = dais.readByte();
            if (layerCount > 0) {
                this.layerCol = new byte[layerCount][];
                this.layerRow = new byte[layerCount][];
                this.layerTiles = new short[layerCount][];
                for (int i = 0; i < layerCount; i++) {
                    short dataLen = dais.readShort();
                    if (dataLen > 0) {
                        this.layerCol[i] = new byte[dataLen];
                        this.layerRow[i] = new byte[dataLen];
                        this.layerTiles[i] = new short[dataLen];
                        for (int j = 0; j < dataLen; j++) {
                            this.layerCol[i][j] = dais.readByte();
                            this.layerRow[i][j] = dais.readByte();
                            // Tile ids take two bytes only when there are more than 255 tiles,
                            // otherwise one unsigned byte.
                            if (tileCount > 255) {
                                this.layerTiles[i][j] = dais.readShort();
                            } else {
                                this.layerTiles[i][j] = (short)(dais.readByte() & 0xFF);
                            }
                        }
                    }
                }
            }
            this.topLayer = dais.readByte();
            short spriteCount = dais.readShort();
            if (spriteCount > 0) {
                byte[] spriteFlags = new byte[4];
                dais.read(spriteFlags);
                this.spriteX = new short[spriteCount];
                this.spriteY = new short[spriteCount];
                this.spriteW = new short[spriteCount];
                this.spriteH = new short[spriteCount];
                this.spriteColor = new byte[spriteCount];
                for (int i = 0; i < spriteCount; i++) {
                    // In their one-byte form, rectangle x and y are signed (-128 to 127), while
                    // width and height are unsigned (0 to 255).
                    if (spriteFlags[0] == 1) {
                        this.spriteX[i] = dais.readShort();
                    } else {
                        this.spriteX[i] = (short)dais.readByte();
                    }
                    if (spriteFlags[1] == 1) {
                        this.spriteY[i] = dais.readShort();
                    } else {
                        this.spriteY[i] = (short)dais.readByte();
                    }
                    if (spriteFlags[2] == 1) {
                        this.spriteW[i] = dais.readShort();
                    } else {
                        this.spriteW[i] = (short)(dais.readByte() & 0xFF);
                    }
                    if (spriteFlags[3] == 1) {
                        this.spriteH[i] = dais.readShort();
                    } else {
                        this.spriteH[i] = (short)(dais.readByte() & 0xFF);
                    }
                    this.spriteColor[i] = dais.readByte();
                }
            }
        } catch (IOException ex) {
            ex.printStackTrace();
            return false;
        }
        return true;
    }


    /**
     * Pre-cuts tiles into their own images according to GameSettings.cutMapImg; any value other
     * than 1 or 2 leaves drawTiles cutting regions from the shared images while it draws.
     */
    private void applyImages() {
        // Mode 1 pre-cuts only tiles whose frame value is above 0 and keeps the source images for
        // the rest.
        if (GameSettings.cutMapImg == 1) {
            this.tileImages = new Bitmap2[this.tileX.length];
            for (int i = 0; i < this.tileX.length; i++) {
                if (this.images[this.tileImageIndex[i] & 0xFF] != null && this.tileFrame[i] > 0) {
                    this.tileImages[i] = Bitmap2.createImage(this.images[this.tileImageIndex[i] & 0xFF], this.tileX[i], this.tileY[i], this.tileSrcW[i], this.tileSrcH[i], this.tileFrame[i]);
                }
            }
        } else if (GameSettings.cutMapImg == 2) {
            // Mode 2 pre-cuts every tile whose source image loaded and then drops the source
            // images, so drawing relies on tileImages alone.
            this.tileImages = new Bitmap2[this.tileX.length];
            for (int i = 0; i < this.tileX.length; i++) {
                if (this.images[this.tileImageIndex[i] & 0xFF] != null) {
                    this.tileImages[i] = Bitmap2.createImage(this.images[this.tileImageIndex[i] & 0xFF], this.tileX[i], this.tileY[i], this.tileSrcW[i], this.tileSrcH[i], this.tileFrame[i]);
                }
            }
            this.images = null;
        }
    }


    /**
     * Drops map data and images and sets topLayer to -1; imageNames and basePath are left
     * untouched.
     */
    public final void reset() {
        this.width = this.height = 0;
        this.tileW = this.tileH = 0;
        this.images = null;
        this.tileImageIndex = null;
        this.tileX = this.tileY = null;
        this.tileSrcW = this.tileSrcH = null;
        this.tileFrame = null;
        this.tileImages = null;
        this.layerCol = this.layerRow = null;
        this.layerTiles = null;
        this.topLayer = -1;
        this.spriteX = this.spriteY = null;
        this.spriteW = this.spriteH = null;
        this.spriteColor = null;
    }


    public final void setViewport(int cameraX, int cameraY, int viewW, int viewH) {
        this.offsetX = (short)cameraX;
        this.offsetY = (short)cameraY;
        this.viewX = (short)viewW;
        this.viewY = (short)viewH;
    }


    /**
     * Outlines each rectangle in a colour chosen by its type value, in untranslated map
     * coordinates, since no viewport offset is applied here.
     */
    public final void drawSprites(Graphics g) {
        for (int i = 0; this.spriteX != null && i < this.spriteX.length; i++) {
            if (this.spriteColor[i] == 1) {
                g.setColor(16711680);
            } else if (this.spriteColor[i] == 2) {
                g.setColor(255);
            } else {
                g.setColor(16711935);
            }
            g.drawRect(this.spriteX[i], this.spriteY[i], this.spriteW[i], this.spriteH[i]);
        }
    }


    public final void drawAll(Graphics g, int x, int y) {
        short[] allLayers = new short[this.layerCol.length];
        for (int i = 0; i < this.layerCol.length; i++) {
            allLayers[i] = (short)i;
        }
        drawTiles(g, allLayers, 0, 0);
    }


    /**
     * Runs a garbage collection and a 50 ms pause, then loads every named image from the base path
     * and applies the cutMapImg mode; it does nothing until parseData has filled imageNames.
     */
    public final void load(String basePath) {
        System.gc();
        try {
            Thread.sleep(50L);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        if (this.imageNames == null) {
            return;
        }
        this.images = new Bitmap2[this.imageNames.length];
        if (basePath == null) {
            basePath = this.basePath;
        } else {
            // Normalises the path to start and end with '/', so "maps/town" becomes "/maps/town/",
            // and remembers it for calls given null.
            if (!basePath.startsWith("/")) {
                basePath = "/".concat(basePath);
            }
            if (!basePath.endsWith("/")) {
                basePath = basePath.concat("/");
            }
            this.basePath = basePath;
        }
        for (int i = 0; i < this.imageNames.length; i++) {
            String imageName = this.imageNames[i];
            this.images[i] = ResourceCache.loadImage(basePath + imageName, 0);
        }
        applyImages();
    }


    /**
     * rects is a flat list of x, y, width, height groups read four at a time, so its length must
     * be a multiple of 4; returns true as soon as any group meets a type 1 rectangle.
     */
    public final boolean hasCollision(short[] rects) {
        for (int i = 0; rects != null && i < rects.length; i += 4) {
            for (int j = 0; this.spriteX != null && j < this.spriteX.length; j++) {
                if (1 == this.spriteColor[j] && ResourceUtil.rectsIntersect(rects[i], rects[i + 1], rects[i + 2], rects[i + 3], this.spriteX[j], this.spriteY[j], this.spriteW[j], this.spriteH[j])) {
                    return true;
                }
            }
        }
        return false;
    }


    /**
     * Collects the type 2 rectangles into a flat x, y, width, height array, copying it into one 4
     * longer for each match; two matches give length 8, none gives null.
     */
    public final short[] getRects(int x) {
        short[] rects = null;
        for (int i = 0; this.spriteX != null && i < this.spriteX.length; i++) {
            if (2 == this.spriteColor[i]) {
                if (rects == null) {
                    rects = new short[4];
                } else {
                    short[] newRects = new short[rects.length + 4];
                    System.arraycopy(rects, 0, newRects, 0, rects.length);
                    rects = newRects;
                }
                rects[rects.length - 4] = this.spriteX[i];
                rects[rects.length - 3] = this.spriteY[i];
                rects[rects.length - 2] = this.spriteW[i];
                rects[rects.length - 1] = this.spriteH[i];
            }
        }
        return rects;
    }


    public final short getHeight() {
        return this.height;
    }


    public final void drawLower(Graphics g, int x, int y) {
        // A topLayer above 0 draws the layers below it, so 0 and 1 when it is 2; a negative
        // topLayer draws all layers; 0 draws none, leaving them all to drawUpper.
        if (this.topLayer > 0) {
            short[] lowerLayers = new short[this.topLayer];
            for (int i = 0; i < this.topLayer; i++) {
                lowerLayers[i] = (short)i;
            }
            drawTiles(g, lowerLayers, 0, y);
        } else if (this.topLayer < 0 && this.layerCol != null) {
            short[] allLayers = new short[this.layerCol.length];
            for (int i = 0; i < this.layerCol.length; i++) {
                allLayers[i] = (short)i;
            }
            drawTiles(g, allLayers, 0, y);
        }
    }


    public final short getWidth() {
        return this.width;
    }


    public final void drawUpper(Graphics g, int x, int y) {
        // Draws layers from topLayer to the last, such as 2, 3 and 4 of 5 when topLayer is 2;
        // nothing when topLayer is negative.
        if (this.topLayer < 0 || this.layerCol == null) {
            return;
        }
        short[] upperLayers = new short[this.layerCol.length - this.topLayer];
        for (int i = this.topLayer; i < this.layerCol.length; i++) {
            upperLayers[i - this.topLayer] = (short)i;
        }
        drawTiles(g, upperLayers, 0, y);
    }


    public final boolean loadFile(String filename) {
        byte[] data;
        if (GameSettings.cacheMap) {
            data = ResourceCache.loadBytes(filename, GameSettings.cacheMapGroup);
        } else {
            data = ResourceUtil.loadBytes(filename);
        }
        // basePath keeps the directory part with its trailing '/' and is forced to start with '/':
        // "maps/a.map" gives "/maps/", and a name with no '/' gives "/".
        this.basePath = filename.substring(0, filename.lastIndexOf('/') + 1);
        if (!this.basePath.startsWith("/")) {
            this.basePath = "/" + this.basePath;
        }
        if (data != null) {
            return parseData(data);
        }
        System.out.println(new StringBuffer(String.valueOf(filename)).append("\u6587\u4ef6\u627e\u4e0d\u5230").toString());
        return false;
    }

}
