/*
 * Holds display settings for a text: a colour, an alignment, a font index (default 1) and an
 * optional format. The setters take raw config strings. format rewrites a text according to the
 * format type.
 */
package dksh.led;

import java.awt.Color;
import java.text.DecimalFormat;

public class LedProfile {
  Color color = null;
  LedAlignment align = null;
  int fontIndex = 1;
  String formatType = null;
  String formatPara = null;

  /**
   * Expects "r,g,b", so "255,0,0" gives red. Too few parts, non-numbers or out-of-range values
   * leave the previous colour in place.
   */
  protected void setColor(String rgbString) {
    try {
      String[] rgb = rgbString.split(LedParameter.SEPARATOR);
      color = new Color(Integer.parseInt(rgb[0]), Integer.parseInt(rgb[1]), Integer.parseInt(rgb[2]));
    } catch (Exception e) {
      // ignore
    }
  }

  public Color getColor() {
    return color;
  }

  protected void setAlign(String align) {
    this.align = LedAlignment.getEnum(align);
  }

  /**
   * align stays null until setAlign is called, so call setAlign first.
   */
  public String getAlign() {
    return align.getTag();
  }

  protected void setFontIndex(String fontIndex) {
    try {
      this.fontIndex = Integer.parseInt(fontIndex);
    } catch (Exception e) {
      // ignore
    }
  }

  public int getFontIndex() {
    return fontIndex;
  }

  protected void setFormat(String type, String para) {
    formatType = type;
    formatPara = para;
  }

  /**
   * The type is matched case-insensitively. "static" replaces the text with formatPara (empty if
   * none). "decimal" formats the text as a number with pattern formatPara, so "0.0" turns
   * "3.14159" into "3.1"; an unparsable text or pattern returns the input. Any other type passes
   * the text through.
   */
  public String format(String text) {
    if (null == formatType) {
      return text;
    } else if ("static".equals(formatType.toLowerCase())) {
      if (null == formatPara) {
        return "";
      }
      return formatPara;
    } else if ("decimal".equals(formatType.toLowerCase())) {
      if (null != formatType) {
        try {
          DecimalFormat decimalFormat = new DecimalFormat(formatPara);
          return decimalFormat.format(Double.parseDouble(text));
        } catch (Exception e) {
          return text;
        }
      }
      return text;
    } else {
      return text;
    }
  }
}
