package dksh.tariff;

import dksh.debug.Debug;
import dksh.debug.DebugItem;
import dksh.devmon.AverageLogger;
import dksh.devmon.DeviceMonitor;
import dksh.util.TaskScheduler;
import dksh.util.TimerThread;
import dksh.util.VM;

import java.lang.management.ManagementFactory;
import java.lang.management.ThreadMXBean;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;

public class TariffCalculator {

	public static final Debug debug = new Debug(DebugItem.TARIFF);
	public static final String SEPARATOR = "----------------------------------------------------------------------------------------------------";
	private static final ThreadMXBean tmxb = ManagementFactory.getThreadMXBean();

	private static final AverageLogger timelog = new AverageLogger("Tariff Calc Time", new String[] { "FeeCalc-Elapsed", "FeeCalc-CPU", "TimeCalc-Elapsed", "TimeCalc-CPU" }, null, 1, "ms");


	/**
	 * Schedule task to clear tariff profile buffer daily.
	 */
	public static void scheduleDailyBufferClearance() {
		TaskScheduler.commonScheduler().scheduleDayEnd(new TimerThread("Tariff Profile Buffer Clearance", 1) {
			@Override
			public void runTask() {
				// clear tariff profile temporary data
				TariffProfileStore.clearBuffer();

				try {
					// load special day into memory if it is updated
					if (TariffSpecialDayList.isSpecialDayUpdated())
						TariffSpecialDayList.loadSetting();
				}
				catch (Exception e) {
					debug.log(e);
				}
			}
		});
	}

	/**
	 * Invoke once if enable Tariff Calculator logging via DeviceMonitor interface.
	 */
	public static void enableDeviceMonitor() {
		DeviceMonitor.addLogger(timelog);
	}

