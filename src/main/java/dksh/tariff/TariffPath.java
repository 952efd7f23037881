/*
 * Holds one rate's working step values (global and local step increment, step length in seconds,
 * step amount), seeded from a TariffRate and a time pointer, and lets tariff rules read and change
 * them. checkCondition gives a TariffCondition either the step length or the step end, which is
 * the pointer's second of day plus the step length. runExecution applies one TariffExecution to
 * one of these values and returns the operand with the result. The program, time slot, period and
 * coupon are not set by the constructor. They feed the text from toString and getPathCode.
 */
package dksh.tariff;

import java.math.BigDecimal;
import java.math.MathContext;

public class TariffPath {
	
	/**
	 * Working copies of the rate's step settings. The constructor replaces these zero defaults
	 * from the rate, and runExecution changes only these copies, never the rate's own fields.
	 */
	int localStepInc = 0;
	int globalStepInc = 0;
	int stepLength = 0;
	BigDecimal stepAmount = BigDecimal.ZERO;
	
	/**
	 * A new TariffDateTime built from the caller's time value. Its second of day is the base for
	 * step-end checks and for SET on STEP_END.
	 */
	final TariffDateTime timePointer;
	private TariffProgram program;
	/**
	 * Read only by isAdjustmentRate.
	 */
	private TariffRegularRate regAdjRate;
	TariffTimeSlot timeslot;
	TariffRate rate;
	TariffCoupon couponUsed;
	TariffPeriod period;
	
	TariffPath(TariffRate rate,TariffDateTime transformTimePointer) {
		this.timePointer = new TariffDateTime(transformTimePointer.getTime());
		this.rate = rate;
		this.localStepInc = this.rate.localStepIncrement;
		this.globalStepInc = this.rate.stepIncrement;
		this.stepLength = rate.stepSecond;
		this.stepAmount = rate.stepAmount;
	}
	
	void setTimeSlot(TariffTimeSlot timeslot) {
		this.timeslot = timeslot;
	}
	
	TariffTimeSlot getTimeslot() {
		return this.timeslot;
	}
	
	void setProgram(TariffProgram program,TariffRegularRate regAdjRate) {
		this.program = program;
		this.regAdjRate = regAdjRate;
	}
	
	TariffProgram getProgram() {
		return this.program;
	}
	
	/**
	 * True only when the rate passed to setProgram is a TariffAdjustmentRate. Before setProgram
	 * the field is null, so the result is false.
	 */
	boolean isAdjustmentRate() {
		return regAdjRate instanceof TariffAdjustmentRate;
	}
	
	int getGlobalStepInc() {
		return this.globalStepInc;
	}
	
	int getStepLength() {
		return this.stepLength;
	}

	/**
	 * Only STEP_LENGTH and STEP_END are judged here. Any other field returns previousResult
	 * unchanged. The step end is not wrapped, so a pointer at 82800 with step length 7200 checks
	 * 90000.
	 */
	boolean checkCondition(boolean previousResult,TariffCondition condition,boolean printTrace) { 
		switch (condition.field) {
		case STEP_LENGTH: {
			return condition.check(previousResult,new BigDecimal(this.stepLength),printTrace);
		}
		case STEP_END: {
			return condition.check(previousResult,new BigDecimal(this.timePointer.getSecondOfDay()+this.stepLength),printTrace);
		}
		default: {
			return previousResult;
		}
		}
	}
	
