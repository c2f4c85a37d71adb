/*
 * Static helpers for drawing a game's on-screen overlay: lazily loaded images and digit strips,
 * tiled fills, banded border lines, a vertical scroll bar, paged text and per-slot marquee text.
 * Images load on first use through ResourceCache and are kept in static fields. frameCache holds
 * sliced frame arrays keyed by the source image, so splitDigitImages and sliceImages cut each
 * image only once. Paging is a two-step contract: initPaging sets linesPerPage and pageCount, and
 * drawTextPage reads them together with pageIndex. Marquee state lives in static short arrays
 * indexed by a 1-based slot number; drawScrollingText grows them on demand and clearScrollState
 * drops them.
 */
package com.renrelix.game;

import app.ui.overlay.Bitmap2;
import app.ui.overlay.Graphics;
import java.util.Hashtable;

public class HudRenderer extends ResourceUtil {
    /**
     * Per-slot marquee state, where slot n uses element n-1. textOffsets holds horizontal pixel
     * shifts and scrollOffsets holds vertical ones. scrollCounters and scrollLimits are appended
     * in both scroll modes, so a horizontal slot and a vertical slot with the same number share
     * one pause counter.
     */
    private static short[] textOffsets;
    private static short[] scrollOffsets;
    private static short[] scrollCounters;
    private static short[] scrollLimits;
    /**
     * Set by initPaging; pageIndex is the zero-based page that drawTextPage shows, and callers
     * change it between draws.
     */
    static short pageCount;
    static short pageIndex;
    public static Bitmap2 divider;
    /**
     * Loaded by loadDigitImages for ids 1 to 5. Each stays null until its id is first requested.
     */
    static Bitmap2 digitImage1;
    static Bitmap2 digitImage2;
    static Bitmap2 digitImage3;
    static Bitmap2 digitImage4;
    static Bitmap2 digitImage5;
    /**
     * Width of one glyph cell in the matching strip, and the strip's full height, both truncated
     * to byte.
     */
    static byte digitWidth1;
    static byte digitWidth2;
    static byte digitWidth3;
    static byte digitWidth4;
    static byte digitWidth5;
    static byte digitHeight1;
    static byte digitHeight2;
    static byte digitHeight3;
    static byte digitHeight4;
    static byte digitHeight5;
    private static Bitmap2 sliderStart;
    private static Bitmap2 sliderEnd;
    /**
     * Gate read by drawRegion: 0 and any value other than 1 suppress region drawing.
     */
    public static byte drawEnabled = 1;
    /**
     * Holds 6 until initPaging recomputes it from the available height.
     */
    private static byte linesPerPage = 6;
    /**
     * Maps a source image to its array of sliced frames. The first slicing call fixes the cell
     * size, and later calls with the same image reuse those frames.
     */
    static Hashtable frameCache = new Hashtable();

    // Steps a selection index down or up (with wrap-around) depending on the key code.
    public static byte cycle(byte current, byte max, int direction) {
        // For example, with max 4: current 0 and direction 1 gives 4, current 4 and direction 6
        // gives 0, and any other direction code returns current unchanged.
        byte result;
        if (direction == 1 || direction == 2 || direction == 42) {
            result = current > 0 ? (byte)(current - 1) : max;
        } else if (direction == 6 || direction == 5 || direction == 35) {
            result = current < max ? (byte)(current + 1) : 0;
        } else {
            result = current;
        }
        return result;
    }

    /**
     * Maps current onto 0..scale in proportion to max, clamped at scale. For example, 3 of 10 with
     * scale 100 gives 30, and 12 of 10 gives 100. Integer division truncates, so 1 of 3 with scale
     * 100 gives 33.
     */
    public static int scaleValue(int current, int max, int scale) {
        int res;
        if (current >= max) {
            res = scale;
        } else {
            res = current * scale / max;
        }
        return res;
    }

    /**
     * Returns image untouched when it is already loaded. A load is attempted only when image is
     * null and path is non-empty. A null result, including one caused by a null or empty path, is
     * logged and returned, so callers must handle null.
     */
    public static Bitmap2 loadImage(Bitmap2 image, String path) {
        Bitmap2 res = image;
        if (path != null && !path.equals("") && image == null) {
            res = ResourceCache.loadImage(path, 0);
        }
        if (res == null) {
            System.out.println(new StringBuffer().append("the img path : ").append(path).append(" is not found!!").toString());
        }
        return res;
    }

