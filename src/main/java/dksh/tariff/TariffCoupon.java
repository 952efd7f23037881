/*
 * Represents one coupon given to a tariff calculation. Its identity, type, issued value, optional
 * validity window and user reference are fixed; the reclaim date, period, fee and cash flag are
 * mutable results that other code in the package fills in during calculation. A coupon counts as
 * used once those results are set, and the reporting getters return zero or null until then.
 * Maximum regular values are stored per path in two parallel lists: addMaxRegularValue appends to
 * both together, and getMaxRegularValue reads them by matching index.
 */
package dksh.tariff;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;

/**
 * Tariff Coupon
 */
public class TariffCoupon {

    final int id;
    final TariffCouponType type;
    final double issuedValue;
    final TariffDateTime validityStart;
    final TariffDateTime validityEnd;
    final String userRef;

    /**
     * For cash coupons this flag alone decides isUsed; the reclaim date and period are not
     * consulted for them.
     */
    boolean redeemCashCouponAtFinalCalculation = false;
    TariffDateTime dateReclaim = null;
    TariffPeriod periodReclaim = null;
    BigDecimal feeReclaim = BigDecimal.ZERO;

    /**
     * Runs parallel to maxRegValue, so entry i of each belongs to the same path and both must
     * always be appended in the same step.
     */
    ArrayList<TariffPath> maxRegValueFromPath = new ArrayList<TariffPath>();
    ArrayList<BigDecimal> maxRegValue = new ArrayList<BigDecimal>();

    TariffCoupon(int id, TariffCouponType type, double issuedValue) {
        this.id = id;
        this.type = type;
        this.issuedValue = issuedValue;
        this.userRef = null;
        this.validityStart = null;
        this.validityEnd = null;
    }

    TariffCoupon(int id, TariffCouponType type, double issuedValue, String userRef) {
        this.id = id;
        this.type = type;
        this.issuedValue = issuedValue;
        this.userRef = userRef;
        this.validityStart = null;
        this.validityEnd = null;
    }

    TariffCoupon(int id, TariffCouponType type, double issuedValue, TariffDateTime validityStart, TariffDateTime validityEnd) {
        this.id = id;
        this.type = type;
        this.issuedValue = issuedValue;
        this.userRef = null;
        this.validityStart = validityStart;
        this.validityEnd = validityEnd;
    }

    TariffCoupon(int id, TariffCouponType type, double issuedValue, TariffDateTime validityStart, TariffDateTime validityEnd, String userRef) {
        this.id = id;
        this.type = type;
        this.issuedValue = issuedValue;
        this.userRef = userRef;
        this.validityStart = validityStart;
        this.validityEnd = validityEnd;
    }

    boolean isType(TariffCouponType compareType) {
        // ANY matches every coupon, so a caller filtering with it accepts all types.
        if (TariffCouponType.ANY == compareType) {
            return true;
        }
        return type == compareType;
    }

    void addMaxRegularValue(TariffPath usedAtAdjustPath, BigDecimal regularValue) {
        maxRegValueFromPath.add(usedAtAdjustPath);
        maxRegValue.add(regularValue);
    }

    BigDecimal getMaxRegularValue(TariffPath usedAtAdjustPath) {
        // Matches by equals through contains and indexOf. If a path was added twice, the earlier
        // value is returned; an unknown path yields zero and a debug line.
        if (!maxRegValueFromPath.contains(usedAtAdjustPath)) {
            TariffCalculator.debug.log(8, "   Regular Path not found");
            return BigDecimal.ZERO;
        }
        return maxRegValue.get(maxRegValueFromPath.indexOf(usedAtAdjustPath));
    }

    public String getUserRef() {
        return userRef;
    }

    public boolean isUsed() {
        if (type == TariffCouponType.CASH_COUPON) {
            return redeemCashCouponAtFinalCalculation;
        }
        // A non-cash coupon needs both the reclaim period and the reclaim date before it counts as
        // used.
        return (null != periodReclaim && null != dateReclaim);
    }

    /**
     * Valid if : Now >= valid start <b>AND</b> Now < valid end
     *
     * @param timePointer time to check
     * @return is coupon valid
     */
    boolean isValidOnOrAfter(TariffDateTime timePointer) {
        // A null bound leaves that side open. The start is inclusive and the end exclusive, so a
        // time equal to validityEnd is already invalid.
        return (null == validityStart || validityStart.compareTo(timePointer) <= 0) && (null == validityEnd || validityEnd.compareTo(timePointer) > 0);
    }

    /**
     * Get type of this tariff coupon
     *
     * @return type
     */
    public TariffCouponType getType() {
        return type;
    }

    /**
     * Get issued value of this coupon
     *
     * @return issued value
     */
    public double getIssuedValue() {
        return issuedValue;
    }

    /**
     * Get fee need to pay after reclaim
     *
     * @return fee
     */
    public BigDecimal getFeeReclaim() {
        return feeReclaim;
    }

    /**
     * Get fee need to pay after reclaim
     *
     * @param dp number of decimal places
     * @return fee
     */
    public String getFeeReclaim(int dp) {
        // Truncates rather than rounds the fee's decimal string to dp places, and drops a fraction
        // that is zero. Fee 12.00 gives "12", fee 12.500 with dp 2 gives "12.50", and fee 3.14159
        // with dp 2 gives "3.14".
        String fee = "" + feeReclaim;
        if (fee.indexOf(".") == -1) {
            return fee;
        }
        fee = fee.substring(0, fee.indexOf("."));
        if (new BigDecimal(fee).doubleValue() == feeReclaim.doubleValue()) {
            return "" + feeReclaim.intValue();
        } else {
            fee = "" + feeReclaim;
            fee = fee.substring(0, Math.min(fee.length(), fee.indexOf(".") + 1 + dp));
        }
        return fee;
    }

    /**
     * Get time to plus after reclaim
     *
     * @return time
     */
    public int getTimeReclaimSeconds() {
        if (type == TariffCouponType.CASH_COUPON) {
            return 0;
        }
        // isUsed is true here only if periodReclaim is non-null, so getDuration cannot run on
        // null.
        return isUsed() ? periodReclaim.getDuration() : 0;
    }

    /**
     * Get the moment coupon to be reclaimed
     *
     * @return redeem time
     */
    public Date getRedeemMoment() {
        if (!isUsed() || null == dateReclaim) {
            return null;
        }
        // Returns a fresh Date built from the millisecond value, not a shared object.
        return new Date(dateReclaim.getTime());
    }

    /**
     * Get the period coupon to be reclaimed
     *
     * @return redeem period
     */
    public TariffPeriod getRedeemPeriod() {
        if (!isUsed()) {
            return null;
        }
        return periodReclaim;
    }

    @Override
    public String toString() {
        return getName() + getDetail(":");
    }

    public String getDetail(String separator) {
        // Reclaim details appear only for used coupons, and the reclaim date shows only its day
        // part.
        return (null != userRef ? " - " + userRef : "") + " " + separator + " " + type.getTag() + " Issued Value = " + issuedValue + (isUsed() ? (" , Fee Reclaim = $" + getFeeReclaim() + " , Time Reclaim = " + getTimeReclaimSeconds() + " , Period = " + (dateReclaim == null ? "" : dateReclaim.toString("yyyy-MM-dd")) + (periodReclaim == null ? "" : " " + periodReclaim))
                : " , Unused");
    }

    public String getName() {
        return "Coupon " + id;
    }
}
