package dksh.tariff;

import dksh.debug.DebugItem;
import dksh.util.StringTool;

import java.util.ArrayList;
import java.util.Date;

/**
 * Tariff parameter: car park ID, car park number, user reference from car park
 * operator, Tariff Class, Entrya nd payment time, issued coupon
 */
public class TariffParameter {
    /**
     * Holds everything one fee calculation needs: car park identity, tariff class, entry and
     * payment times, coupons and an optional exclusive time slot. Coupon ids and per-type node
     * counters are assigned in insertion order, so the order of add calls matters.
     */
    final String carParkLocation;
    final int carParkNumber;
    final int tariffClass;
    final TariffDateTime entryTime;
    final TariffDateTime paymentTime;
    final int forceTariffType;
    final ArrayList<TariffCoupon> coupons = new ArrayList<>();
    TariffExclusiveTimeSlot exclusiveTimeSlot;
    /**
     * Seeded here and then folded with the location characters, car park number and tariff class
     * in the constructor, so two parameters with the same location, number and class always get
     * the same key.
     */
    byte decodeKey = (byte) 0xCA;
    final ArrayList<String> adjNodeIdIndex = new ArrayList<>();
    final ArrayList<Integer> adjNodeId = new ArrayList<>();

    public TariffParameter(String carParkLocation, int carParkNumber, int tariffClass, Date entryTime, Date payTime) {
        this(carParkLocation, carParkNumber, tariffClass, entryTime, payTime, -1);
    }

    public TariffParameter(String carParkLocation, int carParkNumber, int tariffClass, Date entryTime, Date payTime, int specifiedTariffType) {
        this.carParkLocation = carParkLocation;
        this.carParkNumber = carParkNumber;
        this.tariffClass = tariffClass;
        this.entryTime = new TariffDateTime(entryTime);
        // A null payment time means the payment time equals the entry time, giving a zero-length
        // stay; the ordering check below is skipped in that case only.
        if (null == payTime) {
            this.paymentTime = new TariffDateTime(entryTime);
        } else {
            this.paymentTime = new TariffDateTime(payTime);
        }
        this.forceTariffType = specifiedTariffType;

        // When a payment time is given it must be strictly after entry; equal or earlier times
        // throw. Example: entry 10:00:00 and pay 10:00:00 is rejected, but pay 10:00:01 is
        // accepted.
        if (null != payTime) {
            if (this.entryTime.compareTo(paymentTime) >= 0) {
                throw new IllegalArgumentException(TariffLanguage.INVALID_TIME_PARAMETER);
            }
        }
        // calculate decode key
        for (int i = 0; i < this.carParkLocation.length(); i++) {
            decodeKey += this.carParkLocation.charAt(i);
        }
        decodeKey += this.carParkNumber;
        decodeKey += this.tariffClass;
        // Keeps the value within the low eight bits after the additions.
        decodeKey &= 0xFF;
    }

    /**
     * Builds an independent copy for trial runs: coupons are rebuilt from id, type and issued
     * value only, so fields outside those three are not carried over. The exclusive time slot is
     * shared by reference, and the node id counters start empty.
     */
    TariffParameter cloneParam() {
        // Equal times must be passed as a null payment time, because the constructor rejects a
        // payment time that is not after entry.
        if (this.entryTime.getTime() != this.paymentTime.getTime()) {
            TariffParameter regParam = new TariffParameter(this.carParkLocation, this.carParkNumber, this.tariffClass, this.entryTime.getDate(), this.paymentTime.getDate(), this.forceTariffType);
            for (TariffCoupon coupon : this.coupons) {
                regParam.coupons.add(new TariffCoupon(coupon.id, coupon.type, coupon.issuedValue));
            }
            regParam.exclusiveTimeSlot = this.exclusiveTimeSlot;
            return regParam;
        } else {
            TariffParameter regParam = new TariffParameter(this.carParkLocation, this.carParkNumber, this.tariffClass, this.entryTime.getDate(), null, this.forceTariffType);
            for (TariffCoupon coupon : this.coupons) {
                regParam.coupons.add(new TariffCoupon(coupon.id, coupon.type, coupon.issuedValue));
            }
            regParam.exclusiveTimeSlot = this.exclusiveTimeSlot;
            return regParam;
        }
    }

