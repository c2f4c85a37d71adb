/*
 * Keeps loaded images, sprite sheets, raw byte arrays and decoded text in static arrays, so a
 * repeated load by the same key returns the stored result instead of reading the resource again.
 * Each loader scans its key array first. On a miss it loads through ResourceUtil, and when the id
 * is zero or more it appends the value, key and id to parallel arrays that grow by one slot per
 * insert. A negative id loads without storing. All state is static and shared by every caller
 * until clear() drops it and also clears ResourceUtil's caches.
 */
package com.renrelix.game;

import app.ui.overlay.Bitmap2;
import java.io.UnsupportedEncodingException;

public class ResourceCache
{
      /**
       * Parallel with imageKeys and imageIds: index i in each array describes the same cached
       * image, so all three must grow together.
       */
      private static Bitmap2[] images;
      private static String[] imageKeys;
      /**
       * Id given when each image was stored, kept at the same index as the image.
       */
      private static byte[] imageIds;
      private static byte[][] byteArrays;
      private static String[] byteKeys;
      private static byte[] byteIds;
      /**
       * Parallel with sheetFlipX, sheetDisabled, sheetIds and sheetNames; lookups compare against
       * each sheet's own fileName rather than sheetNames.
       */
      private static SpriteSheet[] sheets;
      /**
       * The flipX each sheet was cached with; it only takes part in matching while cutAvImg is
       * above 0.
       */
      private static boolean[] sheetFlipX;
      /**
       * A true entry is skipped by lookups while cutAvImg is above 0.
       */
      private static boolean[] sheetDisabled;
      private static byte[] sheetIds;
      private static String[] sheetNames;
      private static String[] textValues;
      private static String[] textKeys;
      private static byte[] textIds;
      /**
       * Running pixel count of the cached images, the sum of width times height, so a 64x32 image
       * adds 2048; clear() resets it.
       */
      private static int imageMemory;

      /**
       * Resolves the lookup path and returns the cached image for that path if one exists.
       * Otherwise it loads the image and returns null when that fails.
       */
      public static Bitmap2 loadImage(String name, int id)
      {
            int i;
            Bitmap2 image2;
            // images are looked up under /pub/ unless the name is already a full path
            String path = new StringBuffer("/pub/").append(name.substring(name.lastIndexOf('/') + 1)).toString();
            // The check uses the raw name, so a name the resource layer already knows keeps its
            // directories, e.g. "gfx/hero.png" stays as is instead of becoming "/pub/hero.png".
            if (ResourceUtil.hasImageResource(name))
            {
                  path = name;
            }
            // Linear scan over the paths; null keys are skipped, and the first equal key wins.
            for (i = 0; (imageKeys != null) && (i < imageKeys.length); ++i)
            {
                  if ((imageKeys[i] == null) || !imageKeys[i].equals(path))
                        continue;
                  return images[i];
            }

            image2 = ResourceUtil.loadImage(path);
            // Failed loads are not recorded, so the next call with the same name tries to load
            // again.
            if (image2 == null)
            {
                  return null;
            }
            // Logs the path of each image that had to be loaded, only in debug mode.
            if (GameSettings.debugMode)
            {
                  System.out.println(new StringBuffer("\u8f7d\u5165\u65b0\u7684\u56fe\u7247:").append(path).toString());
            }
            // A negative id returns the image uncached, and it is not counted in imageMemory.
            if (id >= 0)
            {
                  if (images == null)
                  {
                        images = new Bitmap2[1];
                  } else
                  {
                        // Grows by exactly one slot and copies the old entries, so the last index
                        // is always the new image.
                        Bitmap2[] temp = new Bitmap2[images.length + 1];
                        System.arraycopy(images, 0, temp, 0, images.length);
                        images = temp;
                  }
                  images[(images.length - 1)] = image2;
                  // The key and id appends must follow the image append so that all three arrays
                  // keep the same length.
                  imageKeys = ResourceUtil.appendString(imageKeys, path);
                  imageIds = ResourceUtil.appendByte(imageIds, id);
                  imageMemory += (image2.getWidth() * image2.getHeight());
            }

            return image2;
      }

      public static Bitmap2 loadImage(String name)
      {
            // Id 0 means the image is always cached.
            return loadImage(name, 0);
      }

