/*
 * A text bound for one region, with a font, a second font (hzfont), an alignment, a colour, a
 * position and a settable background. The full constructor replaces null arguments with defaults
 * and trims the text to what the region can hold, so the stored text may be shorter than the one
 * given. isSameRegion compares the target regions of two texts, and isSameEffect compares every
 * display attribute and the text itself.
 */
package dksh.led;

import java.awt.Color;

public class LedText {
  final String text;
  final LedAlignment textAlign;
  final Color textColor;
  final LedFont textFont;
  final LedFont textHzFont;
  final LedRegion showInRegion;
  final int posX;
  final int posY;
  Color textBackground = null;

  /**
   * No font is given, so both fonts fall back to LedFont.DUMMY, and the alignment is CENTER.
   */
  public LedText(LedRegion region, String text, Color color) {
    this(region, text, null, null, LedAlignment.CENTER, color, 0, 0);
  }

  /**
   * The single font serves as both the main font and hzfont.
   */
  public LedText(LedRegion region, String text, LedFont font, Color color) {
    this(region, text, font, font, LedAlignment.CENTER, color, 0, 0);
  }

  public LedText(LedRegion region, String text, LedFont font, LedAlignment align, Color color) {
    this(region, text, font, font, align, color, 0, 0);
  }

  public LedText(LedRegion region, String text, LedFont font, LedFont hzfont, LedAlignment align, Color color) {
    this(region, text, font, hzfont, align, color, 0, 0);
  }

  /**
   * A region is required, otherwise IllegalArgumentException is thrown. A null text becomes empty,
   * a null font or hzfont becomes DUMMY, a null alignment becomes LEFT (the shorter constructors
   * pass CENTER) and a null colour becomes white.
   */
  public LedText(LedRegion region, String text, LedFont font, LedFont hzfont, LedAlignment align, Color color, int x, int y) {
    if (null == region) {
      throw new IllegalArgumentException("no region given for the text");
    }
    showInRegion = region;
    if (null == text) {
      text = "";
    }
    if (null != font) {
      textFont = font;
    } else {
      textFont = LedFont.DUMMY;
    }
    if (null != hzfont) {
      textHzFont = hzfont;
    } else {
      textHzFont = LedFont.DUMMY;
    }
    if (null != align) {
      textAlign = align;
    } else {
      textAlign = LedAlignment.LEFT;
    }
    if (null != color) {
      textColor = color;
    } else {
      textColor = Color.WHITE;
    }
    posX = x;
    posY = y;

    // trim the text until it fits into the region
    int maxRow = showInRegion.height / textFont.height;
    // Capacity is rows (region height / font height, integer division) times region width, and the
    // text loses one character per pass until length times font width fits. Example: a 64x32
    // region with an 8x16 font gives 2 rows and a capacity of 128, so 16 characters. LEFT and
    // CENTER drop from the end, and RIGHT drops from the start. A region width of 0 skips
    // trimming.
    while (text.length() * textFont.width > showInRegion.width * maxRow && showInRegion.width > 0) {
      switch (textAlign) {
        case LEFT:
        case CENTER: {
          text = text.substring(0, text.length() - 1);
          break;
        }
        case RIGHT: {
          text = text.substring(1);
          break;
        }
        default: {
          break;
        }
      }
    }
    this.text = text;
  }

  public Color getBackground() {
    return textBackground;
  }

  public void setBackground(Color textBackground) {
    this.textBackground = textBackground;
  }

  /**
   * Matches the same region object, or a region with the same index inside a playlist with the
   * same index, so separately built regions with equal numbers count as the same.
   */
  public boolean isSameRegion(LedText text) {
    if (showInRegion.equals(text.showInRegion)) {
      return true;
    }
    if (showInRegion.index == text.showInRegion.index && showInRegion.playlist.index == text.showInRegion.playlist.index) {
      return true;
    }
    return false;
  }

  /**
   * Alignment, colours and background are compared with != (object identity). Fonts are compared
   * only by index, and the text by equals.
   */
  public boolean isSameEffect(LedText text) {
    if (textAlign != text.textAlign) {
      return false;
    }
    if (textColor != text.textColor) {
      return false;
    }
    if (textBackground != text.textBackground) {
      return false;
    }
    if (textFont.index != text.textFont.index) {
      return false;
    }
    if (textHzFont.index != text.textHzFont.index) {
      return false;
    }
    if (posX != text.posX) {
      return false;
    }
    if (posY != text.posY) {
      return false;
    }
    if (!this.text.equals(text.text)) {
      return false;
    }

    return true;
  }

  @Override
  public String toString() {
    // Example: "Hi(P1,R2,F3,Cr255:g0:b0)".
    return text + "(P" + showInRegion.playlist.index + ",R" + showInRegion.index + ",F" + textFont.index + ",Cr" + textColor.getRed() + ":g" + textColor.getGreen() + ":b" + textColor.getBlue() + ")";
  }
}