    /**
     * This APIs is used to get carPark location
     *
     * @return carPark location
     */
    public String getCarParkLocation() {
        return carParkLocation;
    }

    /**
     * This APIs is used to get carPark number
     *
     * @return carPark number
     */
    public int getCarParkNumber() {
        return carParkNumber;
    }

    /**
     * This APIs is used to get tariff class
     *
     * @return tariff class
     */
    public int getTariffClass() {
        return tariffClass;
    }

    /**
     * This APIs is used to get entry time
     *
     * @return entry time
     */
    public TariffDateTime getEntryTime() {
        return entryTime;
    }

    /**
     * This APIs is used to get force tariff type
     *
     * @return force tariff type
     */
    public int getForceTariffType() {
        return forceTariffType;
    }

    /**
     * This APIs is used to get coupons
     *
     * @return coupons
     */
    public ArrayList<TariffCoupon> getCoupons() {
        return coupons;
    }

    /**
     * This APIs is used to get exclusive time slot
     *
     * @return exclusive time slot
     */
    public TariffExclusiveTimeSlot getExclusiveTimeSlot() {
        return exclusiveTimeSlot;
    }

    /**
     * Rounds the entry time in place to a whole minute; other modes leave it unchanged. Example:
     * 08:15:42 becomes 08:16:00 with INC_TO_MINUTE and 08:15:00 with DEC_TO_MINUTE.
     */
    public void roundEntryTime(TariffRoundUpMode mode) {
        long oriTime = this.entryTime.getSecondOfDay();
        switch (mode) {
            case INC_TO_MINUTE:
                if (oriTime % 60 > 0) {
                    this.entryTime.shiftSeconds(60 - oriTime % 60);
                }
                break;
            case DEC_TO_MINUTE:
                if (oriTime % 60 > 0) {
                    this.entryTime.shiftSeconds(-(oriTime % 60));
                }
                break;
            default:
                break;
        }
    }

    /**
     * Same rounding as the entry time, applied to the payment time. Rounding entry up and payment
     * down can bring the two times equal or out of order, because the constructor check is not
     * repeated.
     */
    public void roundPaymentTime(TariffRoundUpMode mode) {
        long oriTime = this.paymentTime.getSecondOfDay();
        switch (mode) {
            case INC_TO_MINUTE:
                if (oriTime % 60 > 0) {
                    this.paymentTime.shiftSeconds(60 - oriTime % 60);
                }
                break;
            case DEC_TO_MINUTE:
                if (oriTime % 60 > 0) {
                    this.paymentTime.shiftSeconds(-(oriTime % 60));
                }
                break;
            default:
                break;
        }
    }

    /**
     * Add a non-expiable coupon into this tariff parameter
     *
     * @param couponType type of this coupon
     * @param issuedValue issued value of this coupon
     */
    public void addCoupon(TariffCouponType couponType, double issuedValue) {
        // Ids are size plus one, so they stay unique only while coupons are appended and never
        // removed.
        this.coupons.add(new TariffCoupon(this.coupons.size() + 1, couponType, issuedValue));
    }

    /**
     * Add a non-expiable coupon into this tariff parameter with user-defined
     * coupon reference
     *
     * @param couponType type of this coupon
     * @param issuedValue issued value of this coupon
     * @param userRef user-defined coupon reference (for identify this coupon by
     * user)
     */
    public void addCoupon(TariffCouponType couponType, double issuedValue, String userRef) {
        this.coupons.add(new TariffCoupon(this.coupons.size() + 1, couponType, issuedValue, userRef));
    }

    /**
     * Add a first daily coupon into this tariff parameters. Remains value of
     * this coupon will be provided by user.
     *
     * @param remainsValue remains value of the last daily coupon
     */
    public void addFirstDailyCoupon(double remainsValue) {
        addFirstDailyCoupon(remainsValue, null);
    }

