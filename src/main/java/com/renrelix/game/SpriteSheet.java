/*
 * Parses a binary sprite description into frame rectangles, multi-part composite frames, collision
 * boxes and sequences, then loads or decodes the images those frames cut from and draws composite
 * frames. loadFile reads the bytes, sets basePath and fills the arrays through parse. Images then
 * come either from loadImages, or from loadRawData followed by optional remapImage calls and
 * decodeImages; both paths finish in buildImages, which pre-cuts per-frame images according to
 * GameSettings.cutAvImg. Drawing follows a chain: sequence entry to composite index, composite to
 * its parts, part to frame, frame to image, so GameSettings.cutAvImg should hold the same value
 * when images are built and when they are drawn.
 */
package com.renrelix.game;

import app.ui.overlay.Bitmap2;
import app.ui.overlay.Graphics;
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;

public class SpriteSheet {
    /* Image file names parsed from the file */
    private String[] imageNames;
    /* Collision boxes of each frame */
    short[][] boxX, boxY, boxWidth, boxHeight;
    /* Box identifiers */
    byte[][] boxId;
    /* Directory of this resource */
    public String basePath;
    /**
     * Full path given to loadFile; only used in debug messages when a draw fails.
     */
    public String fileName;
    /* Render mode the compiled images were built for */
    byte loadMode;
    /**
     * Built by setAlpha with type 1 and drawn instead of images when imageVariant is 1.
     */
    public Bitmap2[] fadedImages;
    /**
     * Built by setAlpha with type 2 and drawn when imageVariant is 2.
     */
    public Bitmap2[] dimmedImages;
    /**
     * Chooses the image set in mode 0: 0 draws images, 1 fadedImages, 2 dimmedImages; any other
     * value draws nothing.
     */
    public byte imageVariant;
    /* Source region of each frame inside its image */
    private short[] frameX, frameY;
    /**
     * Also read by getBounds to size each part of a composite.
     */
    private short[] frameWidth, frameHeight;
    /* Transform flags per frame */
    private byte[] frameFlags;
    /**
     * Per frame, the index into imageNames and images of the image the frame is cut from.
     */
    private short[] imageIndex;
    /**
     * One decoded image per name; set to null by buildImages in mode 2.
     */
    private Bitmap2[] images;
    /**
     * One pre-cut image per frame with its transform applied; in mode 1 only frames that need a
     * transform get an entry.
     */
    private Bitmap2[] compiledImages;
    /* Raw image bytes waiting to be decoded */
    private byte[][] imageData;
    /* Frame indices of each sequence */
    private short[][] sequences;
    /**
     * Set by loadImages and XORed into the frame transform when buildImages pre-cuts.
     */
    private boolean flipX, flipY;
    /**
     * Per composite, the x offset of each part from the draw point; a null row means the composite
     * has no parts.
     */
    private short[][] partOffsetX;
    private short[][] partOffsetY;
    /**
     * Per composite, the frame index each part draws.
     */
    private short[][] partIndex;
    /**
     * Filled on the first getBounds call and returned unchanged afterwards.
     */
    private short[] boundsCache;
    /**
     * Image name of the part being drawn, kept only so the debug message can report it.
     */
    private String currentImageName;
    /* The file version accepted when parsing */
    private byte formatVersion = 1;

