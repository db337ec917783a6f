/*
 * Checks that each getCalendar call gives a separate Calendar, so changing it leaves the date
 * unchanged. Also checks that compare on getInt values follows date order.
 */
package kz.peldarix.slim.utils.system;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Calendar;

import org.junit.Test;

public class DateTSTest {

  @Test
  public void calendarIsFreshAndOrderIsCalendarOrder() {
    DateTS date = new DateTS("31:12:2014");
    date.getCalendar().add(Calendar.YEAR, 1);
    assertEquals(2014, date.getCalendar().get(Calendar.YEAR));
    assertTrue(DateTS.compare(date.getInt(), new DateTS("01:01:2015").getInt()) < 0);
  }
}