    /**
     * Add a first daily coupon into this tariff parameters. Remains value of
     * this coupon will be provided by user.
     *
     * @param remainsValue remains value of the last daily coupon
     * @param userRef user-defined coupon reference (for identify this coupon by
     * user)
     */
    public void addFirstDailyCoupon(double remainsValue, String userRef) {
        // The coupon is valid from midnight of the entry day until the next midnight, 86400
        // seconds later.
        TariffDateTime startDay = new TariffDateTime(this.entryTime.getTime());
        startDay.shiftSeconds(-this.entryTime.getSecondOfDay());
        TariffDateTime endDay = new TariffDateTime(this.entryTime.getTime());
        endDay.shiftSeconds(-this.entryTime.getSecondOfDay());
        endDay.shiftSeconds(86400);
        this.coupons.add(new TariffCoupon(this.coupons.size() + 1, TariffCouponType.DAILY_TIME_COUPON, remainsValue, startDay, endDay, userRef));
    }

    /**
     * Add a daily coupons into this tariff parameters for whole parking periods
     * with equals value of each coupon. All daily coupons are valid only on the
     * issue date and expired at the beginning of next date (00:00:00 of next
     * day).
     *
     * @param reloadValue value of this daily coupon
     */
    public void addDailyCoupon(double reloadValue) {
        addDailyCoupon(reloadValue, null);
    }

    /**
     * Add a daily coupons into this tariff parameters for whole parking periods
     * with equals value of each coupon and user-defined coupon reference for
     * this coupon. All daily coupons are valid only on the issue date and
     * expired at the beginning of next date (00:00:00 of next day).
     *
     * @param reloadValue value of this daily coupon
     * @param userRef user-defined coupon reference (for identify this coupon by
     * user)
     */
    public void addDailyCoupon(double reloadValue, String[] userRef) {
        // One coupon per midnight crossed up to and including the payment time; the entry day
        // itself gets none. If userRef is given it must have exactly one entry per midnight.
        ArrayList<TariffDateTime> migNightList = getMidNightList();
        if (null != userRef && userRef.length != migNightList.size()) {
            throw new IllegalArgumentException("length of user reference no equals to midnight list");
        }
        for (TariffDateTime midNight : migNightList) {
            TariffDateTime endDay = new TariffDateTime(midNight.getTime());
            endDay.shiftSeconds(86400);
            // indexOf matches the reference to its midnight by position in the list, since each
            // midnight appears once.
            this.coupons.add(new TariffCoupon(this.coupons.size() + 1, TariffCouponType.DAILY_TIME_COUPON, reloadValue, midNight, endDay,
                    null == userRef ? null : userRef[migNightList.indexOf(midNight)]));
        }
    }

    /**
     * Assign predefined exclusive time slot for this tariff parameter
     *
     * @param exclusiveTimeSlot predefined exclusive time slot for this tariff
     * parameter
     * @return total grace period reserved but charged
     */
    public int setExclusiveTimeSlot(TariffExclusiveTimeSlot exclusiveTimeSlot) {
        return setExclusiveTimeSlot(exclusiveTimeSlot, -1);
    }

