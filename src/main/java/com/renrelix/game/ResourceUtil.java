/*
 * Static helpers shared by the game for three jobs: locating and decoding resource files, parsing
 * the game's line-based text formats into primitive arrays, and drawing numbers, tiles and
 * outlined text. Resource reads try the classpath path first, then a "/pub/" copy of the same file
 * name, then PackedResources, so every loader that goes through readResource gets the same
 * fallback order. Text parsing rests on splitString and getValueByKey, and the tagged-section
 * readers layer prefix stripping and number conversion on top of them. spriteCache, foundPaths and
 * missingPaths are shared static state that fills lazily and is emptied only by clearCaches.
 * GameSettings flags (cutImg, allowDebug, cacheText) choose between drawing and loading strategies
 * at call time.
 */
package com.renrelix.game;

import app.context.Platform;
import app.ui.overlay.Bitmap2;
import app.ui.overlay.Graphics;
import app.ui.overlay.TextStyle;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Array;
import java.util.Hashtable;
import java.util.Vector;

public class ResourceUtil {
  /**
   * Shared font; splitByWidth measures wrapped lines with it, and fontWidth and fontHeight are
   * taken from it once during class initialisation.
   */
  public static final TextStyle font = TextStyle.create(0, 0, 8);

  /**
   * Width of a single sample glyph, truncated to short and fixed when the class loads, so it does
   * not follow later font changes.
   */
  public static final short fontWidth = (short) font.measureText("孲");

  /**
   * Unlike fontWidth this is not final, so other code can overwrite it after initialisation.
   */
  public static short fontHeight = (short) font.getLineHeight();
  /**
   * Cycled over the bytes of non-.txt text in loadText, where each key entry is subtracted from
   * the matching byte.
   */
  public static final byte decodeKey[] = { 0x07 };
  /**
   * Maps a source bitmap object to the Bitmap2[] of cells sliced from it; drawNumber and drawTile
   * both fill and read it, and clearCaches empties it.
   */
  private static Hashtable spriteCache = new Hashtable();
  /**
   * Cycled by loadGfResource over every tenth byte of a .gf file; the index wraps back to the
   * first entry after the last.
   */
  private static final byte gfKey[] = { 0x07, 0x03, 0x08, 0x07, 0x05, 0x09, 0x04, 0x02, 0x05, 0x04, 0x09, 0x05, 0x04,
      0x09, 0x03, 0x01, 0x02, 0x07, 0x05, 0x02 };
  /**
   * Sixteen bytes that loadGfResource writes at the front of every result, ahead of the stored
   * file data.
   */
  private static final byte pngHeader[] = { (byte) 0x89, 0x50, 0x4E, 0x47, 0x0D, 0x0A, 0x1A, 0x0A, 0, 0,
      0, 0x0D, 0x49, 0x48, 0x44, 0x52 };

  /**
   * A null array gives a null image instead of reaching Bitmap2.createImage.
   */
  public static final Bitmap2 imageFromBytes(final byte[] bs) {
    return (bs == null) ? null : Bitmap2.createImage(bs, 0, bs.length);
  }

  /**
   * Returns the text between the first startString and the next endString after it, e.g.
   * ("[a]x[/a]", "[a]", "[/a]") gives "x". A null startString means "from the beginning" and a
   * null endString means "to the end". A null or empty source, or a tag that is not found, gives
   * null.
   */
  public static final String substringBetween(String string, String startString, String endString) {
    final String substringBetween;
    if (string != null && !string.equals("")) {
      int start = 0;
      if (startString != null) {
        start = string.indexOf(startString);
      }
      if (start < 0) {
        substringBetween = null;
      } else {
        if (endString == null) {
          if (startString != null) {
            substringBetween = string.substring(start + startString.length());
          } else {
            substringBetween = string;
          }
        } else {
          // The end search starts at the position where startString begins, not after it.
          final int end = string.indexOf(endString, start);
          if (end < 0) {
            substringBetween = null;
          } else {
            if (startString != null) {
              substringBetween = string.substring(start + startString.length(), end);
            } else {
              substringBetween = string.substring(0, end);
            }
          }
        }
      }
    } else {
      substringBetween = null;
    }
    return substringBetween;
  }

  /**
   * Draws value digit by digit from a horizontal strip of equal cells, 0-9 in cells 0-9 and '-' in
   * cell 10. Bit 0x4 lays digits rightward from x, bit 0x8 makes the last digit end at x, and bit
   * 0x1 centres the run on x. Characters other than digits and '-' are skipped but still take up a
   * cell position.
   */
  public static final void drawNumber(final Graphics graphics, final int value, int x, final int y,
      final Bitmap2 digitImage, final int digitWidth, final int digitHeight, int anchor) {
    final String digits = String.valueOf(value);
    // Without cutting, every call draws regions straight out of the strip; otherwise each cell is
    // sliced once into its own image and reused.
    if (GameSettings.cutImg == 0) {
      if ((anchor & 0x1) == 0x1) {
        // The offset counts the minus sign as a cell: value -12 with width 8 shifts x left by
        // 3*8/2 = 12.
        x -= digitCount(value) * digitWidth / 2;
      }
      for (int i = 0; i < digits.length(); ++i) {
        final byte digit = (byte) (digits.charAt(i) - '0');
        if (digit >= 0 && digit <= 9) {
          if ((anchor & 0x4) == 0x4) {
            graphics.drawRegion(digitImage, digit * digitWidth, 0, digitWidth, digitHeight, 0, x + i * digitWidth, y,
                anchor);
          } else if ((anchor & 0x8) == 0x8) {
            graphics.drawRegion(digitImage, digit * digitWidth, 0, digitWidth, digitHeight, 0,
                x - (digits.length() - i - 1) * digitWidth, y, anchor);
          } else {
            if ((anchor & 0x1) != 0x1) {
              continue;
            }
            // x was already moved left by half the run, so each cell is drawn left-anchored from
            // the new x while the vertical bits of anchor are kept.
            graphics.drawRegion(digitImage, digit * digitWidth, 0, digitWidth, digitHeight, 0, x + i * digitWidth, y,
                ((anchor & 0x32) | 0x4));
          }
        } else {
          // '-' minus '0' is -3; the minus sign is the 11th cell of the digit strip
          if (digit != -3) {
            continue;
          }
          if ((anchor & 0x4) == 0x4) {
            graphics.drawRegion(digitImage, 10 * digitWidth, 0, digitWidth, digitHeight, 0, x + i * digitWidth, y,
                anchor);
          } else if ((anchor & 0x8) == 0x8) {
            graphics.drawRegion(digitImage, 10 * digitWidth, 0, digitWidth, digitHeight, 0,
                x - (digits.length() - i - 1) * digitWidth, y, anchor);
          } else {
            if ((anchor & 0x1) != 0x1) {
              continue;
            }
            graphics.drawRegion(digitImage, 10 * digitWidth, 0, digitWidth, digitHeight, 0, x + i * digitWidth, y,
                ((anchor & 0x32) | 0x4));
          }
        }
      }
    } else {
      // The number of slices is the strip width divided by digitWidth, so a strip with fewer than
      // eleven cells has no slot for the minus sign.
      Bitmap2[] digitImages;
      // The cache key is only the bitmap, so the cell size used the first time is kept for that
      // bitmap until clearCaches runs.
      if (!spriteCache.containsKey(digitImage)) {
        digitImages = new Bitmap2[digitImage.getWidth() / digitWidth];
        for (int j = 0; j < digitImages.length; ++j) {
          digitImages[j] = Bitmap2.createImage(digitImage, j * digitWidth, 0, digitWidth, digitHeight, 0);
        }
        spriteCache.put(digitImage, digitImages);
      } else {
        digitImages = (Bitmap2[]) spriteCache.get(digitImage);
      }
      final String text = String.valueOf(value);
      // Bit 0x10 keeps a vertical anchor of 16; any other anchor falls back to 32, and the
      // horizontal part is always forced to 0x4 below.
      final int verticalAnchor = ((anchor & 0x10) == 0x10) ? 16 : 32;
      for (int k = 0; k < text.length(); ++k) {
        final byte digit = (byte) (text.charAt(k) - '0');
        if (digit >= 0 && digit <= 9) {
          if ((anchor & 0x4) == 0x4) {
            graphics.drawImage(digitImages[digit], k * digitWidth + x, y, verticalAnchor | 0x4);
          } else if ((anchor & 0x8) == 0x8) {
            // With right alignment in this branch the cell for index k starts at x - (len - k)*w,
            // so the last cell ends exactly at x. The first branch instead passes the caller's
            // anchor through.
            graphics.drawImage(digitImages[digit], x - (text.length() - k) * digitWidth, y, verticalAnchor | 0x4);
          } else {
            if ((anchor & 0x1) != 0x1) {
              continue;
            }
            // Centring example: "-12" with width 8 gives a run start of x - 12, and cells are
            // drawn at x-12, x-4 and x+4.
            graphics.drawImage(digitImages[digit], k * digitWidth + x - text.length() * digitWidth / 2, y,
                verticalAnchor | 0x4);
          }
        } else {
          if (digit != -3) {
            continue;
          }
          if ((anchor & 0x4) == 0x4) {
            graphics.drawImage(digitImages[10], k * digitWidth + x, y, verticalAnchor | 0x4);
          } else if ((anchor & 0x8) == 0x8) {
            graphics.drawImage(digitImages[10], x - (text.length() - k) * digitWidth, y, verticalAnchor | 0x4);
          } else {
            if ((anchor & 0x1) != 0x1) {
              continue;
            }
            graphics.drawImage(digitImages[10], k * digitWidth + x - text.length() * digitWidth / 2, y,
                verticalAnchor | 0x4);
          }
        }
      }
    }
  }

