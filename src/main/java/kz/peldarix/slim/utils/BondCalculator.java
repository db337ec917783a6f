package kz.peldarix.slim.utils;

import java.util.Date;
import java.util.GregorianCalendar;

import kz.peldarix.slim.proto.Markets;
import kz.peldarix.slim.utils.system.DateTS;

/**
 * Price and yield of a bond, both in percent: the clean price of 100 of nominal and the annual
 * yield to maturity (bond_clear_date) as of today. A discount bond (bond_coupon_type 0) pays 100 at
 * maturity, priced with simple interest: 100 / (1 + y * days / year). A coupon bond pays
 * bond_coupon_tax percent a year in equal coupons, as often as its coupon period
 * (bond_last_pay_date to bond_next_pay_date) fits into a year, the last one at maturity; its
 * clean price is the discounted coupons and nominal less the accrued coupon. Days and the year
 * length follow bond_basis.
 */
public class BondCalculator {

    public enum BondType { DISCOUNT, COUPON }

    public enum BasisType {
        TYPE_30_360, TYPE_ACTUAL_182_183, TYPE_ACTUAL_360, TYPE_ACTUAL_364, TYPE_ACTUAL_365, TYPE_ACTUAL_ACTUAL;

        /** By position in the list above; a number outside it gives Actual/365. */
        public static BasisType getType(int type) {
            return type >= 0 && type < values().length ? values()[type] : TYPE_ACTUAL_365;
        }
    }

    public static class CalcResult {
        private final double value;
        private final double accuracy;
        private final int iterations;

        CalcResult(double value, double accuracy, int iterations) {
            this.value = value;
            this.accuracy = accuracy;
            this.iterations = iterations;
        }

        public double getValue() {
            return value;
        }

        /** How far the price of the result lies from the price asked for. */
        public double getAccuracy() {
            return accuracy;
        }

        public int getIterations() {
            return iterations;
        }
    }

    private static final double MIN_YIELD = -99;
    private static final double MAX_YIELD = 10000;
    private static final int MAX_ITERATIONS = 200;

    private final BondType type;
    private final BasisType basis;
    private final double coupon;
    private final Date today = new DateTS(new Date()).getDate();
    private final Date lastPay;
    private final Date nextPay;
    private final Date maturity;

    public BondCalculator(Markets.Instrument instrument) {
        type = instrument.getBondCouponType() == 0 ? BondType.DISCOUNT : BondType.COUPON;
        basis = BasisType.getType(instrument.getBondBasis());
        coupon = instrument.getBondCouponTax();
        lastPay = new DateTS(instrument.getBondLastPayDate()).getDate();
        nextPay = new DateTS(instrument.getBondNextPayDate()).getDate();
        maturity = new DateTS(instrument.getBondClearDate()).getDate();
    }

    public static boolean isLeapYear() {
        GregorianCalendar calendar = new GregorianCalendar();
        return calendar.isLeapYear(calendar.get(GregorianCalendar.YEAR));
    }

    public CalcResult calcBondPrice(double yield) {
        return new CalcResult(price(yield), 0, 1);
    }

    /**
     * Bisection on the yield, since the price falls as the yield grows. Null when the price lies
     * outside what yields from -99 % to 10000 % give.
     */
    public CalcResult calcBondYield(double price) {
        double low = MIN_YIELD;
        double high = MAX_YIELD;
        if (price > price(low) || price < price(high)) {
            return null;
        }
        int iterations = 0;
        double yield = (low + high) / 2;
        while (iterations++ < MAX_ITERATIONS && Math.abs(price(yield) - price) > 1e-9) {
            if (price(yield) > price) {
                low = yield;
            } else {
                high = yield;
            }
            yield = (low + high) / 2;
        }
        return new CalcResult(yield, Math.abs(price(yield) - price), iterations);
    }

    private double price(double yield) {
        double year = yearDays();
        if (type == BondType.DISCOUNT) {
            return 100 / (1 + yield / 100 * days(today, maturity) / year);
        }
        double period = days(lastPay, nextPay);
        int perYear = Math.max(1, (int) Math.round(year / period));
        int coupons = 1 + (int) Math.round(days(nextPay, maturity) / period);
        double payment = coupon / perYear;
        // w: the part of the current period still to run until the next coupon
        double w = days(today, nextPay) / period;
        double discount = 1 / (1 + yield / 100 / perYear);
        double dirty = 100 * Math.pow(discount, w + coupons - 1);
        for (int k = 0; k < coupons; k++) {
            dirty += payment * Math.pow(discount, w + k);
        }
        return dirty - payment * (1 - w);
    }

    private double yearDays() {
        switch (basis) {
            case TYPE_30_360:
            case TYPE_ACTUAL_360:
                return 360;
            case TYPE_ACTUAL_182_183:
                return isLeapYear() ? 366 : 364;
            case TYPE_ACTUAL_364:
                return 364;
            case TYPE_ACTUAL_ACTUAL:
                return isLeapYear() ? 366 : 365;
            default:
                return 365;
        }
    }

    private double days(Date from, Date to) {
        if (basis != BasisType.TYPE_30_360) {
            return Math.round((to.getTime() - from.getTime()) / 86400000.0);
        }
        GregorianCalendar a = new GregorianCalendar();
        a.setTime(from);
        GregorianCalendar b = new GregorianCalendar();
        b.setTime(to);
        return 360 * (b.get(GregorianCalendar.YEAR) - a.get(GregorianCalendar.YEAR))
                + 30 * (b.get(GregorianCalendar.MONTH) - a.get(GregorianCalendar.MONTH))
                + Math.min(b.get(GregorianCalendar.DAY_OF_MONTH), 30) - Math.min(a.get(GregorianCalendar.DAY_OF_MONTH), 30);
    }
}
