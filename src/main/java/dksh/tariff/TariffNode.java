package dksh.tariff;

import dksh.debug.DebugItem;
import dksh.util.StringTool;

import java.math.BigDecimal;
import java.util.ArrayList;

/**
 * <p>Used in calculation process. Dump the intermediate result
 *    as a {@link TariffResult} object when generate parking fee.
 * 
 */
public class TariffNode implements Comparable<TariffNode> {

	/** Parking data for calculation */
	final TariffParameter para;
	
	final boolean printTrace;
	
	int tariffType = 0;
	/** Overall Discounted Amount (include coupon reclaims) */
	BigDecimal overallDiscounted = BigDecimal.ZERO;
	/** Current time pointer */
	final TariffDateTime timePointer;
	
	/**
	 * Time pointer before conducting transform.
	 */
	TariffDateTime timePointerBeforeTransform;
	
	int globalStepCounter = 1;
	/** Current estimated parking fee */
	BigDecimal currentParkingFee = BigDecimal.ZERO;
	
	private final String nodeID, sourceNodeID;
	/**
	 * Coupons used in this node.
	 */
	private ArrayList<TariffCoupon> usedCoupon = new ArrayList<TariffCoupon>();
	/** Adjustment transform count */
	private int useAdjCount = 0;
	/** The whole history of previous {@link TariffPath} */
	private ArrayList<TariffPath> history = new ArrayList<TariffPath>();
	
	/**
	 * Offspring nodes attached to this node, used to check which
	 * adjustment time slots have already been occupied.
	 */
    private ArrayList<TariffNode> offsprings = new ArrayList<TariffNode>();

	/** Memory of registers */
	private int[] prevregisters, registers;

	boolean stepCostOver = false;
	
	{
		// Ten registers, A to J, map to indexes 0 to 9.
		prevregisters = new int[10];
		registers = new int[10];
	}
	
	TariffNode(TariffParameter para) {
		this.para = para;
		this.timePointer = new TariffDateTime(para.entryTime.getTime());
		this.nodeID = null;
		this.sourceNodeID = null;
		this.printTrace = DebugItem.TARIFF.accept(8);
	}
	
	TariffNode(TariffParameter para, String sourceNodeID, int tariffType) {
		this(para, sourceNodeID, tariffType, true);
	}
	
	TariffNode(TariffParameter para, String sourceNodeID, int tariffType, boolean printTrace) {
		this.para = para;
		this.tariffType = tariffType;
		this.timePointer = new TariffDateTime(para.entryTime.getTime());
		this.timePointerBeforeTransform = new TariffDateTime(this.timePointer.getTime());
		this.nodeID = para.getNodeId(tariffType);
		this.sourceNodeID = sourceNodeID;
		this.printTrace = printTrace;
	}
	
	TariffNode(TariffParameter para, String sourceNodeID, TariffDateTime timePointer, BigDecimal parkingFee, String nodeID, boolean printTrace) {
		this.para = para;
		this.timePointer = new TariffDateTime(timePointer.getTime());
		this.timePointerBeforeTransform = new TariffDateTime(timePointer.getTime());
		this.currentParkingFee = BigDecimal.ZERO.add(parkingFee);
		this.nodeID = nodeID;
		this.sourceNodeID = sourceNodeID;
		this.printTrace = printTrace;
	}
	
	/**
	 * Derive a new node from current one then dumps last transform caused in current node
	 * @return rollback node
	 */
	TariffNode rollbackNode() {
		// The clone keeps the same id, so the rollback node keeps the log numbering of this node.
		TariffNode newNode = this.cloneNode(false);
		TariffPath lastPath = newNode.getLastTransform();
		// The last path is taken from the clone, so removing it leaves this node's history
		// untouched; the clone holds its own copy of the list.
		newNode.history.remove(lastPath);
		if (null != lastPath.couponUsed) {
			newNode.usedCoupon.remove(lastPath.couponUsed);
		}
		// Every counter that stepTransform advanced is reverted by the amount of the removed path.
		// Example: a path of 1800 seconds and 5.00 moves both time pointers back by 1800 seconds
		// and takes 5.00 off the fee.
		newNode.currentParkingFee = newNode.currentParkingFee.subtract(lastPath.stepAmount);
		newNode.globalStepCounter -= lastPath.getGlobalStepInc();
		// This is decremented only when the removed path was an adjustment path.
		if (lastPath.isAdjustmentRate()) {
			newNode.useAdjCount--;
		}
		newNode.timePointer.shiftSeconds(-lastPath.period.getDuration());
		newNode.timePointerBeforeTransform.shiftSeconds(-lastPath.period.getDuration());
		
		// load previous registers, when the removed path changed one
		if (-1 != lastPath.rate.registerIncrement) {
			System.arraycopy(this.prevregisters, 0, newNode.registers, 0, this.registers.length);
		}
		
		return newNode;
	}
	
