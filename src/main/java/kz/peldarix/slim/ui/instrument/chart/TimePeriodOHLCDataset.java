/*
 * Builds a JFreeChart OHLC dataset by merging consecutive chart points that fall in the same
 * calendar period into one candle. createData walks the points in list order and sums their prices
 * and volume until getPeriod returns a new key. It then emits one item, dated by
 * getDateInterpolation from the group's first point. The four prices of a candle are averages over
 * its points while volume is their total, so groups are contiguous only if the list is already
 * sorted by time.
 */
package kz.peldarix.slim.ui.instrument.chart;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import kz.peldarix.slim.proto.Markets;
import kz.peldarix.slim.utils.system.DateTS;

import org.jfree.data.xy.DefaultOHLCDataset;
import org.jfree.data.xy.OHLCDataItem;

public class TimePeriodOHLCDataset
    extends DefaultOHLCDataset
{
    public TimePeriodOHLCDataset(String symbol, List<Markets.Chart> items, TimePeriod period) {
        super(symbol, createData(items, period));
    }

    /**
     * Returns an empty array for an empty list. Example with DAY: three points on one day with
     * opens 10, 12 and 14 and volumes 5, 5 and 5 give one item with open 12 and volume 15.
     */
    private static OHLCDataItem[] createData(List<Markets.Chart> items, TimePeriod period)
    {
        List<OHLCDataItem> dataItems = new ArrayList<OHLCDataItem>();
        double open = 0, high = 0, low = 0, close = 0, volume = 0;
        // -1 means "no group yet"; every Calendar value used as a key is zero or more, so it
        // cannot collide with a real key.
        int prevPeriod = -1;
        int cnt = 0;
        DateTS groupDate = null;

        for (Markets.Chart i: items) {
            DateTS dateTS = new DateTS((int) i.getTime());

            int curPeriod = getPeriod(dateTS, period);

            if (prevPeriod == -1 || (prevPeriod != curPeriod)) {
                // Skips the emit on the very first point, when nothing has been summed yet.
                if (cnt != 0) {
                    dataItems.add(
                        new OHLCDataItem(
                            getDateInterpolation(groupDate, period),
                            open/cnt,
                            high/cnt,
                            low/cnt,
                            close/cnt,
                            volume)
                    );
                }

                // reset
                prevPeriod = curPeriod;
                // The group's first point supplies the candle's date.
                groupDate = dateTS;
                cnt = 0;
                open = high = low = close = volume = 0;
            }

            // Each point adds to the running sums; dividing by cnt at emit time turns the four
            // price sums into means, while volume stays a plain sum.
            open += i.getOpen();
            high += i.getHigh();
            low += i.getLow();
            close += i.getClose();
            volume += i.getVolume();
            cnt ++;

        }
        // The loop only emits when a new period starts, so the last group is flushed here.
        if (cnt != 0) {
            dataItems.add(new OHLCDataItem(getDateInterpolation(groupDate, period),
                    open/cnt, high/cnt, low/cnt, close/cnt, volume));
        }

        return dataItems.toArray(new OHLCDataItem[dataItems.size()]);
    }

    /**
     * The key is a calendar field (HOUR adds the day) without the year, so grouping depends on
     * items arriving in time order. A null calendar yields 0 for every item, which puts them all
     * in one group.
     */
    private static int getPeriod(DateTS date, TimePeriod period)
    {
        Calendar cal = date.getCalendar();
        if (cal == null) {
            return 0;
        }
        switch (period) {
            case YEAR:
                return cal.get(Calendar.YEAR);
            case MONTH:
                return cal.get(Calendar.MONTH);
            case WEEK:
                return cal.get(Calendar.WEEK_OF_YEAR);
            case DAY:
                return cal.get(Calendar.DAY_OF_YEAR);
            case HOUR:
                return cal.get(Calendar.DAY_OF_YEAR) * 24 + cal.get(Calendar.HOUR_OF_DAY);
            default:
                throw new IllegalStateException("Unknown time period: " + period);
        }
    }

    /**
     * Moves the time to the start of its period and clears the time of day, e.g. 14:37:05.250
     * becomes 00:00:00.000; HOUR keeps the hour and gives 14:00:00.000.
     */
    private static Date getDateInterpolation(DateTS dateTs, TimePeriod period)
    {
        Calendar cal = dateTs.getCalendar();
        if (cal == null) {
            return null;
        }

        if (period == TimePeriod.YEAR) {
            // YEAR rewinds both the month and the day of year to their minimums, which is January
            // 1.
            cal.set(Calendar.MONTH, cal.getMinimum(Calendar.MONTH));
            cal.set(Calendar.DAY_OF_YEAR, cal.getMinimum(Calendar.DAY_OF_YEAR));
        } else if (period == TimePeriod.MONTH) {
            cal.set(Calendar.DAY_OF_MONTH, cal.getMinimum(Calendar.DAY_OF_MONTH));
        } else if (period == TimePeriod.WEEK) {
            // The minimum of DAY_OF_WEEK is Calendar.SUNDAY, so weeks are dated from Sunday
            // whatever first day of week the calendar is set to.
            cal.set(Calendar.DAY_OF_WEEK, cal.getMinimum(Calendar.DAY_OF_WEEK));
        } else if (period == TimePeriod.DAY) {
            // only the time of day is reset
        } else if (period != TimePeriod.HOUR) {
            throw new IllegalStateException("Unknown time period: " + period);
        }

        // HOUR keeps its hour; every period then has its minutes, seconds and milliseconds
        // cleared.
        if (period != TimePeriod.HOUR) {
            cal.set(Calendar.HOUR_OF_DAY, cal.getMinimum(Calendar.HOUR_OF_DAY));
        }
        cal.set(Calendar.MINUTE, cal.getMinimum(Calendar.MINUTE));
        cal.set(Calendar.SECOND, cal.getMinimum(Calendar.SECOND));
        cal.set(Calendar.MILLISECOND, cal.getMinimum(Calendar.MILLISECOND));

        return cal.getTime();
    }
}
