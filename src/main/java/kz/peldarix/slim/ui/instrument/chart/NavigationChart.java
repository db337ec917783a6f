/*
 * Draws a small price chart with a movable window (the handler) over its date axis, and tells
 * listeners the window's start and end dates whenever it changes. The window is kept both as pixel
 * offsets inside the data area (handlerLowerX/UpperX) and as dates (handlerFrom/To), and each
 * change derives one pair from the other through getDateOnAxis and getValueOnAxis. The mouse
 * adapter runs a small state machine: pressing a grip starts a resize, pressing inside the window
 * starts a drag, and releasing ends either one. Releasing after a resize calls checkZoomLevel,
 * which switches the axis between the full data span (YEAR) and a narrower span around the window
 * (MONTH). In MONTH mode, dragging close to an edge starts a background Slider thread that shifts
 * both the window and the axis in steps that grow as the window nears the edge.
 */
package kz.peldarix.slim.ui.instrument.chart;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.SwingUtilities;

import kz.peldarix.slim.proto.Markets;
import kz.peldarix.slim.resource.Resource;
import org.jfree.chart.StandardChartTheme;
import kz.peldarix.slim.utils.system.DateTS;

import net.miginfocom.swing.MigLayout;

import org.apache.log4j.Logger;
import org.jfree.chart.ChartPanel;
import org.jfree.chart.JFreeChart;
import org.jfree.chart.axis.AxisLocation;
import org.jfree.chart.axis.DateAxis;
import org.jfree.chart.axis.DateTickMarkPosition;
import org.jfree.chart.axis.NumberAxis;
import org.jfree.chart.plot.XYPlot;
import org.jfree.chart.renderer.xy.StandardXYItemRenderer;
import org.jfree.chart.renderer.xy.XYItemRenderer;
import org.jfree.data.time.DateRange;
import org.jfree.data.xy.XYDataset;
import org.jfree.ui.RectangleEdge;

/**
 * Navigation chart.
 */
public class NavigationChart extends ChartPanel {
	public static final Logger log = Logger.getLogger(NavigationChart.class);
	
	/**
	 * Size bounds used both as the ChartPanel draw limits and as the component's minimum and
	 * maximum size.
	 */
	public static final int MIN_WIDTH = 100;
	public static final int MIN_HEIGHT = 50;
	public static final int MAX_WIDTH = 1920;
	public static final int MAX_HEIGHT = 1080;
	
	/**
	 * Pixel offsets of the window edges, measured from the left of the data area rather than from
	 * the component; postInit replaces these starting values.
	 */
	private int handlerLowerX = 15;
	private int handlerUpperX = 115;

	/**
	 * Color for drawing non selected area.
	 */
	public static final Color unfocusColor = new Color(255, 255, 255, 110);
	
	/**
	 * Set by mousePressed and reset by mouseReleased; it decides what mouseDragged does.
	 */
	private ControlState moveState = ControlState.NONE;
	/**
	 * Only meaningful while moveState is RESIZING.
	 */
	private ResizedSide resizedSide = ResizedSide.NONE;
	
	public static enum ControlState {
		NONE, RESIZING, DRAGGING;
	}
	
	/**
	 * Resized side of handler.
	 */
	public static enum ResizedSide {
		NONE, LEFT, RIGHT
	}
	
	/**
	 * Chart listeners.
	 */
	private List<Listener> listeners = new ArrayList<Listener>();
	
	/**
	 * Each gripper remembers where it was last painted, so hit tests on it fail until the first
	 * paint.
	 */
	private Gripper leftGrip = new Gripper();
	private Gripper rightGrip = new Gripper();
	
	/** Previous point when dragging mouse. */
	private Double dragPrevPoint;
	
	/**
	 * Stays false until the first componentResized has run postInit.
	 */
	private boolean initialized = false;
	
	/**
	 * Smallest pixel gap a resize leaves between the two edges.
	 */
	public static final float MIN_SCROLL_WIDTH = 10;
	
	/**
	 * Period that shows the full data span; auto-sliding happens only when period is something
	 * else.
	 */
	public static final TimePeriod MAX_PERIOD = TimePeriod.YEAR;
	