	/**
	 * Create a duplication of a node with new id <br/>
	 * then its new id will help log numbering
	 * @return the cloned node
	 */
	TariffNode cloneNode() {
		return cloneNode(true);
	}
	
	/**
	 * Create a duplication of a node with optional new id
	 * @param createNewId <b>True</b> to assign a new id, <b>False</b> to keep the current id
	 * @return the cloned node
	 */
	TariffNode cloneNode(boolean createNewId) {
		// The constructor copies the time pointer and fee, so moving the clone's pointer does not
		// move this node's.
		TariffNode newNode = new TariffNode(this.para
											, this.nodeID
											, this.timePointer
											, this.currentParkingFee
											, createNewId ? para.getNodeId(tariffType) : this.nodeID
											, this.printTrace);
		
			newNode.timePointerBeforeTransform = new TariffDateTime(this.timePointerBeforeTransform.getTime());
			newNode.tariffType = this.tariffType;
		newNode.globalStepCounter = this.globalStepCounter;
		newNode.useAdjCount = this.useAdjCount;
		// Coupon, history and offspring lists are copied as new lists. The list elements
		// themselves, such as TariffPath objects, are shared with this node.
		newNode.usedCoupon = new ArrayList<TariffCoupon>(this.usedCoupon);
		newNode.history = new ArrayList<TariffPath>(this.history);
		newNode.offsprings = new ArrayList<TariffNode>(this.offsprings);
		
		// register
			System.arraycopy(this.registers, 0, newNode.registers, 0, this.registers.length);
		
		return newNode;
	}

	/**
	 * <p>
	 * Catch the final result as a {@link TariffResult} object
	 * <p>
	 * Consecutive attachable paths are merged into one result step.
	 * @return {@link TariffResult} Current node result
	 */
	TariffResult getResult(TariffNode regularNode) {
		TariffResult nodeResult = new TariffResult(this.para, this);
		TariffResultStep lastPath = null;
		// Paths in history are merged while each one can be attached to the step built so far.
		// Example: three consecutive attachable paths become one result step.
		for (TariffPath awaitingPath : this.history) {
			if (null != lastPath && lastPath.attachable(awaitingPath)) {
				lastPath.attachStep(awaitingPath);
				continue;
			}
			lastPath = new TariffResultStep(awaitingPath);
			nodeResult.addStep(lastPath);
		}
		
		// if current node is an adjustment transformed node
		// attach its regular result as reference
		if (null != regularNode && !this.equals(regularNode)) {
			nodeResult.setRegularResult(regularNode.getResult(null));
		}
		return nodeResult;
	}
	
	/**
	 * Tariff calculation process <br/>
	 * (<b>Tariff Structure Transform ONLY !</b>)
	 * @param path Parking structure transform
	 */
	void stepTransform(TariffPath path) {
		stepTransform(path, this.printTrace);
	}
	
	/**
	 * Tariff calculation process <br/>
	 * (<b>Tariff Structure Transform ONLY !</b>)
	 * @param path Parking structure transform
	 * @param printTransform Print transform
	 */
	void stepTransform(TariffPath path, boolean printTransform) {
		TariffDateTime beforeAppending = new TariffDateTime(this.getCurrentTimePointer().getTime());
		TariffDateTime afterAppending = new TariffDateTime(beforeAppending.getTime());
		// The step is appended from the current pointer, then cut at payment time. Example: a 3600
		// second step with 1200 seconds remaining becomes a 1200 second period.
		afterAppending.shiftSeconds(path.getStepLength());
		
		if (afterAppending.getTime() > para.paymentTime.getTime()) {
			afterAppending = new TariffDateTime(para.paymentTime.getTime());
		}
		path.period = new TariffPeriod(beforeAppending.getSecondOfDay(), (int)((afterAppending.getTime() - beforeAppending.getTime()) / 1000));
		// stepLength is overwritten with the clipped duration. This is what rollbackNode and
		// getChargedSeconds rely on.
		path.stepLength = path.period.getDuration();
		
		// transform
		this.timePointerBeforeTransform = new TariffDateTime(this.timePointer.getTime());
		this.timePointer.shiftSeconds(path.period.getDuration());		
		
		// A rate that resets steps sets the global counter back to 1 instead of adding this path's
		// increment.
		if (path.rate.resetStepAfterApplying) {
			resetGlobalStep();
		}else {
			this.globalStepCounter += path.getGlobalStepInc();
		}
		
		//  Parking Fee
		this.currentParkingFee = this.currentParkingFee.add(path.stepAmount);

		//  Adjustment path
		if (path.isAdjustmentRate()) {
			this.useAdjCount++;
		}
		
		this.history.add(path);
		
		//  Registers
		if (-1 != path.rate.registerIncrement) {
			adjustRegister(path.rate.registerIncrement
					 	, this.registers[path.rate.registerIncrement] + path.localStepInc
					 	, null);
		}

		if (printTransform && DebugItem.TARIFF.accept(7)) {
			TariffCalculator.debug.log(7, 
					  " > " + (null == this.nodeID ? "" : this.nodeID + " ") 
					+ "Transform " + StringTool.adjustLength("" + this.history.size(), 3, 0, " ")
					+ " : "
					+ beforeAppending.toString(TariffConstants.DATE_FORMAT) 
					+ " " + path.toString(timePointer.toString(TariffConstants.DATE_FORMAT)));
		}
	}