  /**
   * Draws cell tileIndex of a grid cut into tileWidth x tileHeight cells, counted row by row from
   * the top-left. Any exception is swallowed, so a bad index or a null bitmap simply draws
   * nothing.
   */
  public static final void drawTile(Graphics graphics, Bitmap2 bitmap, int tileWidth, int tileHeight,
      int tileIndex, int x, int y, int anchor, int transform) {
    try {
      if (GameSettings.cutImg == 0) {
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        int columns = width / tileWidth;
        int rows = height / tileHeight;
        // Example: a 32-pixel-wide sheet with 8-pixel tiles has 4 columns, so index 5 is row 1,
        // column 1, read from source (8, 8).
        int row = tileIndex / columns;
        int column = tileIndex % columns;
        if (row < rows && column < columns) {
          graphics.drawRegion(bitmap, column * tileWidth, row * tileHeight, tileWidth, tileHeight, transform, x, y,
              anchor);
        }
      } else {
        Bitmap2[] tiles;
        // The sheet is sliced into whole cells only, row-major, so slice j matches tileIndex j.
        // Partial cells at the right or bottom edge are dropped.
        if (!spriteCache.containsKey(bitmap)) {
          tiles = new Bitmap2[(bitmap.getWidth() / tileWidth) * (bitmap.getHeight() / tileHeight)];
          int width = bitmap.getWidth();
          for (int j = 0; j < tiles.length; j++) {
            int columns = width / tileWidth;
            int row = j / columns;
            tiles[j] = Bitmap2.createImage(bitmap, j % columns * tileWidth, row * tileHeight, tileWidth, tileHeight,
                0);
          }
          spriteCache.put(bitmap, tiles);
        } else {
          tiles = (Bitmap2[]) spriteCache.get(bitmap);
        }
        // An index outside the slice array throws here, and the exception is caught so nothing is
        // drawn.
        try {
          graphics.drawRegion(tiles[tileIndex], 0, 0, tileWidth, tileHeight, transform, x, y, anchor);
        } catch (Exception e) {
        }
      }
    } catch (Exception e) {
    }
  }

  /**
   * Draws a row of tiles whose values are 1-based indices into the sheet, so a stored value of 0
   * becomes index -1. Anchor bits 0x4, 0x8 and 0x1 place the row left of, right of, or centred on
   * x. If none of them is set, nothing is drawn.
   */
  public static final void drawTileRow(final Graphics graphics, final Bitmap2 bitmap, final int tileWidth,
      final int tileHeight, final short[] tiles, final int x, final int y, final int ignored, final int anchor) {
    for (int i = 0; tiles != null && i < tiles.length; ++i) {
      if ((anchor & 0x4) == 0x4) {
        drawTile(graphics, bitmap, tileWidth, tileHeight, tiles[i] - 1, x + i * tileWidth, y, anchor, 0);
      } else if ((anchor & 0x8) == 0x8) {
        drawTile(graphics, bitmap, tileWidth, tileHeight, tiles[i] - 1, x - (tiles.length - 1 - i) * tileWidth, y,
            anchor, 0);
      } else if ((anchor & 0x1) == 0x1) {
        // Centring example: 3 tiles 16 wide give x - 24 + 8 + 16*i, i.e. points x-16, x and x+16.
        // Each tile is still drawn with the caller's anchor.
        drawTile(graphics, bitmap, tileWidth, tileHeight, tiles[i] - 1,
            x - (tiles.length * tileWidth + 0) / 2 + tileWidth / 2 + i * tileWidth, y, anchor, 0);
      }
    }
  }

  /**
   * Draws the text four times offset by one pixel up, down, left and right in outlineColor, then
   * once on top in textColor. The graphics colour stays set to textColor afterwards.
   */
  public static final void drawOutlinedText(final Graphics graphics, final String text, final int x, final int y,
      final int textColor, final int outlineColor, final int anchor) {
    graphics.setColor(outlineColor);
    graphics.drawString(text, x, y - 1, anchor);
    graphics.drawString(text, x, y + 1, anchor);
    graphics.drawString(text, x - 1, y, anchor);
    graphics.drawString(text, x + 1, y, anchor);
    graphics.setColor(textColor);
    graphics.drawString(text, x, y, anchor);
  }