    /**
     * Reads sections in a fixed order: header, image names, frames, composites, boxes, sequences.
     * Each section starts with a short count; a count of zero or less leaves that section's arrays
     * as they were. Returns false on a version mismatch or an IOException.
     */
    private boolean parse(byte[] data) {
        ByteArrayInputStream bis = new ByteArrayInputStream(data);
        DataInputStream dis = new DataInputStream(bis);
        try {

            // The two leading bytes are read but never checked.
            byte[] magic = new byte[2];
            dis.read(magic);
            byte version = dis.readByte();
            if (version != formatVersion) {
                return false;
            }
            short count;

            // The image count is kept because it decides whether frame image indices are stored as
            // one byte or two.
            count = dis.readShort();
            short imageCount = count;
            if (count > 0) {
                imageNames = new String[count];
                for (int i = 0; i < count; i++) {

                    imageNames[i] = dis.readUTF();
                }
            }
            // Frame section: each frame is a source rectangle inside one image plus transform
            // flags.
            count = dis.readShort();
            if (count > 0) {
                imageIndex = new short[count];
                frameX = new short[count];
                frameY = new short[count];
                frameWidth = new short[count];
                frameHeight = new short[count];
                frameFlags = new byte[count];

                // One width flag per field (x, y, width, height): 1 means a short, anything else
                // an unsigned byte, so {1,0,0,0} reads x as a short and y, width and height as 0
                // to 255.
                byte[] flags = new byte[4];
                dis.read(flags);

                for (int i = 0; i < count; i++) {

                    // 如果图片超过255张，则编号用short而不是byte
                    if (imageCount > 255)
                        imageIndex[i] = dis.readShort();
                    else
                        imageIndex[i] = (short) (dis.readByte() & 0xff);

                    if (flags[0] == 1)
                        frameX[i] = dis.readShort();
                    else
                        frameX[i] = (short) (dis.readByte() & 0xff);

                    if (flags[1] == 1)
                        frameY[i] = dis.readShort();
                    else
                        frameY[i] = (short) (dis.readByte() & 0xff);

                    if (flags[2] == 1)
                        frameWidth[i] = dis.readShort();
                    else
                        frameWidth[i] = (short) (dis.readByte() & 0xff);

                    if (flags[3] == 1)
                        frameHeight[i] = dis.readShort();
                    else
                        frameHeight[i] = (short) (dis.readByte() & 0xff);

                    // Raw transform value, XORed with the mirror bits at draw or cut time.
                    frameFlags[i] = dis.readByte();
                }
            }

            // Composite section: three width flags for offset x, offset y and frame index; offsets
            // in byte form are signed (-128 to 127), unlike the frame fields.
            count = dis.readShort();
            if (count > 0) {
                byte[] flags = new byte[3];
                dis.read(flags);
                partOffsetX = new short[count][];
                partOffsetY = new short[count][];
                partIndex = new short[count][];

                for (int i = 0; i < count; i++) {
                    // A part count of zero or less leaves the row null, which drawing and
                    // getBounds skip.
                    short subCount = dis.readShort();
                    if (subCount > 0) {
                        partOffsetX[i] = new short[subCount];
                        partOffsetY[i] = new short[subCount];
                        partIndex[i] = new short[subCount];
                        for (int j = 0; j < subCount; j++) {
                            if (flags[0] == 1)
                                partOffsetX[i][j] = dis.readShort();
                            else
                                partOffsetX[i][j] = (dis.readByte());
                            if (flags[1] == 1)
                                partOffsetY[i][j] = dis.readShort();
                            else
                                partOffsetY[i][j] = (dis.readByte());
                            if (flags[2] == 1)
                                partIndex[i][j] = dis.readShort();
                            else
                                partIndex[i][j] = (short) (dis.readByte() & 0xff);
                        }
                    }
                }
            }

            // Box section, indexed by the same composite index that sequences yield.
            count = dis.readShort();
            if (count > 0) {
                boxX = new short[count][];
                boxY = new short[count][];
                boxWidth = new short[count][];
                boxHeight = new short[count][];
                boxId = new byte[count][];

                byte[] flags = new byte[4];
                dis.read(flags);

                for (int i = 0; i < boxX.length; i++) {
                    short subCount = dis.readShort();
                    if (subCount > 0) {
                        boxX[i] = new short[subCount];
                        boxY[i] = new short[subCount];
                        boxWidth[i] = new short[subCount];
                        boxHeight[i] = new short[subCount];
                        boxId[i] = new byte[subCount];

                        for (int j = 0; j < subCount; j++) {

                            // Box x and y in byte form are signed, while width and height below
                            // are unsigned.
                            if (flags[0] == 1)
                                boxX[i][j] = dis.readShort();
                            else
                                boxX[i][j] = dis.readByte();

                            if (flags[1] == 1)
                                boxY[i][j] = dis.readShort();
                            else {
                                boxY[i][j] = dis.readByte();
                            }
                            if (flags[2] == 1)
                                boxWidth[i][j] = dis.readShort();
                            else
                                boxWidth[i][j] = (short) (dis.readByte() & 0xff);
                            if (flags[3] == 1)
                                boxHeight[i][j] = dis.readShort();
                            else
                                boxHeight[i][j] = (short) (dis.readByte() & 0xff);

                            // Box identifier, compared with filterId in getCollisionBoxes.
                            boxId[i][j] = dis.readByte();
                        }
                    }
                }
            }
            // Sequence section: each sequence lists composite indices; one flag byte sets the
            // width for every entry.
            count = dis.readShort();
            if (count > 0) {
                sequences = new short[count][];
                boolean wideFlag = false;

                wideFlag = dis.readByte() == 1;
                for (int i = 0; i < count; i++) {
                    short subCount = dis.readShort();
                    if (subCount > 0) {
                        sequences[i] = new short[subCount];
                        for (int j = 0; j < subCount; j++)
                            if (wideFlag)
                                sequences[i][j] = dis.readShort();
                            else
                                sequences[i][j] = (short) (dis.readByte() & 0xff);
                    }
                }
            }
            return true;
        } catch (IOException ex) {
            // The error is printed and parse returns false, leaving any sections read so far in
            // place.
            ex.printStackTrace();
        }
        return false;
    }

