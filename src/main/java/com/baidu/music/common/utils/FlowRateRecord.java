/*
 * Holds a per-month pair of traffic totals, one for Wi-Fi and one for the type named GPRS, keyed
 * by an int date of the form year*100+month. The two-argument constructor stamps the current month
 * and puts the amount into the slot chosen by the type constant. The other constructors and
 * setters copy values in as given, and clear() resets both totals while keeping the date.
 */
package com.baidu.music.common.utils;

import android.text.format.Time;

public class FlowRateRecord {
    public static final int FLOW_RATE_WIFI = 0;
    public static final int FLOW_RATE_GPRS = 1;

    /**
     * Month key; 0 means no month set, as left by the no-argument constructor.
     */
    private int mDate = 0;
    private long mWifiFlowRate = 0;
    private long mGprsFlowRate = 0;

    public FlowRateRecord(){
        mDate = 0;
        mWifiFlowRate = 0;
        mGprsFlowRate = 0;
    }

    public FlowRateRecord(int inType, long inFlowRate){
        Time time = new Time();
        time.setToNow();

        // Time.month is zero-based, so adding 1 makes January 1 and December 12; multiplying the
        // year by 100 leaves two digits for the month, so the year 2024 with month index 4 gives
        // 202405.
        int date = time.year * 100 + (time.month + 1);

        // There is no default case, so a type other than the two constants leaves the date and
        // both totals at their initial 0.
        switch(inType){
            case FLOW_RATE_WIFI:
                init(date, inFlowRate, 0);
                break;
            case FLOW_RATE_GPRS:
                init(date, 0, inFlowRate);
                break;
        }
    }

    public FlowRateRecord(int inDate, long inWifiFlowRate, long inGprsFlowRate){
        mDate = inDate;
        mWifiFlowRate = inWifiFlowRate;
        mGprsFlowRate = inGprsFlowRate;
    }

    public int getDate(){
        return mDate;
    }

    public void setDate(int date){
        mDate = date;
    }

    public long getWifiFlowRate(){
        return mWifiFlowRate;
    }

    public void setWifiFlowRate(long wifi){
        mWifiFlowRate = wifi;
    }

    public long getGprsFlowRate(){
        return mGprsFlowRate;
    }

    public void setGprsFlowRate(long gprs){
        mGprsFlowRate = gprs;
    }

    private void init(int date, long wifi, long gprs){
        mDate = date;
        mWifiFlowRate = wifi;
        mGprsFlowRate = gprs;
    }

    public void setFlowRateRecord(FlowRateRecord frRecord){
        mDate = frRecord.getDate();
        mWifiFlowRate = frRecord.getWifiFlowRate();
        mGprsFlowRate = frRecord.getGprsFlowRate();
    }

    /**
     * mDate is kept, so the record still names the same month after the totals are zeroed.
     */
    public void clear(){
        mWifiFlowRate = 0;
        mGprsFlowRate = 0;
    }
}