  /**
   * Comparisons are strict, so rectangles that only share an edge do not intersect: (0,0,10,10)
   * against (10,0,5,5) fails 10 < 10.
   */
  public static final boolean rectsIntersect(final int x1, final int y1, final int width1, final int height1,
      final int x2, final int y2, final int width2, final int height2) {
    return x2 < x1 + width1 && y2 < y1 + height1 && x2 + width2 > x1 && y2 + height2 > y1;
  }

  /**
   * In debug mode a .png or .gf path also counts as present when the file with the other of those
   * two extensions exists, on the classpath or in the packed files.
   */
  public static final boolean hasImageResource(final String path) {
    if (GameSettings.allowDebug) {
      String alternate = null;
      if (path.endsWith(".png")) {
        alternate = new StringBuffer(String.valueOf(path.substring(0, path.length() - 4))).append(".gf").toString();
      }
      if (path.endsWith(".gf")) {
        alternate = new StringBuffer(String.valueOf(path.substring(0, path.length() - 3))).append(".png").toString();
      }
      if (isResourceAvailable(path) || isResourceAvailable(alternate)) {
        return true;
      }
      if (PackedResources.containsFile(path) || PackedResources.containsFile(alternate)) {
        return true;
      }
    } else {
      // Outside debug mode only the .gf form of a .png request is looked for, which matches the
      // rewrite loadResourceBytes makes.
      String packedPath = path;
      if (path.endsWith(".png")) {
        packedPath = new StringBuffer(String.valueOf(path.substring(0, path.length() - 4))).append(".gf").toString();
      }
      if (isResourceAvailable(packedPath)) {
        return true;
      }
      if (PackedResources.containsFile(packedPath)) {
        return true;
      }
    }
    return false;
  }

  /**
   * A missing key or an unparseable value reads as 0, so the result is false.
   */
  public static final boolean isKeyNonZero(final String text, final String key) {
    return parseByte(getValueByKey(text, key)) != 0;
  }

  /**
   * Both arrays are laid out as {x, y, width, height}, and edges follow the same strict rule as
   * rectsIntersect.
   */
  public static final boolean shortRectsIntersect(final short[] rect, final short[] other) {
    return other[0] < rect[0] + rect[2] && other[1] < rect[1] + rect[3] && other[0] + other[2] > rect[0]
        && other[1] + other[3] > rect[1];
  }

  /**
   * Each int from readIntRecords keeps only its low 8 bits, e.g. 300 becomes 44.
   */
  public static final byte[] readByteValues(String source, String startTag, String endTag, String prefix) {
    byte[] result = null;
    final int[] intRecords = readIntRecords(source, startTag, endTag, prefix);
    if (intRecords != null) {
      result = new byte[intRecords.length];
      for (int i = 0; i < intRecords.length; ++i) {
        result[i] = (byte) intRecords[i];
      }
      return result;
    }
    return result;
  }

  /**
   * Returns the non-empty CRLF-separated lines between the two tags. On lines that contain prefix,
   * the prefix and everything before it are removed; other lines are kept unchanged.
   */
  public static final String[] readSectionLines(String source, String startTag, String endTag, String prefix,
      String ignored) {
    String section = substringBetween(source, startTag, endTag);
    if (section == null) {
      return null;
    }
    String[] lines = splitString(section, "\r\n");
    for (int i = 0; lines != null && i < lines.length; ++i) {
      int index;
      if (prefix != null) {
        index = lines[i].indexOf(prefix);
      } else {
        index = 0;
      }
      if (index != -1) {
        // Example: "  id:5" with prefix ":" becomes "5". A null prefix gives index 0 and a
        // zero-length cut, so the line stays as it was.
        lines[i] = lines[i].substring(index + ((prefix != null) ? prefix.length() : 0));
      }
    }
    return lines;
  }

  /**
   * A one-element array gives null rather than an empty array, matching the append helpers, which
   * treat null as empty.
   */
  public static final String[] dropFirst(final String[] array, int ignored) {
    if (array == null || array.length == 1) {
      return null;
    }

    final String[] result = new String[array.length - 1];
    System.arraycopy(array, 1, result, 0, array.length - 1);
    return result;
  }

  /**
   * The append helpers all treat a null array as empty and build a new array one slot longer, so
   * each call copies the whole array.
   */
  public static final String[] appendString(final String[] array, String s) {
    String[] result;
    if (array == null) {
      result = new String[] { s };
    } else {
      result = new String[array.length + 1];
      System.arraycopy(array, 0, result, 0, array.length);

      result[result.length - 1] = s;
    }
    return result;
  }

  /**
   * The int value is narrowed to short, so values outside -32768..32767 wrap.
   */
  public static final short[] appendShort(final short[] array, final int value) {
    short[] result;
    if (array == null) {
      result = new short[] { (short) value };
    } else {
      result = new short[array.length + 1];
      System.arraycopy(array, 0, result, 0, array.length);

      result[result.length - 1] = (short) value;
    }
    return result;
  }

  /**
   * Same grow-by-one copy as the other append helpers, for boolean arrays.
   */
  public static final boolean[] appendBoolean(final boolean[] array, final boolean value) {
    boolean[] result;
    if (array == null) {
      result = new boolean[] { value };
    } else {
      result = new boolean[array.length + 1];
      System.arraycopy(array, 0, result, 0, array.length);

      result[result.length - 1] = value;
    }
    return result;
  }

  /**
   * The int value is narrowed to byte, keeping its low 8 bits.
   */
  public static final byte[] appendByte(final byte[] array, final int value) {
    byte[] result;
    if (array == null) {
      result = new byte[] { (byte) value };
    } else {
      result = new byte[array.length + 1];
      System.arraycopy(array, 0, result, 0, array.length);

      result[result.length - 1] = (byte) value;
    }
    return result;
  }

  /**
   * Same grow-by-one copy as the other append helpers, with no narrowing.
   */
  public static final int[] appendInt(final int[] array, final int value) {
    int[] result;
    if (array == null) {
      result = new int[] { value };
    } else {
      result = new int[array.length + 1];
      System.arraycopy(array, 0, result, 0, array.length);
      result[result.length - 1] = value;
    }
    return result;
  }

  /**
   * Wraps text greedily by measured pixel width with font, breaking at any character. A
   * non-positive maxWidth gives null, and null or empty text gives one empty line.
   */
  public static final String[] splitByWidth(String text, final int maxWidth) {
    String[] lines;
    if (maxWidth <= 0) {
      lines = null;
    } else if (text == null || text.equals("")) {
      lines = new String[] { "" };
    } else {
      final StringBuffer stringBuffer = new StringBuffer("");
      String[] finished = null;
      for (int i = 0; i < text.length(); ++i) {
        stringBuffer.append(text.charAt(i));
        // The length check means a single character wider than maxWidth still forms a line of its
        // own instead of looping forever.
        if (stringBuffer.length() > 1 && font.measureText(stringBuffer.toString()) > maxWidth) {
          stringBuffer.deleteCharAt(stringBuffer.length() - 1);
          if (finished == null) {
            finished = new String[1];
          } else {
            String[] grown = new String[finished.length + 1];
            System.arraycopy(finished, 0, grown, 0, finished.length);
            finished = grown;
          }

          finished[finished.length - 1] = stringBuffer.toString();
          stringBuffer.delete(0, stringBuffer.length());
          // The character that overflowed was removed from the finished line, so the index steps
          // back and that character starts the next line.
          --i;
        }
      }
      if (stringBuffer.length() > 0) {
        String[] grown;
        if (finished == null) {
          grown = new String[1];
        } else {
          grown = new String[finished.length + 1];
          System.arraycopy(finished, 0, grown, 0, finished.length);
        }
        lines = grown;

        lines[lines.length - 1] = stringBuffer.toString();
      } else {
        lines = finished;
      }
    }
    return lines;
  }

