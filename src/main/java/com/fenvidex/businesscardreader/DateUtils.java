/*
 * Provides time helpers: the local zone offset, an epoch time built from a local date plus a
 * chosen time of day, a check of the device clock against a network daytime server, and a test of
 * whether a yyyyMMdd date has started. getAtomicTime opens a TCP connection to the daytime port,
 * finds the line marked with '*', and turns its UTC fields into a local calendar.
 * isMegaplanTimeCorect compares that result with the device clock and maps the outcome to 1, 0 or
 * -1.
 */
package com.fenvidex.businesscardreader;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.Socket;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.TimeZone;

public final class DateUtils {
    private static String LOG_TAG = "DateUtils";



    public static final String ATOMICTIME_SERVER = "129.6.15.30";
    /**
     * Port 13 is the standard daytime protocol port, which answers with text lines and then
     * closes.
     */
    public static final int ATOMICTIME_PORT = 13;



    /**
     * Gives the full offset from UTC in milliseconds at this instant, daylight saving included;
     * for example, 7200000 for a zone two hours ahead.
     */
    public static int getMilisecOffsetTimeZone() {
        TimeZone tz = TimeZone.getDefault();
        int ofs = tz.getOffset(new Date().getTime());
        return ofs;
    }

    public static long convertTrimLocaleDateToUTC(long milliseconds, int hours, int minutes, int seconds) {
        // only the date part of milliseconds is used, the time comes from hours, minutes, seconds
        GregorianCalendar gCal = new GregorianCalendar();
        gCal.clear();
        String sDt = new SimpleDateFormat("yyyy-MM-dd").format(milliseconds);
        String[] arr = sDt.split("-");
        // The month is 1-based in the text and 0-based in Calendar, hence the -1. clear() above
        // left milliseconds at zero, so the result is the local instant of that date at exactly
        // hours:minutes:seconds.
        gCal.set(Integer.parseInt(arr[0]), Integer.parseInt(arr[1]) - 1, Integer.parseInt(arr[2]), hours, minutes, seconds);

        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm");
        Log.e(LOG_TAG, "sendToSalesForceCrm; dt = "
                + sdf.format(gCal.getTimeInMillis()));
        Log.e(LOG_TAG, "sendToSalesForceCrm; dt 2 = "
                + sdf.format(gCal.getTimeInMillis() + getMilisecOffsetTimeZone()));

        // The result is that local instant in epoch milliseconds. The offset added in the second
        // log line only affects the logged text.
        return gCal.getTimeInMillis();
    }






    public static int isMegaplanTimeCorect() throws IOException {
        //0 - not correct, > 0 - correct, < 0 - cannot be determined
        try {
            Date newTime = getAtomicTime().getTime();
            Date curTime = new Date();
            long diff =  Math.abs(curTime.getTime() - newTime.getTime());
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            Log.i(LOG_TAG, "atomic time = "+ sdf.format(newTime)+"\nnow time = "+sdf.format(curTime)+"\n dif (min) = "+diff /1000/60);

            // The difference is counted in whole minutes, so 14 min 59 s counts as 14 and is
            // accepted, while 15 min gives 0. Only IOException maps to -1; a malformed server line
            // that makes parsing throw another exception reaches the caller.
            if (diff /1000/60 > 14) {
                return 0;
            } else {
                return 1;
            }
        } catch (IOException e) {
            Log.e(LOG_TAG, "exception : "+e.getMessage());
            return -1;
        }

    }

    /**
     * Reads daytime lines until one contains '*' and converts its UTC date and time into the local
     * hour with the current offset. A stream closed before such a line yields an IOException.
     */
    public static GregorianCalendar getAtomicTime() throws IOException {
        Socket socket = null;
        BufferedReader input = null;
        try {
            socket = new Socket(ATOMICTIME_SERVER, ATOMICTIME_PORT);
            input = new BufferedReader(new InputStreamReader(socket.getInputStream()));
            String atomicTime = null;
            while ((atomicTime = input.readLine()) != null && atomicTime.indexOf("*") <= -1) {
            }
            if (atomicTime == null) {
                throw new IOException("Time server closed the connection");
            }
            Log.i(LOG_TAG, "atomicTime = "+atomicTime);
            // example response:
            // 56577 16-12-04 13:51:35 50 0 0 491.1 UTC(NIST) *
            String[] tok = atomicTime.split(" ");
            // The calendar starts from the current time, so fields not set below, such as
            // milliseconds, keep their current values.
            GregorianCalendar gCal = new GregorianCalendar();
            String[] dtToks = tok[1].split("-");
            // The server sends a two-digit year, so yy becomes 20yy.
            gCal.set(Calendar.YEAR, Integer.parseInt(dtToks[0]) + 2000);
            gCal.set(Calendar.MONTH, Integer.parseInt(dtToks[1]) - 1);
            gCal.set(Calendar.DAY_OF_MONTH, Integer.parseInt(dtToks[2]));

            TimeZone tz = TimeZone.getDefault();
            Boolean isDST = tz.inDaylightTime(new Date());

            int tzOfs = tz.getDSTSavings();
            tzOfs = tz.inDaylightTime(new Date()) ? tzOfs : 0;
            Log.i(LOG_TAG, String.format("getRawOffset %d   getDSTSavings %d (%s) ", tz.getRawOffset(), tz.getDSTSavings(), isDST.toString()));
            // Whole hours go to the hour, the rest of the offset (e.g. 30 min for UTC+5:30) to the minute.
            int hoursOfs =  (int)(tz.getRawOffset() + tzOfs) / (60 * 60 * 1000);
            int minutesOfs = (tz.getRawOffset() + tzOfs) / (60 * 1000) % 60;
            String[] tmToks = tok[2].split(":");
            // GregorianCalendar is lenient by default, so values past the limits roll over. For
            // example, 13:51 with a +5:30 offset sets hour 18 and minute 81, which becomes 19:21;
            // negative offsets give negative parts that roll back the same way.
            gCal.set(Calendar.HOUR_OF_DAY, Integer.parseInt(tmToks[0]) + hoursOfs);
            gCal.set(Calendar.MINUTE, Integer.parseInt(tmToks[1]) + minutesOfs);
            gCal.set(Calendar.SECOND, Integer.parseInt(tmToks[2]));
            return gCal;
        } finally {
            if (input != null) {
                input.close();
            }
            if (socket != null) {
                socket.close();
            }
        }
    }

    /**
     * Parses dt_s as local midnight of that day and returns false only while now is at or before
     * that midnight. From the first millisecond of the day onward, and for any text that fails to
     * parse, the result is true.
     */
    public static boolean isNowOverDate(String dt_s ) {
        try {
            SimpleDateFormat ft = new SimpleDateFormat ("yyyyMMdd");
            Date dt_date = ft.parse(dt_s);

            Date now_date = new Date();
            if (now_date.getTime() <= dt_date.getTime())
                return false;
        }
        catch (Exception e){
            Log.e(LOG_TAG, "isNowOverDate E: "+e.getMessage());
            return true;
        }
        return true;
    }




}