    /**
     * Runs only when GameSettings.cutAvImg is positive and records it in loadMode. In mode 1 a
     * frame is cut only when its combined transform is nonzero: frameFlags 0 with flipX gives 2
     * and is cut, while frameFlags 2 with flipX gives 0 and stays drawn from the full image. Mode
     * 2 cuts every frame.
     */
    private void buildImages() {
        if (GameSettings.cutAvImg > 0) {
            // 仅在预切割模式下处理
        } else
            return;
        loadMode = GameSettings.cutAvImg;
        compiledImages = new Bitmap2[frameX.length];
        for (int i = 0; i < frameX.length; i++) {
            // Frames whose image failed to load keep a null entry.
            if (images[imageIndex[i]] == null)
                continue;
            // Mirror bits use the same encoding as the draw path: 2 for horizontal, 1 for
            // vertical.
            int mirrorXYFlip = 0;
            if (flipX)
                mirrorXYFlip += 2;
            if (flipY)
                mirrorXYFlip += 1;
            if (GameSettings.cutAvImg == 1) {
                // 需要翻转时，才会分离
                if ((frameFlags[i] ^ mirrorXYFlip) > 0)
                    compiledImages[i] = Bitmap2.createImage(images[imageIndex[i]], frameX[i],
                            frameY[i], frameWidth[i], frameHeight[i], frameFlags[i] ^ mirrorXYFlip);
            } else if (GameSettings.cutAvImg == 2) {
                compiledImages[i] = Bitmap2.createImage(images[imageIndex[i]], frameX[i],
                        frameY[i], frameWidth[i], frameHeight[i], frameFlags[i] ^ mirrorXYFlip);
            }
        }
        if (GameSettings.cutAvImg == 2) {
            // Full images are dropped in mode 2, since drawing in that mode uses only
            // compiledImages.
            images = null;
        }

    }

    /**
     * Returns the number of composites in the sequence, or 0 when the sequence is absent or empty.
     */
    public final int getPartCount(int sequence) {
        if (sequences == null || sequence >= sequences.length)
            return 0;
        return sequences[sequence] == null ? 0 : sequences[sequence].length;
    }