  /**
   * Splits on separator first, then wraps each piece. Empty pieces are dropped by splitString, and
   * the result is null when nothing remains.
   */
  public static final String[] splitLinesByWidth(final String text, final String separator, final int maxWidth) {
    String[] result = null;
    final String[] parts = splitString(text, separator);
    final Vector<String> vector = new Vector<>();
    for (int i = 0; parts != null && i < parts.length; ++i) {
      final String[] wrapped = splitByWidth(parts[i], maxWidth);
      for (int j = 0; wrapped != null && j < wrapped.length; ++j) {
        vector.addElement(wrapped[j]);
      }
    }
    if (vector.size() > 0) {
      result = new String[vector.size()];
      vector.copyInto(result);
    }
    return result;
  }

  /**
   * Returns the whole file as bytes, or null when it is absent or a read fails.
   */
  public static final byte[] readResource(String filePath, boolean usePak) {
    byte[] bytes = null;
    if (filePath == null || filePath.equals("")) {
      return null;
    }
    int lastSlashIndex = filePath.lastIndexOf('/');
    String fileName = null;
    if (lastSlashIndex != -1) {
      fileName = filePath.substring(lastSlashIndex + 1);
    }
    String pubFilePath = null;
    // The fallback "/pub/" path keeps only the file name, so a resource in any folder can be
    // served from the pub directory.
    if (!filePath.startsWith("/pub/")) {
      pubFilePath = "/pub/" + fileName;
    }
    InputStream is = null;
    try {
      is = Platform.getResourceStream(new ResourceUtil().getClass(), filePath);
      if (is == null) {
        if (pubFilePath != null) {
          is = Platform.getResourceStream(new ResourceUtil().getClass(), pubFilePath);
        }
        if (is == null) {
          // PackedResources is consulted only when both classpath lookups fail and usePak is set.
          if (usePak) {
            bytes = PackedResources.readFile(filePath);
            if (bytes == null && pubFilePath != null) {
              bytes = PackedResources.readFile(pubFilePath);
            }
          }
          return bytes;
        } else {
          System.out.println("读取pub下的" + pubFilePath);
        }
      }
      bytes = null;
      // available() decides how the stream is read: a positive value sizes the buffer once,
      // otherwise the stream is drained in chunks.
      int contentLength = is.available();

      if (contentLength <= 0) {
        // A stream that reports 0 or less is copied 4096 bytes at a time until read returns -1.
        ByteArrayOutputStream temp = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        int count;
        while ((count = is.read(buf)) != -1) {
          temp.write(buf, 0, count);
        }
        bytes = temp.toByteArray();
      } else {
        bytes = new byte[contentLength];

        int offset = 0;
        int read;
        // The loop stops at contentLength bytes or at end of stream, whichever comes first.
        while (offset < contentLength && (read = is.read(bytes, offset, contentLength - offset)) != -1) {
          offset += read;
        }
      }
    } catch (IOException e) {
      e.printStackTrace();
      bytes = null;
    } finally {
      if (is != null) {
        try {
          is.close();
        } catch (IOException e) {
          e.printStackTrace();
        }
      }
    }
    return bytes;
  }

  /**
   * The row helpers store the row reference itself rather than a copy, and a null array starts a
   * new one-row array.
   */
  public static final byte[][] appendByteRow(final byte[][] array, final byte[] row) {
    byte[][] result;
    if (array == null) {
      result = (byte[][]) Array.newInstance(byte[].class, 1);
      result[0] = row;
    } else {
      result = (byte[][]) Array.newInstance(byte[].class, new int[] { array.length + 1 });
      System.arraycopy(array, 0, result, 0, array.length);

      result[result.length - 1] = row;
    }
    return result;
  }

  public static final int[][] appendIntRow(final int[][] array, final int[] row) {
    int[][] result;
    if (array == null) {
      result = (int[][]) Array.newInstance(int[].class, 1);
      result[0] = row;
    } else {
      result = (int[][]) Array.newInstance(int[].class, new int[] { array.length + 1 });
      System.arraycopy(array, 0, result, 0, array.length);

      result[result.length - 1] = row;
    }
    return result;
  }

  public static final String[][] appendStringRow(final String[][] array, final String[] row) {
    String[][] result;
    if (array == null) {
      result = (String[][]) Array.newInstance(String[].class, 1);
      result[0] = row;
    } else {
      result = (String[][]) Array.newInstance(String[].class, new int[] { array.length + 1 });
      System.arraycopy(array, 0, result, 0, array.length);

      result[result.length - 1] = row;
    }
    return result;
  }

  /**
   * Rows after i are shifted left inside the caller's array before the shorter copy is made, so
   * the array passed in is modified. A one-row array gives null whatever i is.
   */
  public static final short[][] removeShortRow(final short[][] array, int i) {
    if (array == null || array.length == 1) {
      return null;
    }

    for (; i < array.length - 1; ++i) {
      array[i] = array[i + 1];
    }

    final short[][] result = (short[][]) Array.newInstance(short[].class, new int[] { array.length - 1 });
    System.arraycopy(array, 0, result, 0, array.length - 1);

    return result;
  }

  public static final short[][] appendShortRow(final short[][] array, final short[] row) {
    short[][] result;
    if (array == null) {
      result = (short[][]) Array.newInstance(short[].class, 1);
      result[0] = row;
    } else {
      result = (short[][]) Array.newInstance(short[].class, new int[] { array.length + 1 });
      System.arraycopy(array, 0, result, 0, array.length);

      result[result.length - 1] = row;
    }
    return result;
  }

