/*
 * Holds a time of day packed into one long as hour<<16 plus minute<<8 plus second, and keeps the
 * three unpacked fields alongside it. Every constructor fills both forms. Ordering uses only the
 * packed value, which sorts by hour, then minute, then second.
 */
package kz.peldarix.slim.utils.system;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

/**
 * <p>
 * <dt><b>Назначение:</b>
 * <dd>Формирование времени из кодированного значения
 * </dl>
 */
public class TimeTS implements Comparable<TimeTS>{
    private int hour;
    private int minute;
    private int second;

    private long value;

    /**
     * Hour takes every bit from 16 upward, while minute and second take one byte each; 863518
     * unpacks to 13, 45, 30.
     */
    public TimeTS(long date) {
        hour = (int) (date >> 16);
        minute = (int) ((date >> 8) & 0x000000FFL);
        second = (int) (date & 0x000000FFL);
        this.value = date;
    }

    public TimeTS(int hour, int minute, int second) {
        // Packs in reverse: 13:45:30 gives 30 + 45*256 + 13*65536 = 863518.
        this.value = (second & 0x000000FFL);
        this.value += (minute << 8);
        this.value += (hour << 16);

        this.hour = hour;
        this.minute = minute;
        this.second = second;
    }

    public TimeTS(String time) throws NumberFormatException {
        int second = 0;
        int minute = 0;
        int hour = 0;

        // Needs at least three colon-separated parts, else indexing throws
        // ArrayIndexOutOfBoundsException; non-numeric parts throw NumberFormatException.
        second  = Integer.parseInt(time.split(":")[2]);
        minute  = Integer.parseInt(time.split(":")[1]);
        hour    = Integer.parseInt(time.split(":")[0]);

        this.value = (second & 0x000000FFL);
        this.value += (minute << 8);
        this.value += (hour   << 16);

        this.hour = hour;
        this.minute = minute;
        this.second = second;
    }

    public int getSecond() {
        return second;
    }

    public int getMinute() {
        return minute;
    }

    public int getHour() {
        return hour;
    }

    public long getValue() {
        return value;
    }

    public Date getDate() {
        return getDate(false);
    }

    public Date getDate(boolean today) {
        Calendar calendar = new GregorianCalendar();

        if (today) {
            calendar.setTime(new Date());
        }

        calendar.set(Calendar.HOUR_OF_DAY, hour);
        calendar.set(Calendar.MINUTE, minute);
        calendar.set(Calendar.SECOND, second);

        return calendar.getTime();
    }

    public String toString() {
        // Any time whose hour is 0, such as 00:30:00, prints as "0".
        if (hour <= 0)
            return "0";

        return String.format("%02d:%02d:%02d", hour, minute, second);
    }

    @Override
    public int compareTo(TimeTS obj) {
        return Long.valueOf(value).compareTo(obj.getValue());
    }

    /**
     * The longs are kept unchanged as values, so the result follows the raw numbers.
     */
    public static int compare(long i, long j) {
        TimeTS x = new TimeTS(i);
        TimeTS y = new TimeTS(j);

        return x.compareTo(y);
    }
}