	/**
	 * Get last tariff structure transform
	 * @return Last transform
	 */
	TariffPath getLastTransform() {
		if (this.history.isEmpty()) {
			return null;
		}
		return this.history.get(this.history.size() - 1);
	}
	
	/**
	 * Offspring are stored as clones with their own id kept, so later changes to the given nodes
	 * do not change this record.
	 */
	void attachOffspring(ArrayList<TariffNode> nodes) {
		for (TariffNode node : nodes) {
			this.offsprings.add(node.cloneNode(false));
		}
		if (DebugItem.TARIFF.accept(8)) {
			String childNodes = "";
			for (TariffNode node : this.offsprings) {
				childNodes += node.getNodeNameCount() + ", ";
			}
			if (childNodes.length() > 2) {
				childNodes = childNodes.substring(0, childNodes.length() - 2);
			}
			TariffCalculator.debug.log(8, "    Offspring of node " + this.getNodeNameCount()
					+ " : " + childNodes);
		}
	}
	
	boolean anyAdjustmentHistory() {
		for (TariffNode offspring : this.offsprings) {
			for (TariffPath path : offspring.history) {
				if (path.isAdjustmentRate()) {
					return true;
				}
			}
		}
		return false;
	}
	
	/**
	 * Return if the parent node had created an adjustment transform by its slot in 
	 * former offspring nodes for guaranteeing a path will occupy and only occupy 
	 * one adjustment time slot in current node
	 * @param slot	adjustment time slot of interest
	 * @return 	<b>True</b> if adjustment path has been created
	 * 			<b>False</b> if the slot has never been occupied before 
	 */
	boolean isPathCreated(TariffTimeSlot slot) {
		boolean printDebug = DebugItem.TARIFF.accept(8);
		
		if (printDebug) {
			TariffCalculator.debug.log(8, " -- [ " + this.getNodeNameOnly() + " -> " + slot.rate.title + " ] Single Path Check --");
		}
		
		/*
		 * Search from the most recent offspring backwards; only the latest
		 * adjustment path of the slot in each offspring is checked.
		 */
		for (int o = offsprings.size() - 1; o >= 0; o--) {
			TariffNode offspring = this.offsprings.get(o);
			for (int i = offspring.history.size() - 1; i >= 0; i--) {
				TariffPath path = offspring.history.get(i);
				if (path.isAdjustmentRate() && path.timeslot == slot) {
					// The slot counts as occupied only if the current pointer falls in that path's
					// period.
					if (this.getCurrentTimePointer().isInPeriod(path.timePointer, path.period)) {
						if (printDebug) {
							TariffCalculator.debug.log(8, 
									"      " + slot.rate.title + " path for " 
									+ this.timePointer.toString() 
									+ " already created in period " 
									+ offspring.getNodeNameCount() + " " 
									+ path.timePointer.toString(TariffConstants.DATE_FORMAT)
									+ " " + path.period);
							TariffCalculator.debug.log(8, "    = REJECTED");
						}
						return true;
					}
					break;
				}
			}
		}
		if (printDebug) {
			TariffCalculator.debug.log(8, 
					  "      " + slot.rate.title 
					+ " for " + this.timePointer.toString() 
					+ " path not created"); 
			TariffCalculator.debug.log(8, "    = PASSED");
		}
		
		return false;
	}
	
	boolean isStepCostOver() {
		return this.stepCostOver;
	}

