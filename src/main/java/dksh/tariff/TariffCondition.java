/*
 * Holds one parsed tariff condition, made of a logic joiner, a field, a comparator and a decimal
 * value, each read from a required tag. check folds this condition into the result of the previous
 * one in a chain, comparing a field value supplied by the caller.
 */
package dksh.tariff;

import dksh.debug.DebugItem;
import dksh.util.Xml;

import java.math.BigDecimal;

public class TariffCondition {
  final TariffLogic logic;
  final TariffConditionField field;
  final TariffComparator comparator;
  final BigDecimal value;

  /**
   * A missing tag or an unknown name throws, so a constructed condition never has null parts; a
   * non-numeric value makes BigDecimal throw NumberFormatException.
   */
  TariffCondition(String inputString) throws Exception {
    if(DebugItem.TARIFF.accept(9)) TariffCalculator.debug.log(9, "       . Condition Data : "+inputString);

    String data= Xml.get(inputString, "Logic");
    if(null==data) throw new Exception("<Logic> tag not found.");
    logic= TariffLogic.getEnum(data);
    if(null==logic) throw new Exception("Logic ("+data+") not found.");

    data= Xml.get(inputString, "Field");
    if(null==data) throw new Exception("<Field> tag not found.");
    field= TariffConditionField.getEnum(data);
    if(null==field) throw new Exception("Field ("+data+") not found.");

    data= Xml.get(inputString, "Comparator");
    if(null==data) throw new Exception("<Comparator> tag not found.");
    comparator= TariffComparator.getEnum(data);
    if(null==comparator) throw new Exception("Comparator ("+data+") not found.");

    data= Xml.get(inputString, "Value");
    if(null==data) throw new Exception("<Value> tag not found.");
    value= new BigDecimal(data);
  }

  boolean check(boolean prevCheckResult, BigDecimal conditionField, boolean printTrace){
    if(DebugItem.TARIFF.accept(8) && printTrace) TariffCalculator.debug.log(8, "      "+toString(conditionField));
    // NONE starts a new chain and ignores the previous result. AND and OR short-circuit, so the
    // field is compared only when it can change the outcome, although the trace line is still
    // printed.
    switch(logic){
      case NONE: return checkField(conditionField,comparator,value);
      case AND:
        if(!prevCheckResult) return false;
        return prevCheckResult&checkField(conditionField,comparator,value);
      case OR:
        if(prevCheckResult) return true;
        return prevCheckResult|checkField(conditionField,comparator,value);
    }
    return prevCheckResult;
  }

  /**
   * compareTo ignores scale, so 5 and 5.00 count as EQUAL.
   */
  boolean checkField(BigDecimal sourceField,TariffComparator comparator,BigDecimal value){
    switch(comparator){
      case EQUAL:
        if( 0==sourceField.compareTo(value) ) return true;
        else return false;
      case GREATER:
        if( sourceField.compareTo(value)>0 ) return true;
        else return false;
      case LESS:
        if( sourceField.compareTo(value)<0 ) return true;
        else return false;
      case GREATER_EQUAL:
        if( sourceField.compareTo(value)>=0 ) return true;
        else return false;
      case LESS_EQUAL:
        if( sourceField.compareTo(value)<=0 ) return true;
        else return false;
      case NOT_EQUAL:
        if( 0!=sourceField.compareTo(value) ) return true;
        else return false;
      // True when value divides the field evenly, e.g. 600 and 300 leave remainder 0; a zero value
      // makes remainder throw ArithmeticException.
      case FACTORS:
        if( BigDecimal.ZERO.compareTo(sourceField.remainder(value))==0 ) return true;
        else return false;
    }
    return false;
  }

  /**
   * The trace form pads NONE to the width of AND and OR and shows the live field value, neither of
   * which the no-argument toString includes.
   */
  String toString(BigDecimal sourceField){
    String logicString= "";
    switch(logic){
      case NONE: logicString+= "    "; break;
      case AND: logicString+= "AND "; break;
      case OR: logicString+= "OR  "; break;
    }
    logicString+= field.toString()+" ("+sourceField+") "+comparator.getTag()+" "+value;
    return logicString;
  }
  
  @Override
  public String toString(){
    String logicString= "";
    switch(logic){
      case AND: logicString+= "AND "; break;
      case OR: logicString+= "OR "; break;
    }
    logicString+= field.getTag()+" "+comparator.getTag()+" "+value;
    return logicString;
  }
}
