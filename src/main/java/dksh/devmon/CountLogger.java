/*
 * Adds increments to data sets through the inherited incValue and keeps no state of its own, so
 * resetCount and takeCount do nothing; the one-argument incCount targets the first data set.
 */
package dksh.devmon;

import java.awt.Color;

public class CountLogger extends MonitorLogger
{
    public CountLogger(String loggerTitle, String[] dataSetTitle, Color[] dataSetColor, int showType, String unit)
    {
        super(loggerTitle, dataSetTitle, dataSetColor, showType, unit);
    }

    @Override
    public void resetCount() {}

    @Override
    public void takeCount() {}

    public void incCount(double value)
    {
        this.incCount(0,value);
    }

    public void incCount(int index, double value)
    {
        // Indexes at or past the number of titles are ignored.
        if(index>=this.dataSetTitle.length) return;
        incValue(index, value);
    }
}
