/*
 * Mutable record tying a product id, order id and ext string to a timestamp; the string fields
 * start empty rather than null, and setTime can replace the creation-time stamp.
 */
package com.mirotro.sdk.android.MirotroPayV2;

import java.util.Date;

public class MirotroPaySQLParam {
    public int _id;
    public String mirotroProductId;
    public String mirotroOrderId;
    public String ext;
    public MirotroPaySQLParam(){
        mirotroProductId = "";
        mirotroOrderId = "";
        ext = "";
        mTime = 0;

        // This replaces the zero set just above, so a new record holds the current epoch time in
        // milliseconds.
        mTime = new Date().getTime();
    }

    public long getTime() {
        return mTime;
    }

    public void setTime(long time) {
        mTime = time;
    }

    private long mTime;

    @Override
    public String toString() {
        return "MirotroPaySQLParam{" +
                "_id=" + _id +
                ", mirotroProductId='" + mirotroProductId + '\'' +
                ", mirotroOrderId='" + mirotroOrderId + '\'' +
                ", ext='" + ext + '\'' +
                ", mTime=" + mTime +
                '}';
    }
}