    /**
     * Expects loadRawData to have filled imageData; decodes every entry, releases the raw bytes
     * and pre-cuts with the flip flags left from the last loadImages call.
     */
    public final void decodeImages() {
        images = new Bitmap2[imageNames.length];
        for (int i = 0; i < images.length; i++) {
            images[i] = Bitmap2.createImage(imageData[i], 0, imageData[i].length);
        }
        imageData = null;
        buildImages();
    }

    /**
     * Works only in mode 0 with images loaded. Scales every pixel's alpha by alpha percent: an
     * opaque pixel (255) with alpha 40 becomes 255 * 40 / 100 = 102. Type 1 fills fadedImages,
     * type 2 dimmedImages; other types do nothing.
     */
    public final void setAlpha(int alpha, int type) {
        if (GameSettings.cutAvImg != 0 || images == null) {
            return;
        }

        int w, h;
        if (type == 1) {
            fadedImages = new Bitmap2[images.length];
            for (int i = 0; i < images.length; i++) {
                w = images[i].getWidth();
                h = images[i].getHeight();
                int[] rgb = new int[w * h];
                images[i].getPixels(rgb, 0, w, 0, 0, w, h);

                for (int j = 0; j < rgb.length; j++) {
                    // The shift sign-extends, so the mask below recovers the 0 to 255 alpha.
                    int a = (rgb[j] >> 24);
                    a = ((a & 0xff) * alpha) / 100;
                    // The low 24 bits are masked first, so adding the shifted alpha sets the top
                    // byte without touching the color.
                    rgb[j] = (rgb[j] & 0xffffff) + (a << 24);
                }
                fadedImages[i] = Bitmap2.createFromPixels(rgb, w, h, true);
            }
        } else if (type == 2) {
            dimmedImages = new Bitmap2[images.length];
            for (int i = 0; i < images.length; i++) {
                w = images[i].getWidth();
                h = images[i].getHeight();
                int[] rgb = new int[w * h];
                images[i].getPixels(rgb, 0, w, 0, 0, w, h);

                for (int j = 0; j < rgb.length; j++) {
                    int a = (rgb[j] >> 24);
                    a = ((a & 0xff) * alpha) / 100;
                    rgb[j] = (rgb[j] & 0xffffff) + (a << 24);
                }
                dimmedImages[i] = Bitmap2.createFromPixels(rgb, w, h, true);
            }
        }
    }

    /**
     * Same as drawFrameFlipped with no vertical flip.
     */
    public final void drawFrame(Graphics g, int sequence, int part, int x, int y, boolean flip) {
        drawFrameFlipped(g, sequence, part, x, y, flip, false);
    }

