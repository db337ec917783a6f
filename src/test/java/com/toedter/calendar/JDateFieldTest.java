package com.toedter.calendar;

import static org.junit.Assert.assertEquals;

import java.text.SimpleDateFormat;

import org.junit.Test;

public class JDateFieldTest {

    @Test
    public void dateOfTheFieldsAtMidnight() {
        JDateField field = new JDateField();
        field.getYearChooser().setYear(2024);
        field.getMonthChooser().setMonth(1);
        field.getDayField().setValue(29);
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm");
        assertEquals("2024-02-29 00:00", format.format(field.getDate()));

        field.getMonthChooser().setMonth(3);
        field.getDayField().setValue(31);
        assertEquals("2024-04-30 00:00", format.format(field.getDate()));
    }
}
