package com.toedter.calendar;

import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import javax.swing.JPanel;

import com.toedter.components.JSpinField;

/**
 * A date typed as day, month and year: a day field, a month chooser and a year chooser. It starts
 * at today.
 */
public class JDateField extends JPanel {

	private JSpinField dayField;
	private JMonthChooser monthChooser;
	private JYearChooser yearChooser;

	public JDateField() {
		Calendar today = Calendar.getInstance();
		dayField = new JSpinField(1, 31);
		dayField.setValue(today.get(Calendar.DAY_OF_MONTH));
		monthChooser = new JMonthChooser();
		monthChooser.setLocale(new Locale("ru"));
		yearChooser = new JYearChooser();
		add(dayField);
		add(monthChooser);
		add(yearChooser);
	}

	public JSpinField getDayField() {
		return dayField;
	}

	public JMonthChooser getMonthChooser() {
		return monthChooser;
	}

	public JYearChooser getYearChooser() {
		return yearChooser;
	}

	/**
	 * The chosen day at midnight. A day past the month's end, such as 31 in April, gives the
	 * month's last day.
	 */
	public Date getDate() {
		Calendar cal = Calendar.getInstance();
		cal.clear();
		cal.set(yearChooser.getYear(), monthChooser.getMonth(), 1);
		cal.set(Calendar.DAY_OF_MONTH, Math.min(dayField.getValue(), cal.getActualMaximum(Calendar.DAY_OF_MONTH)));
		return cal.getTime();
	}

	@Override
	public void setEnabled(boolean enabled) {
		super.setEnabled(enabled);
		dayField.setEnabled(enabled);
		monthChooser.setEnabled(enabled);
		yearChooser.setEnabled(enabled);
	}
}