    /**
     * Draws every part of the composite that the sequence entry selects. mirror negates x offsets
     * and switches to a right anchor, so a part at offset 10 drawn at x 100 sits left-anchored at
     * 110, or right-anchored at 90 when mirrored, its reflection about 100; reverse does the same
     * vertically. Any exception is swallowed and reported only in debug mode.
     */
    public final void drawFrameFlipped(Graphics g, int sequence, int part, int x, int y,
            boolean mirror, boolean reverse) {
        if (sequences == null)
            return;
        if (partOffsetX == null)
            return;
        if (sequence >= sequences.length || sequences[sequence] == null || part >= sequences[sequence].length)
            return;
        // The sequence entry is a composite index into partOffsetX, partOffsetY and partIndex.
        short frameIdx = sequences[sequence][part];

        short drawX, drawY;
        short ff = 0;
        try {
            for (int i = 0; (partOffsetX[frameIdx] != null)
                    && (i < partOffsetX[frameIdx].length); i++) {
                drawX = mirror ? (short) (-partOffsetX[frameIdx][i] + x) : (short) (partOffsetX[frameIdx][i] + x);
                drawY = reverse ? (short) (-partOffsetY[frameIdx][i] + y) : (short) (partOffsetY[frameIdx][i] + y);
                ff = partIndex[frameIdx][i];
                int mirrorXYFlip = 0;
                // Anchor bits: top 16, bottom 32, left 4, right 8
                int transAnchor = reverse ? 32 : 16;
                transAnchor |= mirror ? 8 : 4;
                if (mirror)
                    mirrorXYFlip += 2;
                if (reverse)
                    mirrorXYFlip += 1;
                currentImageName = imageNames[imageIndex[ff]];
                // Mode 0 cuts each part from the full image at draw time, picking the image set by
                // imageVariant.
                if (GameSettings.cutAvImg == 0) {
                    if (images == null) {
                    } else {
                        if (imageVariant == 0) {
                            if (images[imageIndex[ff]] == null)
                                continue;
                            g.drawRegion(images[imageIndex[ff]], frameX[ff], frameY[ff],
                                    frameWidth[ff], frameHeight[ff], frameFlags[ff]
                                            ^ mirrorXYFlip, drawX, drawY, transAnchor);
                        } else if (imageVariant == 1) {
                            if (fadedImages == null)
                                continue;
                            g.drawRegion(fadedImages[imageIndex[ff]], frameX[ff], frameY[ff],
                                    frameWidth[ff], frameHeight[ff], frameFlags[ff]
                                            ^ mirrorXYFlip, drawX, drawY, transAnchor);
                        } else if (imageVariant == 2) {
                            if (dimmedImages == null)
                                continue;
                            g.drawRegion(dimmedImages[imageIndex[ff]], frameX[ff], frameY[ff],
                                    frameWidth[ff], frameHeight[ff], frameFlags[ff]
                                            ^ mirrorXYFlip, drawX, drawY, transAnchor);
                        }
                    }
                } else if (GameSettings.cutAvImg == 1) {
                    // Mode 1 draws the pre-cut image when one was built, with its transform
                    // already applied, and otherwise cuts from the full image with the current
                    // mirror bits.
                    if (compiledImages != null && compiledImages[ff] != null) {
                        g.drawImage(compiledImages[ff], drawX, drawY, transAnchor);
                    } else if (images[imageIndex[ff]] != null) {
                        g.drawRegion(images[imageIndex[ff]], frameX[ff], frameY[ff],
                                frameWidth[ff], frameHeight[ff], frameFlags[ff]
                                        ^ mirrorXYFlip, drawX, drawY, transAnchor);
                    }
                } else if (GameSettings.cutAvImg == 2) {
                    // Mode 2 has no full images to fall back on, so frames without a pre-cut image
                    // draw nothing.
                    if (compiledImages != null && compiledImages[ff] != null)
                        g.drawImage(compiledImages[ff], drawX, drawY, transAnchor);
                }
            }
        } catch (Exception err) {
            // ff still holds the frame of the part that failed, so the message reports its
            // rectangle.
            if (GameSettings.allowDebug) {
                err.printStackTrace();
                System.out.println(fileName + "的" + part + "帧错误");
                System.out.println(fileName + "的" + part + "帧切割错误图片名=" + currentImageName);
                System.out.println(fileName + "的" + part + "帧错误切割范围x=" + frameX[ff] + ",y="
                        + frameY[ff] + ",w=" + frameWidth[ff] + ",h=" + frameHeight[ff]);
            }

        }

    }

    /**
     * Rewrites the raw bytes of the first image with a matching name, so it only takes effect
     * between loadRawData and decodeImages.
     */
    public final void remapImage(String fileName, int[] oldc, int[] newc) {
        for (int i = 0; i < imageNames.length; i++) {
            if (imageNames[i].equals(fileName)) {
                imageData[i] = PngProcessor.replaceColors(
                        imageData[i],
                        oldc, newc);
                break;
            }
        }
    }