	/**
	 * 
	 * Calculate parking fee by parameter area
	 * @param para Tariff Parameter for calculation
	 * @return Result object containing calculated tariff rate
	 * @throws Exception
	 * 
	 */
	public static TariffResult calc(TariffParameter para) throws Exception {
		// for tracing time spent
		int oriPriority = Thread.currentThread().getPriority();
		// Priority is raised while calculating and put back in finally, even when an exception is
		// thrown.
		Thread.currentThread().setPriority(Thread.MAX_PRIORITY - 1);
		long startCpuTime = 0;
		long startMS = 0;
		startCpuTime = tmxb.getThreadCpuTime(Thread.currentThread().getId());
		startMS = VM.upMillis();
		try {
			// find all possible useable profile for parking
			debug.log(5, "== Search Useable Profiles START ==");
			TariffProfileStore store = new TariffProfileStore(para, true);
			debug.log(6, "== Search Useable Profiles END ==");

			// create regular charging path node
			// this node will be modify by calculation engine according to tariff parameter
			debug.log(5, "== Regular Rate Calculation START ==");
			TariffNode regNode = new TariffNode(para);

			// calculate fee until regular node become settled
			while (!regNode.isSettled()) {
				// get profile for current node time
				TariffProfile profile = store.getProfileForCurrentNode(regNode);
				if (null == profile)
					throw new Exception(TariffLanguage.PERIOD_NOT_SERVEABLE_AT_POINTER_NO_PROFILE.replaceAll("%time%", regNode.getCurrentTimePointer().toString()));

				// get program for current node time
				TariffProgram program = profile.getProgramForCurrentNode(regNode);
				if (null == program)
					throw new Exception(TariffLanguage.PERIOD_NOT_SERVEABLE_AT_POINTER_NO_PROGRAM.replaceAll("%time%", regNode.getCurrentTimePointer().toString()).replaceAll("%profile%", profile.toString()));

				// settle node to use the regular charging path of resolved program
				regNode.tariffType = program.regular.tariffType;
				TariffPath path = program.getRegularPath(regNode);

				// perform regular step transform on node
				regNode.stepTransform(path);
			}

			// store the minimum fee paid by regular path
			BigDecimal minimumFee = regNode.currentParkingFee;
			// Per-second average of the regular fee, used as the first pruning bound; e.g. $30
			// over 7200 seconds gives 0.0041666... per second. A zero duration makes this division
			// fail.
			BigDecimal averageSecondFee = minimumFee.divide(new BigDecimal(para.getDurationSeconds()), 30, TariffConstants.DIVIDE_MODE);
			debug.log(6, " Regular Fee = $" + regNode.currentParkingFee + " , Avg = $" + averageSecondFee.round(TariffConstants.ROUND_MODE));
			debug.log(6, "== Regular Rate Calculation END ==");

			// create list for possible result
			ArrayList<TariffNode> adjNodes = new ArrayList<TariffNode>();

			// try to use every useable tariff type and collect possible fee
			if (para.forceTariffType == -1) {
				int[] allTariffTypes = store.getAllTariffType();

				// for better log display , if TARIFF debug item log level = 8 ,
				// show all available tariff type
				if (DebugItem.TARIFF.accept(8)) {
					String tariffTypeStr = "";
					for (int i = 0; i < allTariffTypes.length; i++) {
						if (i != 0)
							tariffTypeStr += " , ";
						tariffTypeStr += allTariffTypes[i] + "";
					}
					debug.log(1, "== Parking Fee Calculation START , Available Tariff Types : " + tariffTypeStr + " ==");
				}
				else
					debug.log(1, "== Parking Fee Calculation START ==");

				// try charging for every useable tariff type
				for (int i = 0; i < allTariffTypes.length; i++) {
					if (i != 0)
						debug.log(7, " " + SEPARATOR);

					try {
						// A type with no solution throws and is only logged, so the other types
						// still get tried.
						adjNodes.add(getAdjustmentNode(store, para, regNode, minimumFee, averageSecondFee, allTariffTypes[i]));
						adjNodes.get(adjNodes.size() - 1).overallDiscounted = regNode.currentParkingFee.subtract(adjNodes.get(adjNodes.size() - 1).currentParkingFee);
						// Uses <= so the bound passed to the next tariff type is the lowest found
						// so far.
						if (adjNodes.get(adjNodes.size() - 1).currentParkingFee.compareTo(minimumFee) <= 0)
							minimumFee = adjNodes.get(adjNodes.size() - 1).currentParkingFee;
					}
					catch (Exception e) {
						debug.log(e);
					}
				}
			}
			// use the forced tariff type from parameter
			else {
				debug.log(1, "== Parking Fee Calculation START , Force Tariff Type : " + para.forceTariffType + " ==");

				// use the specified tariff type for charging
				try {
					adjNodes.add(getAdjustmentNode(store, para, regNode, minimumFee, averageSecondFee, para.forceTariffType));
					adjNodes.get(adjNodes.size() - 1).overallDiscounted = regNode.currentParkingFee.subtract(adjNodes.get(adjNodes.size() - 1).currentParkingFee);
					if (adjNodes.get(adjNodes.size() - 1).currentParkingFee.compareTo(minimumFee) <= 0)
						minimumFee = adjNodes.get(adjNodes.size() - 1).currentParkingFee;
				}
				catch (Exception e) {
					debug.log(e);
				}
			}

			// if exist exclusive parking period , compare minimum fee with fee charged at exclusive
			// skip this if a different tariff type were forced
			TariffNode exNode = null;
			// Exclusive slot pricing runs only when no tariff type is forced or the forced type
			// matches the exclusive one.
			if (para.isExclusiveTimeSlotAvailable() && (para.forceTariffType == -1 || para.forceTariffType == para.exclusiveTimeSlot.exclusiveTariffType)) {
				debug.log(7, " # Using Exclusive " + para.exclusiveTimeSlot.exclusiveTariffType + " , Minimum Fee : " + minimumFee);
				exNode = new TariffNode(para, null, para.exclusiveTimeSlot.exclusiveTariffType, true);
				TariffProfile exclusiveProfile = new TariffProfile(para.exclusiveTimeSlot);

				// process exclusive parking using exclusive time slot
				while (!exNode.isSettled()) {
					// get program and regular path from exclusive time slot
					TariffPath path;
					TariffProgram program;
					// An exception from the exclusive profile at this time pointer makes the node
					// fall back to the normal profile store for this step.
					try {
						program = exclusiveProfile.getProgramForCurrentNode(exNode);
						exNode.tariffType = program.regular.tariffType;
						path = program.getRegularPath(exNode);
					}
					// if nothing in exclusive time available , get program from normal profile from start
					catch (Exception e) {
						// get profile for current node time
						TariffProfile profile = store.getProfileForCurrentNode(exNode);
						if (null == profile)
							throw new Exception(TariffLanguage.PERIOD_NOT_SERVEABLE_AT_POINTER_NO_PROFILE.replaceAll("%time%", exNode.getCurrentTimePointer().toString()));

						// get program for current node time
						program = profile.getProgramForCurrentNode(exNode);
						if (null == program)
							throw new Exception(TariffLanguage.PERIOD_NOT_SERVEABLE_AT_POINTER_NO_PROGRAM.replaceAll("%time%", exNode.getCurrentTimePointer().toString()).replaceAll("%profile%", profile.toString()));

						// settle node to use the regular charging path of resolved program
						exNode.tariffType = program.regular.tariffType;
						path = program.getRegularPath(exNode);
					}

					// perform regular step transform on node
					exNode.stepTransform(path);
				}

				// store discounted value and add into adjNodes for sorting later
				exNode.overallDiscounted = regNode.currentParkingFee.subtract(exNode.currentParkingFee);
				if (exNode.currentParkingFee.compareTo(minimumFee) <= 0)
					minimumFee = exNode.currentParkingFee;
				adjNodes.add(exNode);
			}

			TariffNode resultNode = regNode;

			// select lowest fee adjustment node if multiple
			// use the only adjustment node (from forced tariff type) if forced
			if (para.forceTariffType == -1) {
				if (adjNodes.size() > 0) {
					Collections.sort(adjNodes);
					Collections.reverse(adjNodes);
					// An adjustment replaces the regular result only when it ranks above the
					// regular node in node ordering.
					if (adjNodes.get(0).compareTo(regNode) > 0)
						resultNode = adjNodes.get(0);
				}
			}
			else {
				// With a forced type, adjNodes holds at most the forced adjustment node, then
				// maybe the exclusive node; index 0 is taken without comparing to the regular fee.
				if (adjNodes.size() > 0)
					resultNode = adjNodes.get(0);
			}

			// for logging
			if (DebugItem.TARIFF.accept(7)) {
				debug.log(7, " -- Calculation Result --");
				debug.log(7, "  Reg - Tariff Type " + regNode.tariffType + " : $" + regNode.currentParkingFee + (resultNode.equals(regNode) ? " (selected)" : ""));
				for (TariffNode result : adjNodes)
					if (null != exNode && result.equals(exNode))
						debug.log(7, "  Exc - Tariff Type " + result.tariffType + " : $" + result.currentParkingFee + (result.overallDiscounted.compareTo(BigDecimal.ZERO) > 0 ? " , Excluded : $" + result.overallDiscounted : "") + (resultNode.equals(result) ? " ( Selected )" : ""));
					else
						debug.log(7, "  Adj - Tariff Type " + result.tariffType + " : $" + result.currentParkingFee + (result.overallDiscounted.compareTo(BigDecimal.ZERO) > 0 ? " , Discounted : $" + result.overallDiscounted : "") + (resultNode.equals(result) ? " ( Selected )" : ""));
			}

			// after select , calculate the coupon beneficial (exemption otherwise)
			// run another process without coupon equal parameter
			if (resultNode.getUsedCoupons().size() > 0) {
				debug.log(7, " -- Coupon Reclaim Result --");

				// run process again with same parameter but no coupon available
				TariffParameter paraWithNoCoupon = para.cloneParam();
				paraWithNoCoupon.coupons.clear();
				// Replays the chosen tariff type with no coupons, starting from the regular fee as
				// bound, to find how much the coupons saved in total.
				TariffNode resultNodeWithNoCoupon = getAdjustmentNode(store, paraWithNoCoupon, regNode, regNode.currentParkingFee, averageSecondFee, resultNode.tariffType, false);
				BigDecimal overallDiscounted = resultNodeWithNoCoupon.currentParkingFee.subtract(resultNode.currentParkingFee);

				// calculate coupon time or value reclaimed by path
				TariffCoupon usedCoupon;
				TariffPath usedAtPath;
				for (int i = 0; i < resultNode.getUsedCoupons().size(); i++) {
					usedCoupon = resultNode.getUsedCoupons().get(i);
					if (usedCoupon.isType(TariffCouponType.CASH_COUPON)) { // do not calculate cash coupon reclaim value
						debug.log(8, "  " + usedCoupon.getName() + " redempted : $" + usedCoupon.feeReclaim);
						if (DebugItem.TARIFF.accept(8))
							debug.log(8, "  " + usedCoupon.getDetail("-"));
						else
							debug.log(6, "  " + usedCoupon);
					}
					else {
						usedAtPath = resultNode.getUsedCouponPath(usedCoupon);
						debug.log(8, "  " + usedCoupon.getName() + " use at path : " + usedAtPath);
						if (null != usedAtPath) {
							usedCoupon.periodReclaim = usedAtPath.period;
							usedCoupon.dateReclaim = usedAtPath.timePointer;

							// only reclaim to the final remaining value
							if (i == resultNode.getUsedCoupons().size() - 1) {
								debug.log(8, "   - Last coupon proceeds all discounted value : " + overallDiscounted);
								usedCoupon.feeReclaim = overallDiscounted;
							}
							else {
								// Earlier coupons take at most their maximum regular value at the
								// path where they were used; e.g. $20 saved and a $15 cap gives
								// $15 here, leaving $5.
								BigDecimal feeReclaimed = usedCoupon.getMaxRegularValue(usedAtPath);
								if (overallDiscounted.compareTo(feeReclaimed) > 0)
									usedCoupon.feeReclaim = feeReclaimed;
								else
									usedCoupon.feeReclaim = overallDiscounted;
							}
							// subtract from final remaining value
							overallDiscounted = overallDiscounted.subtract(usedCoupon.feeReclaim);

							if (DebugItem.TARIFF.accept(8))
								debug.log(8, "  " + usedCoupon.getDetail("-"));
							else
								debug.log(6, "  " + usedCoupon);
						}
						else
							debug.log(4, "  usedAtPath = null");
					}
				}
			}

			// list unused coupon only , when Tariff debug item is in info mode
			TariffCoupon coupon;
			for (int i = 0; i < para.coupons.size(); i++) {
				coupon = para.coupons.get(i);
				if (!coupon.isUsed())
					debug.log(6, "  " + coupon);
			}

			debug.log(7, " -- Parking Fee Result --");

			// main information about this parking process
			debug.log(1, "  Entry Time : " + para.entryTime.toString());
			debug.log(1, "  Pay Time : " + para.paymentTime.toString());
			debug.log(2, "  Parking Duration : " + para.getParkingDurationString("%h% Hr %m% Min %s% Sec"));
			debug.log(2, "  Regular Amount : $" + regNode.currentParkingFee);
			debug.log(1, "  Parking Fee : $" + resultNode.currentParkingFee);
			debug.log(1, "  Discounted : $" + resultNode.overallDiscounted + " ( Structure : $" + resultNode.getStructureDiscounted() + " + Coupon : $" + resultNode.getCouponDiscounted() + " )");
			debug.log(1, "  Tariff Type Used : " + resultNode.tariffType);
			debug.log(2, "  Step Transformed : " + resultNode.getTransformCount());

			// return calculation result
			TariffResult realResult = resultNode.getResult(regNode);
			if (realResult.getCouponTimeReclaim() > 0)
				debug.log(2, "  Coupons Time Reclaim : " + realResult.getCouponTimeReclaimString("%h% Hr %m% Min %s% Sec"));
			debug.log(2, "  Charged Duration : " + realResult.getChargedDurationString("%h% Hr %m% Min %s% Sec"));
			debug.log(5, "== Parking Fee Calculation END ==");
			return realResult;
		}
		catch (Exception e) {
			throw e;
		}
		finally {
			// for tracing time spent
			debug.log(6, "== Time Reference ==");
			// Thread CPU time is in nanoseconds; dividing by 1000000 gives milliseconds.
			double usedCpuTime = (tmxb.getThreadCpuTime(Thread.currentThread().getId()) - startCpuTime);
			debug.log(6, " Time Elapsed : " + (VM.upMillis() - startMS) + "ms");
			debug.log(6, " CPU Time Used : " + (usedCpuTime / 1000000d) + "ms");
			timelog.incCount(0, VM.upMillis() - startMS);
			timelog.incCount(1, usedCpuTime / 1000000d);
			Thread.currentThread().setPriority(oriPriority);
		}
	}