	/**
	 * Returns {operand, new field value}, or null in three cases: the action is not field-related,
	 * the action is not handled for that field, or it is a computed-value action other than the
	 * three known ones. Integer fields take the operand through intValue, so 2.7 acts as 2.
	 */
	BigDecimal[] runExecution(TariffExecution execution,TariffNode node,TariffRate rate) {
		if (execution.action.isRelatedToField()) {
			BigDecimal targetValue = execution.value;
			// Actions that derive their operand instead of using the configured execution.value
			// compute it here. An unknown one returns null before any field is changed.
			if (execution.action.useWithValue() && !execution.action.useConfigValue()) {
				switch (execution.action) {
				case SET_NEXT_TIME_COUPON_VALUE: {
					targetValue = node.getValueOfNextUnusedCoupon(TariffCouponType.TIME_COUPON);
					break;
				}
				case SET_NEXT_DAILY_TIME_COUPON_VALUE: {
					targetValue = node.getValueOfNextUnusedCoupon(TariffCouponType.DAILY_TIME_COUPON);
					break;
				}
				case SET_ORIGINAL_STEP_INC_ROUND_UP: {
					// Ceiling of step length over the passed rate's step seconds. For example,
					// length 700 with stepSecond 300 gives 2 remainder 100, so the result is 3.
					int originalStepInc = this.stepLength/rate.stepSecond;
					if ((this.stepLength % rate.stepSecond) > 0) originalStepInc++;
					targetValue = new BigDecimal(originalStepInc);
					break;
				}
				default : {
					return null;
				}
				}
			}
			switch (execution.field) {
			// Both increment field names write globalStepInc. DIVIDE is integer division and
			// truncates toward zero, so 7 divided by 2 gives 3.
			case STEP_INCREMENT:
			case GLOBAL_STEP_INCREMENT: {
				switch (execution.action) {
				case SET :
				case SET_NEXT_TIME_COUPON_VALUE :
				case SET_NEXT_DAILY_TIME_COUPON_VALUE :
				case SET_ORIGINAL_STEP_INC_ROUND_UP : {
					this.globalStepInc = targetValue.intValue();
					return new BigDecimal[]{targetValue,new BigDecimal(this.globalStepInc)};
				}
				case ADD : {
					this.globalStepInc += targetValue.intValue();
					return new BigDecimal[]{targetValue,new BigDecimal(this.globalStepInc)};
				}
				case SUBTRACT : {
					this.globalStepInc -= targetValue.intValue();
					return new BigDecimal[]{targetValue,new BigDecimal(this.globalStepInc)};
				}
				case MULTIPLY : {
					this.globalStepInc *= targetValue.intValue();
					return new BigDecimal[]{targetValue,new BigDecimal(this.globalStepInc)};
				}
				case DIVIDE : {
					this.globalStepInc /= targetValue.intValue();
					return new BigDecimal[]{targetValue,new BigDecimal(this.globalStepInc)};
				}
				default : {
					return null;
				}
				}
			}
			// Same actions as above, applied to localStepInc only.
			case LOCAL_STEP_INCREMENT: {
				switch (execution.action) {
				case SET :
				case SET_NEXT_TIME_COUPON_VALUE : 
				case SET_NEXT_DAILY_TIME_COUPON_VALUE : 
				case SET_ORIGINAL_STEP_INC_ROUND_UP : {
					this.localStepInc = targetValue.intValue();
					return new BigDecimal[]{targetValue,new BigDecimal(this.localStepInc)};
				}
				case ADD : {
					this.localStepInc += targetValue.intValue();
					return new BigDecimal[]{targetValue,new BigDecimal(this.localStepInc)};
				}
				case SUBTRACT : {
					this.localStepInc -= targetValue.intValue();
					return new BigDecimal[]{targetValue,new BigDecimal(this.localStepInc)};
				}
				case MULTIPLY : {
					this.localStepInc *= targetValue.intValue();
					return new BigDecimal[]{targetValue,new BigDecimal(this.localStepInc)};
				}
				case DIVIDE : {
					this.localStepInc /= targetValue.intValue();
					return new BigDecimal[]{targetValue,new BigDecimal(this.localStepInc)};
				}
				default : {
					return null;
				}
				}
			}
			// Step length in seconds. Every action here works on the truncated integer operand.
			case STEP_LENGTH: {
				switch (execution.action) {
				case SET :
				case SET_NEXT_TIME_COUPON_VALUE :
				case SET_NEXT_DAILY_TIME_COUPON_VALUE : 
				case SET_ORIGINAL_STEP_INC_ROUND_UP : {
					this.stepLength = targetValue.intValue();
					return new BigDecimal[]{targetValue,new BigDecimal(this.stepLength)};
				}
				case ADD : {
					this.stepLength += targetValue.intValue();
					return new BigDecimal[]{targetValue,new BigDecimal(this.stepLength)};
				}
				case SUBTRACT : {
					this.stepLength -= targetValue.intValue();
					return new BigDecimal[]{targetValue,new BigDecimal(this.stepLength)};
				}
				case MULTIPLY : {
					this.stepLength *= targetValue.intValue();
					return new BigDecimal[]{targetValue,new BigDecimal(this.stepLength)};
				}
				case DIVIDE : {
					this.stepLength /= targetValue.intValue();
					return new BigDecimal[]{targetValue,new BigDecimal(this.stepLength)};
				}
				default : {
					return null;
				}
				}
			}
			// Apart from SET, these actions treat the operand as a length in seconds and change
			// stepLength exactly as STEP_LENGTH does.
			case STEP_END: {
				switch (execution.action) {
				case SET_NEXT_TIME_COUPON_VALUE :
				case SET_NEXT_DAILY_TIME_COUPON_VALUE : 
				case SET_ORIGINAL_STEP_INC_ROUND_UP : {
					this.stepLength = targetValue.intValue();
					return new BigDecimal[]{targetValue,new BigDecimal(this.stepLength)};
				}
				case ADD : {
					this.stepLength += targetValue.intValue();
					return new BigDecimal[]{targetValue,new BigDecimal(this.stepLength)};
				}
				case SUBTRACT : {
					this.stepLength -= targetValue.intValue();
					return new BigDecimal[]{targetValue,new BigDecimal(this.stepLength)};
				}
				case MULTIPLY : {
					this.stepLength *= targetValue.intValue();
					return new BigDecimal[]{targetValue,new BigDecimal(this.stepLength)};
				}
				case DIVIDE : {
					this.stepLength /= targetValue.intValue();
					return new BigDecimal[]{targetValue,new BigDecimal(this.stepLength)};
				}
				// Example: a target of 3600 at second of day 82800 gives -79200, and one added day
				// makes a step length of 7200.
				case SET : {
					// step end is a second of day; wrap into the next day if already passed
					this.stepLength = targetValue.intValue() - this.timePointer.getSecondOfDay();
					while (this.stepLength < 0) this.stepLength += 86400;
					return new BigDecimal[]{targetValue,new BigDecimal(this.stepLength)};
				}
				default : {
					return null;
				}
				}
			}
			// The amount keeps full BigDecimal precision, with no intValue truncation of the
			// operand.
			case STEP_AMOUNT : {
				switch (execution.action) {
				case SET :
				case SET_NEXT_TIME_COUPON_VALUE :
				case SET_NEXT_DAILY_TIME_COUPON_VALUE : 
				case SET_ORIGINAL_STEP_INC_ROUND_UP : {
					this.stepAmount = targetValue;
					return new BigDecimal[]{targetValue,this.stepAmount};
				}
				case ADD : {
					this.stepAmount = this.stepAmount.add(targetValue);
					return new BigDecimal[]{targetValue,this.stepAmount};
				}
				case SUBTRACT : {
					this.stepAmount = this.stepAmount.subtract(targetValue);
					return new BigDecimal[]{targetValue,this.stepAmount};
				}
				case MULTIPLY : {
					this.stepAmount = this.stepAmount.multiply(targetValue);
					return new BigDecimal[]{targetValue,this.stepAmount};
				}
				case DIVIDE : {					
					// Divide is rounded to DECIMAL128 precision, so a quotient that does not
					// terminate, such as 1 divided by 3, is rounded rather than thrown.
					this.stepAmount = this.stepAmount.divide(targetValue,MathContext.DECIMAL128);
					return new BigDecimal[]{targetValue,this.stepAmount};
				}
				default : {
					return null;
				}
				}
			}
			// Any other field falls through to the null result at the end.
			default : {
				break;
			}
			}
		} else { // * no related to any rate field - execution.action is special action
			switch (execution.action) {
			}
		}
		return null;
	}
	
