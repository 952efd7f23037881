/*
 * Parses one tariff rate from XML-like text, or takes its values directly, and applies it to a
 * calculation node one step at a time. A caller first asks useable whether the step limits and
 * rule conditions allow the rate. getTransformNode then builds a TariffPath from the node's time
 * pointer and trims its length to the time-slot period. It runs BEFORE_STEP_CALC checks, advances
 * the node, then runs AFTER_STEP_CALC checks. runExecution routes each check's actions to the path
 * or the node, so the node is changed in place throughout.
 */
package dksh.tariff;

import dksh.debug.DebugItem;
import dksh.util.Xml;

import java.math.BigDecimal;
import java.util.ArrayList;

public class TariffRate 
{
	final String title;
	final int stepSecond;
	final int stepIncrement;
	/**
	 * Zero means no limit; otherwise useable rejects the rate once the node's global step count
	 * reaches this value.
	 */
	final int disableStep;
	/**
	 * Falls back to stepIncrement when the LocalStepInc tag is absent.
	 */
	final int localStepIncrement;
	/**
	 * Zero, the default when LocalStepDisable is absent, means no limit on the node's local step
	 * count for this rate.
	 */
	final int localDisableStep;
	final int registerIncrement;
	final BigDecimal stepAmount;
	final boolean resetStepAfterApplying;
	
	final ArrayList<TariffCondition> conditions = new ArrayList<TariffCondition>();
	final ArrayList<TariffStepCheck> checks = new ArrayList<TariffStepCheck>();
	
	/**
	 * Title, StepLength, StepInc, StepDisable and Amount are required and throw when absent; a
	 * non-numeric value fails in parseInt or the BigDecimal constructor. StepReset defaults to
	 * false when absent.
	 */
	TariffRate(final String string) throws Exception
	{
		if (DebugItem.TARIFF.accept(9)) {
			TariffCalculator.debug.log(9,"      Rate Data : "+string);
		}
		
		String data = Xml.get(string,"Title");
		if (null == data) {
			throw new Exception("<Title> tag not found.");
		}
		title = data;
		
		data = Xml.get(string,"StepLength");
		if (null == data) {
			throw new Exception("<StepLength> tag not found.");
		}
		stepSecond = Integer.parseInt(data); 
		
		data = Xml.get(string,"StepInc");
		if (null == data) {
			throw new Exception("<StepInc> tag not found.");
		}
		stepIncrement = Integer.parseInt(data);
		
		data = Xml.get(string,"StepDisable");
		if (null == data) {
			throw new Exception("<StepDisable> tag not found.");
		}
		disableStep = Integer.parseInt(data);
		
		data = Xml.get(string,"StepReset");
		if (null == data) {
			resetStepAfterApplying = false;
		}
		else {
			resetStepAfterApplying = Boolean.parseBoolean(data);
		}
		
		data = Xml.get(string,"LocalStepInc");
		if (null == data) {
			localStepIncrement = stepIncrement;
		}
		else {
			localStepIncrement = Integer.parseInt(data);
		}
		
		data = Xml.get(string,"LocalStepDisable");
		if (null == data) {
			localDisableStep = 0;
		}
		else {
			localDisableStep = Integer.parseInt(data);
		}
		
		data = Xml.get(string,"RegisterInc");
		// RegisterInc is optional here, so a null may be handed to getRegister.
		registerIncrement = TariffConditionField.getRegister(data);
		
		data = Xml.get(string,"Amount");
		if (null == data) {
			throw new Exception("<Amount> tag not found.");
		}
		stepAmount = new BigDecimal(data);
		
		data = Xml.get(string,"Rule");
		if (null != data)
		{
			if (DebugItem.TARIFF.accept(9)) {
				TariffCalculator.debug.log(9,"     + Rule Data : "+data);
			}
			
			// Conditions are read only from inside the Rule element, while Check elements below
			// are searched across the whole rate text.
			ArrayList<String> conditsxml = Xml.get(data,"Condition",-1);
			for (String conditxml : conditsxml) { // Condition
				conditions.add(new TariffCondition(conditxml));
			} 
		}
		
		ArrayList<String> checksxml = Xml.get(string,"Check",-1);
		for (String checkxml : checksxml) { // Check
			checks.add(new TariffStepCheck(checkxml));
		}
	}
	
	/**
	 * Same as the full constructor with step reset turned off.
	 */
	TariffRate(final String title,final int stepSecond,final int stepIncrement,final int disableStep,final int localStepIncrement,final int localDisableStep,final BigDecimal stepAmount,final String regInc)
	{
		this(title, stepSecond, stepIncrement, disableStep, false, localStepIncrement, localDisableStep, stepAmount, regInc);
	}
	
	TariffRate(final String title,final int stepSecond,final int stepIncrement,final int disableStep,final boolean resetStep,final int localStepIncrement,final int localDisableStep,final BigDecimal stepAmount,final String regInc) 
	{
		this.title = title;
		this.stepSecond = stepSecond;
		this.stepIncrement = stepIncrement;
		this.disableStep = disableStep;
		this.localStepIncrement = localStepIncrement;
		this.localDisableStep = localDisableStep;
		this.stepAmount = stepAmount;
		this.resetStepAfterApplying = resetStep;
		registerIncrement = TariffConditionField.getRegister(regInc);
	}
	