    /**
     * Builds a new Cloud only when none is passed and path is non-empty; otherwise returns sprite
     * as is, which may be null.
     */
    public static Cloud loadSprite(Cloud sprite, String path) {
        Cloud cloud;
        if (sprite == null && path != null && !path.equals("")) {
            // Keeps the directory part up to and including the last '/'. For example, "/a/b/x.dat"
            // gives "/a/b/" and a picture folder of "/a/b/pics/". A path with no slash gives an
            // empty folder, so the picture folder is just "pics/".
            String folder = path.substring(0, path.lastIndexOf(47) + 1);
            cloud = new Cloud();
            String stringBuff = new StringBuffer().append(folder).append("pics/").toString();
            cloud.loadSheet(path, stringBuff, 0);
        } else {
            cloud = sprite; 
        }
        
        return cloud;
    }

    /**
     * Converts milliseconds to hours:minutes:seconds without zero padding. For example, 3725000
     * becomes 3725 seconds, giving "1:2:5".
     */
    public static String formatTime(long value) {
        long secs = value / 1000;
        short hour = (short)(secs / 3600);
        String timeStr = new StringBuffer().append("").append(hour).append(":").toString();
        byte minutes = (byte)(secs % 3600 / 60);
        timeStr = new StringBuffer().append(timeStr).append(minutes).append(":").toString();
        byte seconds = (byte)(secs % 3600 % 60);
        timeStr = new StringBuffer().append(timeStr).append(seconds).toString();
        return timeStr;
    }

    /**
     * After this, the next drawScrollingText call rebuilds every slot from offset 0 with a fresh
     * pause.
     */
    public static void clearScrollState() {
        textOffsets = null;
        scrollOffsets = null;
        scrollCounters = null;
        scrollLimits = null;
    }

    /**
     * Only the strip for the given id is touched, and only while it is still null, so repeated
     * calls cost nothing. Strip 1 is divided into 10 cells across its width, and strips 2 to 5
     * into 13 cells each.
     */
    public static void loadDigitImages(int id) {
        if (id == 1 && digitImage1 == null) {
            digitImage1 = ResourceCache.loadImage("/sys/s_n1.png", 1);
            if (digitImage1 != null) {
                digitWidth1 = (byte)(digitImage1.getWidth() / 10);
                digitHeight1 = (byte)digitImage1.getHeight();
            }
        }
        if (id == 2 && digitImage2 == null) {
            digitImage2 = ResourceCache.loadImage("/sys/s_n2.png", 1);
            if (digitImage2 != null) {
                digitWidth2 = (byte)(digitImage2.getWidth() / 13);
                digitHeight2 = (byte)digitImage2.getHeight();
            }
        }
        if (id == 3 && digitImage3 == null) {
            digitImage3 = ResourceCache.loadImage("/sys/s_n3.png", 1);
            if (digitImage3 != null) {
                digitWidth3 = (byte)(digitImage3.getWidth() / 13);
                digitHeight3 = (byte)digitImage3.getHeight();
            }
        }
        if (id == 4 && digitImage4 == null) {
            digitImage4 = ResourceCache.loadImage("/sys/s_n4.png", 1);
            if (digitImage4 != null) {
                digitWidth4 = (byte)(digitImage4.getWidth() / 13);
                digitHeight4 = (byte)digitImage4.getHeight();
            }
        }
        if (id == 5 && digitImage5 == null) {
            digitImage5 = ResourceCache.loadImage("/sys/s_n5.png", 1);
            if (digitImage5 != null) {
                digitWidth5 = (byte)(digitImage5.getWidth() / 13);
                digitHeight5 = (byte)digitImage5.getHeight();
            }
        }
    }

    /**
     * Each line is fontHeight + 2 pixels tall. For example, with height 100 and fontHeight 14,
     * linesPerPage is 100 / 16 = 6; 13 lines then give 2 full pages plus one partial page, so
     * pageCount is 3. pageIndex is reset to the first page.
     */
    public static void initPaging(int total, int height) {
        pageCount = 0;
        pageIndex = 0;
        linesPerPage = (byte)(height / (ResourceUtil.fontHeight + 2));
        pageCount = (short)(total / linesPerPage);
        if (total % linesPerPage != 0) {
            pageCount += 1;
        }
    }