	/**
	 * GSI shows "R" instead of the number when the rate resets steps after applying. Coupon id,
	 * and userRef when present, are appended only if a coupon was used.
	 */
	public String toString() {
		String str = this.period + " by " + this.program + " , Rate [ " + this.rate.title + " ] = $" + this.stepAmount + " , StepLength=" + this.stepLength + " , GSI=" + (this.rate.resetStepAfterApplying?"R":this.globalStepInc) + " , LSI=" + this.localStepInc;
		if (null != this.couponUsed) str += " , Coupon=" + this.couponUsed.id + ((null==this.couponUsed.userRef)?"":" "+this.couponUsed.userRef);
		return str;
	}
	
	/**
	 * TariffPeriod.toString gives "start - end", so the result reads "start ~ periodEndDate end",
	 * followed by the same details as toString.
	 */
	String toString(String periodEndDate) {
		String str = this.period.toString().replace(" - ", " ~ "+periodEndDate+" ") + " by " + this.program + " , Rate [ " + this.rate.title + " ] = $" + this.stepAmount + " , StepLength=" + this.stepLength + " , GSI=" + (this.rate.resetStepAfterApplying?"R":this.globalStepInc) + " , LSI=" + this.localStepInc;
		if (null != this.couponUsed) str += " , Coupon=" + this.couponUsed.id + ((null==this.couponUsed.userRef)?"":" "+this.couponUsed.userRef);
		return str;
	}
	
	/**
	 * A compact colon-separated key built from the same values as toString. It has a coupon part
	 * only when a coupon was used.
	 */
	String getPathCode() {
		String str = "R:" + this.rate.title + ":" + this.stepAmount + ":S" + this.stepLength + ":G" + (this.rate.resetStepAfterApplying?"R":this.globalStepInc) + ":L" + this.localStepInc;
		if (null != this.couponUsed) str += ":C"+this.couponUsed.id;
		return str;
	}
	
}
