/*
 * Keeps a running mean per data set and posts it through setValue on every sample; takeCount
 * republishes the means, and resetCount clears both counts and means.
 */
package dksh.devmon;

import java.awt.Color;

public class AverageLogger extends MonitorLogger
{
    /**
     * Samples per data set since the last resetCount, indexed like the data set titles.
     */
    protected int[] numberOfData;
    protected double[] dataValues;

    public AverageLogger(String loggerTitle, String[] dataSetTitle, Color[] dataSetColor, int showType, String unit)
    {
        super(loggerTitle, dataSetTitle, dataSetColor, showType, unit);
        this.numberOfData=new int[dataSetTitle.length];
        this.dataValues=new double[dataSetTitle.length];
    }

    @Override
    public void resetCount()
    {
        for(int i=0;i<this.numberOfData.length;i++)
        {
            this.numberOfData[i]=0;
            this.dataValues[i]=0.0;
        }
    }

    @Override
    public void takeCount()
    {
        for(int i=0;i<this.numberOfData.length;i++)
        {
            // A data set with no samples in the period is reported as negative infinity instead of
            // a zero mean.
            if(this.numberOfData[i]==0)
            {
                this.setValue(i, Double.NEGATIVE_INFINITY);
            }
            else
            {
                this.setValue(i, this.dataValues[i]);
            }
        }
    }

    public void incCount(double value)
    {
        this.incCount(0,value);
    }

    public void incCount(int index, double value)
    {
        // Indexes at or past the number of data sets are ignored.
        if(index>=this.numberOfData.length) return;
        // The stored mean times its count restores the sum, so no separate total is needed: a mean
        // of 4 over 2 samples plus the value 7 gives (8+7)/3 = 5.
        final double prevalue=this.dataValues[index]*this.numberOfData[index];
        this.numberOfData[index]=this.numberOfData[index]+1;
        this.dataValues[index]=(value+prevalue)/this.numberOfData[index];
        if(this.numberOfData[index]>=0)
        {
            this.setValue(index, this.dataValues[index]);
        }
    }
}