    /**
     * Type 1 draws the left half of the divider image at (x1, y1), type 2 draws the right half at
     * (x2, y2), and type 3 draws both. On the first call the image is only loaded, so nothing
     * appears until the next frame.
     */
    public static void drawArrows(Graphics g, byte type, int x1, int y1, int x2, int y2) {
        if (type == 1 || type == 3) {
            if (divider != null) {
                drawRegion(g, divider, 0, 0, divider.getWidth() / 2, divider.getHeight(), 0, x1, y1, 36);
            } else {
                divider = ResourceCache.loadImage("/sys/s_d11.png");
            }
        }
        if (type == 2 || type == 3) {
            if (divider != null) {
                drawRegion(g, divider, divider.getWidth() / 2, 0, divider.getWidth() / 2, divider.getHeight(), 0, x2, y2, 40);
            } else {
                divider = ResourceCache.loadImage("/sys/s_d11.png");
            }
        }
    }

    /**
     * Draws two one-pixel rows, at y and y + 1, each split into three colour bands mirrored from
     * both ends plus a middle span. unit is size / 30. For example, size 90 gives unit 3: the
     * bands cover offsets 0..3, 3..6 and 6..9 from each end, and the middle covers 9..81. When
     * size is under 30, unit is 0 and the middle span covers the whole width.
     */
    public static void drawLineBorder(Graphics g, int x, int y, int size) {
        int unit = size / 30;
        g.setColor(240569);
        g.drawLine(x, y, x + unit, y);
        g.drawLine(x + size - unit, y, x + size, y);
        g.setColor(368823);
        g.drawLine(x + unit, y, x + (unit << 1), y);
        g.drawLine(x + size - (unit << 1), y, x + size - unit, y);
        g.setColor(496562);
        g.drawLine(x + (unit << 1), y, x + unit * 3, y);
        g.drawLine(x + size - unit * 3, y, x + size - (unit << 1), y);
        g.setColor(689585);
        g.drawLine(x + unit * 3, y, x + size - unit * 3, y);
        int lineY = y + 1;
        g.setColor(53457);
        g.drawLine(x, lineY, x + unit, lineY);
        g.drawLine(x + size - unit, lineY, x + size, lineY);
        g.setColor(57054);
        g.drawLine(x + unit, lineY, x + (unit << 1), lineY);
        g.drawLine(x + size - (unit << 1), lineY, x + size - unit, lineY);
        g.setColor(59881);
        g.drawLine(x + (unit << 1), lineY, x + unit * 3, lineY);
        g.drawLine(x + size - unit * 3, lineY, x + size - (unit << 1), lineY);
        g.setColor(65535);
        g.drawLine(x + unit * 3, lineY, x + size - unit * 3, lineY);
    }

