/*
 * Records, for each day type and each second of the day, whether that second is included, then
 * turns every run of non-included seconds into exclusive-rate time slots. addExclusiveSlot sets
 * seconds to the opposite of the default, possibly across several consecutive days.
 * createTariffProgram later scans every row and builds one TariffProgram for each day type with at
 * least one non-included second, wrapping a TariffExclusiveRate of the given tariff type. Slots
 * must be added before programs are built, and each build call appends to programs.
 */
package dksh.tariff;

import java.util.ArrayList;

/**
 * Enable a selection of exclusive time slot for exclusive tariff rate
 */
public class TariffExclusiveTimeSlot {

    /**
     * Rows are day types indexed by ordinal minus one, so the first TariffDayType constant has no
     * row; columns are seconds 0 to 86399.
     */
    boolean[][] included = new boolean[TariffDayType.values().length - 1][TariffConstants.MAX_SECOND_IN_DAY];

    private final boolean defaultIncluded;

    final int exclusiveTariffType;
    boolean resetStepCounterIfAnyPeriodOverlapExclusiveTimeSlot = false;
    boolean applyInAdjustments = false;
    final ArrayList<TariffProgram> programs = new ArrayList<TariffProgram>();

    /**
     * Initialize the logic
     *
     * @param exclusiveTariffType
     */
    public TariffExclusiveTimeSlot(int exclusiveTariffType) {
        this(exclusiveTariffType, true);
    }

    /**
     * Initialize the logic
     *
     * @param exclusiveTariffType
     * @param defaultIncluded
     */
    public TariffExclusiveTimeSlot(int exclusiveTariffType, boolean defaultIncluded) {
        this.exclusiveTariffType = exclusiveTariffType;
        this.defaultIncluded = defaultIncluded;
        // Java starts boolean arrays as false, so only a true default needs this fill.
        if (defaultIncluded) {
            for (int i = 0; i < included.length; i++) {
                for (int j = 0; j < included[i].length; j++) {
                    included[i][j] = true;
                }
            }
        }
    }

    void createTariffProgram() {
        // 86400 / 24 = 3600, which gives a one-hour step length.
        createTariffProgram(TariffConstants.MAX_SECOND_IN_DAY / 24);
    }

    void createTariffProgram(int stepLength) {
        for (int i = 0; i < included.length; i++) {
            TariffExclusiveRate exclusiveRate = null;
            TariffProgram program = null;
            int start = -1;
            for (int j = 0; j < included[i].length; j++) {
                // start holds the first second of the current false run, or -1 outside a run. A
                // run closes at the first true second j as the slot [start, j); false for 3600 to
                // 7199 gives a slot from 3600 to 7200.
                if (!included[i][j] && start == -1) {
                    start = j;
                } else if (included[i][j] && start != -1) {
                    TariffCalculator.debug.log(8, " ~ Exclusive Time Slot : " + TariffDayType.values()[i + 1].getShortTag() + " " + TariffPeriod.toString(start) + " to " + TariffPeriod.toString(j));
                    if (null == exclusiveRate) {
                        exclusiveRate = new TariffExclusiveRate(exclusiveTariffType);
                    }
                    if (null == program) {
                        program = new TariffProgram(exclusiveRate);
                    }
                    exclusiveRate.timeslots.add(new TariffTimeSlot(start, j, stepLength));
                    start = -1;
                }
            }
            // A run still open at the end of the day closes at 86400.
            if (start != -1) {
                TariffCalculator.debug.log(8,
                    " ~ Exclusive Time Slot : " + TariffDayType.values()[i + 1].getShortTag() + " " + TariffPeriod.toString(start) + " to " + TariffPeriod.toString(TariffConstants.MAX_SECOND_IN_DAY));
                if (null == exclusiveRate) {
                    exclusiveRate = new TariffExclusiveRate(exclusiveTariffType);
                }
                if (null == program) {
                    program = new TariffProgram(exclusiveRate);
                }
                exclusiveRate.timeslots.add(new TariffTimeSlot(start, TariffConstants.MAX_SECOND_IN_DAY, stepLength));
                start = -1;
            }
            // Only day types that produced at least one slot get a program, tagged with the day
            // type of this row.
            if (null != exclusiveRate && null != program && exclusiveRate.timeslots.size() > 0) {
                program.availableDayType.add(TariffDayType.values()[i + 1]);
                programs.add(program);
            }
        }
    }

    public boolean containsAnyExcludedPeriod() {
        for (int i = 0; i < included.length; i++) {
            for (int j = 0; j < included[i].length; j++) {
                if (!included[i][j]) {
                    return true;
                }
            }
        }
        return false;
    }

    public void addExclusiveSlot(TariffDayType startType, int startTime, TariffDayType endType, int endTime) {
        // Fills from startTime to midnight on each day before endType, then from 0 to endTime on
        // endType. Fri 22:00 to Sat 02:00 sets Fri 79200 to 86399, then Sat 0 to 7199. If
        // getNextDay returns null first, the method stops after the last filled day. On a single
        // day with endTime not above startTime, nothing is set.
        do {
            if (startType != endType) {
                TariffCalculator.debug.log(9, "Add Exclusive Time Slot : " + TariffPeriod.toString(startTime) + " (" + startType.getShortTag() + ") to "
                    + TariffPeriod.toString(TariffConstants.MAX_SECOND_IN_DAY) + " (" + startType.getShortTag() + ")");
                for (int i = startTime; i < TariffConstants.MAX_SECOND_IN_DAY; i++) {
                    // Sets the opposite of the default, so with a false default the given span
                    // becomes included and the rest of the day stays exclusive.
                    included[startType.ordinal() - 1][i] = !defaultIncluded;
                }
                startTime = 0;
                startType = startType.getNextDay();
                if (null == startType) {
                    return;
                }
            }
            if (startType == endType) {
                TariffCalculator.debug.log(9, "Add Exclusive Time Slot : " + TariffPeriod.toString(startTime) + " (" + startType.getShortTag() + ") to "
                    + TariffPeriod.toString(endTime) + " (" + endType.getShortTag() + ")");
                for (int i = startTime; i < endTime; i++) {
                    included[startType.ordinal() - 1][i] = !defaultIncluded;
                }
            }
        } while (startType != endType);
    }

    public void setResetStepCounterIfAnyPeriodOverlapExclusiveTimeSlot(boolean resetStepCounterIfAnyPeriodOverlapExclusiveTimeSlot) {
        this.resetStepCounterIfAnyPeriodOverlapExclusiveTimeSlot = resetStepCounterIfAnyPeriodOverlapExclusiveTimeSlot;
    }

    public void setApplyInAdjustments(boolean applyInAdjustments) {
        this.applyInAdjustments = applyInAdjustments;
    }
}
