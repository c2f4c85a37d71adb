/*
 * Reads files out of a packed archive. loadIndex parses an index resource holding a base name and,
 * for each file, its name, size, first part number and start offset. readFile then rebuilds a
 * file's bytes from consecutive part resources named archiveDir/fileBase followed by the part
 * number. containsFile checks the index only. All state is static and set by loadIndex, so
 * readFile returns null and containsFile false until an index has loaded.
 */
package com.renrelix.game;

import app.context.Platform;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

public class PackedResources {
    private static String fileBase;

    private static String archiveDir;

    private static int fileCount;

    private static String[] fileNames;

    private static int[] fileSizes;

    /**
     * Part number where a file begins, read as an unsigned byte, so 0 to 255.
     */
    private static short[] fileStartIndex;

    /**
     * Byte offset of the file inside its first part.
     */
    private static int[] fileSkipOffsets;

    /**
     * Expects the three bytes "jzy" and format byte 1; any other header returns false and leaves
     * the index as it was. filePath must contain '/', because archiveDir is cut at the last one.
     */
    public static boolean loadIndex(String filePath) {
        InputStream is = Platform.getResourceStream(new Object().getClass(), filePath);

        if (is == null) {
            return false;
        }

        DataInputStream dis = new DataInputStream(is);

        boolean loaded = false;
        byte[] v = new byte[3];
        try {
            dis.read(v);

            String ver = new String(v);

            if ("jzy".equals(ver)) {

                if (1 == dis.readByte()) {

                    fileBase = dis.readUTF();
                    fileCount = dis.readInt();
                    fileNames = new String[fileCount];
                    fileSizes = new int[fileCount];
                    fileStartIndex = new short[fileCount];
                    fileSkipOffsets = new int[fileCount];

                    for (int i = 0; i < fileCount; i++) {
                        fileNames[i] = dis.readUTF();
                        fileSizes[i] = dis.readInt();
                        fileStartIndex[i] = (short) (dis.readByte() & 0xFF);
                        fileSkipOffsets[i] = dis.readInt();
                    }

                    // "/res/idx.bin" gives "/res".
                    archiveDir = filePath.substring(0, filePath.lastIndexOf('/'));
                    loaded = true;
                }
            }

            dis.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return loaded;
    }

    /**
     * A leading '/' is stripped so "/a.png" and "a.png" match the same entry; the search is
     * linear. Returns null if the file is unlisted or any part is missing; a size of 0 gives an
     * empty array.
     */
    public static synchronized byte[] readFile(String path) {
        if (path.startsWith("/")) {
            path = path.substring(1);
        }
        if (fileNames != null) {

            for (int i = 0; i < fileNames.length; i++) {
                if (path.equals(fileNames[i])) {

                    short packIndex = fileStartIndex[i];
                    int size = fileSizes[i];

                    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                    byte[] tmp;
                    int num = 0;
                    // a packed file may span several consecutive archive parts
                    while (size > 0) {
                        // With archiveDir "/res", fileBase "pak" and start 2, this reads
                        // "/res/pak2", then "/res/pak3", and so on.
                        String tmpFilePath = new StringBuffer(String.valueOf(archiveDir)).append("/")
                                .append(fileBase).append(packIndex + num).toString();
                        tmp = ResourceUtil.readResource(tmpFilePath, false);
                        if (tmp == null) {
                            System.out.println(new StringBuffer("读取包文件").append(tmpFilePath).append("失败").toString());
                            return null;
                        }

                        // Only the first part skips the offset. With size 5000, part length 4096
                        // and offset 1000, 3096 bytes come from part one and the remaining 1904
                        // from the start of the next.
                        if (num == 0) {
                            int count;
                            if (size <= (tmp.length - fileSkipOffsets[i])) {
                                count = size;
                            } else {
                                count = tmp.length - fileSkipOffsets[i];
                            }
                            bytes.write(tmp, fileSkipOffsets[i], count);
                            size -= count;

                        } else {
                            int count;
                            if (size <= tmp.length) {
                                count = size;
                            } else {
                                count = tmp.length;
                            }
                            bytes.write(tmp, 0, count);
                            size -= count;
                        }
                        num++;
                    }
                    return bytes.toByteArray();
                }
            }
        }
        return null;
    }

    /**
     * Same name rule as readFile; null gives false.
     */
    public static boolean containsFile(String fileName) {
        if (fileName == null) {
            return false;
        }
        if (fileName.startsWith("/")) {
            fileName = fileName.substring(1);
        }
        if (fileNames != null) {

            for (int i = 0; i < fileNames.length; i++) {
                if (fileName.equals(fileNames[i])) {
                    return true;
                }
            }
        }
        return false;
    }
}