  /**
   * Loads a text resource as a UTF-8 string, trying the .bin and .txt forms of the name and
   * undoing the key shift on non-.txt data.
   */
  public static final String loadText(String path, boolean preferBin) {
    if (path == null || path.equals("")) {
      return null;
    }
    // When text caching is on, ResourceCache handles the whole load and none of the fallback below
    // runs.
    if (GameSettings.cacheText) {
      return ResourceCache.loadText(path, preferBin, GameSettings.cacheTextGroup);
    }
    String actualPath = path;
    // preferBin turns "a.txt" into "a.bin" before the first read.
    if (preferBin && path.endsWith(".txt")) {
      actualPath = new StringBuffer(String.valueOf(path.substring(0, path.length() - 4))).append(".bin").toString();
    }

    byte[] bytes = readResource(actualPath, true);
    // Fallback example: if "a.bin" is missing, "a.txt" is tried; if "a.dat" is missing, "a.bin" is
    // tried. The final extension decides whether the bytes are decoded.
    if (bytes == null) {
      if (!actualPath.toLowerCase().endsWith(".bin")) {
        int lastIndex = actualPath.lastIndexOf('.');
        if (lastIndex > 0) {
          actualPath = new StringBuffer(String.valueOf(actualPath.substring(0, lastIndex))).append(".bin").toString();
        }
        bytes = readResource(actualPath, true);
      } else {
        if (!actualPath.toLowerCase().endsWith(".bin")) {
          return null;
        }
        int lastIndex2 = actualPath.lastIndexOf('.');
        if (lastIndex2 > 0) {
          actualPath = new StringBuffer(String.valueOf(actualPath.substring(0, lastIndex2))).append(".txt")
              .toString();
        }
        bytes = readResource(actualPath, true);
      }
    }
    if (bytes == null) {
      return null;
    }
    // anything but plain .txt is stored shifted by the key bytes
    if (!actualPath.toLowerCase().endsWith(".txt")) {
      // n walks the key and wraps to 0 after the last entry, so byte i uses key entry i modulo the
      // key length.
      if (decodeKey != null) {
        int n = 0;
        for (int i = 0; i < bytes.length; ++i) {
          bytes[i] -= decodeKey[n];
          if (n < decodeKey.length - 1) {
            n = (short) (n + 1);
          } else {
            n = 0;
          }
        }
      } else {
        for (int j = 0; j < bytes.length; ++j) {
          bytes[j] += 10;
        }
      }
    }
    // A decoding failure is printed and gives null.
    try {
      return new String(bytes, "UTF-8");
    } catch (UnsupportedEncodingException f1) {
      f1.printStackTrace();
    } catch (Exception f2) {
      f2.printStackTrace();
    }
    return null;
  }

  /**
   * Drops every sliced sprite array and both path-probe lists. Later draws re-slice their bitmaps
   * and later existence checks probe the classpath again.
   */
  public static final void clearCaches() {
    spriteCache.clear();
    if (foundPaths != null) {
      foundPaths.removeAllElements();
    }
    if (missingPaths != null) {
      missingPaths.removeAllElements();
    }
  }

  /**
   * Like drawOutlinedText but with all eight neighbouring offsets, which also fills the diagonal
   * corners of the outline.
   */
  public static final void drawHaloText(final Graphics graphics, final String text, final int x, final int y,
      final int textColor, final int outlineColor, final int anchor) {
    graphics.setColor(outlineColor);
    graphics.drawString(text, x, y - 1, anchor);
    graphics.drawString(text, x, y + 1, anchor);
    graphics.drawString(text, x - 1, y, anchor);
    graphics.drawString(text, x + 1, y, anchor);
    graphics.drawString(text, x - 1, y - 1, anchor);
    graphics.drawString(text, x + 1, y - 1, anchor);
    graphics.drawString(text, x - 1, y + 1, anchor);
    graphics.drawString(text, x + 1, y + 1, anchor);
    graphics.setColor(textColor);
    graphics.drawString(text, x, y, anchor);
  }

  /**
   * Bytes are widened to int before comparing, so a byte stored as (byte) 200 holds -56 and only
   * matches a value of -56. A null array gives false.
   */
  public static final boolean containsByte(final byte[] array, final int value) {
    for (int i = 0; array != null && i < array.length; ++i) {
      if (array[i] == value) {
        return true;
      }
    }
    return false;
  }

  /**
   * Linear scan for value; a null array gives false.
   */
  public static final boolean containsInt(final int[] array, final int value) {
    for (int i = 0; array != null && i < array.length; ++i) {
      if (array[i] == value) {
        return true;
      }
    }
    return false;
  }

  /**
   * Shorts are widened the same way, so only values within -32768..32767 can match.
   */
  public static final boolean containsShort(final short[] array, final int value) {
    for (int i = 0; array != null && i < array.length; ++i) {
      if (array[i] == value) {
        return true;
      }
    }
    return false;
  }

  /**
   * Reads through readResource with the packed-file fallback on, with no .gf decoding.
   */
  public static final byte[] loadBytes(final String path) {
    return readResource(path, true);
  }

  /**
   * Looks up "key=" and parses the comma-separated rest of that line, narrowing each value to a
   * byte.
   */
  public static final byte[] readByteArrayByKey(final String text, final String key) {
    return getByteArrayValue(getValueByKey(text, key), ",");
  }

  /**
   * Parses the bytes between two tags straight from the UTF-8 encoding, building one byte[] per
   * CR-terminated line. Example with prefix "#": "<s>\r\n#1,2\r\n#3,-4\r\n</s>" gives
   * {{1,2},{3,-4}}.
   */
  public static final byte[][] parseByteRecords(final String source, final String startTag, final String endTag,
      final String linePrefix) {
    byte[][] records;
    try {
      byte prefixChar;
      if (linePrefix != null) {
        prefixChar = (byte) linePrefix.charAt(0);
      } else {
        prefixChar = 0;
      }
      final byte[] bytes = source.getBytes("UTF-8");
      final int length = bytes.length;
      final byte[] startBytes = startTag.getBytes("UTF-8");
      final int startLength = startBytes.length;
      final byte[] endBytes = endTag.getBytes("UTF-8");
      final int endLength = endBytes.length;
      int lineCount = 0;
      int end = -1;
      int startMatched = 0;
      int endMatched = 0;
      int start = -1;
      // Pass one: start becomes the index just after the start tag, end becomes the index of the
      // end tag's last byte, and CR bytes in between are counted.
      for (int i = 0; i < length; ++i) {
        if (start == -1) {
          if (bytes[i] == startBytes[startMatched]) {
            if (++startMatched == startLength) {
              start = i + 1;
            }
          } else {
            startMatched = 0;
          }
        } else if (start != -1 && end == -1) {
          if (bytes[i] == endBytes[endMatched]) {
            if (++endMatched == endLength) {
              end = i;
            }
          } else {
            endMatched = 0;
          }
          if (bytes[i] == 13) {
            ++lineCount;
          }
        }
      }
      // One less than the CR count. In the example the CR right after the start tag is counted but
      // opens no record, so 3 CRs give 2 records.
      int recordCount = lineCount > 0 ? lineCount - 1 : lineCount;
      if (start != -1 && end != -1) {
        records = (byte[][]) Array.newInstance(byte[].class, recordCount);
        int fieldCount = -1;
        int recordIndex = 0;
        int recordStart = -1;
        // Pass two: a record begins just after the prefix character, or with no prefix at the
        // first non-LF byte. Commas count fields and a CR closes the record.
        for (; start < end; start++) {
          if (prefixChar == 0 && fieldCount == -1 && bytes[start] != 10) {
            fieldCount = 0;
            recordStart = start;
          } else if (bytes[start] == prefixChar && prefixChar > 0) {
            fieldCount = 0;
            recordStart = start + 1;
          } else if (bytes[start] == 44) {
            ++fieldCount;
          } else if (bytes[start] == 13 && fieldCount != -1) {
            ++fieldCount;
            final byte[] record = new byte[fieldCount];
            int fieldIndex = 0;
            int negative = 0;
            int value = 0;
            for (int k = recordStart; k <= start; ++k) {
              if (bytes[k] == 45) {
                negative = 1;
              } else if (bytes[k] != 44 && bytes[k] != 13) {
                // Each other byte is added as a decimal digit, and a '-' anywhere in the field
                // negates it. Values are narrowed to byte when stored, so 200 becomes -56.
                value = value * 10 + (bytes[k] - 48 & 0xFF);
              } else {
                if (negative != 0) {
                  record[fieldIndex] = (byte) -value;
                } else {
                  record[fieldIndex] = (byte) value;
                }
                ++fieldIndex;
                value = 0;
                negative = 0;
              }
            }
            records[recordIndex] = record;
            ++recordIndex;
            fieldCount = -1;
          }
        }
        return records;
      }
      return null;
    } catch (Exception e) {
      e.printStackTrace();
      records = null;
    }
    return records;
  }