	/**
	 * Current period (either {@link TimePeriod#MONTH} or {@link TimePeriod#YEAR}.
	 */
	private TimePeriod period = MAX_PERIOD;

	/**
	 * Min date of interval.
	 */
	private Date minDate;

	/**
	 * Max date of interval.
	 */
	private Date maxDate;
	
	/**
	 * Lower date of handler interval.
	 */
	private Date handlerFrom;

	/**
	 * Upper date of handler interval.
	 */
	private Date handlerTo;
	
	/**
	 * Assigned in the constructor after super returns, which is why paintComponent checks it for
	 * null.
	 */
	private final Slider slider;
	
	/**
	 * Construct NavigationChart.
	 */
	public NavigationChart(List<Markets.Chart> items) {
		// Starts in YEAR mode, showing the full data span.
		this(items, TimePeriod.YEAR);
	}
	
	/**
	 * Construct NavigationChart.
	 * @param items chart data
	 * @param startPeriod start period
	 */
	public NavigationChart(List<Markets.Chart> items, final TimePeriod startPeriod) {
		// The dataset is always built with MONTH; startPeriod only affects the axis range chosen
		// later in postInit.
		super(createChart(items, TimePeriod.MONTH), 680, 50, MIN_WIDTH, MIN_HEIGHT, MAX_WIDTH, MAX_HEIGHT, false, false, false, false, false, false);

		// With ChartPanel zooming off, mouse drags go only to the adapter below.
		setDomainZoomable(false);
		setRangeZoomable(false);
		setVerticalAxisTrace(false);
		
		setLayout(new MigLayout("", "grow, fill", ""));

		// items must not be empty, and the first and last entries are taken as the earliest and
		// latest points.
		Markets.Chart first = items.get(0);
		Markets.Chart last = items.get(items.size() - 1);
		
		// set data boundaries
		minDate = new DateTS((int) first.getTime()).getDate();
		maxDate = new DateTS((int) last.getTime()).getDate();
	
		slider = new Slider(new Slider.Listener() {
			@Override
			public void onSliderMoved(final Date sliderStartDate, final Date sliderEndDate, final Date rangeStartDate, final Date rangeEndDate) {
				// Once the slid axis range would leave the data bounds, sliding stops and this
				// step is dropped, so the axis never scrolls past the data.
				if (rangeStartDate.before(minDate) || rangeEndDate.after(maxDate)) {
					slider.stop();
					return;
				}
				
				// onSliderMoved runs on the slider's own thread, so the axis change and repaint
				// are posted to the event dispatch thread. The handler keeps the dates it now
				// covers, which listeners get below.
				SwingUtilities.invokeLater(new Runnable() {
					@Override
					public void run() {
						changeDateRange(rangeStartDate, rangeEndDate);
						handlerFrom = sliderStartDate;
						handlerTo = sliderEndDate;
						repaint();
					}
				});
				// Listeners are called directly on the slider thread here, not through
				// invokeLater.
				fireRangeChanged(sliderStartDate, sliderEndDate);
			}

			@Override
			public void onSlideStoped() {
				// Slider.run clears running before this call, so the repaint draws the frame in
				// its idle color again.
				repaint();
			}
		});
		
		setMinimumSize(new Dimension(MIN_WIDTH, MIN_HEIGHT));
		setMaximumSize(new Dimension(MAX_WIDTH, MAX_HEIGHT));
		
		MouseAdapter mouseAdapter = new MouseAdapter() {
			public void mousePressed(MouseEvent e) {
				// Grips are tested before the window body; the body rectangle also leaves 6 pixels
				// free at each end for them.
				if (leftGrip.isUnderMouse(e.getPoint())) {
					moveState = ControlState.RESIZING;
					resizedSide = ResizedSide.LEFT;
					leftGrip.setPressed(true);
					repaint();
				} else if (rightGrip.isUnderMouse(e.getPoint())) {
					moveState = ControlState.RESIZING;
					resizedSide = ResizedSide.RIGHT;
					rightGrip.setPressed(true);
					repaint();
				} else if (isIntervalUnderPoint(e.getPoint())) {
					moveState = ControlState.DRAGGING;
					// Stored in data-area coordinates, clamped to the area, so later drags measure
					// their shift from this point.
					dragPrevPoint = getPointInDataArea(e.getPoint()).getX();
				}
			}

			public void mouseDragged(MouseEvent e) {
				if (moveState == ControlState.RESIZING) {
					double xPos = getPointInDataArea(e.getPoint()).getX();
					if  (resizedSide == ResizedSide.LEFT) {
						// Keeps the left edge at least MIN_SCROLL_WIDTH left of the right edge;
						// with upper 115 and the mouse at 110, xPos becomes 105.
						if (handlerUpperX - xPos < MIN_SCROLL_WIDTH) {
							xPos = handlerUpperX - MIN_SCROLL_WIDTH;
						}

						// Only the window changes while resizing; the axis range is updated on
						// release by checkZoomLevel.
						handlerLowerX = (int) Math.round(xPos);
						handlerFrom = getDateOnAxis(handlerLowerX);
						
					} else if (resizedSide == ResizedSide.RIGHT) {
						if (xPos - handlerLowerX < MIN_SCROLL_WIDTH) {
							xPos = handlerLowerX + MIN_SCROLL_WIDTH;
						}

						handlerUpperX = (int) Math.round(xPos);
						handlerTo = getDateOnAxis(handlerUpperX);
					}
					repaint();

				} else if (moveState == ControlState.DRAGGING) {
					double dragPoint = getPointInDataArea(e.getPoint()).getX();
					// Example: previous x 50 and mouse x 58 give a shift of 8; shiftHandlerPos
					// then moves dragPrevPoint by the amount it actually applied.
					int shift = (int) Math.round(dragPoint - dragPrevPoint);
					
					shiftHandlerPos(shift);
					// While the slider runs, its own events notify listeners, so this one is
					// skipped.
					if (!slider.isRunning()) {
						fireRangeChanged(getDateOnAxis(handlerLowerX), getDateOnAxis(handlerUpperX));
					}
					
					if (period != MAX_PERIOD) {
						double width = getScreenDataArea().getWidth();
						if (width == 0) return;
						
						// A handler at the edge counts as one pixel from it, which keeps the speed
						// below finite.
						double slide;
						if (shift < 0) {
							// slide is the share of the width left free on the side being dragged
							// toward; at width 400 and lower edge 40, slide is 0.1, below 0.25, so
							// speed is -2.5.
							slide = Math.max(handlerLowerX, 1) / width;
						} else {
							slide = Math.max(width - handlerUpperX, 1) / width;
						}
						double firePoint = 0.25;
						if (slide < firePoint) {
							// Speed grows as the free gap shrinks; Slider squares it, so -2.5
							// moves 6.25 weeks back every step.
							double speed = (firePoint / slide) * Math.signum(shift);
							if (!slider.isRunning()) {
								DateAxis axis = (DateAxis) getChart().getXYPlot().getDomainAxis();
								// The slider is seeded with the current window and axis dates and
								// tracks them itself after that.
								slider.start(speed, getDateOnAxis(handlerLowerX), getDateOnAxis(handlerUpperX), axis.getMinimumDate(), axis.getMaximumDate());
							} else {
								slider.setSpeed(speed);
							}
						} else if (slider.isRunning()) {
							// Dragging back out of the edge zone stops the slide.
							slider.stop();
						}
					}
					
					repaint();
				}
			}

			public void mouseReleased(MouseEvent e) {
				// Clears the pressed grips, lets checkZoomLevel change the axis and recompute
				// pixel positions, then notifies with dates read from those new positions.
				if (moveState == ControlState.RESIZING) {
					moveState = ControlState.NONE;
					resizedSide = ResizedSide.NONE;
					if (leftGrip.isPressed()) {
						leftGrip.setPressed(false);
					}
					if (rightGrip.isPressed()) {
						rightGrip.setPressed(false);
					}
					checkZoomLevel();
					repaint();
					fireRangeChanged(getDateOnAxis(handlerLowerX), getDateOnAxis(handlerUpperX));
					
				} else if (moveState == ControlState.DRAGGING) {
					moveState = ControlState.NONE;
					dragPrevPoint = null;
					// The slider thread notices the stop only after its current sleep, so one more
					// step may arrive.
					if (slider.isRunning()) {
						slider.stop();
					}
				}
			}
			
			// Resize cursor over a grip, hand cursor inside the window, default cursor elsewhere;
			// the type checks avoid setting the same cursor on every move.
			public void mouseMoved(MouseEvent e) {
				if (leftGrip.isUnderMouse(e.getPoint()) || rightGrip.isUnderMouse(e.getPoint())) {
					if (getCursor().getType() != Cursor.W_RESIZE_CURSOR) {
						setCursor(Cursor.getPredefinedCursor(Cursor.W_RESIZE_CURSOR));
					}
				} else if (isIntervalUnderPoint(e.getPoint())) {
					if (getCursor().getType() != Cursor.HAND_CURSOR) {
						setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
					}
				} else {
					if (getCursor().getType() != Cursor.DEFAULT_CURSOR) {
						setCursor(Cursor.getDefaultCursor());
					}
				}
			}
		};
		addMouseListener(mouseAdapter);
		addMouseMotionListener(mouseAdapter);
		
		// initialize chart when it becomes visible
		addComponentListener(new ComponentAdapter() {
			// The first resize does the setup, since pixel positions need a laid-out data area;
			// later resizes keep the dates and recompute pixels from them.
			public void componentResized(ComponentEvent e) {
				if (!initialized) {
					postInit(startPeriod);
				} else {
					handlerLowerX = (int) getValueOnAxis(handlerFrom);
					handlerUpperX = (int) getValueOnAxis(handlerTo);
					repaint();
				}
			}
		});
	}
	