    /**
     * Clears pre-cut images, then resolves the directory: null keeps basePath, otherwise a leading
     * and trailing slash are ensured and the result becomes basePath, so "img/hero" becomes
     * "/img/hero/". Each image is loaded directly, or through raw bytes when colors or brightness
     * must change, and buildImages then pre-cuts with the given flips.
     */
    public final void loadImages(String imagePath, String[] paletteSources, String[] paletteTargets,
            int[] colorFrom, int[] colorTo, int brightness, boolean flipx, boolean flipy, int cacheMode) {
        compiledImages = null;
        loadMode = 0;
        if (imageNames == null)
            return;
        String path="";
        if (imagePath == null) {
            path = basePath;
        } else {
            if (!imagePath.startsWith("/")) {
                path = "/" + imagePath;
            } else {
            	path=imagePath;
            }
            if (!path.endsWith("/"))
                path += "/";
            basePath = path;
        }
        flipX = flipx;
        flipY = flipy;
        images = new Bitmap2[imageNames.length];
        for (int i = 0; i < imageNames.length; i++) {
            String targetName = imageNames[i];
            // With paletteSources, the first source equal to the image name is replaced by the
            // target at the same index; without them, paletteTargets substitutes by image position
            // and null entries keep the name.
            if (paletteSources != null) {
                for (int k = 0; paletteSources != null && k < paletteSources.length; k++) {
                    if (paletteSources[k].equals(imageNames[i])) {
                        targetName = paletteTargets[k];
                        break;
                    }
                }
            } else if (paletteTargets != null && i < paletteTargets.length && paletteTargets[i] != null) {
                targetName = paletteTargets[i];
            }
            // Direct decode is used only when neither recoloring nor brightness applies; colorFrom
            // is ignored when colorTo is null.
            if (colorTo == null && brightness < 0) {
                images[i] = ResourceCache.loadImage(path + targetName, cacheMode);
            } else {
                byte[] imgData = ResourceCache.loadBytes(path + targetName, cacheMode);
                if (imgData != null) {
                    if (colorTo != null)
                        imgData = PngProcessor.replaceColors(imgData, colorFrom, colorTo);
                    if (brightness >= 0)
                        imgData = PngProcessor.adjustBrightness(imgData, brightness);
                    images[i] = ResourceUtil.imageFromBytes(imgData);
                }
            }
            // A missing image is logged and left null; buildImages and drawing skip null images.
            if (images[i] == null) {
                System.out.println(new StringBuffer("Av loadImages未找到图片：").append(path).append(targetName).toString());
            }
        }

        buildImages();
    }

    /**
     * Fills imageData for decodeImages, reading from basePath, which loadFile or loadImages must
     * have set. Name substitution applies only when both arrays are given; a missing file is
     * logged and its entry left null.
     */
    public final void loadRawData(String[] sources, String[] targets, int cacheMode) {
        imageData = new byte[imageNames.length][];
        for (int i = 0; i < imageNames.length; i++) {
            String filename = imageNames[i];


            if (sources != null && targets != null) {

                for (int k = 0; (sources != null) && (k < sources.length); k++) {
                    if (sources[k].equals(imageNames[i])) {
                        filename = targets[k];
                        break;
                    }
                }
            }
            imageData[i] = ResourceCache.loadBytes(basePath + filename, cacheMode);
            if (imageData[i] == null) {
                System.out.println(basePath + filename + "找不到");
            }
        }

    }

    /**
     * Reads from the resource cache when GameSettings.cacheAv is set, otherwise directly. basePath
     * becomes the directory with leading and trailing slashes: "av/hero.bin" gives "/av/", and a
     * path with no slash gives "/" because lastIndexOf returns -1.
     */
    public final boolean loadFile(String filepath) {
        byte[] data;
        if (GameSettings.cacheAv) {
            data = ResourceCache.loadBytes(filepath, GameSettings.cacheAvGroup);
        } else {
            data = ResourceUtil.loadBytes(filepath);
        }
        if (data == null) {
            System.out.println(filepath + "不存在");
            return false;
        }
        basePath = filepath.substring(0, filepath.lastIndexOf('/') + 1);
        if (!basePath.startsWith("/"))
            basePath = "/" + basePath;
        fileName = filepath;
        // data is non-null at this point, so parse always runs.
        if (data != null) {
            return parse(data);
        } else {
            System.out.println(filepath + "文件找不到");
            return false;
        }
    }

