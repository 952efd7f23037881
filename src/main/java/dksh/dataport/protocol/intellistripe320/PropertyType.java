/*
 * Lists the value types a property can have, each with its wire number; getEnum maps a number back
 * and returns null for an unknown one such as 5.
 */
package dksh.dataport.protocol.intellistripe320;

public enum PropertyType {
  UNSPECIFIED (0),
  DWORD       (1),
  STRING      (2),
  BOOLEAN     (3),
  BINARY      (4)
  ;
  
  protected final int msgvalue;
  
  PropertyType(int msgvalue) {
    this.msgvalue = msgvalue;
  }
  
  public static PropertyType getEnum(int msgValue) {
    for (PropertyType e : PropertyType.values()) {
      if (e.msgvalue == msgValue) {
        return e;
      }
    }
    return null;
  }
}