    public static void drawPanel(Graphics g, int x, int y, int length, int color1, int color2, int percent, int offset, int style) {
        // Nothing is drawn when percent is 0, negative or above 100.
        if (percent > 0 && percent <= 100) {
            short width;
            short lineLen;
            int start;
            // the bar style is fixed at 3; the style argument is not consulted
            if (3 == 1) {
                g.setColor(color1);
                g.fillRect(x, y, 5, length);
                g.setColor(color2);
                g.drawLine(x + 1, y + 2, x + 3, y + 2);
                g.drawLine(x + 2, y + 1, x + 2, y + 1);
                g.drawLine(x + 1, y + length - 3, x + 3, y + length - 3);
                g.drawLine(x + 2, y + length - 2, x + 2, y + length - 2);
                width = (short)(length - 8);
                lineLen = (short)(width * percent / 100);
                if (lineLen == 0) {
                    lineLen = 1;
                }
                start = (short)(width - lineLen);
                g.fillRect(x + 1, y + 4 + (short)(start * offset / 100), 3, lineLen);
            } else if (3 != 2 && 3 == 3) {
                // Both slider images are loaded once and then kept, because loadImage returns an
                // existing image untouched.
                sliderStart = loadImage(sliderStart, "/sys/s_s1.png");
                sliderEnd = loadImage(sliderEnd, "/sys/s_s2.png");
                // The track is four nested rectangles, each one pixel inside the previous one.
                g.setColor(24187);
                g.drawRect(x + 1, y + 1, 7, length - 2 - 1);
                g.setColor(481911);
                g.drawRect(x + 2, y + 2, 5, length - 4 - 1);
                g.setColor(689585);
                g.drawRect(x + 3, y + 3, 3, length - 6 - 1);
                g.setColor(2505576);
                g.fillRect(x + 4, y + 4, 2, length - 7 - 1);
                g.drawImage(sliderStart, x + 1, y, 20);
                // The same start cap is drawn a second time through drawRegion with transform 1,
                // anchored at the bottom edge y + length.
                drawRegion(g, sliderStart, 0, 0, sliderStart.getWidth(), sliderStart.getHeight(), 1, x + 1, y + length, 36);
                width = (short)length;
                // Thumb length is percent of the track, with a minimum of 24 pixels so there is
                // always room for the two 7-pixel caps. offset (0..100) places the thumb within
                // the free travel. For example, length 120 and percent 25 give a 30-pixel thumb
                // with 90 pixels of travel; offset 50 puts the thumb at y + 45.
                lineLen = (short)(width * percent / 100);
                if (lineLen < 24) {
                    lineLen = 24;
                }
                start = (short)(width - lineLen);
                int sliderY = y + (short)(start * offset / 100);
                g.setColor(13299190);
                // The thumb body is two 5-pixel columns in different colours between the caps,
                // starting 7 pixels below the thumb top and 14 pixels shorter than the thumb.
                g.fillRect(x, sliderY + 7, 5, lineLen - 14);
                g.setColor(10214893);
                g.fillRect(x + 5, sliderY + 7, 5, lineLen - 14);
                g.setColor(2505576);
                g.drawRect(x, sliderY + 7, 9, lineLen - 14 - 1);

                g.drawImage(sliderEnd, x, sliderY, 20);
                drawRegion(g, sliderEnd, 0, 0, sliderEnd.getWidth(), sliderEnd.getHeight(), 1, x, sliderY + lineLen, 36);
            }
        }

    }

    public static void fillTiledImage(Graphics g, int x, int y, int w, int h, int transform, Bitmap2 image, String path) {
        Bitmap2 tile = loadImage(image, path);
        int yOff;
        int xOff;
        int rows;
        int cols;
        if (tile != null) {
            // Clipping trims the last row and column of tiles, whose counts are rounded up. For
            // example, w 50 with a 16-pixel tile gives 3 whole columns plus a remainder, so 4
            // columns are drawn.
            g.setClip(x, y, w, h);
            yOff = h / tile.getHeight();
            if (h % tile.getHeight() != 0) {
                yOff++;
            }

            xOff = w / tile.getWidth();
            if (w % tile.getWidth() != 0) {
                xOff++;
            }

            for(rows = 0; rows < yOff; ++rows) {
                for(cols = 0; cols < xOff; ++cols) {
                    g.drawImage(tile, tile.getWidth() * cols + x, tile.getHeight() * rows + y, 20);
                }
            }
        } else {
            // Without an image, the area is filled with colour 0 instead.
            g.setColor(0);
            g.fillRect(x, y, w, h);
        }

        // The clip is reset to the full screen, not to the clip that was active before the call.
        g.setClip(0, 0, GameCanvas.instance.screenWidth, GameCanvas.instance.screenHeight);
    }

    /**
     * Unlike fillTiledImage, no clip is set, so the last tile may extend past widthTotal.
     * transform is passed as the final drawImage argument.
     */
    public static void drawRepeatedRow(Graphics g, int x, int y, int widthTotal, Bitmap2 image, String path, int transform) {
        Bitmap2 tile = loadImage(image, path);
        int total = widthTotal / tile.getWidth();
        if (widthTotal % tile.getWidth() != 0) {
            ++total;
        }

        for(int i = 0; i < total; ++i) {
            g.drawImage(tile, tile.getWidth() * i + x, y, transform);
        }

    }