	/**
	 * Same as the full overload, with trace printing turned on.
	 */
	private static TariffNode getAdjustmentNode(TariffProfileStore store, TariffParameter para, TariffNode regNode, BigDecimal prevFee, BigDecimal prevAvgSecondFee, int tariffType) throws Exception {
		return getAdjustmentNode(store, para, regNode, prevFee, prevAvgSecondFee, tariffType, true);
	}


	// use to calculate parking fee after adjustment node using specified tariff type from first
	private static TariffNode getAdjustmentNode(TariffProfileStore store, TariffParameter para, TariffNode regNode, BigDecimal prevMinimumFee, BigDecimal prevAverageFee, int tariffType, boolean printTrace) throws Exception {
		// unSettled node list
		ArrayList<TariffNode> unSettledNodes = new ArrayList<TariffNode>();

		// add root node into unSettled list
		TariffNode oriNode = new TariffNode(para, null, tariffType, printTrace);
		unSettledNodes.add(oriNode);

		// settled node holder
		ArrayList<TariffNode> settledNodes = new ArrayList<TariffNode>();

		// dropped node list
		ArrayList<TariffNode> dropStepCostNodes = new ArrayList<TariffNode>(); // when too much adjustment node created
		ArrayList<TariffNode> dropAvgCostNodes = new ArrayList<TariffNode>(); // when avg fee too high
		ArrayList<TariffNode> dropUnsettleNodes = new ArrayList<TariffNode>(); // when cost over minimum fee
		ArrayList<TariffNode> dropSettleNodes = new ArrayList<TariffNode>(); // when cost over minimum fee

		// reference to original/previous adjustment result for comparison & performance enhance
		BigDecimal minimumFee = prevMinimumFee;
		BigDecimal averageFee = prevAverageFee;

		// show if debug log enable
		boolean showDebug = DebugItem.TARIFF.accept(7) && oriNode.printTrace;
		if (showDebug)
			debug.log(7, " # Using Adjustment " + tariffType + " , Minimum Fee : " + minimumFee);

		TariffNode node;
		BigDecimal averageSecondFeeForNewNode;
		int unSettledPeak = 1;

		// unSettled nodes holder
		// on too many dead nodes the search stops and keeps the settled nodes found so far
		search:
		while (unSettledNodes.size() > 0) {
			if (unSettledNodes.size() > unSettledPeak)
				unSettledPeak = unSettledNodes.size();

			// get first node
			node = unSettledNodes.remove(0);

			if (showDebug)
				debug.log(7, " - " + node.getNodeNameCount() + " Picked up : " + node.getCurrentTimePointer() + " , " + node.getAdjustmentTransformCount() + " Adjs");

			// get profile for current node time
			TariffProfile profile = store.getProfileForCurrentNode(node);
			if (null == profile)
				throw new Exception(TariffLanguage.PERIOD_NOT_SERVEABLE_AT_POINTER_NO_PROFILE.replaceAll("%time%", node.getCurrentTimePointer().toString()));

			// get program for current node time
			TariffProgram program = profile.getProgramForCurrentNode(node);
			if (null == program)
				throw new Exception(TariffLanguage.PERIOD_NOT_SERVEABLE_AT_POINTER_NO_PROGRAM.replaceAll("%time%", node.getCurrentTimePointer().toString()).replaceAll("%profile%", profile.toString()));

			// get adjustment nodes from current node
			ArrayList<TariffNode> newNodes = program.getAdjustmentNodes(node);

			for (TariffNode newNode : newNodes) {
				// drop node after step cost is over limit otherwise add into nodes
				if (newNode.isStepCostOver()) {
					debug.log(7, "    Adjustment Node Dropped : " + newNode.getNodeNameCount() + " ( Step Cost over )");
					// All three unsettled drop lists share one cap of 2048; reaching it ends the
					// whole search and keeps only the settled nodes found so far.
					if (dropStepCostNodes.size() + dropAvgCostNodes.size() + dropUnsettleNodes.size() < 2048)
						dropStepCostNodes.add(newNode);
					else {
						if (printTrace)
							debug.log(3, "  Calculation Dropped by : " + newNode.getNodeNameCount() + " ( Too many dead node )");
						// Leaves both the node loop and the outer search loop, so the current node
						// is not stepped further.
						break search;
					}
				}
				else {
					if (newNode.isSettled()) {
						// redeem cash coupon for settled node
						redeemCashCouponForSettledNode(newNode);

						// A settled node is kept only when its fee is at or under the running
						// minimum; ties are kept so sorting can choose between them.
						if (newNode.currentParkingFee.compareTo(minimumFee) < 0) {
							minimumFee = newNode.currentParkingFee;
							// Lowers the average-per-second bound with the minimum fee, so later
							// unsettled nodes past one day are judged against the cheapest settled
							// rate; e.g. $120 over 172800 seconds gives about 0.000694 per second.
							averageFee = newNode.currentParkingFee.divide(new BigDecimal(newNode.getProcessedSeconds()), 30, TariffConstants.DIVIDE_MODE);
							if (showDebug) {
								debug.log(7, "    Minimum Fee Updated to $" + minimumFee + " by Settled Node : " + newNode.getNodeNameCount());
								debug.log(7, "    Minimum Avg Updated to $" + averageFee.round(TariffConstants.ROUND_MODE) + " by Settled Node : " + newNode.getNodeNameCount());
							}

							// add into complete list
							settledNodes.add(newNode);
						}
						else if (newNode.currentParkingFee.compareTo(minimumFee) == 0) { // new result found equal existing minimum
							if (showDebug) {
								debug.log(7, "    Minimum Fee also Reachable by Settled Node : " + newNode.getNodeNameCount());
							}

							// add into complete list
							settledNodes.add(newNode);
						}
						else {
							if (showDebug)
								debug.log(7, "    Settled Node Dropped : " + newNode.getNodeNameCount() + " ( Cost over : $" + newNode.currentParkingFee + " )");
							dropSettleNodes.add(newNode);
						}
					}
					else {
						// A new unsettled node equal to the minimum is dropped here, while the
						// stepped parent below is dropped only when strictly above it.
						if (newNode.currentParkingFee.compareTo(minimumFee) >= 0) { // unsettled node over minimum fee
							if (showDebug)
								debug.log(7, "    Unsettled Node Dropped : " + newNode.getNodeNameCount() + " ( Cost over : $" + newNode.currentParkingFee + " )");

							// drop this new node due to over minimum found
							if (dropStepCostNodes.size() + dropAvgCostNodes.size() + dropUnsettleNodes.size() < 2048)
								dropUnsettleNodes.add(newNode);
							else {
								if (printTrace)
									debug.log(3, "  Calculation Dropped by : " + newNode.getNodeNameCount() + " ( Too many dead node )");
								break search;
							}
						}
						else { // unsettled node under minimum fee but still not settled
							averageSecondFeeForNewNode = null;

							// calculate average for comparison (faster process for node < 86400)
							if (settledNodes.size() > 0 && newNode.getProcessedSeconds() >= 86400) { // compare performance only when settled node existed and process second >= 86400
								averageSecondFeeForNewNode = newNode.currentParkingFee.divide(new BigDecimal(newNode.getProcessedSeconds()), 30, TariffConstants.DIVIDE_MODE);
								if (showDebug)
									debug.log(7, "    Unsettled Node Avg Fee : $" + averageSecondFeeForNewNode + " vs " + averageFee);
							}
							else if (showDebug) {
								if (settledNodes.size() == 0)
									debug.log(8, "    Unsettled Node Avg Fee : skip compare , no settled node");
								else if (newNode.getProcessedSeconds() < 86400)
									debug.log(8, "    Unsettled Node Avg Fee : skip compare , processed seconds < 86400");
							}

							if (null != averageSecondFeeForNewNode && averageSecondFeeForNewNode.compareTo(averageFee) > 0) {
								if (showDebug)
									debug.log(7, "    Unsettled Node Dropped : " + newNode.getNodeName() + " ( Avg over )");

								// drop this new node due to over minimum found
								if (dropStepCostNodes.size() + dropAvgCostNodes.size() + dropUnsettleNodes.size() < 2048)
									dropAvgCostNodes.add(newNode);
								else {
									if (printTrace)
										debug.log(3, "  Calculation Dropped by : " + newNode.getNodeName() + " ( Too many dead node )");
									break search;
								}
							}
							else {
								// under minimum but unsettled
								// add into unsettled nodes for continue processing
								unSettledNodes.add(newNode);

								if (showDebug)
									debug.log(7, "    Unsettled Node Queued : " + newNode.getNodeNameCount());
							}
						}
					}
				}
			}

			// continue regular path processing for current node
			TariffPath path = program.getRegularPath(node);
			node.stepTransform(path);

			// add to offsprings for recording if any
			if (newNodes.size() > 0)
				node.attachOffspring(newNodes);

			// to determine if node is settled yet
			if (node.isSettled()) {
				// redeem cash coupon for settled node
				redeemCashCouponForSettledNode(node);

				if (node.currentParkingFee.compareTo(minimumFee) < 0) {
					minimumFee = node.currentParkingFee;
					averageFee = node.currentParkingFee.divide(new BigDecimal(node.getProcessedSeconds()), 30, TariffConstants.DIVIDE_MODE);
					if (showDebug) {
						debug.log(7, "    Minimum Fee Updated to $" + minimumFee + " by Settled Node : " + node.getNodeNameCount());
						debug.log(7, "    Minimum Avg Updated to $" + averageFee.round(TariffConstants.ROUND_MODE) + " by Settled Node : " + node.getNodeNameCount());
					}

					// add into complete list
					settledNodes.add(node);
				}
				else if (node.currentParkingFee.compareTo(minimumFee) == 0) { // new result found equal existing minimum
					if (showDebug) {
						debug.log(7, "    Minimum Fee also Reachable by Settled Node : " + node.getNodeNameCount());
					}

					// add into complete list
					settledNodes.add(node);
				}
				else {
					if (showDebug)
						debug.log(7, "    Settled Node Dropped : " + node.getNodeNameCount() + " ( Cost over : $" + node.currentParkingFee + " )");
					dropSettleNodes.add(node);
				}
			}
			else {
				// check if new node can be added into unSettled list
				if (node.currentParkingFee.compareTo(minimumFee) > 0) { // unsettled node over minimum fee
					if (showDebug)
						debug.log(7, "    Unsettled Node Dropped : " + node.getNodeNameCount() + " ( Cost over : $" + node.currentParkingFee + " )");

					// drop this new node due to over minimum found
					if (dropStepCostNodes.size() + dropAvgCostNodes.size() + dropUnsettleNodes.size() < 2048) {
						dropUnsettleNodes.add(node);
						unSettledNodes.remove(node);
					}
					else {
						if (printTrace)
							debug.log(3, "  Calculation Dropped by : " + node.getNodeNameCount() + " ( Too many dead node )");
						// This break leaves only the outer search loop, because it is outside the
						// inner node loop.
						break;
					}
				}
				else { // unsettled node under minimum fee but still not settled
					averageSecondFeeForNewNode = null;

					// calculate average for comparison
					if (settledNodes.size() > 0 && node.getProcessedSeconds() >= 86400) { // compare performance only when settled node existed and process second >= 86400
						averageSecondFeeForNewNode = node.currentParkingFee.divide(new BigDecimal(node.getProcessedSeconds()), 30, TariffConstants.DIVIDE_MODE);
						if (showDebug)
							debug.log(7, "    Unsettled Node Avg Fee : $" + averageSecondFeeForNewNode + " vs " + averageFee);
					}
					else if (showDebug) {
						if (settledNodes.size() == 0)
							debug.log(8, "    Unsettled Node Avg Fee : skip compare , no settled node");
						else if (node.getProcessedSeconds() < 86400)
							debug.log(8, "    Unsettled Node Avg Fee : skip compare , processed seconds < 86400");
					}

					if (null != averageSecondFeeForNewNode && averageSecondFeeForNewNode.compareTo(averageFee) > 0) {
						if (showDebug)
							debug.log(7, "    Unsettled Node Dropped : " + node.getNodeName() + " ( Avg over )");

						// drop this new node due to over minimum found
						if (dropStepCostNodes.size() + dropAvgCostNodes.size() + dropUnsettleNodes.size() < 2048)
							dropAvgCostNodes.add(node);
						else {
							if (printTrace)
								debug.log(3, "  Calculation Dropped by : " + node.getNodeName() + " ( Too many dead node )");
							break;
						}
					}
					else {
						// under minimum but unsettled
						// add into unsettled nodes for continue processing
						unSettledNodes.add(node);

						if (showDebug)
							debug.log(7, "    Regular Stepped Node Queued : " + node.getNodeNameCount());
					}
				}
			}

			// sort the unSettled nodes
			Collections.sort(unSettledNodes);
		}

		// Sorted then reversed so index 0 holds the node that ranks highest in node ordering; the
		// result is taken from there.
		Collections.sort(settledNodes);
		Collections.reverse(settledNodes);

		// return lowest parking fee node for result
		// throw exception if nothing available
		if (settledNodes.size() > 0) {
			if (printTrace) {
				debug.log(7, " Adjustment " + tariffType + " : $" + settledNodes.get(0).currentParkingFee + " " + settledNodes.get(0).getNodeNameCount()
						+ " , Node Created : " + para.getNodeCreated(tariffType)
						+ " , Settled Node : " + settledNodes.size()
						+ " , Settled Node Dropped : " + dropSettleNodes.size()
						+ " , Unsettled Node Dropped : " + (dropStepCostNodes.size() + dropAvgCostNodes.size() + dropUnsettleNodes.size())
						+ " ( StepOver = " + dropStepCostNodes.size()
						+ " , AvgOver = " + dropAvgCostNodes.size()
						+ " , CostOver = " + dropUnsettleNodes.size()
						+ " ) , Unsettled Peak : " + unSettledPeak);
			}
			return settledNodes.get(0);
		}

		if (printTrace)
			debug.log(7, " Adjustment " + tariffType + " : No solution , Node Created : " + para.getNodeCreated(tariffType)
					+ " , Settled Node Dropped : " + dropSettleNodes.size()
					+ " , Unsettled Node Dropped : " + (dropStepCostNodes.size() + dropAvgCostNodes.size() + dropUnsettleNodes.size())
					+ " ( StepOver = " + dropStepCostNodes.size()
					+ " , AvgOver = " + dropAvgCostNodes.size()
					+ " , CostOver = " + dropUnsettleNodes.size()
					+ " ) , Unsettled Peak : " + unSettledPeak);

		// Thrown when no settled node stays under the minimum, including when the search was cut
		// short at the dead-node cap; in calc this is caught per tariff type.
		throw new Exception("No solution");
	}


