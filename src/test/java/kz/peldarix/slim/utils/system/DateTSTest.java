package kz.peldarix.slim.utils.system;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

import org.junit.Test;

public class DateTSTest {

  @Test
  public void everyConstructorPacksYearMonthDay() {
    Date afternoon = new GregorianCalendar(2014, Calendar.DECEMBER, 25, 15, 30).getTime();
    int packed = (2014 << 16) | (12 << 8) | 25;
    assertEquals(Integer.valueOf(packed), new DateTS(afternoon).getInt());
    assertEquals(Integer.valueOf(packed), new DateTS("25:12:2014").getInt());
    assertEquals(new GregorianCalendar(2014, Calendar.DECEMBER, 25).getTime(), new DateTS(packed).getDate());
  }

  @Test
  public void calendarIsFreshAndOrderIsCalendarOrder() {
    DateTS date = new DateTS("31:12:2014");
    date.getCalendar().add(Calendar.YEAR, 1);
    assertEquals(2014, date.getCalendar().get(Calendar.YEAR));
    assertTrue(DateTS.compare(date.getInt(), new DateTS("01:01:2015").getInt()) < 0);
  }
}
