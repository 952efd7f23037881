/*
 * Describes one LED font by its config index, title, width and height (the per-character size that
 * LedText uses when it trims text) and a Chinese-font flag. It can also carry a font file, which
 * is set after construction. DUMMY is the fallback that LedText uses when no font is given.
 */
package dksh.led;

import java.io.File;

public class LedFont {
  public static final LedFont DUMMY = new LedFont(1, "None", 8, 16, false);

  final int index;
  final String title;
  final int width;
  final int height;
  final boolean chineseFont;
  File fontFile;

  /**
   * The title is cut at its first dot, so "big.fnt" becomes "big", while a name without a dot is
   * kept whole.
   */
  public LedFont(int index, String title, int width, int height, boolean chineseFont) {
    if (title.contains(".")) {
      title = title.substring(0, title.indexOf("."));
    }
    this.index = index;
    this.title = title;
    this.width = width;
    this.height = height;
    this.chineseFont = chineseFont;
  }

  public File getFontFile() {
    return fontFile;
  }

  public void setFontFile(File fontFile) {
    this.fontFile = fontFile;
  }

  public String getTitle() {
    return title;
  }

  public int getWidth() {
    return width;
  }

  public int getHeight() {
    return height;
  }

  @Override
  public String toString() {
    return getTitle() + "(" + getWidth() + "x" + getHeight() + ")";
  }

  public boolean isChineseFont() {
    return chineseFont;
  }
}
