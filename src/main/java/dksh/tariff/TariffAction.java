/*
 * Lists the operations a tariff rule can apply, each with a display tag, a tooltip and three
 * flags. The flags say whether the operation targets a field, takes a value, and takes that value
 * from configuration. Static helpers map between the constants and their tags for display and
 * parsing.
 */
package dksh.tariff;

public enum TariffAction {

  ADD("+","Add",true,true,true)
 ,SUBTRACT("-","Subtract",true,true,true)
 ,MULTIPLY("*","Multiply",true,true,true)
 ,DIVIDE("÷","Divide",true,true,true)
 ,SET("=","Set",true,true,true)
 ,SET_NEXT_TIME_COUPON_VALUE("= Next Unused Time Coupon Value","Value of next unused time coupon",true,true,false)
 ,SET_NEXT_DAILY_TIME_COUPON_VALUE("= Next Unused Daily Time Coupon Value","Value of next unused daily time coupon",true,true,false)
 ,SET_ORIGINAL_STEP_INC_ROUND_UP("= RoundUp (Current ÷ Config Step Length)","Step length ÷ Step Seconds , for adjusting step increment",true,true,false)
 ,REDEEM_NEXT_TIME_COUPON("Redeem Next Unused Time Coupon","Set next unused time coupon to used",false,false,false)
 ,REDEEM_NEXT_DAILY_TIME_COUPON("Redeem Next Unused Daily Time Coupon","Set next unused daily time coupon to used",false,false,false)
 ,REDEEM_ALL_CASH_COUPON("Redeem Unused Cash Coupon","Mark redemption of cash coupon at final calculation",false,false,false)
  ;

  private final String tag;
  private String toolTipText;
  /**
   * The constructor stores its fourth argument in useWithValue and its fifth in valueFromFile,
   * which useConfigValue returns.
   */
  private final boolean relatedToField, useWithValue, valueFromFile;

  TariffAction(String tag, String toolTipText, boolean relatedToField, boolean useWithValue, boolean valueFromFile){
    this.tag= tag;
    this.relatedToField= relatedToField;
    this.valueFromFile= valueFromFile;
    this.useWithValue= useWithValue;
    this.toolTipText= toolTipText;
  }

  public String getToolTipText(){ return toolTipText; }
  /**
   * The tooltip is the only mutable field, and any change is seen everywhere because each constant
   * is a single shared instance.
   */
  public void setToolTipText(String toolTipText){ this.toolTipText= toolTipText; }

  public boolean useWithValue(){ return useWithValue; }
  public boolean useConfigValue(){ return valueFromFile; }
  public boolean isRelatedToField(){ return relatedToField; }
  public String getTag(){ return tag; }

  public static String[] getTags(){
    String[] tags= new String[values().length];
    for(int i=0;i<tags.length;i++) tags[i]= values()[i].getTag();
    return tags;
  }

  /**
   * With filter at 0 the filtered lists equal the full ones; a positive value drops that many
   * leading constants in declaration order.
   */
  private static int filter= 0;
  public static String[] getFilteredTags(){
    String[] tags= new String[values().length-filter];
    for(int i=0;i<tags.length;i++) tags[i]= values()[i+filter].getTag();
    return tags;
  }

  /**
   * Matches either the display tag or the constant name, e.g. "+" or "ADD"; an unknown or null tag
   * returns null.
   */
  public static TariffAction getEnum(String tag){
    for(int i=0;i<values().length;i++){
      if( values()[i].getTag().equals(tag) ) return values()[i];
      if( values()[i].toString().equals(tag) ) return values()[i];
    }
    return null;
  }

  public static TariffAction[] getFilteredEnum(){
    TariffAction[] tags= new TariffAction[values().length-filter];
    System.arraycopy(values(), filter, tags, 0, tags.length);
    return tags;
  }

}