	/**
	 * Post component initialization.
	 * @param period 
	 */
	private void postInit(TimePeriod period) {
		// period decides whether auto-sliding is possible and which branch checkZoomLevel takes.
		this.period = period;
		DateAxis dateAxis = (DateAxis) getChart().getXYPlot().getDomainAxis();
		System.out.println("dateAxis = " + dateAxis);
		// The window ends at the last data date and reaches back one period; for MONTH that is 30
		// days.
		Date startZoom = new Date(maxDate.getTime() - period.getTimeMilis());
		
		// for month period show one more year before the zoom start
		if (period == TimePeriod.MONTH) {
			// In MONTH mode the axis starts 360 days (one YEAR) before the window's start, so
			// there is room to the left for dragging.
			Date startInterval = new Date(startZoom.getTime() - TimePeriod.YEAR.getTimeMilis()); 
			dateAxis.setRange(startInterval, maxDate);
		} else if (maxDate.after(minDate)) {
			dateAxis.setRange(minDate, maxDate);
		}
		
		// getValueOnAxis reads the data area recorded by the panel's last draw and clamps the
		// result to its width.
		handlerLowerX = (int) getValueOnAxis(startZoom);
		handlerUpperX = (int) getValueOnAxis(maxDate);
		
		handlerFrom = startZoom;
		handlerTo = maxDate;
		
		repaint();
		// Listeners get dates converted back from the rounded pixels, so they can differ from
		// startZoom and maxDate by up to one pixel's worth of time.
		fireRangeChanged(getDateOnAxis(handlerLowerX), getDateOnAxis(handlerUpperX));
		
		initialized = true;
		log.debug("Chart initialized.");
	}
	