  /**
   * Splits the section into non-empty CRLF lines and each line into cells on separator. When
   * prefix is found on a line, the text before and including it is removed first.
   */
  public static final String[][] readStringTable(String source, String startTag, String endTag,
      final String prefix, final String separator) {
    String[][] table;
    String section = substringBetween(source, startTag, endTag);
    if (section == null) {
      return null;
    }
    final String[] lines = splitString(section, "\r\n");
    if (lines == null) {
      return null;
    }
    table = (String[][]) Array.newInstance(String[].class, lines.length);
    for (int i = 0; lines != null && i < lines.length; ++i) {
      if (prefix != null) {
        final int index = lines[i].indexOf(prefix);
        // A line without the prefix is split as it stands rather than skipped, so the table keeps
        // one row per line.
        if (index == -1) {
          table[i] = splitString(lines[i], separator);
          continue;
        } else {
          lines[i] = lines[i].substring(index + prefix.length());
        }
      }
      table[i] = splitString(lines[i], separator);
    }
    return table;
  }

  /**
   * Builds one row per non-empty line by repeated appendShortRow, so the table is copied again for
   * every row.
   */
  public static final short[][] parseShortRows(final String text, final String rowSeparator,
      final String valueSeparator) {
    short[][] rows = null;
    if (text == null) {
      rows = null;
      return rows;
    }
    final String[] lines = splitString(text, rowSeparator);
    if (lines != null) {
      for (int i = 0; i < lines.length; ++i) {
        rows = appendShortRow(rows, getShortArrayValue(lines[i], valueSeparator));
      }
    } else {
      rows = null;
    }
    return rows;
  }

  /**
   * A missing key or a bad value gives 0.
   */
  public static final byte getByteValue(final String text, final String key) {
    return parseByte(getValueByKey(text, key));
  }

  /**
   * Counts the characters of the decimal form, including a leading '-': -12 gives 3.
   */
  public static final int digitCount(final int n) {
    return String.valueOf(n).length();
  }

  /**
   * Loads a map file with TileMap2, sizes a blank bitmap to the map's width and height, and draws
   * the whole map into it at the origin.
   */
  public static final Bitmap2 createImageFromData(final String path) {
    Bitmap2 image = null;
    if (path == null || path.equals("")) {
      return null;
    }
    final TileMap2 tileMap2 = new TileMap2();
    tileMap2.loadFile(path);
    image = Bitmap2.createBlank(tileMap2.getWidth(), tileMap2.getHeight());
    final Graphics graphics = image.getGraphics();
    tileMap2.setViewport(0, 0, tileMap2.getWidth(), tileMap2.getHeight());
    tileMap2.drawAll(graphics, 0, 0);
    return image;
  }

  /**
   * Removes only the first match. The same array is returned when there is no match; otherwise
   * removeByteAt shifts the caller's array in place.
   */
  public static final byte[] removeByte(final byte[] array, final int value) {
    if (array == null) {
      return null;
    }
    for (int i = 0; i < array.length; ++i) {
      if (array[i] == value) {
        return removeByteAt(array, i);
      }
    }
    return array;
  }

  /**
   * One int per non-empty line of the section. With a prefix, the text after it is parsed, e.g.
   * "hp=0x1F" with prefix "=" gives 31. Lines without the prefix are parsed whole.
   */
  public static final int[] readIntRecords(String source, String startTag, String endTag, final String prefix) {
    String section = substringBetween(source, startTag, endTag);
    if (section == null) {
      return null;
    }
    final String[] lines = splitString(section, "\r\n");
    if (lines == null) {
      return null;
    }
    int[] values = new int[lines.length];
    for (int i = 0; lines != null && i < lines.length; ++i) {
      int index;
      if (prefix != null) {
        index = lines[i].indexOf(prefix);
      } else {
        // A null prefix sends every line down the whole-line parse.
        index = -1;
      }
      if (index != -1) {
        String value = lines[i].substring(index + prefix.length());
        try {
          values[i] = parseInt(value);
        } catch (Exception ex) {
          values[i] = 0;
        }
      } else {
        try {
          values[i] = parseInt(lines[i]);
        } catch (Exception ex2) {
          values[i] = 0;
        }
      }
    }
    return values;
  }

  /**
   * Removes the first occurrence of value by shifting later elements left inside the caller's
   * array, then copying all but the last slot. A single matching element gives null, and no match
   * returns the array unchanged.
   */
  public static final int[] removeInt(int[] array, final int value) {
    int i = 0;
    while (array != null && i < array.length) {
      if (array[i] != value) {
        i++;
        continue;
      }
      if (array != null && array.length != 1) {
        for (; i < array.length - 1; ++i) {
          array[i] = array[i + 1];
        }
        final int[] result = new int[array.length - 1];
        System.arraycopy(array, 0, result, 0, array.length - 1);
        return result;
      }
      return null;
    }
    return array;
  }

  /**
   * Only the first match is removed, through removeShortAt.
   */
  public static final short[] removeShort(final short[] array, final int value) {
    for (int i = 0; array != null && i < array.length; ++i) {
      if (array[i] == value) {
        return removeShortAt(array, i);
      }
    }
    return array;
  }

  /**
   * Adds a leading '/' if missing and loads the bytes through loadResourceBytes, so .gf data comes
   * back with its header before decoding into an image.
   */
  public static final Bitmap2 loadImage(String path) {
    if (path == null || path.equals("")) {
      return null;
    }
    if (!path.startsWith("/")) {
      path = new StringBuffer("/").append(path).toString();
    }
    final byte[] loadBytes = loadResourceBytes(path);
    if (loadBytes == null) {
      return null;
    }
    return Bitmap2.createImage(loadBytes, 0, loadBytes.length);
  }