    /**
     * Assign predefined exclusive time slot for this tariff parameter
     *
     * @param exclusiveTimeSlot predefined exclusive time slot for this tariff
     * parameter
     * @return total grace period reserved but charged
     */
    public int setExclusiveTimeSlot(TariffExclusiveTimeSlot exclusiveTimeSlot, int maxGraceSecond) {
        this.exclusiveTimeSlot = exclusiveTimeSlot;
        // populate the exclusive slot in programs
        this.exclusiveTimeSlot.createTariffProgram();
        // Try to run the parking period to check grace period is charged
        int secondsRequiredCalculation = 0;
        TariffParameter testPara = this.cloneParam();
        TariffNode regNode = new TariffNode(testPara);
        TariffProfile exclusiveProfile = new TariffProfile(this.exclusiveTimeSlot);
        try {
            TariffProfileStore store = new TariffProfileStore(testPara, false);
            while (!regNode.isSettled()) {
                int stepDuration = -1;
                TariffPath path;
                try {
                    // A program found in the exclusive profile counts as grace and adds nothing.
                    // If none matches, the catch falls back to the regular profile store.
                    TariffProgram program = exclusiveProfile.getProgramForCurrentNode(regNode);
                    regNode.tariffType = program.regular.tariffType;
                    path = program.getRegularPath(regNode);
                    stepDuration = 0;   // grace, not required
                } catch (Exception e) {
                    TariffProfile profile = store.getProfileForCurrentNode(regNode);
                    if (null == profile) {
                        throw new Exception(TariffLanguage.PERIOD_NOT_SERVEABLE_AT_POINTER_NO_PROFILE.replaceAll("%time%", regNode.getCurrentTimePointer().toString()));
                    }
                    TariffProgram program = profile.getProgramForCurrentNode(regNode);
                    if (null == program) {
                        throw new Exception(TariffLanguage.PERIOD_NOT_SERVEABLE_AT_POINTER_NO_PROGRAM.replaceAll("%time%", regNode.getCurrentTimePointer().toString()).replaceAll("%profile%", profile.toString()));
                    }
                    regNode.tariffType = program.regular.tariffType;
                    path = program.getRegularPath(regNode);
                    stepDuration = path.getStepLength();
                }

                if (stepDuration > 0) {
                    // The last step is capped at the time left, so a partial step is not
                    // overcounted.
                    if (stepDuration > regNode.getRemainSeconds()) {
                        stepDuration = regNode.getRemainSeconds();
                    }
                    secondsRequiredCalculation += stepDuration;
                    if (-1 != maxGraceSecond && secondsRequiredCalculation > maxGraceSecond * 2) {
                        return Integer.MAX_VALUE;
                    }
                }
                regNode.stepTransform(path);
            }
            return secondsRequiredCalculation;
        } catch (Exception e) {
            TariffCalculator.debug.log(e);
            return Integer.MIN_VALUE;
        }
    }

    boolean isExclusiveTimeSlotAvailable() {
        if (null == this.exclusiveTimeSlot) {
            return false;
        } else {
            return this.exclusiveTimeSlot.containsAnyExcludedPeriod();
        }
    }

    /**
     * Returns ids such as "A3-1   ", numbered by tariff type in call order. Each call increments
     * the counter for that type, and the number is padded to four characters.
     */
    String getNodeId(int tariffType) {
        String node = "A" + tariffType + "-";
        int index = adjNodeIdIndex.indexOf(node);
        if (index != - 1) {
            int value = adjNodeId.get(index) + 1;
            adjNodeId.set(index, value);
            node += StringTool.adjustLength(value + "", 4, 1, " ");
        } else {
            adjNodeIdIndex.add(node);
            adjNodeId.add(1);
            node += "1   ";
        }
        return node;
    }
    
    /**
     * Reads the counter without changing it; 0 means no id has been issued for this type yet.
     */
    int getNodeCreated (int tariffType) {
        String node = "A" + tariffType + "-";
        int index = adjNodeIdIndex.indexOf(node);
        if (index != - 1) {
            return adjNodeId.get(index);
        } else {
            return 0;
        }
    }

    public TariffDateTime getPaymentTime() {
        return paymentTime;
    }

    /**
     * Lists each midnight after the entry day up to and including the payment time. Example: entry
     * Monday 22:00 and payment Wednesday 01:00 give Tuesday 00:00 and Wednesday 00:00.
     */
    public ArrayList<TariffDateTime> getMidNightList() {
        ArrayList<TariffDateTime> dayList = new ArrayList<>();
        TariffDateTime startDay = new TariffDateTime(this.entryTime.getTime());
        startDay.shiftSeconds(-this.entryTime.getSecondOfDay());
        do {
            startDay = new TariffDateTime(startDay.getTime());
            startDay.shiftSeconds(86400);
            if (startDay.compareTo(this.paymentTime) <= 0) {
                dayList.add(startDay);
            }
        } while (startDay.compareTo(this.paymentTime) <= 0);
        return dayList;
    }

    public long getDurationSeconds() {
        return (this.paymentTime.getTime() - this.entryTime.getTime()) / 1000;
    }