	/**
	 * Change Date axis range according to current handler range.
	 */
	private void checkZoomLevel() {
		// A window shorter than YEAR (360 days) switches to MONTH mode, with the axis padded by a
		// year on each side of the window; anything longer switches back to the full span.
		long milis = handlerTo.getTime() - handlerFrom.getTime();

		if (milis < TimePeriod.YEAR.getTimeMilis()) {
			if (period != TimePeriod.MONTH) {
				// decrease range
				period = TimePeriod.MONTH;
				
				Date newLower = new Date(handlerFrom.getTime() - TimePeriod.YEAR.getTimeMilis()); 
				Date newUpper = new Date(handlerTo.getTime() + TimePeriod.YEAR.getTimeMilis());
				changeDateRange(newLower, newUpper);
				// The window dates stay the same, and their pixel positions are recomputed on the
				// new axis.
				changeHandlerRange(handlerFrom, handlerTo);
			}

		} else if (period != TimePeriod.YEAR) {
			period = TimePeriod.YEAR;
			
			changeDateRange(minDate, maxDate);
			changeHandlerRange(handlerFrom, handlerTo);
		}
	}

	/**
	 * Shift handler position.
	 * @param shift 
	 */
	private void shiftHandlerPos(double shift) {
		// Limits the shift so the window stays inside the data area; with the lower edge at 5, a
		// shift of -12 becomes -5.
		int width = (int) Math.round(getScreenDataArea().getWidth());
		// left hit
		if (handlerLowerX + shift < 0) {
			shift = - handlerLowerX;
		}
		// right hit
		if (handlerUpperX + shift > width) {
			shift = width - handlerUpperX;
		}
		
		changeHandlerRange(handlerLowerX + shift, handlerUpperX + shift);
		// Moves the reference point only by the shift actually applied, so any part of the
		// movement cut off by the limit is not carried into the next drag.
		dragPrevPoint += shift;
	}
	
