/*
 * Maps a result number from a reply to a ResultCode.
 */
package dksh.dataport.protocol.intellistripe320;

public enum ResultCode { // 0 - 127 are reserved for generic result codes
  SUCCESS                 (0),
  FAILURE                 (1),
  WARNING                 (2),
  BAD_MESSAGE_HEADER      (3),
  BAD_APPLICATION_ID      (4),
  BAD_COMMAND_ID          (5),
  BAD_PARAMETER           (6),
  TIMEOUT                 (7),
  BUSY                    (8),
  GENERIC                 (127),
  CUSTOM                  (255)
  ;
  
  protected final int msgvalue;
  
  ResultCode(int msgvalue) {
    this.msgvalue = msgvalue;
  }
  
  /**
   * Exact matches win first; any other value from 0 to 127 becomes GENERIC and everything else
   * becomes CUSTOM, so 9 gives GENERIC while 200 or -1 gives CUSTOM. It never returns null.
   */
  public static ResultCode getEnum(int msgValue) {
    for (ResultCode e : ResultCode.values()) {
      if (e.msgvalue == msgValue) {
        return e;
      }
    }
    if ((msgValue >= 0) && (msgValue <= 127)) {
      return GENERIC;
    }
    return CUSTOM;
  }
}
