/*
 * Callback through which a date chooser reports that a date was picked.
 */
package com.toedter.calendar;

public interface CalendarListener {
	public void onDateChoosed();
}