	/**
	 * Return translated point into data area;
	 * @param point 
	 * @return 
	 */
	private Point2D getPointInDataArea(Point2D point) {
		// Converts a component point to data-area coordinates, clamping both axes to the area's
		// bounds.
		Rectangle2D area = getScreenDataArea();
		double x = point.getX() - area.getMinX();
		double y = point.getY() - area.getMinY();
		
		// if we are slightly to the left (or to the right) consider it as a click in the first (last) point
		if (x < 0) x = 0;
		if (x > area.getWidth()) x = area.getWidth();
		
		if (y < 0) y = 0;
		if (y > area.getHeight()) y = area.getHeight();

		return new Point2D.Double(x, y);
	}

	private boolean isIntervalUnderPoint(Point p) {
		Rectangle2D area = getScreenDataArea();
		
		int minX = (int) Math.round(area.getMinX());
		int minY = (int) Math.round(area.getMinY());
		int height = (int) Math.round(area.getHeight());
		int interval = handlerUpperX - handlerLowerX;
		
		int grip = 6;
		// Leaves 6 pixels at each end for the grips; a window narrower than 12 pixels gets a
		// negative width and matches no point.
		Rectangle interv = new Rectangle(minX + handlerLowerX + grip, minY, interval - 2 * grip, height);
		
		return interv.contains(p);
	}
	
	/**
	 * Add listener to this chart.
	 * @param l 
	 */
	public void addListener(Listener l) {
		listeners.add(l);
	}
	
	/**
	 * Fire range changed event.
	 * @param fromDate
	 * @param toDate
	 */
	public void fireRangeChanged(Date fromDate, Date toDate) {
		// Listeners run on the caller's thread: the event thread for mouse and setup calls, or the
		// slider thread.
		for (Listener l : listeners) {
			l.onRangeChanged(fromDate, toDate);
		}
	}
	
	/**
	 * Frame color used while the slider is running.
	 */
	public static final Color ACTIVE_SLIDER = new Color(0xFF, 0xF8, 0xDC);
	