	BigDecimal getStructureDiscounted() {
		// Structure discount is whatever part of the overall discount the coupon reclaims of this
		// node do not account for.
		return this.overallDiscounted.subtract(getCouponDiscounted());
	}

	BigDecimal getCouponDiscounted() {
		BigDecimal totalDiscounted = BigDecimal.ZERO;
		for (TariffCoupon cp : this.usedCoupon) {
			totalDiscounted = totalDiscounted.add(cp.feeReclaim);
		}
		return totalDiscounted;
	}
	
	TariffPath getUsedCouponPath(TariffCoupon coupon) {
		for (TariffPath path : this.history) {
			if (coupon.equals(path.couponUsed)) {
				return path;
			}
		}
		return null;
	}
	
	int getNumberOfUnusedCoupon(TariffCouponType type) {
		// The result can be negative if more coupons of the type were used than are counted at the
		// current pointer.
		return this.para.getNumberOfCoupon(this.timePointer, type) - getNumberOfUsedCoupon(type);
	}

	int getNumberOfUsedCoupon(TariffCouponType type) {
		int count = 0;
		for (TariffCoupon coupon : usedCoupon) {
			// Only used coupons still valid on or after the current pointer are counted. Coupons
			// used earlier and no longer valid drop out of this count.
			if (coupon.isValidOnOrAfter(this.timePointer)
					&& coupon.isType(type)) {
				count++;
			}
		}
		return count;
	}

	int getNumberOfRedeemedCashCoupon() {
		int count = 0;
		for (TariffCoupon coupon : usedCoupon) {
			if (coupon.isType(TariffCouponType.CASH_COUPON)
					&& coupon.redeemCashCouponAtFinalCalculation) {
				count++;
			}
		}
		return count;
	}

	BigDecimal getValueOfNextUnusedCoupon(TariffCouponType type) {
		for (TariffCoupon coupon : para.coupons) {
			if (coupon.isValidOnOrAfter(this.timePointer) && coupon.isType(type)) {
				// if coupon is already used, skip it
				// and try to find another coupon
				boolean isUsed = false;
				for (TariffCoupon useCoupon : this.usedCoupon) {
					// Coupons are matched by id rather than by object, so a copy of a used coupon
					// still counts as used.
					if (coupon.id == useCoupon.id) {
						isUsed = true;
						break;
					}
				}
				if (!isUsed) {
					return new BigDecimal(coupon.issuedValue);
				}
			}
		}
		return BigDecimal.ZERO;
	}
	
	TariffCoupon getNextUnusedCoupon(TariffCouponType type) {
		for (TariffCoupon coupon : para.coupons) {
			if (coupon.isValidOnOrAfter(this.timePointer) && coupon.isType(type)) {
				// if coupon is already used, skip it
				// and try to find another coupon
				boolean isUsed = false;
				for (TariffCoupon useCoupon : this.usedCoupon) {
					if (coupon.id == useCoupon.id) {
						isUsed = true;
						break;
					}
				}
				if (!isUsed) {
					return coupon;
				}
			}
		}
		return null;
	}
	
	/**
	 * This variant checks validity at the given pointer instead of the current one; runExecution
	 * passes the pointer saved before the last transform.
	 */
	TariffCoupon getNextUnusedCoupon(TariffDateTime useTimePointer, TariffCouponType type) {
		for (TariffCoupon coupon : para.coupons) {
			if (coupon.isValidOnOrAfter(useTimePointer) && coupon.isType(type)) {
				// if coupon is already used, skip it
				// and try to find another coupon
				boolean isUsed = false;
				for (TariffCoupon useCoupon : this.usedCoupon) {
					if (coupon.id == useCoupon.id) {
						isUsed = true;
						break;
					}
				}
				if (!isUsed) {
					return coupon;
				}
			}
		}
		return null;
	}
	
	ArrayList<TariffCoupon> getUsedCoupons() {
		return this.usedCoupon;
	}

	TariffDateTime getCurrentTimePointer() {
		return this.timePointer;
	}
	int getRemainSeconds() {
		return (int)((para.paymentTime.getTime() - getCurrentTimePointer().getTime()) / 1000); 
	}

	int getProcessedSeconds() {
		return (int)((getCurrentTimePointer().getTime() - para.entryTime.getTime()) / 1000);
	}

	/**
	 * Get the seconds of parking duration which has done charging
	 * @return seconds been charged
	 */
	long  getChargedSeconds() {
		long seconds = 0;
		for (TariffPath step : history) {
			// Only steps that charged a positive amount add their length; free steps are left out.
			if (step.stepAmount.compareTo(BigDecimal.ZERO) > 0) {
				seconds += step.stepLength;
			}
		}
		return seconds;
	}