      /**
       * Returns a sprite sheet for name, reusing a cached one when the matching rules allow. While
       * useImgColorTable is set and the model is "N7610", both the lookup and the caching are
       * skipped, so each call builds a fresh sheet.
       */
      public static SpriteSheet loadSheet(String name, String imagePath, String[] paletteSources, String[] paletteTargets, int[] colorFrom, int[] colorTo, int brightness, boolean flipX, boolean flipY, int id)
      {
            SpriteSheet sheet = null;
            boolean find = false;
            if ((!GameSettings.useImgColorTable) || (!GameSettings.model.equals("N7610")))
            {
                  for (int i = 0; (sheets != null) && (i < sheets.length); ++i)
                  {
                        // With cutAvImg above 0, a hit also needs the same flipX flag and an
                        // entry that is not disabled. With cutAvImg at 0 the name alone decides.
                        // With a negative cutAvImg nothing matches, so the sheet is always
                        // reloaded.
                        if ((sheets[i] == null) || (!sheets[i].fileName.equals(name))
                              || !(((GameSettings.cutAvImg > 0) && (flipX == sheetFlipX[i]) && (!sheetDisabled[i])) || (GameSettings.cutAvImg == 0)))
                              continue;
                        sheet = sheets[i];
                        // A cached sheet whose loadMode differs from the current cutAvImg gets its
                        // images reloaded in place with this call's parameters before it is
                        // returned.
                        if (sheet.loadMode != GameSettings.cutAvImg)
                        {
                              sheet.loadImages(imagePath, paletteSources, paletteTargets, colorFrom, colorTo, brightness, flipX, flipY, id);
                        }
                        find = true;
                        break;
                  }
            }
            if (!(find))
            {
                  sheet = new SpriteSheet();
                  // When loadFile fails, the new, unloaded SpriteSheet is still returned, not
                  // null, and it is not cached.
                  if (sheet.loadFile(name))
                  {
                        sheet.loadImages(imagePath, paletteSources, paletteTargets, colorFrom, colorTo, brightness, flipX, flipY, id);
                        // Same device condition as the lookup, so a sheet is only stored when a
                        // later lookup could find it.
                        if ((id >= 0) && ((!GameSettings.useImgColorTable) || (!GameSettings.model.equals("N7610"))))
                        {
                              if (sheets == null)
                              {
                                    sheets = new SpriteSheet[1];
                              } else
                              {
                                    SpriteSheet[] temp = new SpriteSheet[sheets.length + 1];
                                    System.arraycopy(sheets, 0, temp, 0, sheets.length);
                                    sheets = temp;
                              }
                              sheets[(sheets.length - 1)] = sheet;
                              sheetNames = ResourceUtil.appendString(sheetNames, name);
                              sheetFlipX = ResourceUtil.appendBoolean(sheetFlipX, flipX);
                              // New entries always start as not disabled.
                              sheetDisabled = ResourceUtil.appendBoolean(sheetDisabled, false);
                              sheetIds = ResourceUtil.appendByte(sheetIds, id);
                        }
                  }
            }
            return sheet;
      }

      public static SpriteSheet loadSheet(String name, String fileName, int id)
      {
            // Loads with no palette or colour arrays, brightness -1 and no flipping.
            return loadSheet(name, fileName, null, null, null, null, -1, false, false, id);
      }

      /**
       * On a hit the stored bytes are copied, so a caller can edit the result without touching the
       * cache. On a miss the array that is stored is the same one returned, so the first caller
       * shares it with the cache.
       */
      public static byte[] loadBytes(String name, int id)
      {
            boolean exist = false;
            int i;
            byte[] result = null;
            for (i = 0; (byteKeys != null) && (i < byteKeys.length); ++i)
            {
                  if ((byteKeys[i] == null) || !byteKeys[i].equals(name))
                        continue;
                  result = new byte[byteArrays[i].length];
                  System.arraycopy(byteArrays[i], 0, result, 0, byteArrays[i].length);
                  exist = true;
                  break;
            }
            if (!(exist))
            {
                  // The suffix test ignores case: ".gf", ".png" and ".jpg" go through
                  // loadResourceBytes and every other name through loadBytes.
                  if ((name.toLowerCase().endsWith(".gf")) || (name.toLowerCase().endsWith(".png")) || (name.toLowerCase().endsWith(".jpg")))
                  {
                        result = ResourceUtil.loadResourceBytes(name);
                  } else
                  {
                        result = ResourceUtil.loadBytes(name);
                  }
                  // Nothing is stored on failure, so the next call retries the load.
                  if (result == null)
                  {
                        return null;
                  }
                  if (id >= 0)
                  {
                        if (byteArrays == null)
                        {
                              byteArrays = new byte[1][];
                        } else
                        {
                              byte[][] temp = new byte[byteArrays.length + 1][];
                              System.arraycopy(byteArrays, 0, temp, 0, byteArrays.length);
                              byteArrays = temp;
                        }
                        byteArrays[(byteArrays.length - 1)] = result;
                        byteKeys = ResourceUtil.appendString(byteKeys, name);
                        byteIds = ResourceUtil.appendByte(byteIds, id);
                  }
            }
            return result;
      }

