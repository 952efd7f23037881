/*
 * Loads a caption file of key=value lines, with an optional key:size=value form, into three
 * parallel lists. get and getSize look a key up and fall back to "[NULL]" and -1 when the key is
 * absent, the file is missing or the path was empty. Parsing happens once in the constructor;
 * later changes to the file are not seen.
 */
package dksh.screen;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.ArrayList;

public class ScreenCaptionFile {

  /**
   * The three lists share positions: entry i of index, content and size come from the same line.
   */
  private final ArrayList<String> index = new ArrayList<String>();
  private final ArrayList<String> content = new ArrayList<String>();
  private final ArrayList<Integer> size = new ArrayList<Integer>();

  protected final File capFile;

  public ScreenCaptionFile(String path) throws FileNotFoundException, IOException {
    this(new File(path));
  }

  public ScreenCaptionFile(File file) throws FileNotFoundException, IOException {
    super();
    // An empty path leaves capFile null, so every lookup returns its fallback.
    if ("".equals(file.toString())) {
      capFile = null;
      return;
    }
    capFile = file;
    String data;
    // A missing file leaves the lists empty but capFile set; lookups still fall back.
    if (capFile.exists()) {
      RandomAccessFile raf = new RandomAccessFile(capFile, "r");
      // The first line is discarded, so a file with a single line yields no entries.
      data = raf.readLine();
      if (null != data) {
        // the first line is skipped
        data = raf.readLine();
        if (null != data) {
          // RandomAccessFile.readLine turns each byte into one char, so re-encoding as ISO-8859-1
          // recovers the raw bytes, which are then decoded as UTF-8.
          data = new String(data.getBytes("ISO8859_1"), "UTF8");
        }
        while (null != data) {

          // Lines starting with # and lines without = are skipped.
          if (!data.startsWith("#") && data.contains("=")) {
            int equalIndex = data.indexOf("=");
            int sizeIndex = data.indexOf(":");
            int tempsize = -1;
            // A colon counts only before the first '='. "title:24=Hello" gives key "title", size
            // 24 and value "Hello". "a=b:c" gives key "a", size -1 and value "b:c". "t:x=y" keeps
            // key "t" but has size -1, because the size text is not a number.
            if (sizeIndex != -1 && sizeIndex < equalIndex) {
              try {
                tempsize = Integer.parseInt(data.substring(sizeIndex + 1, equalIndex));

              } catch (Exception e) {
                tempsize = -1;
              }
            }
            String indexName;
            String value;
            if (sizeIndex != -1 && sizeIndex < equalIndex) {
              indexName = data.substring(0, sizeIndex);
              value = data.substring(equalIndex + 1);
            } else {
              indexName = data.substring(0, equalIndex);
              value = data.substring(equalIndex + 1);
            }
            index.add(indexName);
            content.add(value);
            size.add(tempsize);
          }

          data = raf.readLine();
          if (null != data) {
            data = new String(data.getBytes("ISO8859_1"), "UTF8");
          }
        }
      }
      raf.close();
    }
  }

  public String get(String searchIndex) {
    // With duplicate keys indexOf finds the first, so the earliest line wins.
    if (null != capFile && index.contains(searchIndex)) {
      return content.get(index.indexOf(searchIndex));
    } else {
      return "[NULL]";
    }
  }

  public int getSize(String searchIndex) {
    if (null != capFile && index.contains(searchIndex)) {
      return size.get(index.indexOf(searchIndex));
    } else {
      return -1;
    }
  }
}
