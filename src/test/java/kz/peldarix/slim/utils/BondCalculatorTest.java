/*
 * Tests that BondCalculator's price and yield calculations undo each other for an instrument with
 * coupon type 0, which the test treats as a discount bond, and one with coupon type 1. Both use
 * the actual/365 basis. Their dates are set relative to the current clock, so the days to each
 * payment stay the same whenever the test runs.
 */
package kz.peldarix.slim.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

import kz.peldarix.slim.proto.Markets;
import kz.peldarix.slim.utils.system.DateTS;

import org.junit.Test;

public class BondCalculatorTest {

  /**
   * The builder takes the basis as an int, so the enum's ordinal is what is passed.
   */
  private static final int ACTUAL_365 = BondCalculator.BasisType.TYPE_ACTUAL_365.ordinal();

  /**
   * Gives the current date moved by amount units of the given Calendar field, in DateTS int form;
   * for example, today(Calendar.YEAR, 3) is three years from now.
   */
  private static int today(int field, int amount) {
    Calendar calendar = new GregorianCalendar();
    calendar.add(field, amount);
    return new DateTS(calendar.getTime()).getInt();
  }

  @Test
  public void discountBondPriceAndYieldAreInverse() {
    BondCalculator calc = new BondCalculator(Markets.Instrument.newBuilder()
        .setBondCouponType(0).setBondBasis(ACTUAL_365).setBondClearDate(today(Calendar.DAY_OF_YEAR, 365)).build());
    // 365 days to the clear date at a yield of 10 gives 100 / 1.1 ≈ 90.909.
    assertEquals(100 / 1.1, calc.calcBondPrice(10).getValue(), 1e-9);
    BondCalculator.CalcResult yield = calc.calcBondYield(100 / 1.1);
    assertEquals(10, yield.getValue(), 1e-6);
    assertTrue(yield.getAccuracy() < 1e-6);
    // No yield is found for a price of 20000, so the result is null.
    assertNull(calc.calcBondYield(20000));
  }

  @Test
  public void couponBondAtItsCouponRateIsAtPar() {
    BondCalculator calc = new BondCalculator(Markets.Instrument.newBuilder()
        .setBondCouponType(1).setBondBasis(ACTUAL_365).setBondCouponTax(10)
        .setBondLastPayDate(new DateTS(new Date()).getInt()).setBondNextPayDate(today(Calendar.MONTH, 6))
        .setBondClearDate(today(Calendar.YEAR, 3)).build());
    // With the last payment today and the next one in six months, a yield of 10 prices this bond
    // at par, 100.
    assertEquals(100, calc.calcBondPrice(10).getValue(), 1e-9);
    double yield = calc.calcBondYield(95).getValue();
    // A price below par, 95, needs a yield above 10, and pricing at that yield gives 95 back.
    assertTrue(yield > 10);
    assertEquals(95, calc.calcBondPrice(yield).getValue(), 1e-6);
  }
}