  /**
   * Shifts later elements left inside the caller's array, so the input is modified. A one-element
   * array gives null whatever the index is.
   */
  public static final byte[] removeByteAt(final byte[] array, int i) {
    if (array == null || array.length == 1) {
      return null;
    }

    for (; i < array.length - 1; ++i) {
      array[i] = array[i + 1];
    }

    final byte[] result = new byte[array.length - 1];
    System.arraycopy(array, 0, result, 0, array.length - 1);

    return result;
  }

  /**
   * Looks up "key=" and parses the comma-separated rest of the line as ints.
   */
  public static final int[] parseIntArray(final String text, final String key) {
    return getIntArrayValue(getValueByKey(text, key), ",");
  }

  /**
   * Each int keeps only its low 16 bits, e.g. 70000 becomes 4464.
   */
  public static final short[] readShortTable(final String source, final String startTag, final String endTag,
      final String prefix) {
    short[] result = null;
    final int[] intRecords = readIntRecords(source, startTag, endTag, prefix);
    if (intRecords != null) {
      result = new short[intRecords.length];
      for (int i = 0; i < intRecords.length; ++i) {
        result[i] = (short) intRecords[i];
      }
      return result;
    }
    return result;
  }

  /**
   * Same in-place shift and shorter copy as removeByteAt, for short arrays.
   */
  public static final short[] removeShortAt(final short[] array, int i) {
    if (array == null || array.length == 1) {
      return null;
    }

    for (; i < array.length - 1; ++i) {
      array[i] = array[i + 1];
    }

    final short[] result = new short[array.length - 1];
    System.arraycopy(array, 0, result, 0, array.length - 1);

    return result;
  }

  /**
   * Picks the actual file for an image path and returns its bytes, decoded when it is .gf.
   */
  public static final byte[] loadResourceBytes(String path) {
    if (path == null || path.equals("")) {
      return null;
    }
    if (!path.startsWith("/")) {
      path = new StringBuffer("/").append(path).toString();
    }
    final String fileName = path.substring(path.lastIndexOf('/') + 1);
    String pubPath = null;
    if (!path.startsWith("/pub/")) {
      pubPath = "/pub/" + fileName;
    }
    // In debug mode .png and .gf stand in for each other only when neither the given path nor its
    // "/pub/" copy exists.
    if (GameSettings.allowDebug) {
      if (path.endsWith(".png") && !isResourceAvailable(path) && !isResourceAvailable(pubPath)) {
        path = new StringBuffer(String.valueOf(path.substring(0, path.length() - 4))).append(".gf").toString();
      } else if (path.endsWith(".gf") && !isResourceAvailable(path) && !isResourceAvailable(pubPath)) {
        path = new StringBuffer(String.valueOf(path.substring(0, path.length() - 3))).append(".png").toString();
      }
    } else if (path.endsWith(".png")) {
      // Outside debug mode a .png request always reads the .gf file instead.
      path = new StringBuffer(String.valueOf(path.substring(0, path.length() - 4))).append(".gf").toString();
    }
    byte[] array = null;
    try {
      // Dispatch ignores case: .png and .jpg are read raw, .gf is decoded, and any other extension
      // gives null.
      if (path.toLowerCase().endsWith(".png") || path.toLowerCase().endsWith(".jpg")) {
        array = readResource(path, true);
      } else if (path.toLowerCase().endsWith(".gf")) {
        array = loadGfResource(path);
      }
    } catch (Exception e) {
      return null;
    }
    return array;
  }

  /**
   * A missing key or a bad value gives 0, with a trace printed for bad values.
   */
  public static final int getIntValue(final String text, final String key) {
    return parseInt(getValueByKey(text, key));
  }

  /**
   * Like readStringTable with a comma separator, but each line becomes a short[] through
   * getShortArrayValue.
   */
  public static final short[][] readShortRows(String source, String startTag, String endTag, final String prefix) {
    String section = substringBetween(source, startTag, endTag);
    if (section == null) {
      return null;
    }
    final String[] lines = splitString(section, "\r\n");
    if (lines == null) {
      return null;
    }
    short[][] rows = (short[][]) Array.newInstance(short[].class, lines.length);
    for (int i = 0; lines != null && i < lines.length; ++i) {
      if (prefix != null) {
        final int index = lines[i].indexOf(prefix);
        if (index == -1) {
          rows[i] = getShortArrayValue(lines[i], ",");
          continue;
        } else {
          lines[i] = lines[i].substring(index + prefix.length());
        }
      }
      rows[i] = getShortArrayValue(lines[i], ",");
    }
    return rows;
  }

  /**
   * Outside debug mode the .bin form is tried first; in debug mode the given name is tried first.
   */
  public static final String loadTextAuto(final String path) {
    return loadText(path, !GameSettings.allowDebug);
  }

  /**
   * Same result as readSectionLines, without its unused final argument.
   */
  public static final String[] readSectionValues(final String source, final String startTag, final String endTag,
      final String prefix) {
    return readSectionLines(source, startTag, endTag, prefix, null);
  }

  /**
   * Looks up "key=" and parses the comma-separated rest of the line as shorts.
   */
  public static final short[] parseShortArray(final String text, final String key) {
    return getShortArrayValue(getValueByKey(text, key), ",");
  }

  /**
   * Accepts decimal or "0x"/"0X" hex and returns 0 for null, empty or unparseable input without
   * printing. Hex above 0x7F is out of range for Byte.parseByte, so it also gives 0.
   */
  public static final byte parseByte(String substring) {
    byte byte1 = 0;
    if (substring == null || substring.equals("")) {
      return byte1;
    }
    try {
      if (substring.startsWith("0x") || substring.startsWith("0X")) {
        substring = substring.substring(2);
        byte1 = Byte.parseByte(substring, 16);
      } else {
        byte1 = Byte.parseByte(substring);
      }
    } catch (Exception ex) {
    }
    return byte1;
  }

  /**
   * A missing key or a bad value gives 0.
   */
  public static final short getShortValue(final String text, final String key) {
    return parseShort(getValueByKey(text, key));
  }

  /**
   * readStringTable with a comma separator.
   */
  public static final String[][] readStringRows(final String source, final String startTag, final String endTag,
      final String prefix) {
    return readStringTable(source, startTag, endTag, prefix, ",");
  }

  /**
   * Same hex and decimal handling as parseByte, but a parse failure prints its stack trace before
   * returning 0.
   */
  public static final int parseInt(String substring) {
    int int1 = 0;
    if (substring == null) {
      return 0;
    }
    if (substring.equals("")) {
      return 0;
    }
    try {
      if (substring.startsWith("0x") || substring.startsWith("0X")) {
        substring = substring.substring(2);
        int1 = Integer.parseInt(substring, 16);
      } else {
        int1 = Integer.parseInt(substring);
      }
    } catch (Exception ex) {
      ex.printStackTrace();
      int1 = 0;
    }
    return int1;
  }

  /**
   * Looks up "key=" and splits the rest of the line on commas. Empty items are dropped, and a
   * missing key gives null.
   */
  public static final String[] getStringArrayValue(final String text, final String key) {
    return splitString(getValueByKey(text, key), ",");
  }

