/*
 * Tracks, for one id at a time, the longest interval between successive setTime calls. setId with
 * a new id restarts the clock and clears that maximum, and getMaxDif also counts the time elapsed
 * since the last mark.
 */
package com.fenvidex.businesscardreader;

import java.util.Calendar;

public class ParaIdTime {
    private int id ;
    private long time;
    private static final String LOG_TAG = "ParaIdTime";
    public ParaIdTime(int id, long time){
        this.id = id;
        this.time = time;
    }
    private long maxDif = 0;
    public void setId(int id){
        if(this.id != id){
            Log.d(LOG_TAG, String.format("old Id = %d; maxDif = %d", this.id, maxDif));
            time = Calendar.getInstance().getTimeInMillis();
            maxDif = 0;
            this.id = id;
        }

    }
    public int getId(){
        return id;
    }
    public long getTime(){
        return time;
    }

    public long getMaxDif(){
        long now = Calendar.getInstance().getTimeInMillis();
        long dif = now - time;

        // For example, marks at 0 and 3000 ms and a read at 5000 ms give max(3000, 2000) = 3000.
        return Math.max(maxDif, dif);
    }
    public void setTime(){
        long now = Calendar.getInstance().getTimeInMillis();
        if((now - time) > maxDif)
            maxDif = now - time;

        time = now;
    }
}