	int getCurrentGlobalStep() {
		return this.globalStepCounter;
	}

	void resetGlobalStep() {
		int oriGlobalStepCounter = this.globalStepCounter;
		this.globalStepCounter = 1;
	}
	
	int getUsedGlobalStep() {
		return this.globalStepCounter - 1;
	}
	int getUsedLocalStep(TariffRate rate) {
		return getCurrentLocalStep(rate) - 1;
	}

	int getCurrentLocalStep(TariffRate rate) {
		int localStep = 1;
		for (TariffPath path : history) {
			// A path counts toward the local step when its rate is equal, or when only its title
			// matches.
			if (path.rate.equals(rate) || path.rate.title.equals(rate.title)) {
				localStep += path.localStepInc;
			}
		}
		return localStep;
	}

	private void resetLocalStep(TariffRate rate) {
		for (TariffPath path : history) {
			if (path.rate.equals(rate) || path.rate.title.equals(rate.title)) {
				path.localStepInc = 0;
			}
		}
	}

	int getAdjustmentTransformCount(){
		return this.useAdjCount;
	}
	
	int getRegularTransformCount(){
		return this.history.size() - this.useAdjCount;
	}
	
	int getTransformCount(){
		return this.history.size();
	}
	
	boolean checkCondition(boolean previousResult, TariffCondition condition, boolean printTrace) {
		
		int regIndex = -1;
		switch (condition.field) {
		case ENTRY_TIME:
			return condition.check(previousResult, new BigDecimal(para.entryTime.getSecondOfDay()), printTrace);
		case PREVIOUS_DAY_TYPE:
			// The previous day is entry time minus 86400000 ms, which is 24 hours.
			TariffDateTime prevDay = new TariffDateTime(para.entryTime.getTime() - 86400000L);
			// Day types from ordinal 8 upward are checked before ordinals 1 to 7, so a special
			// type wins over a weekday. If none matches, DAILY is used.
			for (int i = 8; i < TariffDayType.values().length; i++) {
				if (prevDay.isType(TariffDayType.values()[i])) {
					return condition.check(previousResult, new BigDecimal(i), printTrace);
				}
			}
			for (int i = 1; i <= 7; i++) {
				if (prevDay.isType(TariffDayType.values()[i])) {
					return condition.check(previousResult, new BigDecimal(i), printTrace);
				}
			}
			return condition.check(previousResult, new BigDecimal(TariffDayType.DAILY.ordinal()), printTrace);
		case PAYMENT_TIME:
			return condition.check(previousResult, new BigDecimal(para.paymentTime.getSecondOfDay()), printTrace);
		case OVERALL_DURATION:
			return condition.check(previousResult, new BigDecimal(para.getDurationSeconds()), printTrace);
		case TIME_POINTER:
			return condition.check(previousResult, new BigDecimal(timePointer.getSecondOfDay()), printTrace);
		case REMAIN_SECONDS:
			return condition.check(previousResult, new BigDecimal((para.paymentTime.getTime() - timePointer.getTime()) / 1000), printTrace);
		case CURRENT_FEE:
			return condition.check(previousResult, this.currentParkingFee, printTrace);
		case CURRENT_GLOBAL_STEP:
			return condition.check(previousResult, new BigDecimal(this.globalStepCounter), printTrace);
		case REGULAR_TRANSFORM_COUNT:
			return condition.check(previousResult, new BigDecimal(getRegularTransformCount()), printTrace);
		case ADJUSTMENT_TRANSFORM_COUNT:
			return condition.check(previousResult, new BigDecimal(getAdjustmentTransformCount()), printTrace);
		case TOTAL_TRANSFORM_COUNT:
			return condition.check(previousResult, new BigDecimal(getTransformCount()), printTrace);
		case TIME_COUPON_COUNT:
			return condition.check(previousResult, new BigDecimal(para.getNumberOfCoupon(timePointer, TariffCouponType.TIME_COUPON)), printTrace);
		case UNUSED_TIME_COUPON_COUNT:
			return condition.check(previousResult, new BigDecimal(getNumberOfUnusedCoupon(TariffCouponType.TIME_COUPON)), printTrace);
		case DAILY_TIME_COUPON_COUNT:
			return condition.check(previousResult, new BigDecimal(para.getNumberOfCoupon(timePointer, TariffCouponType.DAILY_TIME_COUPON)), printTrace);
		case UNUSED_DAILY_TIME_COUPON_COUNT:
			return condition.check(previousResult, new BigDecimal(getNumberOfUnusedCoupon(TariffCouponType.DAILY_TIME_COUPON)), printTrace);
		case CASH_COUPON_COUNT:
			return condition.check(previousResult, new BigDecimal(para.getNumberOfCoupon(timePointer, TariffCouponType.CASH_COUPON)), printTrace);
		case UNUSED_CASH_COUPON_COUNT:
			return condition.check(previousResult, new BigDecimal(getNumberOfUnusedCoupon(TariffCouponType.CASH_COUPON)), printTrace);
			
		// The register cases fall through on purpose. The first case hit sets the index, and later
		// cases keep it because it is no longer -1. Example: REGISTER_C yields index 2.
		case REGISTER_J:
			if(-1 == regIndex) {
				regIndex = 9;	
			}
		case REGISTER_I:
			if(-1 == regIndex) {
				regIndex = 8;
			}
		case REGISTER_H:
			if(-1 == regIndex) {
				regIndex = 7;
			}
		case REGISTER_G:
			if(-1 == regIndex) {
				regIndex = 6;
			}
		case REGISTER_F:
			if(-1 == regIndex) {
				regIndex = 5;
			}
		case REGISTER_E:
			if(-1 == regIndex) {
				regIndex = 4;
			}
		case REGISTER_D:
			if(-1 == regIndex) {
				regIndex = 3;
			}
		case REGISTER_C:
			if(-1 == regIndex) {
				regIndex = 2;
			}
		case REGISTER_B:
			if(-1 == regIndex) {
				regIndex = 1;
			}
		case REGISTER_A:
			if(-1 == regIndex) {
				regIndex = 0;
			}
			
			// Only the register cases reach here. Any other field falls to the default and returns
			// previousResult unchanged.
			return condition.check(previousResult, new BigDecimal(this.registers[regIndex]), printTrace);
		default:
		}
		return previousResult;
	}
	
