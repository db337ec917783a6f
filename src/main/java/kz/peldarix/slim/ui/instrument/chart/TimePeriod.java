package kz.peldarix.slim.ui.instrument.chart;

/**
 * Allowed periods of time.
 */
public enum TimePeriod {
	YEAR, MONTH, WEEK, DAY, HOUR;

	/**
	 * Calendar-free lengths: a month is always 30 days and a year 12 such months, 31,104,000
	 * seconds.
	 */
	public static final long SECS_IN_HOUR = 60 * 60;
	public static final long SECS_IN_DAY = SECS_IN_HOUR * 24;
	public static final long SECS_IN_WEEK = SECS_IN_DAY * 7;
	public static final long SECS_IN_MONTH = SECS_IN_DAY * 30;
	public static final long SECS_IN_YEAR = SECS_IN_MONTH * 12;

	/**
	 * @return time in seconds for this period
	 * @see #getTimeSecs(kz.peldarix.slim.ui.instrument.chart.TimePeriod)
	 */
	public long getTimeSecs() {
		return getTimeSecs(this);
	}

	/**
	 * @return time in milis for this period
	 * @see #getTimeMilis(kz.peldarix.slim.ui.instrument.chart.TimePeriod)
	 */
	public long getTimeMilis() {
		return getTimeMilis(this);
	}

	/**
	 * Return number of seconds in period.
	 * @param period period of time
	 * @return seconds
	 */
	public static long getTimeSecs(TimePeriod period) {
		switch (period) {
		case YEAR:
			return SECS_IN_YEAR;
		case MONTH:
			return SECS_IN_MONTH;
		case WEEK:
			return SECS_IN_WEEK;
		case DAY:
			return SECS_IN_DAY;
		case HOUR:
			return SECS_IN_HOUR;
		default:
			return 0;
		}
	}
	
	/**
	 * Return number of milis in period.
	 * @param period period of time
	 * @return time in milis
	 */
	public static long getTimeMilis(TimePeriod period) {
		// For example, YEAR gives 31,104,000,000 ms.
		return getTimeSecs(period) * 1000;
	}
}
