/*
 * Lists the values a tariff condition can test, each with a display tag, a tooltip, a value type
 * and a target that says whether the value is read from the node or the path. Static helpers
 * convert between constants and tags. The register helpers expose the ten lettered registers as
 * letters for selection and map a letter to a zero-based register index.
 */
package dksh.tariff;

import java.util.ArrayList;

public enum TariffConditionField {

  ENTRY_TIME("Entry Time","Entry time from 00:00:00 to 23:59:59",TariffFieldType.TIME,TariffFieldTarget.NODE)
 ,PREVIOUS_DAY_TYPE("Previous DayType","DayType of day before entry",TariffFieldType.DAY_TYPE,TariffFieldTarget.NODE)
 ,PAYMENT_TIME("Payment Time","Payment time from 00:00:00 to 23:59:59",TariffFieldType.TIME,TariffFieldTarget.NODE)
 ,OVERALL_DURATION("Parking Duration","Total parking duration (in seconds)",TariffFieldType.DURATION,TariffFieldTarget.NODE)
 ,TIME_POINTER("Time Pointer","Processing time from 00:00:00 to 23:59:59",TariffFieldType.TIME,TariffFieldTarget.NODE)
 ,REMAIN_SECONDS("Remain Seconds","Duration seconds remains in calculation",TariffFieldType.DURATION,TariffFieldTarget.NODE)
 ,CURRENT_FEE("Current Fee","Calculated parking fee",TariffFieldType.DOUBLE,TariffFieldTarget.NODE)
 ,CURRENT_GLOBAL_STEP("Global Step","Current value of Global Step Counter",TariffFieldType.INTEGER,TariffFieldTarget.NODE)

 ,STEP_LENGTH("Step Length (Once)","Step length used in the step transform ( one time )",TariffFieldType.DURATION,TariffFieldTarget.PATH)
 ,STEP_END("Step End (Once)","Step end time in the step transform ( one time )",TariffFieldType.TIME,TariffFieldTarget.PATH)

 ,REGULAR_TRANSFORM_COUNT("Regular Transform Count","Total number of Step Transform by Regular Rate",TariffFieldType.INTEGER,TariffFieldTarget.NODE)
 ,ADJUSTMENT_TRANSFORM_COUNT("Adjustment Transform Count","Total number of Step Transform by by Adjustment Rate",TariffFieldType.INTEGER,TariffFieldTarget.NODE)
 ,TOTAL_TRANSFORM_COUNT("Total Transform Count","Total number of Step Transform by all rate setting",TariffFieldType.INTEGER,TariffFieldTarget.NODE) 

 ,TIME_COUPON_COUNT("Time Coupon Count","Total number of time coupon in the calculation",TariffFieldType.INTEGER,TariffFieldTarget.NODE)
 ,UNUSED_TIME_COUPON_COUNT("Unused Time Coupon Count","Total number of unused time coupon",TariffFieldType.INTEGER,TariffFieldTarget.NODE)
 ,DAILY_TIME_COUPON_COUNT("Daily Time Coupon Count","Total number of daily time coupon in the calculation",TariffFieldType.INTEGER,TariffFieldTarget.NODE)
 ,UNUSED_DAILY_TIME_COUPON_COUNT("Unused Daily Time Coupon Count","Total number of unused daily time coupon",TariffFieldType.INTEGER,TariffFieldTarget.NODE)
 ,CASH_COUPON_COUNT("Cash Coupon Count","Total number of cash coupon in the calculation",TariffFieldType.INTEGER,TariffFieldTarget.NODE)
 ,UNUSED_CASH_COUPON_COUNT("Unused Cash Coupon Count","Total number of unused cash coupon",TariffFieldType.INTEGER,TariffFieldTarget.NODE)