	/**
	 * Run operation defined in {@link TariffExecution} class
	 * @param execution
	 * @return {influenced value, current value}
	 */
	BigDecimal[] runExecution(TariffExecution execution, TariffPath path, TariffRate rate) {
		if (execution.action.isRelatedToField()) {
			BigDecimal targetValue = execution.value;
			
			// Actions taking a value without a config value are not handled
			if (execution.action.useWithValue() && !execution.action.useConfigValue()) {
				switch(execution.action) {
				// Transformation
				}
				return null;
			}
			
			int regIndex = -1;
			switch (execution.field) {
			case GLOBAL_STEP:
				switch(execution.action) {
				// The value is truncated by intValue before it is applied. DIVIDE by a value below
				// 1 truncates to 0, and integer division by 0 throws ArithmeticException.
				case ADD: 
					this.globalStepCounter += targetValue.intValue();
					return new BigDecimal[]{targetValue, new BigDecimal(this.globalStepCounter)};
				case SUBTRACT:
					this.globalStepCounter -= targetValue.intValue();
					return new BigDecimal[]{targetValue, new BigDecimal(this.globalStepCounter)};
				case MULTIPLY:
					this.globalStepCounter *= targetValue.intValue();
					return new BigDecimal[]{targetValue, new BigDecimal(this.globalStepCounter)};
				case DIVIDE:
					this.globalStepCounter /= targetValue.intValue();
					return new BigDecimal[]{targetValue, new BigDecimal(this.globalStepCounter)};
				case SET:
					this.globalStepCounter = targetValue.intValue();
					return new BigDecimal[]{targetValue, new BigDecimal(this.globalStepCounter)};
				default:
				}
				return null;
				
			case REGISTER_J:
				if(-1 == regIndex) {
					regIndex = 9;	
				}
			case REGISTER_I:
				if(-1 == regIndex) {
					regIndex = 8;
				}
			case REGISTER_H:
				if(-1 == regIndex) {
					regIndex = 7;
				}
			case REGISTER_G:
				if(-1 == regIndex) {
					regIndex = 6;
				}
			case REGISTER_F:
				if(-1 == regIndex) {
					regIndex = 5;
				}
			case REGISTER_E:
				if(-1 == regIndex) {
					regIndex = 4;
				}
			case REGISTER_D:
				if(-1 == regIndex) {
					regIndex = 3;
				}
			case REGISTER_C:
				if(-1 == regIndex) {
					regIndex = 2;
				}
			case REGISTER_B:
				if(-1 == regIndex) {
					regIndex = 1;
				}
			case REGISTER_A:
				if(-1 == regIndex) {
					regIndex = 0;
				}
				break;
			default:
				return null;
			}
			// Only register fields reach this point, so the index is already set. This default to
			// register 0 is a fallback.
			if (-1 == regIndex) {
				regIndex = 0;
			}
			switch(execution.action) {
			case ADD: 
				return adjustRegister(regIndex, this.registers[regIndex] + targetValue.intValue(), targetValue);
			case SUBTRACT:
				return adjustRegister(regIndex, this.registers[regIndex] - targetValue.intValue(), targetValue);
			case MULTIPLY:
				return adjustRegister(regIndex, this.registers[regIndex] * targetValue.intValue(), targetValue);
			case DIVIDE:
				return adjustRegister(regIndex, this.registers[regIndex] / targetValue.intValue(), targetValue);
			case SET:
				return adjustRegister(regIndex, targetValue.intValue(), targetValue);
			default:
			}
			return null;
		}else {
			switch(execution.action) {
				// Coupon
			case REDEEM_NEXT_TIME_COUPON:
				// The coupon is attached to the last transform, so rollbackNode can remove it
				// again together with that path.
				if (null != getLastTransform() && null != getNextUnusedCoupon(this.timePointerBeforeTransform, TariffCouponType.TIME_COUPON)) {
					getLastTransform().couponUsed = getNextUnusedCoupon(this.timePointerBeforeTransform, TariffCouponType.TIME_COUPON);
					usedCoupon.add(getLastTransform().couponUsed);
					return new BigDecimal[]{BigDecimal.ONE, BigDecimal.ONE};
				}
				return new BigDecimal[]{BigDecimal.ZERO, BigDecimal.ZERO};
			case REDEEM_NEXT_DAILY_TIME_COUPON:
				if (null != getLastTransform()) {
					getLastTransform().couponUsed = getNextUnusedCoupon(this.timePointerBeforeTransform, TariffCouponType.DAILY_TIME_COUPON);
					usedCoupon.add(getLastTransform().couponUsed);
					return new BigDecimal[]{BigDecimal.ONE, BigDecimal.ONE};
				}
				return new BigDecimal[]{BigDecimal.ZERO, BigDecimal.ZERO};
			case REDEEM_ALL_CASH_COUPON:
				TariffCoupon coupon;
				if (null != getNextUnusedCoupon(this.timePointerBeforeTransform, TariffCouponType.CASH_COUPON)) {
					// Every unused cash coupon valid at the saved pointer is marked for redemption
					// at final calculation. The loop ends because each one is added to usedCoupon.
					while (null != getNextUnusedCoupon(this.timePointerBeforeTransform, TariffCouponType.CASH_COUPON)) {
						coupon = getNextUnusedCoupon(this.timePointerBeforeTransform, TariffCouponType.CASH_COUPON);
						coupon.redeemCashCouponAtFinalCalculation = true;
						usedCoupon.add(coupon);
					}
					return new BigDecimal[]{BigDecimal.ONE, BigDecimal.ONE};
				}
				return new BigDecimal[]{BigDecimal.ZERO, BigDecimal.ZERO};
			default:
				break;
			}
				
		}
		return null;
	}
	