	/**
	 * 
	 * Calculate maximum parking hours obtained if available value balance to spend
	 * @param para Tariff Parameter for calculation
	 * @param remainValue value balance available to spend
	 * @return Result object containing maximum parking hours can be spent
	 * @throws Exception
	 * 
	 */
	public static TariffResult timeCalc(TariffParameter para, BigDecimal remainValue) throws Exception {
		// for tracing time spent
		int oriPriority = Thread.currentThread().getPriority();
		Thread.currentThread().setPriority(Thread.MAX_PRIORITY - 1);
		long startCpuTime = 0;
		long startMS = 0;
		startCpuTime = tmxb.getThreadCpuTime(Thread.currentThread().getId());
		startMS = VM.upMillis();
		try {
			// find all possible useable profile for parking
			debug.log(5, "== Search Useable Profiles START ==");
			int extend = 1; // 1 week
			TariffParameter simPara = para.cloneParam();
			// Profiles are loaded for one week past the payment time so the day-by-day simulation
			// can look ahead without a reload.
			simPara.paymentTime.shiftSeconds(extend * 7 * 24 * 3600);
			TariffProfileStore store = new TariffProfileStore(simPara, true);
			// Brings the payment time back, so the simulation starts from the real payment time.
			simPara.paymentTime.shiftSeconds(-extend * 7 * 24 * 3600);
			debug.log(5, "== Search Useable Profiles END ==");

			TariffNode simResult = null;
			TariffResult parkingResult = null;

			debug.log(5, "== Maximum Parking Duration Simulation START ==");
			debug.log(7, " # Simulate Latest Parking EndTime by Increment of Day");

			int day = 0;
			int target;
			// keep simulating to future by day increment until over the remain value
			do {
				// if steping to point exceeds remain value , backward to day starting point and search by bisection
				if (null != simResult && simResult.currentParkingFee.compareTo(remainValue) > 0) {
					// The last full day went over the balance, so step back one day and bisect
					// inside it.
					simPara.paymentTime.shiftSeconds(-86400); // backward a day from the one over remain value
					if (DebugItem.TARIFF.accept(7))
						debug.log(7, " > Latest Parking EndTime between " + simPara.paymentTime + " - " + simResult.para.paymentTime);

					// set to middle day for bisection search
					target = 43200;
					simPara.paymentTime.shiftSeconds(target);

					simResult = null;

					// search latest parking endTime by bisection
					debug.log(7, " # Simulate Latest Parking EndTime by Bisection Method");
					while (simResult == null || target > 1) {
						// create tariff parameter for simulation
						simResult = new TariffNode(simPara.cloneParam());

						// process the parking period
						while (!simResult.isSettled()) {
							// get profile for current node time
							TariffProfile profile = store.getProfileForCurrentNode(simResult);
							if (null == profile)
								throw new Exception(TariffLanguage.PERIOD_NOT_SERVEABLE_AT_POINTER_NO_PROFILE.replaceAll("%time%", simResult.getCurrentTimePointer().toString()));

							// get program for current node time
							TariffProgram program = profile.getProgramForCurrentNode(simResult);
							if (null == program)
								throw new Exception(TariffLanguage.PERIOD_NOT_SERVEABLE_AT_POINTER_NO_PROGRAM.replaceAll("%time%", simResult.getCurrentTimePointer().toString()).replaceAll("%profile%", profile.toString()));

							// settle node to use the regular charging path of resolved program
							simResult.tariffType = program.regular.tariffType;

							// perform regular step transform on node
							simResult.stepTransform(program.getRegularPath(simResult), false);
						}

						if (DebugItem.TARIFF.accept(8))
							debug.log(8, "   Simulating Parking from " + simResult.para.entryTime + " - " + simResult.para.paymentTime + " = $" + simResult.currentParkingFee + (simResult.currentParkingFee.compareTo(remainValue) <= 0 ? "" : " (exceeded)"));

						// Moves forward when still affordable and keeps that result; otherwise
						// moves back. parkingResult always holds the latest affordable end time.
						if (simResult.currentParkingFee.compareTo(remainValue) <= 0) {
							target = target / 2;
							simPara.paymentTime.shiftSeconds(target);
							parkingResult = simResult.getResult(null);
						}
						else {
							target = target / 2;
							simPara.paymentTime.shiftSeconds(-target);
						}
					}

					// no simulated end time stayed within the remain value
					if (null == parkingResult)
						throw new Exception("No solution");

					if (DebugItem.TARIFF.accept(7))
						debug.log(7, " > Latest Parking EndTime = " + parkingResult.getParameter().getPaymentTime().toString());

					debug.log(6, " -- Simulation Result --");
					debug.log(7, "  Entry Time : " + parkingResult.getParameter().entryTime.toString());
					debug.log(7, "  Pay Time : " + parkingResult.getParameter().getPaymentTime().toString());
					debug.log(7, "  Parking Duration : " + parkingResult.getParameter().getDurationSeconds());
					debug.log(7, "  Parking Fee : $" + parkingResult.getParkingFee() + " from $" + remainValue);
					debug.log(2, "  Max Parking Hour : " + parkingResult.getChargedHours());
					debug.log(5, "== Maximum Parking Duration Simulation END ==");

					return parkingResult;
				}

				// create tariff parameter for simulation
				day++;
				simPara.paymentTime.shiftSeconds(86400);
				simResult = new TariffNode(simPara.cloneParam());

				// process the parking period
				while (!simResult.isSettled()) {
					// get profile for current node time
					TariffProfile profile = store.getProfileForCurrentNode(simResult);
					if (null == profile)
						throw new Exception(TariffLanguage.PERIOD_NOT_SERVEABLE_AT_POINTER_NO_PROFILE.replaceAll("%time%", simResult.getCurrentTimePointer().toString()));

					// get program for current node time
					TariffProgram program = profile.getProgramForCurrentNode(simResult);
					if (null == program)
						throw new Exception(TariffLanguage.PERIOD_NOT_SERVEABLE_AT_POINTER_NO_PROGRAM.replaceAll("%time%", simResult.getCurrentTimePointer().toString()).replaceAll("%profile%", profile.toString()));

					// settle node to use the regular charging path of resolved program
					simResult.tariffType = program.regular.tariffType;

					// perform regular step transform on node
					simResult.stepTransform(program.getRegularPath(simResult), false);
				}

				if (DebugItem.TARIFF.accept(8))
					debug.log(8, "   Simulating Parking from " + simPara.entryTime + " - " + simPara.paymentTime + " = $" + simResult.currentParkingFee + (simResult.currentParkingFee.compareTo(remainValue) <= 0 ? "" : " (exceeded)"));

			} while (day < 50);

			parkingResult = simResult.getResult(null);

			if (DebugItem.TARIFF.accept(7))
				debug.log(7, " > Latest Parking EndTime = " + parkingResult.getParameter().getPaymentTime().toString());

			debug.log(6, " -- Simulation Result --");
			debug.log(7, "  Entry Time : " + parkingResult.getParameter().entryTime.toString());
			debug.log(7, "  Pay Time : " + parkingResult.getParameter().getPaymentTime().toString());
			debug.log(7, "  Parking Duration : " + parkingResult.getParameter().getDurationSeconds());
			debug.log(7, "  Parking Fee : $" + parkingResult.getParkingFee() + " from $" + remainValue);
			debug.log(2, "  Max Parking Hour : " + parkingResult.getChargedHours());
			debug.log(5, "== Maximum Parking Duration Simulation END ==");

			return parkingResult;
		}
		catch (Exception e) {
			throw e;
		}
		finally {
			// for tracing time spent
			debug.log(6, "== Time Reference ==");
			double usedCpuTime = (tmxb.getThreadCpuTime(Thread.currentThread().getId()) - startCpuTime);
			debug.log(6, " Time Elapsed : " + (VM.upMillis() - startMS) + "ms");
			debug.log(6, " CPU Time Used : " + (usedCpuTime / 1000000d) + "ms");
			timelog.incCount(2, VM.upMillis() - startMS);
			timelog.incCount(3, usedCpuTime / 1000000d);
			Thread.currentThread().setPriority(oriPriority);
		}
	}


