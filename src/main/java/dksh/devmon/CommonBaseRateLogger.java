/*
 * Reports each data set as a percentage of one shared base count, computed as
 * count[i]/baseValue*100, with show type 2 and unit "%". incBaseCount grows only the base,
 * incRateCount grows only one numerator, and incSuccessCount grows both, so each success also
 * counts as an attempt. The Date overloads act only while the inherited logger's isSameDay accepts
 * the date, and they post through setValue(date, ...). All methods are synchronized on the
 * instance, and resetCount starts a new period with a zero base and fresh counts.
 */
package dksh.devmon;

import java.awt.Color;
import java.util.Date;

public class CommonBaseRateLogger extends MonitorLogger
{
    /**
     * Shared denominator for every data set; it is an int, so adding a double through += drops the
     * fraction.
     */
    protected int baseValue=0;

    protected double[] count;

    public CommonBaseRateLogger(String loggerTitle, String[] dataSetTitle, Color[] colors)
    {
        super(loggerTitle, dataSetTitle, colors, 2, "%");
        this.count=new double[dataSetTitle.length];
    }

    @Override
    public synchronized void resetCount()
    {
        this.baseValue=0;
        // A new array is allocated, sized to the current number of titles.
        this.count=new double[this.dataSetTitle.length];
    }

    @Override
    public synchronized void takeCount()
    {
        for(int i=0;i<this.count.length;i++)
        {
            // With a zero base nothing is posted, so the previous values stay.
            if(this.baseValue>0)
            {
                this.setValue(i, (this.count[i]/(double)this.baseValue)*100);
            }
        }
    }

    /**
     * Every rate is recomputed because all share this base: counts of 3 and 1 over a base of 5,
     * after adding 5, give 30% and 10%.
     */
    public synchronized void incBaseCount(int value)
    {
        // control max total
        this.baseValue+=value;

        // for rate value
        for(int i=0;i<this.count.length;i++)
        {
            this.setValue(i, (this.count[i]/(double)this.baseValue)*100);
        }
    }

    public synchronized void incBaseCount(Date date, int value)
    {
        // control max total
        if(this.logger.isSameDay(date))
        {
            this.baseValue+=value;

            // for rate value
            for(int i=0;i<this.count.length;i++)
            {
                this.setValue(date, i, (this.count[i]/(double)this.baseValue)*100);
            }
        }
    }

    /**
     * Example: with base 3 and count 1 (33%), one success makes base 4 and count 2, or 50%.
     */
    public synchronized void incSuccessCount(int index, double value)
    {
        this.baseValue+=value;
        this.count[index]+=value;

        // Clamping the numerator to the base keeps the rate at or below 100%.
        if(this.count[index]>this.baseValue) this.count[index]=this.baseValue;

        if(this.baseValue>0)
        {
            this.setValue(index, (this.count[index]/(double)this.baseValue)*100);
        }
    }

    public synchronized void incSuccessCount(Date date, int index, double value)
    {
        if(this.logger.isSameDay(date))
        {
            this.baseValue+=value;
            this.count[index]+=value;

            if(this.count[index]>this.baseValue) this.count[index]=this.baseValue;

            if(this.baseValue>0)
            {
                this.setValue(date, index, (this.count[index]/(double)this.baseValue)*100);
            }
        }
    }

    /**
     * Only the numerator grows here, so the base has to be raised separately through incBaseCount.
     */
    public synchronized void incRateCount(int index, double value)
    {
        this.count[index]+=value;

        if(this.count[index]>this.baseValue) this.count[index]=this.baseValue;

        if(this.baseValue>0)
        {
            this.setValue(index, (this.count[index]/(double)this.baseValue)*100);
        }
    }

    public synchronized void incRateCount(Date date, int index, double value)
    {
        // Data for any day other than the logger's current one is ignored.
        if(this.logger.isSameDay(date))
        {
            this.count[index]+=value;

            if(this.count[index]>this.baseValue) this.count[index]=this.baseValue;

            if(this.baseValue>0)
            {
                this.setValue(date, index, (this.count[index]/(double)this.baseValue)*100);
            }
        }
    }
}