	/**
	 * Returns true when neither step limit is reached and the rule conditions pass; with no
	 * conditions only the limits matter. Example: disableStep 4 with a global step of 4 gives
	 * false, and disableStep 0 never blocks.
	 */
	boolean useable(TariffNode node)
	{
		if (disableStep != 0) {
			if (node.getCurrentGlobalStep() >= disableStep) {
				return false;
			}
		}
		
		if (localDisableStep != 0) {
			if (node.getCurrentLocalStep(this) >= localDisableStep) {
				return false;
			}
		}
		
		// The running result starts true and is passed into each node check as its accumulator. A
		// RATE or PATH condition sets it to false, and that false is what any later NODE condition
		// receives. Conditions with other targets are skipped.
		boolean logicResult = true;
		
		if (conditions.size() > 0 && node.printTrace) 
			TariffCalculator.debug.log(8," -- [ "+node.getNodeNameOnly()+" -> "+title+" ] Constraint Rule Check --");
		
		for (TariffCondition condition : conditions)
		{
			switch (condition.field.getTarget()) 
			{
			case RATE:
				logicResult = false;
				break;
			case PATH:
				logicResult = false;
				break;
			case NODE:
				logicResult = node.checkCondition(logicResult, condition, node.printTrace);
				break;
			default:
				continue;
			}
		}
		
		if (conditions.size() > 0 && node.printTrace) {
			TariffCalculator.debug.log(8,"    = "+(logicResult?"PASSED":"REJECTED"));
		}

		return logicResult;
	}
	
	/**
	 * Field-related actions go to the path or node named by the field's target; of the rest, only
	 * the three coupon-redemption actions go to the node. Every other case returns null, which
	 * callers log as an undefined action instead of failing.
	 */
	BigDecimal [] runExecution(final TariffExecution execution,final TariffNode node,final TariffPath path)
	{
		BigDecimal [] result = null;
		if (execution.action.isRelatedToField()) {
			switch (execution.field.getTarget()) 
			{
			case PATH:
				result = path.runExecution(execution,node,this);
				break;
			case NODE:
				result = node.runExecution(execution,path,this);
				break;
			default:
				break;
			}
		}
		else {
			switch (execution.action) 
			{
			case REDEEM_NEXT_TIME_COUPON:
			case REDEEM_NEXT_DAILY_TIME_COUPON:
			case REDEEM_ALL_CASH_COUPON:
				result = node.runExecution(execution,path,this);
				break;
			default:
				break;
			}
		}
		return result;
	}
			
	/**
	 * Builds a path at the node's current time with no slot, program, period trimming or checks
	 * applied.
	 */
	TariffPath getTransformPath(TariffNode node)
	{
		TariffPath path = new TariffPath(this,node.getCurrentTimePointer());
		return path;
	}
	