    /**
     * Any part-minute counts as a full minute. Example: 121 seconds gives 3.
     */
    public int getDurationMinutes() {
        long seconds = getDurationSeconds();
        int minutes = (int) (seconds / 60);
        if (seconds % 60 > 0) {
            minutes += 1;
        }
        return minutes;
    }

    /**
     * Get overall parking minutes. Remain seconds will be include in minutes
     *
     * @return overall parking minutes.
     */
    public double getOverallParkingMinutes() {
        double minutes = getDurationSeconds() / 60.0;
        return minutes;
    }

    /**
     * Get overall parking hours. Remain seconds will be include in hours
     *
     * @return overall parking hours.
     */
    public double getOverallParkingHours() {
        double hours = getDurationSeconds() / 3600.0;
        return hours;
    }

    /**
     * Hours are not wrapped into days. Example: 90061 seconds reads as 25 h 1 m 1 s.
     */
    public String getParkingDurationString() {
        long seconds = getDurationSeconds();
        int hr = (int) (seconds / 3600);
        int min = (int) (seconds % 3600 / 60);
        int sec = (int) (seconds % 60);
        return TariffLanguage.PARKING_DURATION_STRING.replaceAll("%h%", "" + hr).replaceAll("%m%", "" + min).replaceAll("%s%", "" + sec);
    }

    public String getParkingDurationString(String template) {
        long seconds = getDurationSeconds();
        int hr = (int) (seconds / 3600);
        int min = (int) (seconds % 3600 / 60);
        int sec = (int) (seconds % 60);
        // replaceAll treats the placeholder as a regular expression; the digits being substituted
        // contain no special characters.
        return template.replaceAll("%h%", "" + hr).replaceAll("%m%", "" + min).replaceAll("%s%", "" + sec);
    }

    public int getNumberOfCoupon(TariffCouponType type) {
        int count = 0;
        for (TariffCoupon coupon : coupons) {
            if (coupon.isType(type)) {
                count += 1;
            }
        }
        return count;
    }

    public int getNumberOfCoupon(TariffDateTime timePointer, TariffCouponType type) {
        int count = 0;
        for (TariffCoupon coupon : coupons) {
            // Counts only coupons of the given type that are valid at or after the pointer.
            if (coupon.isValidOnOrAfter(timePointer) && coupon.isType(type)) {
                count += 1;
            }
        }
        return count;
    }

    /**
     * Replaces only the first coupon with a matching id, and does nothing if no coupon matches.
     */
    void updateCoupon(int couponId, TariffCoupon coupon) {
        for (int i = 0; i < this.coupons.size(); i++) {
            if (this.coupons.get(i).id == couponId) {
                this.coupons.set(i, coupon);
                return;
            }
        }
    }

    /**
     * A profile is accepted only when location, number and class all match and its effective date
     * is not after the payment time. Checks stop at the first mismatch.
     */
    boolean acceptProfile(String cpName, int cpno, TariffDateTime date, int tClass, boolean printDetail) {
        boolean match = this.carParkLocation.equals(cpName);
        if (printDetail && DebugItem.TARIFF.accept(8)) {
            TariffCalculator.debug.log(7, "    Checking CarPark Name : " + this.carParkLocation + " vs " + cpName + " = " + match);
        }
        if (!match) {
            return false;
        }
        match = this.carParkNumber == cpno;
        if (printDetail && DebugItem.TARIFF.accept(8)) {
            TariffCalculator.debug.log(7, "    Checking CarPark No.  : " + this.carParkNumber + " vs " + cpno + " = " + match);
        }
        if (!match) {
            return false;
        }
        match = this.tariffClass == tClass;
        if (printDetail && DebugItem.TARIFF.accept(8)) {
            TariffCalculator.debug.log(7, "    Checking Tariff Class : " + this.tariffClass + " vs " + tClass + " = " + match);
        }
        if (!match) {
            return false;
        }
        match = date.compareTo(this.paymentTime) <= 0;
        if (printDetail && DebugItem.TARIFF.accept(8)) {
            TariffCalculator.debug.log(7, "    Effective Before Pay  : " + date + " < " + this.paymentTime + " = " + match);
        }
        if (!match) {
            return false;
        }
        return true;
    }
}