	BigDecimal[] adjustRegister(int regIndex, int regTarget, BigDecimal targetValue) {
		// The whole register array is saved before one entry changes. This is the snapshot that
		// rollbackNode restores.
		System.arraycopy(this.registers, 0, this.prevregisters, 0, this.registers.length);
		this.registers[regIndex] = regTarget;
		return new BigDecimal[]{targetValue, new BigDecimal(this.registers[regIndex])};
	}
	
	/**
	 *  Time Point is ahead of Parking Period
	 *  More formally,
	 *  Time Point >= Payment Time
	 */
	boolean isSettled() {
		// Reaching payment time exactly counts as settled.
		return (getCurrentTimePointer().compareTo(para.paymentTime) >= 0);
	}
	
	/**
	 * 
	 * Return : <br>
	 * measuring : 
	 * 		if current object is less optimum than the anotherNode
	 * 		then return 1
	 * 		if current object is more optimum than the anotherNode 
	 * 		then return -1
	 * 		else return 0
	 * 
	 * BigDecimal compareTo method:
	 * measuring : 
	 * 		if smaller than anotherNode then return -1
	 * 		if same as anotherNode then return 0
	 * 		if larger than anotherNode then return 1
	 */
	@Override
	public int compareTo(TariffNode anotherNode) {
		int result, myVal, anotherVal;
		// Unsettled nodes are ranked first by remaining seconds, so the node that has processed
		// more of the parking period sorts ahead. More adjustment transforms then win, then the
		// lower fee, then more used coupons. Negative means this node is more optimal.
		if (!isSettled() && !anotherNode.isSettled()) {
			// Neither node is settled yet
			
			// 1st => check remaining time
			if (getRemainSeconds() < anotherNode.getRemainSeconds()) return -1;
			if (getRemainSeconds() > anotherNode.getRemainSeconds()) return 1;
			// 2nd => check many adjustment or single adjustment
			myVal = useAdjCount;
			anotherVal = anotherNode.useAdjCount;
			if (myVal > anotherVal) {
				return -1;
			}else if (myVal < anotherVal) {
				return 1;
			}
			
			// 3rd => check amount
			result = anotherNode.currentParkingFee.compareTo(this.currentParkingFee);
			// 4th => check coupon used count
			if (result == 0) {
				myVal = this.getNumberOfUsedCoupon(TariffCouponType.ANY);
				anotherVal = anotherNode.getNumberOfUsedCoupon(TariffCouponType.ANY);
				if (myVal > anotherVal) {
					result = -1;
				}else if (myVal < anotherVal) {
					result = 1;
				}else {
					// same result, Not less optimum
					return 0;
				}
			}
			return result;
		}else {
			// already has result, measuring by each other result amount fee
			// 1st => check amount for settled nodes
			result = anotherNode.currentParkingFee.compareTo(this.currentParkingFee);
			// 2nd => check coupon used count for settled nodes
			if (result == 0) {
				myVal = this.getNumberOfUsedCoupon(TariffCouponType.ANY);
				anotherVal = anotherNode.getNumberOfUsedCoupon(TariffCouponType.ANY);
				if (myVal > anotherVal) {
					result = 1;
				}else if (myVal < anotherVal) {
					result = -1;
				}else {
					// 3rd => check adjustment path existence
					if (this.useAdjCount == 0 && anotherNode.useAdjCount != 0) {
						result = -1;
					}else if (anotherNode.useAdjCount == 0 && this.useAdjCount != 0) {
						result = 1;
					}else {
						myVal = this.history.size();
						anotherVal = anotherNode.history.size();
						if (myVal > anotherVal) {
							result = -1;
						}else if (myVal < anotherVal) {
							result = 1;
						}else {
							result = 0;
						}
					}
				}
			}
			return result;
		}
	}
	
