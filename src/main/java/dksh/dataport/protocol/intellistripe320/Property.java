/*
 * Describes each readable or writable reader setting as an enum constant carrying its application,
 * its message number within that application, its value type and the commands it accepts. getEnum
 * turns the three numbers of a received property back into a constant. Message numbers repeat
 * across applications (0 appears in four of them), so a constant is identified only by the app,
 * number and type together.
 */
package dksh.dataport.protocol.intellistripe320;

public enum Property {
  MODEL_NUMBER              (Application.DEVICE_APP,0,PropertyType.STRING,Command.GET),
  SOFTWARE_ID               (Application.DEVICE_APP,1,PropertyType.STRING,Command.GET),
  
  NOTIFY_READ_STATE         (Application.MAGNETIC_STRIPE_APP,0,PropertyType.DWORD,Command.GET,Command.SET,Command.SAVE),
  NOTIFY_READ_TRACK         (Application.MAGNETIC_STRIPE_APP,1,PropertyType.DWORD,Command.GET,Command.SET,Command.SAVE),
  DECODE_JIS_TYPE_2         (Application.MAGNETIC_STRIPE_APP,2,PropertyType.BOOLEAN,Command.GET,Command.SET,Command.SAVE),
  
  LED_STATE                 (Application.LED_APP,0,PropertyType.DWORD,Command.GET,Command.SET,Command.SAVE),
  
  INDICATORS                (Application.TRANSPORT_APP,0,PropertyType.DWORD,Command.GET),
  NOTIFY_INDICATOR_CHG_0_TO_1(Application.TRANSPORT_APP,1,PropertyType.DWORD,Command.GET,Command.SET,Command.SAVE),
  NOTIFY_INDICATOR_CHG_1_TO_0(Application.TRANSPORT_APP,2,PropertyType.DWORD,Command.GET,Command.SET,Command.SAVE),
  AUTO_CONSUME              (Application.TRANSPORT_APP,3,PropertyType.BOOLEAN,Command.GET,Command.SET,Command.SAVE),
  MSR_DIRECTION             (Application.TRANSPORT_APP,4,PropertyType.DWORD,Command.GET,Command.SET,Command.SAVE),
  EJECT_MIDDLE_SENSOR_TO_MOTOR_OFF_DELAY(Application.TRANSPORT_APP,5,PropertyType.DWORD,Command.GET,Command.SET,Command.SAVE),
  POWER_FAIL_DETECT         (Application.TRANSPORT_APP,255,PropertyType.BOOLEAN,Command.GET,Command.SET,Command.SAVE),
  
  TONE_SEQ_1                (Application.BUZZER_APP,1,PropertyType.BINARY,Command.GET,Command.SET,Command.SAVE),
  TONE_SEQ_2                (Application.BUZZER_APP,2,PropertyType.BINARY,Command.GET,Command.SET,Command.SAVE),
  TONE_SEQ_3                (Application.BUZZER_APP,3,PropertyType.BINARY,Command.GET,Command.SET,Command.SAVE),
  TONE_SEQ_4                (Application.BUZZER_APP,4,PropertyType.BINARY,Command.GET,Command.SET,Command.SAVE),
  ;
  
  protected final Application app;
  protected final int msgvalue;
  protected final PropertyType type;
  /**
   * Commands allowed on this property; GET-only entries such as MODEL_NUMBER and INDICATORS list
   * nothing else.
   */
  protected final Command[] supported;
  
  Property(Application app,int msgvalue,PropertyType type,Command... supportedCommand) {
    this.app = app;
    this.msgvalue = msgvalue;
    this.type = type;
    this.supported = supportedCommand;
  }
  
  /**
   * Linear scan over all constants where all three values must match, so TRANSPORT_APP's value,
   * 255 and BOOLEAN's value give POWER_FAIL_DETECT. Returns null when nothing matches, including a
   * right app and number paired with the wrong type.
   */
  public static Property getEnum(int appValue,int msgValue,int propValue) {
    for (Property e : Property.values()) {
      if ((e.app.msgvalue == appValue) && (e.msgvalue == msgValue) && (e.type.msgvalue == propValue)) {
        return e;
      }
    }
    return null;
  }
}
