package kz.peldarix.slim.utils.system;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

/**
 * <p>
 * <dt><b>Назначение:</b>
 * <dd>Формирование даты из кодированного значения
 * </dl>
 */
public class DateTS implements Comparable<DateTS> {
    private final long value;

    /**
     * Packed as year<<16 | month<<8 | day with a 1-based month, so 25.12.2014 is 131992601.
     */
    public DateTS(long date) {
        this.value = date;
    }

    public DateTS(Date date) {
        Calendar calendar = new GregorianCalendar();
        calendar.setTime(date);
        this.value = pack(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH) + 1,
                calendar.get(Calendar.DAY_OF_MONTH));
    }

    /**
     * Expects "dd:MM:yyyy". Fewer than three parts throws ArrayIndexOutOfBoundsException.
     */
    public DateTS(String date) throws NumberFormatException {
        String[] parts = date.split(":");
        this.value = pack(Integer.parseInt(parts[2]), Integer.parseInt(parts[1]), Integer.parseInt(parts[0]));
    }

    private static long pack(int year, int month, int day) {
        return ((long) year << 16) | (month << 8) | day;
    }

    public Integer getInt() {
        return Integer.valueOf((int) value);
    }

    /**
     * A new calendar at midnight of this date on every call, so the caller may change it.
     */
    public Calendar getCalendar() {
        return new GregorianCalendar((int) (value >> 16), (int) ((value >> 8) & 0xFF) - 1, (int) (value & 0xFF));
    }

    public Date getDate() {
        return getCalendar().getTime();
    }

    @Override
    public int compareTo(DateTS obj) {
        // Packed order is calendar order.
        return Long.compare(value, obj.value);
    }

    public static int compare(long i, long j) {
        return new DateTS(i).compareTo(new DateTS(j));
    }
}
