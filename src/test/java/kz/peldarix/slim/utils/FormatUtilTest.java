/*
 * Checks that FormatUtil's parseDouble reads back what format writes, and how round treats halves.
 */
package kz.peldarix.slim.utils;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class FormatUtilTest {

  @Test
  public void parseDoubleReadsBackWhatFormatWrites() {
    // Thousands are separated by spaces, and the value is cut to two decimals: 1234567.891 becomes
    // "1 234 567.89".
    assertEquals("1 234 567.89", FormatUtil.format(1234567.891));
    assertEquals(1234567.89, FormatUtil.parseDouble(FormatUtil.format(1234567.891)), 0);
    assertEquals(-0.5, FormatUtil.parseDouble(FormatUtil.format(Double.valueOf(-0.5))), 0);
    // Surrounding spaces are trimmed, and a comma is accepted as the decimal mark.
    assertEquals(12.5, FormatUtil.parseDouble(" 12,5 "), 0);
  }

  @Test
  public void roundsHalfUpOnTheDecimalDigits() {
    assertEquals(2.0001, FormatUtil.round(2.00005, 4), 0);
    // A half rounds away from zero here: -1.235 becomes -1.24.
    assertEquals(-1.24, FormatUtil.round(-1.235, 2), 0);
    assertEquals("99.1235", FormatUtil.format4(FormatUtil.round(99.12345, 4)));
  }
}
