package kz.peldarix.slim.ui.instrument.chart;

import static org.junit.Assert.assertEquals;

import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;

import kz.peldarix.slim.proto.Markets.Chart;

import org.junit.Test;

public class TimePeriodOHLCDatasetTest {

    private static Chart candle(int year, int month, int day, double close) {
        return Chart.newBuilder().setTime((year << 16) | (month << 8) | day)
                .setOpen(close).setHigh(close).setLow(close).setClose(close).setVolume(1).build();
    }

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
        assertEquals(2, months.getItemCount(0));
        assertEquals(firstOfMonth(2026, 11), months.getXDate(0, 0));
        assertEquals(105, months.getCloseValue(0, 0), 0);
        assertEquals(firstOfMonth(2026, 12), months.getXDate(0, 1));
        assertEquals(120, months.getCloseValue(0, 1), 0);
        assertEquals(2, months.getVolumeValue(0, 0), 0);
    }
}
