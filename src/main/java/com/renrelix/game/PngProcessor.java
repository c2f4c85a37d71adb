/*
 * Produces altered copies of PNG bytes by rewriting the byte triples inside one chunk and then
 * recomputing that chunk's CRC-32. Each public method copies the input and asks findImageDataChunk
 * for the offset and length of the data that follows the target tag. It then transforms every
 * three bytes in that range and stores the new checksum big-endian in the four bytes after the
 * data. The input array is never written; a null input gives null, and a missing chunk gives the
 * unchanged copy. crc32 relies on the lookup table built once in the static block.
 */
package com.renrelix.game;

public class PngProcessor {
    /**
     * Reflected CRC-32 table for polynomial 0xedb88320, with one entry per byte value.
     */
    private static int[] crcTable;

    static {
        crcTable = new int[256];
        for (int i = 0; i < 256; i++) {
            int crc = i;
            for (int j = 0; j < 8; j++) {
                if ((crc & 1) == 1) {
                    crc = (crc >>> 1) ^ 0xedb88320;
                } else {
                    crc = crc >>> 1;
                }
                // Storing inside the inner loop just overwrites the entry; the value left after
                // the eighth step is the one kept.
                crcTable[i] = crc;
            }
        }
    }

    /**
     * Table-driven CRC-32 over len bytes starting at offset: it starts from all ones, consumes one
     * byte per step and returns the complement, as PNG chunk checksums require.
     */
    private static int crc32(byte[] buf, int offset, int len) {
        int crc = 0xffffffff;
        for (int i = 0; i < len; i++) {
            crc = (crc >>> 8) ^ crcTable[(crc ^ buf[offset + i]) & 0xff];
        }
        return ~crc;
    }

    public static byte[] adjustBrightness(byte[] data, int percent) {
        if (data == null) return null;
        byte[] newData = new byte[data.length];
        System.arraycopy(data, 0, newData, 0, data.length);
        int[] range = findImageDataChunk(newData);
        if (range == null) return newData;
        // Each step scales one triple; with percent 50, a byte of 200 becomes 100. A percent above
        // 100 leaves both the bytes and the checksum untouched, so the result is a plain copy.
        for (int i = range[0]; i < range[0] + range[1]; i += 3) {
            short r = (short) (newData[i] & 0xff);
            short g = (short) (newData[i + 1] & 0xff);
            short b = (short) (newData[i + 2] & 0xff);
            if (percent <= 100) {
                newData[i] = (byte) ((r * percent) / 100);
                newData[i + 1] = (byte) ((g * percent) / 100);
                newData[i + 2] = (byte) ((b * percent) / 100);
            }
        }
        if (percent <= 100) {
            // The checksum covers the four tag bytes just before the data plus the data itself. It
            // is written most significant byte first into the four bytes right after the data.
            int crc = crc32(newData, range[0] - 4, range[1] + 4);
            newData[(range[0] - 1) + range[1] + 4] = (byte) crc;
            newData[(range[0] - 1) + range[1] + 3] = (byte) (crc >>> 8);
            newData[(range[0] - 1) + range[1] + 2] = (byte) (crc >>> 16);
            newData[((range[0] - 1) + range[1]) + 1] = (byte) (crc >> 24);
        }
        return newData;
    }

    public static byte[] toGrayscale(byte[] data, int[] strongCounts) {
        if (data == null) return null;
        byte[] newData = new byte[data.length];
        System.arraycopy(data, 0, newData, 0, data.length);
        int[] range = findImageDataChunk(newData);
        if (range == null) return newData;
        for (int i = range[0]; i < range[0] + range[1]; i += 3) {
            // Weighted average with weights 3, 6 and 1 out of 10; the triple 100, 200, 50 becomes
            // 155 in all three bytes.
            int gray = ((((short)(newData[i] & 0xff) * 3) + ((short)(newData[i+1] & 0xff) * 6)) + (short)(newData[i+2] & 0xff)) / 10;
            newData[i] = (byte) gray;
            newData[i+1] = (byte) gray;
            newData[i+2] = (byte) gray;
        }
        int crc = crc32(newData, range[0] - 4, range[1] + 4);
        // Same placement as in the other methods: range[0] + range[1] is the first byte after the
        // data.
        newData[range[0] + range[1] + 3] = (byte) crc;
        newData[range[0] + range[1] + 2] = (byte) (crc >>> 8);
        newData[range[0] + range[1] + 1] = (byte) (crc >>> 16);
        newData[range[0] + range[1]] = (byte) (crc >> 24);
        return newData;
    }