	// redeem cash coupon for settled node
	private static void redeemCashCouponForSettledNode(TariffNode node) {
		try {
			int nosCash = node.getNumberOfRedeemedCashCoupon();
			if (nosCash > 0) {
				debug.log(7, "    Process Cash Coupon Redemption : " + nosCash);
				TariffCoupon coupon;
				BigDecimal couponValue;
				ArrayList<TariffCoupon> unusedCashCoupons = new ArrayList<TariffCoupon>();
				for (int j = 0; j < node.getUsedCoupons().size(); j++) {
					coupon = node.getUsedCoupons().get(j);
					if (coupon.isType(TariffCouponType.CASH_COUPON) && coupon.redeemCashCouponAtFinalCalculation) {
						couponValue = new BigDecimal(coupon.getIssuedValue());
						// A node already at zero fee does not use the coupon; it is marked not
						// redeemed and taken out of the used list after the loop.
						if (node.currentParkingFee.compareTo(BigDecimal.ZERO) == 0) {
							coupon.redeemCashCouponAtFinalCalculation = false;
							unusedCashCoupons.add(coupon);

						}
						else if (node.currentParkingFee.compareTo(couponValue) < 0) {
							coupon.feeReclaim = node.currentParkingFee;
							node.currentParkingFee = BigDecimal.ZERO;

							if (null != node.getLastTransform()) {
								coupon.dateReclaim = node.getLastTransform().timePointer;
								coupon.periodReclaim = node.getLastTransform().period;
							}
							else
								coupon.dateReclaim = node.timePointer;
						}
						else {
							coupon.feeReclaim = couponValue;
							node.currentParkingFee = node.currentParkingFee.subtract(couponValue);

							coupon.dateReclaim = node.timePointer;
							if (null != node.getLastTransform()) {
								coupon.dateReclaim = node.getLastTransform().timePointer;
								coupon.periodReclaim = node.getLastTransform().period;
							}
							else
								coupon.dateReclaim = node.timePointer;
						}
					}
				}

				// Removed after the loop so the indexed loop above is not disturbed.
				for (TariffCoupon uc : unusedCashCoupons)
					node.getUsedCoupons().remove(uc);
			}
		}
		catch (Exception e) {
			// Failures here are logged and leave the node as it is.
			debug.log(4, "Exception when redeem cash coupon : " + e.getMessage());
		}
	}
}
