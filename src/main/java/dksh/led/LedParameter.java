/*
 * Shared constants: SEPARATOR splits config values and driver parameter strings, and the other
 * strings are key names that drivers look up in their parsed parameter maps, such as REFRESH.
 */
package dksh.led;

public class LedParameter {
  public static final String SEPARATOR     = ",";
  public static final String OFFLINE       = "offline";
  public static final String REFRESH       = "refresh";
  public static final String RETRY         = "retry";
  public static final String IDCODE        = "idcode";
  public static final String SCL2008       = "scl2008";
  public static final String FIXPLAYLIST   = "fixlist";
  public static final String FIXFONT       = "fixfont";
}