    /**
     * Returns four shorts per matching box (x, y, width, height) in draw coordinates, or null when
     * indices are out of range or nothing matches. filterId 0 matches every box. With flip the box
     * reflects about x: a box at 10 with width 20 drawn at 100 spans 110 to 130, flipped it starts
     * at 100 - 30 = 70 and spans 70 to 90; y never flips.
     */
    public final short[] getCollisionBoxes(int sequence, int frame, int x, int y,
            int filterId, boolean flip) {
        short[] boxes = null;
        if (sequences == null || sequence >= sequences.length || sequence < 0 || sequences[sequence] == null || frame >= sequences[sequence].length || frame < 0)
            return boxes;

        // The sequence entry indexes boxes by composite, the same index used for parts.
        short primary = sequences[sequence][frame];
        if (boxX == null || primary >= boxX.length || boxX[primary] == null)
            return boxes;
        for (int i = 0; i < boxX[primary].length; i++) {
            boolean check = filterId == 0;
            if (!check)
                check = filterId == boxId[primary][i];

            if (check) {
                // The array grows by one box at a time, copying earlier boxes forward.
                if (boxes == null) {
                    boxes = new short[4];
                } else {
                    short[] temp = new short[boxes.length + 4];
                    System.arraycopy(boxes, 0, temp, 0, boxes.length);
                    boxes = temp;
                }
                if (flip) {
                    boxes[boxes.length - 4] = (short) (-(boxX[primary][i] + boxWidth[primary][i]) + x);
                } else {
                    boxes[boxes.length - 4] = (short) (boxX[primary][i] + x);
                }
                boxes[boxes.length - 3] = (short) (boxY[primary][i] + y);
                boxes[boxes.length - 2] = boxWidth[primary][i];
                boxes[boxes.length - 1] = boxHeight[primary][i];

            }

        }
        return boxes;
    }

    /**
     * Returns the number of sequences, or 0 before a successful parse.
     */
    public final int getSequenceCount() {
        return sequences != null ? sequences.length : 0;
    }

    /**
     * Returns {minX, minY, width, height} covering every part of every composite relative to the
     * draw point. The extremes start at 0, so the origin is always inside: parts at x -20 (width
     * 10) and x 5 (width 30) give minX -20, maxX 35, width 55.
     */
    public final short[] getBounds() {

        if (boundsCache == null) {
            short minX = 0, minY = 0, maxX = 0, maxY = 0;
            for (int i = 0; (partOffsetX != null) && (i < partOffsetX.length); i++) {
                for (int j = 0; (partOffsetX[i] != null) && (j < partOffsetX[i].length); j++) {
                    if (minX > partOffsetX[i][j])
                        minX = partOffsetX[i][j];
                    if (maxX < partOffsetX[i][j] + frameWidth[partIndex[i][j]])
                        maxX = (short) (partOffsetX[i][j] + frameWidth[partIndex[i][j]]);
                }

                for (int j = 0; (partOffsetY[i] != null) && (j < partOffsetY[i].length); j++) {
                    if (minY > partOffsetY[i][j])
                        minY = partOffsetY[i][j];
                    if (maxY < partOffsetY[i][j] + frameHeight[partIndex[i][j]])
                        maxY = (short) (partOffsetY[i][j] + frameHeight[partIndex[i][j]]);
                }
            }

            boundsCache = new short[]{minX, minY, (short) (maxX - minX),
                (short) (maxY - minY)};
        }

        return boundsCache;
    }
}