 ,REGISTER_A("Register A","Customized value for advanced setting",TariffFieldType.INTEGER,TariffFieldTarget.NODE)
 ,REGISTER_B("Register B","Customized value for advanced setting",TariffFieldType.INTEGER,TariffFieldTarget.NODE)
 ,REGISTER_C("Register C","Customized value for advanced setting",TariffFieldType.INTEGER,TariffFieldTarget.NODE)
 ,REGISTER_D("Register D","Customized value for advanced setting",TariffFieldType.INTEGER,TariffFieldTarget.NODE)
 ,REGISTER_E("Register E","Customized value for advanced setting",TariffFieldType.INTEGER,TariffFieldTarget.NODE)
 ,REGISTER_F("Register F","Customized value for advanced setting",TariffFieldType.INTEGER,TariffFieldTarget.NODE)
 ,REGISTER_G("Register G","Customized value for advanced setting",TariffFieldType.INTEGER,TariffFieldTarget.NODE)
 ,REGISTER_H("Register H","Customized value for advanced setting",TariffFieldType.INTEGER,TariffFieldTarget.NODE)
 ,REGISTER_I("Register I","Customized value for advanced setting",TariffFieldType.INTEGER,TariffFieldTarget.NODE)
 ,REGISTER_J("Register J","Customized value for advanced setting",TariffFieldType.INTEGER,TariffFieldTarget.NODE)
  ;

  private final String tag;
  private final TariffFieldType type;
  private final TariffFieldTarget target;
  /**
   * The tooltip is mutable and shared, since each constant is a single instance.
   */
  private String toolTipText;

  TariffConditionField(String tag, String toolTipText, TariffFieldType type, TariffFieldTarget target){
    this.tag= tag;
    this.type= type;
    this.target= target;
    this.toolTipText= toolTipText;
  }

  /**
   * STEP_LENGTH and STEP_END are the only fields whose target is PATH; every other field reads
   * from the node.
   */
  public TariffFieldTarget getTarget(){ return target; }
  public TariffFieldType getType(){ return type; }
  public String getToolTipText(){ return toolTipText; }
  public void setToolTipText(String toolTipText){ this.toolTipText= toolTipText; }

  public String getTag(){ return tag; }

  /**
   * Tags come in declaration order, so index i holds the tag of the constant with ordinal i.
   */
  public static String[] getTags(){
    String[] tags= new String[values().length];
    for(int i=0;i<tags.length;i++) tags[i]= values()[i].getTag();
    return tags;
  }

  /**
   * With filter at 0 the filtered tag and enum lists are identical to the full ones; a value of 2,
   * for example, would hide ENTRY_TIME and PREVIOUS_DAY_TYPE.
   */
  private static int filter= 0;
  public static String[] getFilteredTags(){
    String[] tags= new String[values().length-filter];
    for(int i=0;i<tags.length;i++) tags[i]= values()[i+filter].getTag();
    return tags;
  }

  /**
   * Accepts the display tag or the constant name, so "Register A" and "REGISTER_A" both resolve;
   * anything else, including null, returns null.
   */
  public static TariffConditionField getEnum(String tag){
    for(int i=0;i<values().length;i++){
      if( values()[i].getTag().equals(tag) ) return values()[i];
      if( values()[i].toString().equals(tag) ) return values()[i];
    }
    return null;
  }

  public static TariffConditionField[] getFilteredEnum(){
    TariffConditionField[] tags= new TariffConditionField[values().length-filter];
    System.arraycopy(values(), filter, tags, 0, tags.length);
    return tags;
  }

  /**
   * Returns a blank first entry and then one letter per register in declaration order, eleven
   * entries in all: "", "A" through "J".
   */
  public static String[] getRegisters(){
    ArrayList<String> registers= new ArrayList<String>();
    registers.add("");
    // Stripping the "Register " prefix leaves only the letter, e.g. "Register J" becomes "J".
    for(int i=0;i<values().length;i++) if(values()[i].getTag().startsWith("Register ")) registers.add(values()[i].getTag().substring("Register ".length()));
    return registers.toArray( new String[registers.size()] );
  }

  /**
   * Maps a letter to its offset from REGISTER_A, e.g. "C" gives 2. A null letter, a lowercase
   * letter or a letter with no register gives -1, because the tag match is case-sensitive.
   */
  public static int getRegister(String letter){
    if(null==letter) return -1;
    TariffConditionField register= getEnum("Register "+letter);
    // The offset depends on the ten registers being declared consecutively, in letter order
    // starting at REGISTER_A.
    if(null==register) return -1;
    else return register.ordinal()-REGISTER_A.ordinal();
  }

}