	/*
	 * (non-Javadoc)
	 * @see org.jfree.chart.ChartPanel#paintComponent(java.awt.Graphics)
	 */
	@Override
	public void paintComponent(Graphics g) {
		// The chart is painted first, and the window overlay is drawn over it.
		super.paintComponent(g);
		
		Graphics2D g2 = (Graphics2D) g.create();
		g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		
		Rectangle2D area = getScreenDataArea();
		int minX = (int) Math.round(area.getMinX());
		int minY = (int) Math.round(area.getMinY());
		int width = (int) Math.round(area.getWidth());
		int height = (int) Math.round(area.getHeight());

		// draw left hidden part and slider frame
		g2.setPaint(unfocusColor);
		// The translucent fill dims the part left of the window; all x offsets are shifted by the
		// data area's left edge.
		g2.fillRect(minX, minY, handlerLowerX, height);
		
		g2.setPaint(slider != null && slider.isRunning() ? ACTIVE_SLIDER : Color.LIGHT_GRAY);
		// The height is reduced by 1 so the frame's bottom edge stays inside the area.
		g2.drawRect(minX + handlerLowerX, minY, handlerUpperX - handlerLowerX, height - 1);

		// draw left gripper
		leftGrip.draw(g2, minX + handlerLowerX - 4, (height - 8) / 2);

		// draw right hidden part
		g2.setPaint(unfocusColor);
		g2.fillRect(minX + handlerUpperX, minY, width - handlerUpperX, height);
		
		// Drawn after the right fill so the fill does not cover it; draw also records the grip's
		// position for hit tests.
		rightGrip.draw(g2, minX + handlerUpperX - 4, (height - 8) / 2);
		g2.dispose();
	}
	
	/**
	 * Return date point on chart axis.
	 * @param value - value on screen
	 * @return 
	 */
	private Date getDateOnAxis(double value) {
		// Removes the panel's left inset and scale factor, then maps the result through the axis
		// using the data area from the last draw.
		value = (value - getInsets().left) / getScaleX();
		
		DateAxis axis = (DateAxis) getChart().getXYPlot().getDomainAxis();
		Rectangle2D area = getChartRenderingInfo().getPlotInfo().getDataArea();
		RectangleEdge edge = getChart().getXYPlot().getDomainAxisEdge();
		
		long time = (long) axis.java2DToValue(value, area, edge);
		return new Date(time);
	}
	
	/**
	 * The inverse of getDateOnAxis; dates outside the axis are pinned to 0 or to the area's width.
	 */
	private double getValueOnAxis(Date date) {
		DateAxis axis = (DateAxis) getChart().getXYPlot().getDomainAxis();
		Rectangle2D area = getChartRenderingInfo().getPlotInfo().getDataArea();
		RectangleEdge edge = getChart().getXYPlot().getDomainAxisEdge();
		
		double val = axis.valueToJava2D(date.getTime(), area, edge);
		
		if (val < 0) {
			val = 0.0f;
		}
		if (val > area.getWidth()) {
			val = area.getWidth();
		}
		
		return val;
	}
	
	/**
	 * Chart listener.
	 */
	public interface Listener {
		/**
		 * Range changed.
		 * @param fromDate 
		 * @param toDate 
		 */
		void onRangeChanged(Date fromDate, Date toDate);
	}
	
	/**
	 * Gripper control.
	 */
	public static class Gripper {
		/**
		 * Icons are loaded once for the class; draw needs them to be ImageIcon instances.
		 */
		public static final Icon GRIPPER = Resource.getIcon("gripper2.png");
		public static final Icon GRIPPER_PRESSED = Resource.getIcon("gripper2_pressed.png");
		public static final int WIDTH = 9;
		public static final int HEIGHT = 16;
		
		private int x;
		private int y;
		
		private boolean drawn = false;
		
		private boolean pressed = false;
		
		/**
		 * Draw gripper on graphics.
		 */
		protected void draw(Graphics2D g2, int x, int y) {
			Image image = pressed ? ((ImageIcon) GRIPPER_PRESSED).getImage() : ((ImageIcon) GRIPPER).getImage();
			g2.drawImage(image, x, y, WIDTH, HEIGHT, null);
			// The stored coordinates are the ones isUnderMouse tests against.
			this.x = x;
			this.y = y;
			drawn = true;
		}
		
		/**
		 * Check is gripper under mouse cursor.
		 * @param p
		 * @return
		 */
		public boolean isUnderMouse(Point p) {
			// Returns false until the first draw, when no position is known yet.
			return drawn && new Rectangle(x, y, WIDTH, HEIGHT).contains(p.getX(), p.getY());
		}

