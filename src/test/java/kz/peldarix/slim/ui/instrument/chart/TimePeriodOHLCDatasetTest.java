/*
 * Tests chart data built from Chart candles. Dates are packed into one int as year shifted 16
 * bits, month 8 bits and day, the same form DateTS reads. One test groups three candles by month
 * and checks each group's date, close and volume. The other checks that MainChart keeps a candle
 * added by update when its visible range is set again.
 */
package kz.peldarix.slim.ui.instrument.chart;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import kz.peldarix.slim.proto.Markets.Chart;
import kz.peldarix.slim.utils.system.DateTS;

import org.junit.Test;

public class TimePeriodOHLCDatasetTest {

    /**
     * For example, 2026, 11, 10 packs to 132775936 + 2816 + 10 = 132778762. Open, high, low and
     * close all equal the given price, and volume is 1.
     */
    private static Chart candle(int year, int month, int day, double close) {
        return Chart.newBuilder().setTime((year << 16) | (month << 8) | day)
                .setOpen(close).setHigh(close).setLow(close).setClose(close).setVolume(1).build();
    }

    /**
     * clear() zeroes the time fields, so the date is local midnight; Calendar months are
     * zero-based, hence month - 1.
     */
    private static Date firstOfMonth(int year, int month) {
        Calendar cal = Calendar.getInstance();
        cal.clear();
        cal.set(year, month - 1, 1);
        return cal.getTime();
    }

    @Test
    public void monthGroupsKeepTheirOwnDatesAndTheLastGroup() {
        TimePeriodOHLCDataset months = new TimePeriodOHLCDataset("KZTK", Arrays.asList(
                candle(2026, 11, 10, 100), candle(2026, 11, 20, 110), candle(2026, 12, 5, 120)), TimePeriod.MONTH);
        // The two November candles form one group and the December candle the other.
        assertEquals(2, months.getItemCount(0));
        assertEquals(firstOfMonth(2026, 11), months.getXDate(0, 0));
        // 105 is the mean of the November closes 100 and 110, not the last one.
        assertEquals(105, months.getCloseValue(0, 0), 0);
        assertEquals(firstOfMonth(2026, 12), months.getXDate(0, 1));
        assertEquals(120, months.getCloseValue(0, 1), 0);
        // The group's volume is the sum of its two candles' volumes, 1 + 1.
        assertEquals(2, months.getVolumeValue(0, 0), 0);
    }

    @Test
    public void aChartUpdatedWithANewCandleKeepsItWhenTheRangeChanges() {
        List<Chart> history = Arrays.asList(candle(2026, 11, 10, 100), candle(2026, 11, 15, 105), candle(2026, 11, 20, 110));
        MainChart chart = new MainChart(history);
        // The range runs from 12 November to 10 December, the same packed form.
        Date from = new DateTS((2026 << 16) | (11 << 8) | 12).getDate();
        Date to = new DateTS((2026 << 16) | (12 << 8) | 10).getDate();
        chart.changeRange(from, to);
        List<Chart> updated = new ArrayList<Chart>(history);
        updated.add(candle(2026, 12, 5, 120));
        // The history is updated with a 5 December candle and the same range is set again; the
        // dataset must then hold all 4 candles, and the domain axis must end at the new candle's
        // date.
        chart.update(updated);
        chart.changeRange(from, to);
        assertEquals(4, chart.getChart().getXYPlot().getDataset().getItemCount(0));
        assertEquals(new DateTS((2026 << 16) | (12 << 8) | 5).getDate().getTime(),
                chart.getChart().getXYPlot().getDomainAxis().getUpperBound(), 0);
    }
}