  /**
   * Same hex and decimal handling as parseInt, over the long range.
   */
  public static final long parseLong(String substring) {
    long long1 = 0L;
    if (substring == null) {
      return 0L;
    }
    if (substring.equals("")) {
      return 0L;
    }
    try {
      if (substring.startsWith("0x") || substring.startsWith("0X")) {
        substring = substring.substring(2);
        long1 = Long.parseLong(substring, 16);
      } else {
        long1 = Long.parseLong(substring);
      }
    } catch (Exception ex) {
      ex.printStackTrace();
      long1 = 0L;
    }
    return long1;
  }

  /**
   * Returns the rest of the first CRLF line that starts with key followed by '='. Because '=' is
   * required, "hp" does not match a line "hpmax=9". A line "hp=" gives an empty string, and no
   * match gives null.
   */
  public static final String getValueByKey(final String text, final String key) {
    if (text == null || key == null || text.equals("") || key.equals("")) {
      return null;
    }
    final String[] lines = splitString(text, "\r\n");
    int i = 0;
    while (true) {
      if (lines != null && i < lines.length) {
        if (lines[i] != null && !lines[i].equals("")
            && lines[i].startsWith(new StringBuffer(String.valueOf(key)).append("=").toString())) {
          return lines[i].substring(new StringBuffer(String.valueOf(key)).append("=").toString().length());
        }
        ++i;
      } else {
        return null;
      }
    }
  }

  /**
   * Same as parseByte over the short range, also failing silently to 0.
   */
  public static final short parseShort(String substring) {
    short short1 = 0;
    if (substring == null) {
      return 0;
    }
    if (substring.equals("")) {
      return 0;
    }
    try {
      if (substring.startsWith("0x") || substring.startsWith("0X")) {
        substring = substring.substring(2);
        short1 = Short.parseShort(substring, 16);
      } else {
        short1 = Short.parseShort(substring);
      }
    } catch (Exception ex) {
    }
    return short1;
  }

  /**
   * Splits on the literal keyStr, not a pattern, and drops empty pieces: "a,,b," on "," gives
   * {"a","b"}. Null or empty input, or input with only separators, gives null.
   */
  public static String[] splitString(String referenceStr, String keyStr) {
    if (referenceStr == null || keyStr == null) {
      return null;
    }
    final Vector<String> vector = new Vector<String>();
    int fromIndex = 0;
    while (true) {
      if (fromIndex >= referenceStr.length()) {
        if (vector.size() <= 0) {
          return null;
        }
        String[] array = new String[vector.size()];
        vector.copyInto(array);
        return array;
      }
      final int index = referenceStr.indexOf(keyStr, fromIndex);
      if (index == -1) {
        if (!referenceStr.substring(fromIndex).equals("")) {
          vector.addElement(referenceStr.substring(fromIndex));
        }
        break;
      } else {
        if (!referenceStr.substring(fromIndex, index).equals("")) {
          vector.addElement(referenceStr.substring(fromIndex, index));
        }
        fromIndex = index + keyStr.length();
      }
    }
    String[] array = new String[vector.size()];
    vector.copyInto(array);
    return array;
  }

  /**
   * Paths already found on the classpath, so later checks skip opening a stream.
   */
  private static Vector foundPaths;

  /**
   * Paths already known to be absent from the classpath, so they are not probed again.
   */
  private static Vector missingPaths;

  /**
   * Reports whether str exists in the packed files or on the classpath. Classpath answers are
   * cached in the two lists above until clearCaches runs.
   */
  private static boolean isResourceAvailable(String str) {
    if (str == null) {
      return false;
    }
    // Packed files are checked before the caches and are never recorded in them.
    if (PackedResources.containsFile(str)) {
      return true;
    }

    if (foundPaths == null) {
      foundPaths = new Vector();
    }
    if (missingPaths == null) {
      missingPaths = new Vector();
    }

    if (foundPaths.contains(str)) {
      return true;
    }

    if (missingPaths.contains(str)) {
      return false;
    }
    InputStream inputStream = null;
    try {
      inputStream = Platform.getResourceStream(new ResourceUtil().getClass(), str);
      if (inputStream != null) {
        foundPaths.addElement(str);
        return true;
      }
      // A null stream records the path as missing.
      missingPaths.addElement(str);
    } catch (Exception e) {
      // A failing probe gives false without caching, so the next call tries again.
      return false;
    } finally {
      if (inputStream != null) {
        try {
          inputStream.close();
        } catch (IOException e) {
          e.printStackTrace();
        }
      }
    }
    return false;
  }

  /**
   * Parses with getIntArrayValue, then keeps the low 8 bits of each value.
   */
  public static final byte[] getByteArrayValue(final String text, final String separator) {
    byte[] result = null;
    final int[] values = getIntArrayValue(text, separator);
    if (values != null) {
      result = new byte[values.length];
      for (int i = 0; i < values.length; ++i) {
        result[i] = (byte) values[i];
      }
      return result;
    }
    return result;
  }

  /**
   * Reads the file and, for .gf names, restores every tenth byte by adding the cycling key. The
   * result is always returned with the 16-byte header in front.
   */
  private static final byte[] loadGfResource(final String path) {
    final byte[] bytes = readResource(path, true);
    if (bytes == null) {
      return null;
    }
    // every tenth byte of a .gf file is shifted by the key; the PNG signature and IHDR start are stripped
    if (path.toLowerCase().endsWith(".gf")) {
      byte b = 0;
      // Byte 0 takes the first key entry, byte 10 the second, and so on, with the key index
      // wrapping after its last entry.
      for (int i = 0; i < bytes.length; i += 10) {
        bytes[i] += gfKey[b];
        if (b < gfKey.length - 1) {
          b = (byte) (b + 1);
        } else {
          b = 0;
        }
      }
    }
    // The result is 16 bytes longer than the file: offsets 0-15 hold the header and the file bytes
    // start at offset 16.
    final byte[] result = new byte[bytes.length + 16];
    System.arraycopy(pngHeader, 0, result, 0, pngHeader.length);

    System.arraycopy(bytes, 0, result, 16, bytes.length);

    return result;
  }

  /**
   * Splits text on separator and parses each piece with parseInt, so a bad piece becomes 0 rather
   * than failing the whole array. Null or empty text gives null.
   */
  public static final int[] getIntArrayValue(final String text, final String separator) {
    if (text == null || text.equals("")) {
      return null;
    }

    final String[] parts = splitString(text, separator);
    if (parts != null) {
      final int[] values = new int[parts.length];
      for (int i = 0; i < parts.length; ++i) {
        values[i] = parseInt(parts[i]);
      }
      return values;
    }

    return null;
  }

  /**
   * Parses with getIntArrayValue, then keeps the low 16 bits of each value.
   */
  public static final short[] getShortArrayValue(final String text, final String separator) {
    short[] result = null;
    final int[] values = getIntArrayValue(text, separator);
    if (values != null) {
      result = new short[values.length];
      for (int i = 0; i < values.length; ++i) {
        result[i] = (short) values[i];
      }
      return result;
    }
    return result;
  }
}