		/**
		 * Check is pressed.
		 * @return true if pressed.
		 */
		public boolean isPressed() {
			return pressed;
		}
		
		/**
		 * Set pressed / unpressed.
		 * @param pressed
		 */
		public void setPressed(boolean pressed) {
			this.pressed = pressed;
		}
	}

	/**
	 * Shift chart range.
	 * @param shift milis
	 */
	public void shiftHandler(long shift) {
		// Shifts the window by a number of milliseconds, keeping its length and clamping it to the
		// data bounds; if the result would leave the current axis range, the axis is shifted by
		// the same amount instead.
		Date newFrom = new Date(handlerFrom.getTime() + shift);
		Date newTo = new Date(handlerTo.getTime() + shift);
		
		long diff = handlerTo.getTime() - handlerFrom.getTime();
		
		if (newFrom.before(minDate)) {
			newFrom = minDate;
			newTo = new Date(minDate.getTime() + diff);
		} else if (newTo.after(maxDate)) {
			newFrom = new Date(maxDate.getTime() - diff);
			newTo = maxDate;
		}

		Date lr = getDateRange().getLowerDate();
		Date ur = getDateRange().getUpperDate();
		
		if (newFrom.before(lr) || newTo.after(ur)) {
			changeDateRange(new Date(lr.getTime() + shift), new Date(ur.getTime() + shift));
		} else {
			changeHandlerRange(newFrom, newTo);
		}

		repaint();
	}

	/**
	 * Current range of the date axis.
	 */
	private DateRange getDateRange() {
		XYPlot plot = getChart().getXYPlot();
		return (DateRange) plot.getDomainAxis().getRange();
	}

	/**
	 * Set current date range (data interval).
	 * @param from 
	 * @param to 
	 */
	private void changeDateRange(Date from, Date to) {
		// Only checked when assertions are enabled.
		assert (from != null && to != null && from.before(to));
		
		// Slides the requested range back inside the data bounds and keeps its length: with data
		// starting at 100, a request of 80..180 becomes 100..200.
		if (from.before(minDate)) {
			long diff = to.getTime() - from.getTime();
			from = minDate;
			to = new Date(minDate.getTime() + diff);
		} else if (to.after(maxDate)) {
			long diff = to.getTime() - from.getTime();
			from = new Date(maxDate.getTime() - diff);
			to = maxDate;
		}
		
		DateAxis axis = (DateAxis) getChart().getXYPlot().getDomainAxis();
		axis.setRange(from, to);
	}
	
	/**
	 * Set handler range.
	 * @param from 
	 * @param to 
	 */
	private void changeHandlerRange(Date from, Date to) {
		// The dates are kept exactly, and the pixel edges are derived from them.
		handlerFrom = from;
		handlerTo = to;
		handlerLowerX = (int) getValueOnAxis(from);
		handlerUpperX = (int) getValueOnAxis(to);
	}
	
	/**
	 * The pixel edges are truncated, while the dates come from the untruncated values.
	 */
	private void changeHandlerRange(double lower, double upper) {
		handlerLowerX = (int) lower;
		handlerUpperX = (int) upper;
		handlerFrom = getDateOnAxis(lower);
		handlerTo = getDateOnAxis(upper);
	}
	
