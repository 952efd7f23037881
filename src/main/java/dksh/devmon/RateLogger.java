/*
 * Turns counts of attempts and successes per series into a percentage, successes over attempts
 * times 100, and records it on a RATE_TYPE chart. Callers add attempts with incBaseValue,
 * successes with incSuccessCount (which also counts the attempt) or incRateCount (which does not),
 * and each change writes the new rate. takeCount writes the current rate of every series.
 */
package dksh.devmon;

import java.awt.Color;
import java.util.Date;

public class RateLogger extends MonitorLogger {

    /**
     * Attempts per series; count holds successes, capped at attempts, so a rate never exceeds 100.
     * resetCount swaps both for new zeroed arrays.
     */
    protected int[] baseValues;
    protected double[] count;

    public RateLogger(String loggerTitle, String[] dataSetTitle, Color[] colors) {
        super(loggerTitle, dataSetTitle, colors,
                MonitorLogger.RATE_TYPE, "%");
        resetCount();
    }

    @Override
    public synchronized void resetCount() {
        // Called from the constructor so both arrays exist before any count arrives; resetting
        // does not clear data already on the chart.
        baseValues = new int[dataSetTitle.length];
        count = new double[dataSetTitle.length];
    }

    @Override
    public synchronized void takeCount() {
        for (int i = 0; i < count.length; i++) {
            if (baseValues[i] > 0) {
                // With 4 attempts and 3 successes this writes 75; a series with no attempts writes
                // 0.
                setValue(i, (count[i] / (double) baseValues[i]) * 100.0);
            } else {
                setValue(i, 0);
            }
        }
    }

    public synchronized void incBaseValue(int index, int value) {
        baseValues[index] += value;
        if (baseValues[index] > 0) {
            setValue(index, (count[index] / (double) baseValues[index]) * 100.0);
        }
    }

    /**
     * The date forms drop the whole update, counts included, when the date is not the chart's
     * current day.
     */
    public synchronized void incBaseValue(Date date, int index, int value) {
        if (logger.isSameDay(date)) {
            baseValues[index] += value;
            if (baseValues[index] > 0) {
                setValue(date, index, (count[index] / (double) baseValues[index]) * 100.0);
            }
        }
    }

    public synchronized void incSuccessCount(int index, double value) {
        baseValues[index] += value;
        count[index] += value;
        if (count[index] > baseValues[index]) {
            count[index] = baseValues[index];
        }
        if (baseValues[index] > 0) {
            setValue(index, (count[index] / (double) baseValues[index]) * 100.0);
        }
    }

    public synchronized void incSuccessCount(Date date, int index, double value) {
        if (logger.isSameDay(date)) {
            baseValues[index] += value;
            count[index] += value;
            if (count[index] > baseValues[index]) {
                count[index] = baseValues[index];
            }
            if (baseValues[index] > 0) {
                setValue(date, index, (count[index] / (double) baseValues[index]) * 100.0);
            }
        }
    }

    public synchronized void incRateCount(int index, double value) {
        count[index] += value;
        if (count[index] > baseValues[index]) {
            count[index] = baseValues[index];
        }
        if (baseValues[index] > 0) {
            setValue(index, (count[index] / (double) baseValues[index]) * 100.0);
        }
    }

    public synchronized void incRateCount(Date date, int index, double value) {
        if (logger.isSameDay(date)) {
            count[index] += value;
            if (count[index] > baseValues[index]) {
                count[index] = baseValues[index];
            }
            if (baseValues[index] > 0) {
                setValue(date, index, (count[index] / (double) baseValues[index]) * 100.0);
            }
        }
    }

}
