package kz.peldarix.slim.utils;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.Date;

import kz.peldarix.slim.proto.Markets;
import kz.peldarix.slim.utils.system.DateTS;
import kz.peldarix.slim.utils.system.TimeTS;

/**
 * Text forms of numbers, dates and times for labels and table cells. Numbers group thousands with
 * a space and use a point before the fraction; parseDouble reads that form back.
 */
public class FormatUtil {

    private static final DecimalFormatSymbols SYMBOLS = new DecimalFormatSymbols();

    static {
        SYMBOLS.setGroupingSeparator(' ');
        SYMBOLS.setDecimalSeparator('.');
        SYMBOLS.setMinusSign('-');
    }

    public static String format(Number value) {
        return format(value.doubleValue());
    }

    /** Up to two fraction digits: 1234567.891 gives "1 234 567.89", 5.0 gives "5". */
    public static String format(double value) {
        return new DecimalFormat("#,##0.##", SYMBOLS).format(value);
    }

    /** Always four fraction digits: 12.5 gives "12.5000". */
    public static String format4(double value) {
        return new DecimalFormat("#,##0.0000", SYMBOLS).format(value);
    }

    public static String format(Date date) {
        return new SimpleDateFormat("dd.MM.yyyy").format(date);
    }

    public static String format(DateTS date) {
        return format(date.getDate());
    }

    public static String format(TimeTS time) {
        return String.format("%02d:%02d:%02d", time.getHour(), time.getMinute(), time.getSecond());
    }

    /** Half-up to the given number of fraction digits: round(2.00005, 4) is 2.0001. */
    public static double round(double value, int digits) {
        return BigDecimal.valueOf(value).setScale(digits, RoundingMode.HALF_UP).doubleValue();
    }

    /**
     * Reads what format writes, and a typed number with a comma before the fraction. Throws
     * NumberFormatException on other text.
     */
    public static double parseDouble(String text) {
        return Double.parseDouble(text.replaceAll("[\\s\u00a0]", "").replace(',', '.'));
    }

    public static String getDirectionTitle(Markets.OrderDir dir) {
        return Lang.getInstance().getString(dir == Markets.OrderDir.BUY ? "buy" : "sell");
    }
}