    public static byte[] replaceColorWithDefault(byte[] pngData, int[] oldColors, int targetColor) {
        // Null old colours means every triple becomes the target colour.
        return replaceColors(pngData, oldColors, new int[]{targetColor});
    }

    public static byte[] replaceColors(byte[] pngData, int[] oldColors, int[] newColors) {
        if (pngData == null || newColors == null) return null;
        byte[] newData = new byte[pngData.length];
        System.arraycopy(pngData, 0, newData, 0, pngData.length);
        int[] range = findImageDataChunk(newData);
        if (range == null) return newData;
        int start = range[0];
        int end = range[0] + range[1];
        // With null oldColors, every triple is set to newColors[0]. Otherwise the old colours are
        // tried in order, and the first match takes the new colour at the same index, or the last
        // new colour when newColors is shorter. The break allows at most one replacement per
        // triple. With old colours red and green and a single new colour blue, both become blue.
        for (int i = start; i < end; i += 3) {
            if (oldColors == null) {
                byte r = (byte) (newColors[0] >> 16);
                byte g = (byte) (newColors[0] >> 8);
                byte b = (byte) newColors[0];
                newData[i] = r;
                newData[i+1] = g;
                newData[i+2] = b;
            } else {
                for (int j = 0; j < oldColors.length; j++) {
                    byte oldR = (byte) ((oldColors[j] >> 16) & 0xff);
                    byte oldG = (byte) ((oldColors[j] >> 8) & 0xff);
                    byte oldB = (byte) (oldColors[j] & 0xff);
                    byte newR, newG, newB;
                    if (j < newColors.length) {
                        newR = (byte) ((newColors[j] >> 16) & 0xff);
                        newG = (byte) ((newColors[j] >> 8) & 0xff);
                        newB = (byte) (newColors[j] & 0xff);
                    } else {
                        newR = (byte) ((newColors[newColors.length - 1] >> 16) & 0xff);
                        newG = (byte) ((newColors[newColors.length - 1] >> 8) & 0xff);
                        newB = (byte) (newColors[newColors.length - 1] & 0xff);
                    }
                    if (newData[i] == oldR && newData[i+1] == oldG && newData[i+2] == oldB) {
                        newData[i] = newR;
                        newData[i+1] = newG;
                        newData[i+2] = newB;
                        break;
                    }
                }
            }
        }
        int crc = crc32(newData, range[0] - 4, range[1] + 4);
        newData[(range[0] - 1) + range[1] + 4] = (byte) crc;
        newData[(range[0] - 1) + range[1] + 3] = (byte) (crc >>> 8);
        newData[(range[0] - 1) + range[1] + 2] = (byte) (crc >>> 16);
        newData[((range[0] - 1) + range[1]) + 1] = (byte) (crc >> 24);
        return newData;
    }

    // Returns {offset, length} of the chunk data following the target tag, or null if the stop tag comes first.
    private static int[] findImageDataChunk(byte[] pngData) {
        if (pngData == null) return null;
        // Tags are compared as hex strings from Integer.toHexString, which gives two lowercase
        // digits for bytes below 0x80 and eight digits for negative bytes, so a negative byte
        // never matches.
        String[] targetTag = {"50", "4c", "54", "45"};
        String[] stopTag = {"49", "44", "41", "54"};
        int matchIndex = 0;
        for (int i = 0; i < pngData.length; i++) {
            if (Integer.toHexString(pngData[i]).equals(targetTag[matchIndex])) {
                matchIndex++;
                if (matchIndex >= 4) {
                    // The returned offset is the byte after the last tag byte. The length is read
                    // big-endian from the four bytes just before the tag, where a PNG chunk keeps
                    // its data length.
                    return new int[]{i + 1, ((pngData[i-3-4] & 0xff) << 24) + ((pngData[i-3-3] & 0xff) << 16) + ((pngData[i-3-2] & 0xff) << 8) + (pngData[i-3-1] & 0xff)};
                }
            } else if (Integer.toHexString(pngData[i]).equals(stopTag[matchIndex])) {
                matchIndex++;
                if (matchIndex >= 4) {
                    return null;
                }
            } else if (matchIndex != 0) {
                matchIndex = 0;
            }
        }
        return null;
    }
}