	/**
	 * Sleep for a specified period of time.
	 * @param milis time in milis
	 */
	public static void sleep(long milis) {
		// An interruption is printed and swallowed, so the sleep can end early.
		try {
			Thread.sleep(milis);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}

	/*
	 * Slider for moving interval without user intervention.
	 */
	private static class Slider implements Runnable {
		/**
		 * stop ends the loop in run; running stays true until that loop has exited, so isRunning
		 * still reports true for one more step after stop.
		 */
		private boolean running = false;
		private boolean stop = true;
		
		private double speed;
		private long sliderStart;
		private long sliderEnd;
		private long rangeStart;
		private long rangeEnd;
		
		private final Listener listener;

		/**
		 * Delay between steps in milliseconds.
		 */
		public static final long SLEEP_MILIS = 100;
		
		/**
		 * Listener of slider events.
		 */
		private interface Listener {
			/**
			 * Slider moved to new point in time.
			 * @param sliderStartDate slider interval start date
			 * @param sliderEndDate slider interval end date
			 * @param rangeStartDate chart interval start date
			 * @param rangeEndDate chart interval end date
			 */
			void onSliderMoved(Date sliderStartDate, Date sliderEndDate, Date rangeStartDate, Date rangeEndDate);
			
			/**
			 * Called when slide interval has been stopped.
			 */
			void onSlideStoped();
		}
		
		private Slider(Listener listener) {
			assert (listener != null);
			
			this.listener = listener;
		}
		
		/**
		 * @see java.lang.Runnable#run()
		 */
		public void run() {
			// Each step moves the window and the axis range by the same amount and reports new
			// Date objects.
			while (!stop) {
				sleep(SLEEP_MILIS);

				// Squares the speed and keeps its sign: a speed of 2.5 gives 6.25, and 6.25 weeks
				// are then added each step.
				double sp = speed * speed * Math.signum(speed);
				long shift = (long) (sp * TimePeriod.WEEK.getTimeMilis());
				
				sliderStart += shift;
				sliderEnd += shift;
				rangeStart += shift;
				rangeEnd += shift;

				listener.onSliderMoved(new Date(sliderStart), new Date(sliderEnd), new Date(rangeStart), new Date(rangeEnd));
			}
			running = false;
			listener.onSlideStoped();
		}

		/**
		 * Start slider.
		 * @param speed
		 * @param sliderStartDate
		 * @param sliderEndDate
		 * @param rangeStartDate
		 * @param rangeEndDate
		 */
		public synchronized void start(double speed, Date sliderStartDate, Date sliderEndDate, Date rangeStartDate, Date rangeEndDate) {
			// start needs a slider that is not running and a window with its start before its end.
			assert (!running && sliderStartDate != null && sliderEndDate != null && sliderStartDate.before(sliderEndDate));
			
			this.speed = speed;
			this.sliderStart = sliderStartDate.getTime();
			this.sliderEnd = sliderEndDate.getTime();
			this.rangeStart = rangeStartDate.getTime();
			this.rangeEnd = rangeEndDate.getTime();
			
			running = true;
			stop = false;
			// Each start runs the loop on a new thread.
			new Thread(this).start();
		}
		
		/**
		 * Set current slide.
		 * @param slide
		 */
		public synchronized void setSpeed(double slide) {
			this.speed = slide;
		}

		/**
		 * Check running state of slider.
		 * @return true if running, false otherwise
		 */
		public boolean isRunning() {
			return running;
		}

		/**
		 * Stop slide.
		 */
		public synchronized void stop() {
			// The loop checks the flag after its current sleep, then calls onSlideStoped.
			this.stop = true;
		}
	}
	
	/**
	 * Create chart for navigation.
	 * @param values
	 * @param period
	 * @return
	 */
	private static JFreeChart createChart(List<Markets.Chart> values, TimePeriod period) {
		// The dataset is built from all items at the given period.
		XYDataset dataset = new TimePeriodOHLCDataset("nav", values, period);
		DateAxis dateAxis = new DateAxis();
		dateAxis.setTickMarkPosition(DateTickMarkPosition.START);
		
		NumberAxis rangeAxis = new NumberAxis();
		// The price axis does not have to include zero, so the line can fill the chart's height.
		rangeAxis.setAutoRangeIncludesZero(false);
		
		XYItemRenderer renderer = new StandardXYItemRenderer();
		
		XYPlot plot = new XYPlot(dataset, dateAxis, rangeAxis, renderer);
		plot.setRangeAxisLocation(AxisLocation.BOTTOM_OR_RIGHT);
		plot.setRangeGridlinesVisible(false);
		
		// The chart is built with no title and no legend, and the theme is applied only after the
		// plot is complete.
		JFreeChart chart = new JFreeChart(null, null, plot, false);
		org.jfree.chart.ChartTheme theme = StandardChartTheme.createDarknessTheme();
		theme.apply(chart);
		
		return chart;
	}
}