    /**
     * All arguments are passed in order to g.drawRegion. Any exception is printed and swallowed,
     * so a bad source rectangle does not abort the rest of the frame.
     */
    public static void drawRegion(Graphics g, Bitmap2 image, int x, int y, int width, int height, int x2, int y2, int width2, int height2) {
        try {
            if (drawEnabled == 0) {
                return;
            }

            if (drawEnabled == 1) {
                g.drawRegion(image, x, y, width, height, x2, y2, width2, height2);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    public static void drawTextLine(Graphics g, String txt, int x, int y, int maxWidth, int maxHeight, int align, int idx, int color) {
        // Forwards to the marquee routine with no outline and outline colour 0, using the same
        // slot number idx.
        drawScrollingText(g, txt, x, y, maxWidth, maxHeight, idx, 0, color, 0);
    }

    // Marquee text: scrolls vertically when several lines fit into the box, horizontally otherwise.
    public static void drawScrollingText(Graphics g, String txt, int x, int y, int maxWidth, int maxHeight, int idx, int withShadow, int color, int outlineColor) {
        // One text row takes fontHeight + 2 pixels, which matches initPaging and drawTextPage.
        byte lineHeight = (byte)(ResourceUtil.fontHeight + 2);
        int clipX = g.getClipX();
        int clipY = g.getClipY();
        int clipW = g.getClipWidth();
        int clipH = g.getClipHeight();
        String[] lines;
        int lineCount;
        int i;
        short newLen;
        int xOff;
        if (GameSettings.debugMode) {
            g.setColor(16711680);
            g.drawRect(x, y, maxWidth, maxHeight);
        }

        // The caller's clip is saved above and restored at the end, so the text is clipped only to
        // its own box.
        g.setClip(x, y, maxWidth, maxHeight);
        // Vertical scrolling is chosen when the box holds at least two rows. For example, a
        // 40-pixel box with 16-pixel rows fits 2 rows, so it scrolls vertically; a 20-pixel box
        // fits 1 row and scrolls horizontally.
        if ((short)(maxHeight / lineHeight) > 1) {
            // Grows the arrays until slot idx exists, appending idx - length entries, each with
            // offset 0, counter 0 and a pause limit of 15 calls. idx must be 1 or more, because
            // element idx - 1 is read below.
            if (scrollOffsets == null || idx >= scrollOffsets.length) {
                if (scrollOffsets != null) {
                    lineCount = idx - scrollOffsets.length;
                } else {
                    lineCount = idx;
                }

                for(i = 0; i < lineCount; ++i) {
                    scrollOffsets = appendShort(scrollOffsets, 0);
                    scrollCounters = appendShort(scrollCounters, 0);
                    scrollLimits = appendShort(scrollLimits, 15);
                }
            }

            // Outlined text is inset 2 pixels on each side to leave room for the outline.
            if (withShadow == 1) {
                x += 2;
                maxWidth -= 4;
            }

            lines = ResourceUtil.splitByWidth(txt, maxWidth);
            newLen = 0;

            for(i = 0; i < lines.length; ++i) {
                // newLen equals i * lineHeight, so this skips rows lying more than one row above
                // or below the box.
                if (scrollOffsets[idx - 1] + newLen > -lineHeight && scrollOffsets[idx - 1] + newLen < maxHeight + lineHeight) {
                    if (withShadow == 0) {
                        g.setColor(color);
                        g.drawString(lines[i], x, scrollOffsets[idx - 1] + y + i * lineHeight, 20);
                    } else if (withShadow == 1) {
                        ResourceUtil.drawOutlinedText(g, lines[i], x, i * lineHeight + (scrollOffsets[idx - 1] + y), color, outlineColor, 20);
                    }
                }

                newLen += lineHeight;
            }

            // The text is taller than the box. The slot waits scrollLimits calls, then moves up
            // one pixel per call. When the last row reaches the box bottom, the counter resets so
            // the text pauses there.
            if (scrollOffsets[idx - 1] + lines.length * lineHeight > maxHeight) {
                if (scrollCounters[idx - 1] < scrollLimits[idx - 1]) {
                    ++scrollCounters[idx - 1];
                } else {
                    --scrollOffsets[idx - 1];
                    xOff = scrollOffsets[idx - 1];
                    if (lines.length * lineHeight + xOff <= maxHeight) {
                        scrollCounters[idx - 1] = 0;
                    }
                }
            } else if (scrollCounters[idx - 1] < scrollLimits[idx - 1]) {
                ++scrollCounters[idx - 1];
            } else if (scrollOffsets[idx - 1] < 0) {
                scrollOffsets[idx - 1] = 0;
                scrollCounters[idx - 1] = 0;
            }
        } else {
            // Same slot growth as the vertical case, but the horizontal offsets live in
            // textOffsets.
            if (textOffsets == null || idx >= textOffsets.length) {
                if (textOffsets != null) {
                    lineCount = idx - textOffsets.length;
                } else {
                    lineCount = idx;
                }

                for(i = 0; i < lineCount; ++i) {
                    textOffsets = appendShort(textOffsets, 0);
                    scrollCounters = appendShort(scrollCounters, 0);
                    scrollLimits = appendShort(scrollLimits, 15);
                }
            }

            if (withShadow == 1) {
                x += 2;
                maxWidth -= 4;
            }

            if (withShadow == 0) {
                g.setColor(color);
                g.drawString(txt, x + textOffsets[idx - 1], y, 20);
            } else {
                ResourceUtil.drawOutlinedText(g, txt, x + textOffsets[idx - 1], y, color, outlineColor, 20);
            }

            // Mirrors the vertical logic along the width: pause, scroll left one pixel per call
            // until the text's right end reaches maxWidth, pause, then snap back to 0.
            if (textOffsets[idx - 1] + ResourceUtil.font.measureText(txt) > maxWidth) {
                if (scrollCounters[idx - 1] < scrollLimits[idx - 1]) {
                    ++scrollCounters[idx - 1];
                } else {
                    --textOffsets[idx - 1];
                    xOff = textOffsets[idx - 1];
                    if (ResourceUtil.font.measureText(txt) + xOff <= maxWidth) {
                        scrollCounters[idx - 1] = 0;
                    }
                }
            } else if (scrollCounters[idx - 1] < scrollLimits[idx - 1]) {
                ++scrollCounters[idx - 1];
            } else if (textOffsets[idx - 1] < 0) {
                textOffsets[idx - 1] = 0;
                scrollCounters[idx - 1] = 0;
            }
        }

        g.setClip(clipX, clipY, clipW, clipH);
    }

    /**
     * Depends on initPaging having set linesPerPage and pageCount for this text. Only the rows of
     * pageIndex are drawn, each restarting from y.
     */
    public static void drawTextPage(Graphics g, String[] lines, int x, int y, int maxWidth, int maxHeight, int withShadow, int outlineColor) {
        if (lines != null) {
            g.setColor(16315630);

            for(int i = pageIndex * linesPerPage; i < lines.length && i < pageIndex * linesPerPage + linesPerPage; ++i) {
                g.drawString(lines[i], x, y + (i - pageIndex * linesPerPage) * (ResourceUtil.fontHeight + 2), 20);
            }

            if (pageCount > 1) {
                // The thumb size is one page's share and its position is the page's place in the
                // range. For example, pageCount 3 at pageIndex 1 gives percent 33 and offset 50.
                // With a single page the bar is skipped, which also avoids dividing by zero.
                drawPanel(g, x + maxWidth, y, maxHeight, PagedMenu.scrollTrack, PagedMenu.scrollThumb, 100 / pageCount, pageIndex * 100 / (pageCount - 1), 3);
            }
        }

    }

    public static Bitmap2[] splitDigitImages(int number, Bitmap2 image, int cellWidth, int cellHeight) {
        Bitmap2[] frames;
        if (!frameCache.containsKey(image)) {
            // Cells are cut left to right from a single row, one frame per whole cellWidth.
            frames = new Bitmap2[image.getWidth() / cellWidth];

            for(int i = 0; i < frames.length; ++i) {
                frames[i] = Bitmap2.createImage(image, i * cellWidth, 0, cellWidth, cellHeight, 0);
            }

            frameCache.put(image, frames);
        } else {
            frames = (Bitmap2[])frameCache.get(image);
        }

        // Digit characters pick frames 0 to 9. A '-' (character code 48 minus 3) picks frame 10,
        // so negative numbers need an 11-cell strip. For example, -42 uses frames 10, 4 and 2.
        String numStr = String.valueOf(number);
        Bitmap2[] digits = new Bitmap2[numStr.length()];

        for(int i = 0; i < numStr.length(); ++i) {
            byte digit = (byte)(numStr.charAt(i) - 48);
            if (digit >= 0 && digit <= 9) {
                digits[i] = frames[digit];
            } else if (digit == -3) {
                digits[i] = frames[10];
            }
        }

        return digits;
    }

    /**
     * Returns null when image is null or when any slicing fails. A failed slicing is not cached,
     * so the next call tries again.
     */
    public static Bitmap2[] sliceImages(Bitmap2 image, int cellWidth, int cellHeight, short[] frameIds) {
        if (image == null) {
            return null;
        } else {
            Bitmap2[] frames;
            if (!frameCache.containsKey(image)) {
                // Frames are numbered row by row. The count is whole columns times whole rows: a
                // 40x20 image with 10x10 cells gives (40/10)*(20/10) = 8 frames.
                frames = new Bitmap2[image.getWidth() / cellWidth * (image.getHeight() / cellHeight)];
                int imgWidth = image.getWidth();

                for(int i = 0; i < frames.length; ++i) {
                    int cellsX = imgWidth / cellWidth;
                    int row = i / cellsX;
                    int col = i % cellsX;
                    int sx = col * cellWidth;
                    int sy = row * cellHeight;

                    try {
                        frames[i] = Bitmap2.createImage(image, sx, sy, cellWidth, cellHeight, 0);
                    } catch (Exception e) {
                        e.printStackTrace();
                        return null;
                    }
                }

                frameCache.put(image, frames);
            } else {
                frames = (Bitmap2[])frameCache.get(image);
            }

            Bitmap2[] digits = null;
            if (frames != null) {
                digits = new Bitmap2[frameIds.length];

                for(int i = 0; i < frameIds.length; ++i) {
                    // frameIds are 1-based, matching the codes from toDigitCodes: the code for
                    // digit d selects frame d.
                    digits[i] = frames[frameIds[i] - 1];
                }
            }

            return digits;
        }
    }

    /**
     * Returns a new array one longer, with frame appended; a null input is treated as empty.
     * Callers must keep the returned array.
     */
    public static Cloud[] appendSprite(Cloud[] frames, Cloud frame) {
        Cloud[] newFrames;
        if (frames == null) {
            newFrames = new Cloud[]{frame};
        } else {
            newFrames = new Cloud[frames.length + 1];
            System.arraycopy(frames, 0, newFrames, 0, frames.length);
            newFrames[newFrames.length - 1] = frame;
        }

        return newFrames;
    }
    public static int randomInRange(int min, int max) {
        // Both ends are inclusive. For example, min 3 and max 5 reduce the random value modulo 3,
        // giving 3, 4 or 5.
        return Math.abs(GameCanvas.random.nextInt()) % (max - min + 1) + min;
    }

    /**
     * Produces 1-based frame codes for sliceImages: digit d becomes d + 1 and '-' becomes 11. For
     * example, 305 gives {4, 1, 6} and -7 gives {11, 8}.
     */
    public static short[] toDigitCodes(int number) {
        String freeNumber = String.valueOf(number);
        short[] digitCodes = new short[freeNumber.length()];

        for(int i = 0; i < freeNumber.length(); ++i) {
            byte digit = (byte)(freeNumber.charAt(i) - 48);
            if (digit >= 0 && digit <= 9) {
                digitCodes[i] = (short)(digit + 1);
            } else if (digit == -3) {
                digitCodes[i] = 11;
            }
        }

        return digitCodes;
    }

    public static short[] polarOffset(int radius, int angleDegrees) {
        // Only one turn is removed, so 450 becomes 90.
        if (angleDegrees > 360) {
            angleDegrees -= 360;
        }

        short[] coords = new short[2];
        // Radius and angle are converted to FixedTrig fixed-point, the angle turned into radians,
        // and the result is radius times cosine for x and radius times sine for y, converted back
        // to whole numbers as shorts.
        int x = FixedTrig.multiply(FixedTrig.toFixed(radius), FixedTrig.cos(FixedTrig.toRadians(FixedTrig.toFixed(angleDegrees))));
        int y = FixedTrig.multiply(FixedTrig.toFixed(radius), FixedTrig.sin(FixedTrig.toRadians(FixedTrig.toFixed(angleDegrees))));
        coords[0] = (short)FixedTrig.fixedToInt(x);
        coords[1] = (short)FixedTrig.fixedToInt(y);
        return coords;
    }
}