	/**
	 * Returns the same node it was given, advanced by at most one step.
	 */
	TariffNode getTransformNode(TariffProgram program,TariffAdjustmentRate adjRate,TariffTimeSlot timeslot,TariffNode node)
	{
		final boolean showDebug = DebugItem.TARIFF.accept(8) && node.printTrace;
		TariffPath path = new TariffPath(this,node.getCurrentTimePointer());
		path.setTimeSlot(timeslot);
		path.setProgram(program,adjRate);
		
		// Only STEP_ABSOLUTE trims the step; other cut modes leave the path length as its
		// constructor set it.
		switch (timeslot.cutMode) 
		{
		case STEP_ABSOLUTE:
			for (TariffPeriod period : timeslot.periods) {
				if (node.getCurrentTimePointer().isInPeriod(period)) {
					
					// Step length exceed Time Slot Limit
					if (node.getCurrentTimePointer().getSecondOfDay() + stepSecond > period.getEnd()) 
					{
						// A period ending at midnight (86400) may continue into another period of
						// the same slot: the first one, or the next different one if the first is
						// this period. Example: time 82800, step 7200, other period ending 3600:
						// 90000 is not above 90000, so the full step stays. With a step of 10800
						// it is cut to 90000 - 82800 = 7200 seconds.
						if (timeslot.periods.size() > 1 && period.getEnd() == 86400) 
						{
							TariffPeriod anotherPeriod = timeslot.periods.get(0); // Starts Period
							if (anotherPeriod.equals(period)) 
							{
								for (TariffPeriod checkPeriod : timeslot.periods) {
									if (!checkPeriod.equals(period)) {
										anotherPeriod = checkPeriod;
										break;
									}
								}
							}
							
							if (node.getCurrentTimePointer().getSecondOfDay() + stepSecond > 86400 + anotherPeriod.getEnd()) {
								path.stepLength = 86400 + anotherPeriod.getEnd() - node.getCurrentTimePointer().getSecondOfDay(); // Inset with another timeslot 
							}
							// Leaves the period loop, skipping the cut to this period's end.
							break;
						}
						// Example: period ending 64800, time 63000, step 3600 gives a step of 1800
						// seconds.
						path.stepLength = period.getEnd() - node.getCurrentTimePointer().getSecondOfDay(); // CUT to Tail 
					}
					
					break;
				}
			}
			break;	
		default:
			break;
		}
		
		// Without checks the node is advanced at once, and on this branch it advances even in a
		// logical slot.
		if (checks.size() == 0) {
			if (showDebug)
				TariffCalculator.debug.log(8," -- [ "+node.getNodeName()+" : "+title+" ] Step Transform --");
			node.stepTransform(path);
			return node;
		}
		
		boolean checkShown = false;
		for (TariffStepCheck check : checks)
		{
			// These checks see the node before this step is applied; AFTER_STEP_CALC checks are
			// handled after the transform.
			if (TariffStepCheckMode.BEFORE_STEP_CALC == check.mode) 
			{
				if (showDebug) 
				{
					if (!checkShown) {
						TariffCalculator.debug.log(8," -- [ "+node.getNodeName()+" : "+title+" ] StepCheck "+TariffStepCheckMode.BEFORE_STEP_CALC.getTag()+" --");
						checkShown = true;
					}
					if (check.conditions.size() > 0)
						TariffCalculator.debug.log(8,"   - StepCheck "+(checks.indexOf(check)+1)+" Conditions :");
				}
				
				// Path and node conditions share one accumulator starting at true, so a check with
				// no conditions always runs its executions.
				boolean logicResult = true;
				for (TariffCondition condition : check.conditions)
				{
					switch (condition.field.getTarget()) 
					{
					case PATH:
						logicResult = path.checkCondition(logicResult, condition, node.printTrace);
						break;
					case NODE:
						logicResult = node.checkCondition(logicResult, condition, node.printTrace);
						break;
					default:
						continue;
					}
				}

				if (showDebug && check.conditions.size() > 0) {
					TariffCalculator.debug.log(8,"    = "+(logicResult?"PASSED":"REJECTED"));
				}
				
				if (logicResult)
				{
					if (showDebug) {
						TariffCalculator.debug.log(8,"   - StepCheck "+(checks.indexOf(check)+1)+" Execution :");
					}
					
					// Executions run in list order and may change the node, so later checks and
					// executions see those changes.
					for (TariffExecution execution : check.executions)
					{
						BigDecimal [] actionDefinedAndResult = runExecution(execution,node,path); // Will MODIFY Node  
						
						if (showDebug) {
							TariffCalculator.debug.log((null==actionDefinedAndResult)?2:8,
									"      "+(null==actionDefinedAndResult?String.valueOf(execution):execution.toString(actionDefinedAndResult[0],actionDefinedAndResult[1]))+(null==actionDefinedAndResult?" ( Action NOT Defined )":""));
						}
					}
				}
			}
		}
		
		// A logical slot runs its checks but does not advance the node.
		if (!timeslot.isLogicSlot()) // SKIP Logical Slot
		{
			// Transform Node Status   
			if (showDebug)
				TariffCalculator.debug.log(8," -- [ "+node.getNodeName()+" : "+title+" ] Step Transform --");
			node.stepTransform(path); 
		}
		
		checkShown = false;
		for (TariffStepCheck check : checks)
		{
			// The same evaluation is repeated here against the node after the step has been
			// applied.
			if (TariffStepCheckMode.AFTER_STEP_CALC == check.mode) 
			{
				if (showDebug) 
				{
					if (!checkShown) {
						TariffCalculator.debug.log(8," -- [ "+node.getNodeName()+" : "+title+" ] StepCheck "+TariffStepCheckMode.AFTER_STEP_CALC.getTag()+" --");
						checkShown = true;
					}
					if (check.conditions.size() > 0)
						TariffCalculator.debug.log(8,"   - StepCheck "+(checks.indexOf(check)+1)+" Conditions :");
				}
				
				boolean logicResult = true;
				for (TariffCondition condition : check.conditions)
				{
					switch (condition.field.getTarget()) 
					{
					case PATH:
						logicResult = path.checkCondition(logicResult, condition, node.printTrace);
						break;
					case NODE:
						logicResult = node.checkCondition(logicResult, condition, node.printTrace);
						break;
					default:
						continue;
					}
				}
				
				if (showDebug && check.conditions.size() > 0) {
					TariffCalculator.debug.log(8,"    = "+(logicResult?"PASSED":"REJECTED"));
				}

				if (logicResult)
				{
					if (showDebug) {
						TariffCalculator.debug.log(8,"   - StepCheck "+(checks.indexOf(check)+1)+" Execution :");
					}
					
					for (TariffExecution execution : check.executions)
					{
						BigDecimal [] actionDefinedAndResult = runExecution(execution,node,path);
						
						if (showDebug) {
							TariffCalculator.debug.log((null==actionDefinedAndResult)?2:8,
									"      "+(null==actionDefinedAndResult?String.valueOf(execution):execution.toString(actionDefinedAndResult[0],actionDefinedAndResult[1]))+(null==actionDefinedAndResult?" ( Action NOT Defined )":""));
						}
					}
				}
			} 
		}
		
		return node;
	}
}