	/**
	 * Return the node name
	 * @return Node name
	 */
	String getNodeId() {
		return this.nodeID;
	}
	
	/**
	 * Return the name of a generated new node<br/>
	 * such as ...A1_B16
	 */
	String getNodeNameOnly() {
		if (null == this.nodeID) {
			return "unnamed";
		}else {
			String nodeName = this.nodeID.replace(" ", "");
			return nodeName;
		}
	}

	/**
	 * Return the name of a generated new node<br/>
	 * such as ...A1_B16(4)
	 */
	String getNodeNameCount() {
		if (null == this.nodeID) {
			return "unnamed(" + getTransformCount() + ")";
		}else {
			String nodeName = this.nodeID.replace(" ", "") + "(" + getTransformCount() + ")";
			return nodeName;
		}
	}
	
	/**
	 * Return the name of a generated new node, prefixed by its source node
	 * and followed by the title of the last transform's rate depending on
	 * the debug level
	 */
	String getNodeName() {
		if (null == this.nodeID) {
			return "unnamed";
		}else {
			String nodeName = this.nodeID.replace(" ", "");
			// At debug level 7, the source prefix is added only when the last path is an
			// adjustment, and the rate title is always appended.
			if (DebugItem.TARIFF.getShowLevel() == 7 || DebugItem.TARIFF.getLogLevel() == 7) {
				// Sequence :
				// path = [B1 -> B1 : ...]
				if (null != getLastTransform()) {
					if (getLastTransform().isAdjustmentRate()) {
						// adjustment
						if (null != this.sourceNodeID) {
							nodeName = this.sourceNodeID.replaceAll(" ", "") + " -> " + nodeName;
						}
					}
					nodeName += " [ " + getLastTransform().rate.title + " ]";
					return nodeName;
				}
			}
			if (null != sourceNodeID) {
				nodeName = this.sourceNodeID.replaceAll(" ", "") + " -> " + nodeName;
			}
			if (!DebugItem.TARIFF.accept(8)) {
				if (null != getLastTransform()) {
					nodeName += " [ " + getLastTransform().rate.title + " ]";
				}
			}
			
			return nodeName;
		}
	}
	
	@Override
	public String toString() {
		// The step shown is the number of used global steps, which is one less than the counter.
		return "   Global Step " + (this.globalStepCounter - 1) + " : " + this.timePointer + " , Fee = $" + this.currentParkingFee;
	}
	
}