      /**
       * Text is cached under the name as passed, not under the file actually read, so later calls
       * with the same name hit the cache whichever file supplied the content.
       */
      public static String loadText(String name, boolean extendName, int id)
      {
            String content = null;
            boolean exist = false;
            for (int i = 0; (textKeys != null) && (i < textKeys.length); ++i)
            {
                  if ((textKeys[i] == null) || !textKeys[i].equals(name))
                        continue;
                  content = textValues[i];
                  exist = true;
                  break;
            }
            if (!(exist))
            {
                  // Checked only after the lookup; an empty or null name never reaches the file
                  // loaders.
                  if ((name == null) || (name.equals("")))
                        return null;

                  String realName = name;
                  // With extendName, "level1.txt" is first tried as "level1.bin".
                  if ((extendName) && (name.endsWith(".txt")))
                  {
                        realName = new StringBuffer().append(name.substring(0, name.length() - 4)).append(".bin").toString();
                  }

                  byte[] bytes = ResourceUtil.loadBytes(realName);
                  if (bytes == null)
                  {
                        System.out.println(new StringBuffer().append(realName).append("文件不存在").toString());
                        // A first name not ending in ".bin" is retried with its extension
                        // replaced, e.g. "a.dat" becomes "a.bin". With no dot, or a dot at index
                        // 0, the same name is read again.
                        if (!realName.toLowerCase().endsWith(".bin"))
                        {
                              int p = realName.lastIndexOf('.');
                              if (p > 0)
                              {
                                    realName = new StringBuffer().append(realName.substring(0, p)).append(".bin").toString();
                              }
                              bytes = ResourceUtil.loadBytes(realName);
                        } else if (!realName.toLowerCase().endsWith(".bin"))
                        {
                              System.out.println(new StringBuffer().append(realName).append("文件不存在").toString());
                              return null;
                        } else
                        {
                              // A ".bin" name falls back to ".txt", so "level1.txt" requested with
                              // extendName ends up reading the original "level1.txt" when
                              // "level1.bin" is missing.
                              int p = realName.lastIndexOf('.');
                              if (p > 0)
                              {
                                    realName = new StringBuffer().append(realName.substring(0, p)).append(".txt").toString();
                              }
                              bytes = ResourceUtil.loadBytes(realName);
                        }
                  }
                  // Both attempts failed; the result is null and nothing is cached.
                  if (bytes == null)
                  {
                        System.out.println(new StringBuffer().append(realName).append("文件不存在").toString());
                        content = null;
                  } else
                  {
                        // non-.txt files are stored shifted and must be decoded first
                        if (!realName.toLowerCase().endsWith(".txt"))
                        {
                              // Each byte has the next key byte subtracted, cycling through the
                              // key. With a 3-byte key, data bytes 0..5 use key indices
                              // 0,1,2,0,1,2. Byte arithmetic wraps modulo 256.
                              if (ResourceUtil.decodeKey != null)
                              {
                                    int keyIndex = 0;
                                    for (int j = 0; j < bytes.length; ++j)
                                    {
                                          bytes[j] -= ResourceUtil.decodeKey[keyIndex];
                                          if (keyIndex < (ResourceUtil.decodeKey.length - 1))
                                          {
                                                keyIndex = (short) (keyIndex + 1);
                                          } else
                                          {
                                                keyIndex = 0;
                                          }
                                    }
                              } else
                              {
                                    // Without a key, 10 is added to each byte, also wrapping, e.g.
                                    // a byte of 250 becomes 4.
                                    for (int j = 0; j < bytes.length; ++j)
                                    {
                                          bytes[j] += 10;
                                    }
                              }
                        }
                        try
                        {
                              // If conversion throws, content stays null, and that null is still
                              // cached below when id is zero or more.
                              content = new String(bytes, "UTF-8");
                        } catch (UnsupportedEncodingException e)
                        {
                              e.printStackTrace();
                        } catch (Exception e)
                        {
                              e.printStackTrace();
                        }

                        // Same grow-by-one storage as the other caches, keyed by the requested
                        // name.
                        if (id >= 0)
                        {
                              if (textValues == null)
                              {
                                    textValues = new String[1];
                              } else
                              {
                                    String[] temp = new String[textValues.length + 1];
                                    System.arraycopy(textValues, 0, temp, 0, textValues.length);
                                    textValues = temp;
                              }
                              textValues[(textValues.length - 1)] = content;
                              textKeys = ResourceUtil.appendString(textKeys, name);
                              textIds = ResourceUtil.appendByte(textIds, id);
                        }
                  }
            }

            return content;
      }

      /**
       * Drops every cache and zeroes imageMemory, so the next load of anything reads from the
       * resource layer again.
       */
      public static void clear()
      {
            sheets = null;
            sheetFlipX = null;
            sheetDisabled = null;
            sheetIds = null;
            sheetNames = null;
            images = null;
            imageKeys = null;
            imageIds = null;
            imageMemory = 0;
            byteArrays = null;
            byteKeys = null;
            byteIds = null;
            textValues = null;
            textKeys = null;
            textIds = null;
            // Also empties ResourceUtil's own caches, so no layer keeps data from before the call.
            ResourceUtil.clearCaches();
      }
}
