/*
 * Wraps one protobuf chart candle so chart code can read its id, instrument,
 * open/high/low/close/volume values and its day as a Date. The candle's time is a packed integer
 * that getDate decodes, and candles order by that day.
 */
package kz.peldarix.slim.ui.instrument.chart;

import java.util.Calendar;
import java.util.Date;

import kz.peldarix.slim.proto.Markets;

public class CandleItem implements Comparable<CandleItem> {
    private Markets.Chart chart;

    public CandleItem(Markets.Chart chart) {
        setColumnData(chart);
    }

    /**
     * Returns this so a caller can swap the wrapped candle and chain calls; the null check runs
     * only when assertions are enabled.
     */
    public CandleItem setColumnData(Markets.Chart chart) {
        assert chart != null;

        this.chart = chart;
        return this;
    }

    public long getId() {
        return chart.getId();
    }

    public long getInstrId() {
        return chart.getInstrId();
    }

    public Date getDate() {
        // Time packs the year above bit 16, the month in bits 8-15 and the day in the low 8 bits;
        // a month field of 3 becomes Calendar month 2 because Calendar months count from zero.
        // clear() zeroes the time of day, so the result is local midnight.
        long time = chart.getTime();
        int year = (int) time >> 16;
        int month = (int) (time >> 8) & 0xFF;
        int day = (int) time & 0xFF;
        Calendar cal = Calendar.getInstance();
        cal.clear();
        cal.set(year, month - 1, day);
        return cal.getTime();
    }

    public Number getClose() {
        return chart.getClose();
    }

    public Number getHigh() {
        return chart.getHigh();
    }

    public Number getLow() {
        return chart.getLow();
    }

    public Number getOpen() {
        return chart.getOpen();
    }

    public Number getVolume() {
        return chart.getVolume();
    }
    
    public int compareTo(CandleItem o) {
        // Candles falling on the same decoded day compare as equal.
        return getDate().compareTo(o.getDate());
    }

    public boolean equals(CandleItem obj) {
        // True only when both wrapped candles are non-null and equal.
        return obj.chart != null && chart != null && obj.chart.equals(chart);
    }
}
