/*
 * Shows a chart of price bars built from Chart items inside a Swing panel, with a dark theme, the
 * price axis on the right and no zooming. Moving the mouse stores the pointer, repaints, and
 * passes the bar under it to listeners. Dragging pans the date range by the time dragged, keeps it
 * inside the first and last item dates, refits the price axis to the visible highs and lows, and
 * reports the shift to listeners. paintComponent draws on top of the chart: best sell and buy
 * tags, a last-price tag, and either a crosshair with a price tag or an XOR highlight of the
 * hovered bar.
 */
package kz.peldarix.slim.ui.instrument.chart;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.geom.AffineTransform;
import java.awt.geom.GeneralPath;
import java.awt.geom.Rectangle2D;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import kz.peldarix.slim.proto.Markets.Chart;
import org.jfree.chart.StandardChartTheme;
import kz.peldarix.slim.utils.FormatUtil;
import kz.peldarix.slim.utils.system.DateTS;

import net.miginfocom.swing.MigLayout;

import org.apache.log4j.Logger;
import org.jfree.chart.ChartPanel;
import org.jfree.chart.JFreeChart;
import org.jfree.chart.axis.AxisLocation;
import org.jfree.chart.axis.DateAxis;
import org.jfree.chart.axis.DateTickMarkPosition;
import org.jfree.chart.axis.NumberAxis;
import org.jfree.chart.axis.ValueAxis;
import org.jfree.chart.entity.ChartEntity;
import org.jfree.chart.entity.EntityCollection;
import org.jfree.chart.entity.XYItemEntity;
import org.jfree.chart.plot.XYPlot;
import org.jfree.chart.renderer.xy.CandlestickRenderer;
import org.jfree.chart.renderer.xy.HighLowRenderer;
import org.jfree.chart.renderer.xy.StandardXYItemRenderer;
import org.jfree.chart.renderer.xy.XYItemRenderer;
import org.jfree.data.time.DateRange;
import org.jfree.data.xy.DefaultOHLCDataset;
import org.jfree.data.xy.XYDataset;
import org.jfree.ui.RectangleEdge;

public class MainChart extends ChartPanel {
    public static final Logger log = Logger.getLogger(MainChart.class);

    public static final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");

    /**
     * Passed to ChartPanel as the minimum and maximum drawing size and also set as the component's
     * own size limits. Outside these limits ChartPanel scales the drawing, which is why pointer
     * positions are divided by getScaleX below.
     */
    public static final int MIN_WIDTH = 100;
    public static final int MIN_HEIGHT = 100;
    public static final int MAX_WIDTH = 3400;
    public static final int MAX_HEIGHT = 2160;

    public static final Color COLOR_RED = new Color(0xd10000);
    public static final Color COLOR_GREEN = new Color(0x1CBB01);
    public static final Color COLOR_ORANGE = new Color(0x996600);

    public static final Color UP_COLOR = new Color(0x00dd00);
    public static final Color DOWN_COLOR = new Color(0xff0000);

    public static final int MARKER_WIDTH = 37;
    public static final int MARKER_HEGIHT = 12;

    public enum CursorType {CROSS, MOVING_BALL}

    public enum GraphicType {LINE, CANDLE_STICK, HIGH_LOW;}

    /**
     * Grouping period of the dataset now shown; resetPeriod compares against it to skip
     * rebuilding. It stays null until the first resize, update or resetPeriod.
     */
    private TimePeriod period;
    /**
     * Lets postInit run only on the first resize event.
     */
    private boolean initialized = false;
    private boolean showBestPrice = false;
    private boolean showLastPrice = false;

    private List<Chart> items;
    /**
     * Last pointer position in panel pixels; both stay 0 until the first mouse move, which keeps
     * the cursor layer from drawing.
     */
    private int mouseX;
    private int mouseY;

    /**
     * Updated on each drag event as well as on press, so every drag event pans only by the
     * distance since the previous event.
     */
    private int mousePressedX;

    /**
     * Null until setBestPrice is called, and a null price draws no tag.
     */
    private Double bestSellPos;
    private Double bestBuyPos;

    private Double lastPrice;
    /**
     * Price under the pointer from the last paint with the CROSS cursor, unrounded.
     */
    private double pricePoint;

    /**
     * Dates of the first and last items in the list; changeDateRange shifts any requested range to
     * stay within them.
     */
    private Date minDate;
    private Date maxDate;
    
    private Color lastPriceColor;

    private CursorType cursorType = CursorType.CROSS;

    private List<Listener> listeners = new ArrayList<Listener>();

    public MainChart(List<Chart> items) {
        this(items, TimePeriod.MONTH, GraphicType.LINE);
    }

    /**
     * Hovered item last filled in XOR mode by drawCursor.
     */
    private ChartEntity prev = null;


    private TimePeriod startPeriod;

    private GraphicType type;

    public MainChart(List<Chart> items, TimePeriod startPeriod, GraphicType type) {
        // The flags turn off the off-screen buffer, save, print, zoom and tooltips and keep the
        // properties entry. 680 by 420 is the preferred size.
        super(createChart(items, startPeriod, type),
                680, 420, MIN_WIDTH, MIN_HEIGHT, MAX_WIDTH, MAX_HEIGHT,
                false, true, false, false, false, false);

        this.startPeriod = startPeriod;
        this.type = type;

        // Without zoom, a drag is handled only by the panning adapter below.
        this.setDomainZoomable(false);
        this.setRangeZoomable(false);

        this.setLayout(new MigLayout("", "grow, fill", ""));

        this.items = items;
        // With no items, minDate and maxDate stay null and no mouse or resize listeners are added,
        // so the chart is shown but does not react.
        if (items == null || items.size() == 0) return;

        Chart first = items.get(0);
        Chart last = items.get(items.size() - 1);
        // Item times are narrowed to int before DateTS turns them into dates.
        minDate = new DateTS((int) first.getTime()).getDate();
        maxDate = new DateTS((int) last.getTime()).getDate();

        this.setMinimumSize(new Dimension(MIN_WIDTH, MIN_HEIGHT));
        this.setMaximumSize(new Dimension(MAX_WIDTH, MAX_HEIGHT));

        MouseAdapter mouseAdapter = new MouseAdapter() {
            @Override
            public void mouseMoved(MouseEvent e) {
                mouseX = e.getX();
                mouseY = e.getY();
                MainChart.this.repaint();
                MainChart.this.displayData(getEntityAtPoint(MainChart.this.mouseX));
            }

            @Override
            public void mousePressed(MouseEvent e) {
                mousePressedX = e.getX();
            }

            @Override
            public void mouseDragged(MouseEvent e) {
                // The shift is the time distance between the two x positions. If moving from x 200
                // to 220 spans one day on the axis, shift is +1 day and the range moves one day
                // earlier, so the data follows the pointer to the right. Listeners receive -1 day.
                Date from = getDateOnAxis(mousePressedX);
                Date to = getDateOnAxis(e.getX());
                long shift = to.getTime() - from.getTime();

                mousePressedX = e.getX();
                DateRange r = getDateRange();
                Date newFrom = new Date(r.getLowerMillis() - shift);
                Date newTo = new Date(r.getUpperMillis() - shift);
                MainChart.this.changeDateRange(newFrom, newTo);
                fireRangeChanged(-shift);
            }
        };

        this.addMouseListener(mouseAdapter);
        this.addMouseMotionListener(mouseAdapter);

        this.addComponentListener(new ComponentAdapter() {
            @Override
            public void componentResized(ComponentEvent e) {
                if (!initialized) {
                    // Records the period that createChart used for the first dataset.
                    postInit(startPeriod);
                }
            }
        });
    }

    /**
     * Turns a panel x into a date. It subtracts the left inset, divides by the ChartPanel scale,
     * then maps the result through the data area of the last rendering. With inset 5 and scale
     * 0.5, x 105 becomes 200 in chart space.
     */
    private Date getDateOnAxis(double value) {
        value = (value - getInsets().left) / getScaleX();

        DateAxis axis = (DateAxis) getChart().getXYPlot().getDomainAxis();
        Rectangle2D area = getChartRenderingInfo().getPlotInfo().getDataArea();
        RectangleEdge edge = getChart().getXYPlot().getDomainAxisEdge();
        long time = (long) axis.java2DToValue(value, area, edge);
        return new Date(time);
    }

    /**
     * Passes the series and item of the given entity to each listener in the order they were
     * added. The entity's dataset must be a DefaultOHLCDataset, or the cast throws.
     */
    protected void displayData(XYItemEntity entity) {
        if (entity == null) return;

        DefaultOHLCDataset dataset = (DefaultOHLCDataset) entity.getDataset();
        int series = entity.getSeriesIndex();
        int item = entity.getItem();
        for (Listener l : listeners) {
            l.onShowData(dataset, series, item);
        }
    }

    /**
     * Stores the period and sets the flag; it changes nothing else on the chart.
     */
    private void postInit(TimePeriod period) {
        this.period = period;

        initialized = true;
        log.debug("Setting MondayThroughFridayTimeline.");

        log.debug("Chart initialized.");
    }

    public void setCursorType(CursorType cursorType) {
        this.cursorType = cursorType;
    }

    public double getPriceFromPoint() {
        return pricePoint;
    }

    public void setViewBestPrice(boolean view) {
        showBestPrice = view;
        repaint();
    }

    public boolean isViewBestPrice() {
        return showBestPrice;
    }

    /**
     * The prices are kept but drawn only after setViewBestPrice(true).
     */
    public void setBestPrice(double sell, double buy) {
        bestSellPos = sell;
        bestBuyPos = buy;
        repaint();
    }

    public boolean isViewLastPrice() {
        return showLastPrice;
    }

    public void setViewLastPrice(boolean show) {
        showLastPrice = show;
        repaint();
    }

    /**
     * The color fills the tag drawn when setViewLastPrice(true) is on.
     */
    public void setLastPrice(double price, Color color) {
        lastPrice = price;
        lastPriceColor = color;
        repaint();
    }

    @Override
    public void paintComponent(Graphics g) {
        super.paintComponent(g);
        // The whole chart has just been drawn again, so no item is highlighted any more.
        prev = null;

        // Works on a copy, so the antialiasing hint, XOR mode and transforms set below do not
        // reach the caller's Graphics. The copy is disposed at the end.
        Graphics2D g2 = (Graphics2D) g.create();

        Rectangle2D area = getScreenDataArea();

        // Every tag maps a price linearly between these bounds of the primary price axis.
        ValueAxis axis = getChart().getXYPlot().getRangeAxis();
        double maxY = axis.getUpperBound();
        double minY = axis.getLowerBound();

        if (showBestPrice) {

            if (bestSellPos != null) {
                // Maps a price to a panel y, measured down from the top of the data area. With
                // maxY 110, minY 90, data area at y 50 with height 200 and price 100, y is
                // 50 + 10 * 200 / 20 = 150.
                double y = area.getMinY() + (maxY - bestSellPos) * area.getHeight() / (maxY - minY);
                drawMarker(g2, COLOR_RED, FormatUtil.format(bestSellPos), (int) Math.round(y));
            }

            if (bestBuyPos != null) {
                double y = area.getMinY() + (maxY - bestBuyPos) * area.getHeight() / (maxY - minY);
                drawMarker(g2, COLOR_GREEN, FormatUtil.format(bestBuyPos), (int) Math.round(y));
            }
        }

        if (showLastPrice && lastPrice != null) {
            double y = area.getMinY() + (maxY - lastPrice) * area.getHeight() / (maxY - minY);
            drawMarker(g2, lastPriceColor, FormatUtil.format(lastPrice), (int) Math.round(y));
        }


        // Nothing is drawn until the pointer has moved into positive coordinates.
        if (mouseX > 0 && mouseY > 0) {
            if (cursorType == CursorType.CROSS) {
                g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
                // Inverse of the price-to-y mapping. With maxY 110, minY 90, a data area at y 50
                // with height 200 and mouseY 150, pos is 110 - 100 * 20 / 200 = 100. The label
                // rounds up, so 100.2 shows as 101.
                double pos = maxY - (mouseY - area.getMinY()) * (maxY - minY) / area.getHeight();
                String label = FormatUtil.format(Double.valueOf(Math.ceil(pos)));
                pricePoint = pos;
                // pricePoint is updated above even outside the data area, but lines and the tag
                // are drawn only strictly inside it.
                if (mouseX > area.getX() && mouseX < area.getX() + area.getWidth() && mouseY > area.getY() && mouseY < area.getY() + area.getHeight()) {

                    g2.setColor(COLOR_ORANGE);
                    g2.drawLine(mouseX, (int) area.getMinY(), mouseX, (int) (area.getHeight() + area.getMinY()));
                    g2.drawLine((int) area.getMinX(), mouseY, (int) (area.getWidth() + area.getMinX()), mouseY);

                    drawMarker(g2, COLOR_ORANGE, label, mouseY);
                }
            } else {
                // MOVING_BALL highlights the hovered bar instead of drawing a crosshair.
                drawCursor(g2);
            }
        }

        g2.dispose();
    }

    private void drawCursor(Graphics2D g2) {
        Insets insets = getInsets();
        // Entity areas are in unscaled chart space, so the pointer x loses the inset and scale
        // before lookup, and the fill below is scaled back up.
        int x = (int) ((mouseX - insets.left) / getScaleX());
        if (getChartRenderingInfo() != null) {
            XYItemEntity entity = getEntityAtPoint(x);
            if (entity == null) return;
            // prev is cleared on each paint, which draws the chart anew, so only the current item
            // is filled in XOR mode.
            if (prev == null || prev != entity) {
                AffineTransform saved = g2.getTransform();
                AffineTransform st = AffineTransform.getScaleInstance(getScaleX(), getScaleY());
                g2.transform(st);
                // XOR fill with cyan: filling the same area again restores its original pixels.
                g2.setXORMode(Color.cyan);
                if (prev != null) {
                    g2.fill(prev.getArea());
                }
                g2.fill(entity.getArea());
                g2.setPaintMode();
                // Restores the transform so later drawing on g2 is not scaled.
                g2.setTransform(saved);
                prev = entity;
            }

        }
    }

    /**
     * Scans entities from last to first and returns the first XYItemEntity whose bounding box
     * strictly contains x. The y position is ignored, and null means no bar covers x.
     */
    private XYItemEntity getEntityAtPoint(double x) {
        EntityCollection entities = getChartRenderingInfo().getEntityCollection();
        int entityCount = entities.getEntityCount();
        for (int i = entityCount - 1; i >= 0; i--) {
            ChartEntity entity = entities.getEntity(i);
            if (!(entity instanceof XYItemEntity)) continue;
            Rectangle r = entity.getArea().getBounds();
            if (r.getMinX() < x && x < r.getMaxX()) return (XYItemEntity) entity;
        }
        return null;
    }

    /**
     * Draws a tag pointing left from the right edge of the data area, with its tip at posY. With
     * posX 600 and posY 150 the corners are (600,150), (606,144), (643,144), (643,156) and
     * (606,156). The fill uses the given color, with a white outline and white 10-point text
     * starting 10 px right of the tip.
     */
    private void drawMarker(Graphics2D g2, Color color, String label, int posY) {
        Rectangle2D area = getScreenDataArea();
        double posX = area.getX() + area.getWidth();
        double h2 = 6;
        double width = MARKER_WIDTH;
        GeneralPath gp = new GeneralPath();
        gp.moveTo(posX, posY);
        gp.lineTo(posX + h2, posY - h2);
        gp.lineTo(posX + h2 + width, posY - h2);
        gp.lineTo(posX + h2 + width, posY + h2);
        gp.lineTo(posX + h2, posY + h2);
        gp.lineTo(posX, posY);
        gp.closePath();
        g2.setColor(color);
        g2.fill(gp);

        g2.setColor(Color.WHITE);
        g2.draw(gp);

        g2.setFont(new Font("Arial", Font.PLAIN, 10));
        g2.setColor(Color.white);
        g2.drawString(label, (int) posX + 10, posY + 4);
    }

    /**
     * Rebuilds the dataset only when the period changes, and replaces the plot's primary dataset.
     * The domain range is set separately by the caller.
     */
    private void resetPeriod(TimePeriod period) {
        if (this.period != period) {
            this.period = period;
            XYDataset dataset = new TimePeriodOHLCDataset("nav", items, period);
            getChart().getXYPlot().setDataset(dataset);
            log.debug("Chart period was reset to: " + period);
            repaint();
        }
    }

    public void changeRange(Date from, Date to) {
        assert from != null && to != null;

        // Spans shorter than TimePeriod.SECS_IN_YEAR seconds use daily bars and longer ones weekly
        // bars. A 30-day range is 2,592,000 seconds.
        long secs = (to.getTime() - from.getTime()) / 1000;

        if (secs < TimePeriod.SECS_IN_YEAR) {
            resetPeriod(TimePeriod.DAY);
        } else {
            resetPeriod(TimePeriod.WEEK);
        }

        changeDateRange(from, to);
    }

    private DateRange getDateRange() {
        XYPlot plot = getChart().getXYPlot();
        return (DateRange) plot.getDomainAxis().getRange();
    }

    /**
     * Only one side is corrected, and the width is kept. If minDate is day 10 and the request is
     * days 5 to 25, the range becomes days 10 to 30. The value axis is then refitted to the new
     * dates.
     */
    private void changeDateRange(Date lower, Date upper) {

        if (lower.before(minDate)) {
            long diff = upper.getTime() - lower.getTime();
            lower = minDate;
            upper = new Date(minDate.getTime() + diff);
        } else if (upper.after(maxDate)) {
            long diff = upper.getTime() - lower.getTime();
            lower = new Date(maxDate.getTime() - diff);
            upper = maxDate;
        }

        XYPlot plot = getChart().getXYPlot();
        for (int i = 0; i < plot.getDomainAxisCount(); i++) {
            DateAxis axis = (DateAxis) plot.getDomainAxis(i);
            // An empty or reversed range leaves the date axes unchanged, but the price range is
            // still refitted.
            if (lower.before(upper)) {
                axis.setRange(lower, upper);
            }
        }

        // Pads the visible low and high by 5% of their spread below and 15% above. With low 90 and
        // high 110 the spread is 20, giving bounds 89 to 113. With no items in range, the price
        // axis keeps its old bounds.
        double[] minMax = getMinAndMaxOnRange(lower, upper);
        if (minMax != null) {
            double min = minMax[0];
            double max = minMax[1];

            double width = max - min;
            double lowerVal = min - width * LOWER_RANGE_FACTOR;
            double upperVal = max + width * UPPER_RANGE_FACTOR;
            changeValueRange(lowerVal, upperVal);
        }
    }

    public static final double LOWER_RANGE_FACTOR = 0.05;
    public static final double UPPER_RANGE_FACTOR = 0.15;

    /**
     * For each renderer index i, sets range axis i. createChart builds one renderer and one price
     * axis.
     */
    private void changeValueRange(double lower, double upper) {
        XYPlot plot = getChart().getXYPlot();
        for (int i = 0; i < plot.getRendererCount(); i++) {
            ValueAxis axis = plot.getRangeAxis(i);
            axis.setRange(lower, upper);
        }
    }

    /**
     * Dates are converted with DateTS to ints so they compare directly with item times. Bounds are
     * strict, so items exactly at either end are left out. max starts at 0, so only positive highs
     * raise it.
     */
    private double[] getMinAndMaxOnRange(Date fromDate, Date toDate) {
        double min = Double.MAX_VALUE;
        double max = 0;
        int from = new DateTS(fromDate).getInt();
        int to = new DateTS(toDate).getInt();
        boolean found = false;
        for (Chart chart : items) {
            if (from < chart.getTime() && chart.getTime() < to) {
                if (chart.getHigh() > max) {
                    max = chart.getHigh();
                }
                if (chart.getLow() < min) {
                    min = chart.getLow();
                }
                found = true;
            }
        }

        return found ? new double[]{min, max} : null;
    }


    /**
     * Listeners are called in the order they were added; adding one twice calls it twice.
     */
    public void addListener(Listener l) {
        listeners.add(l);
    }

    /**
     * The shift is in milliseconds and is the amount the view moved, which is the negative of the
     * drag shift.
     */
    private void fireRangeChanged(long shift) {
        for (Listener l : listeners) {
            l.onRangeMoved(shift);
        }
    }

    public void update(List<Chart> items) {
        // The new chart keeps the renderer type and start period from construction, and any axis
        // ranges set earlier are dropped.
        setChart(createChart(items, startPeriod, type));
        // The new chart shows these items in the start period, which later range changes and
        // their period resets must start from.
        this.items = items;
        period = startPeriod;
        // Needs a non-empty list; get(0) throws on an empty one.
        minDate = new DateTS((int) items.get(0).getTime()).getDate();
        maxDate = new DateTS((int) items.get(items.size() - 1).getTime()).getDate();
    }

    /**
     * Builds the dataset grouped by the period, a date axis with ticks at period starts, and a
     * price axis that need not include zero. It picks the renderer by type and builds a chart with
     * no title or legend in the darkness theme.
     */
    private static JFreeChart createChart(List<Chart> items, TimePeriod period, GraphicType type) {
        XYDataset dataset = new TimePeriodOHLCDataset("nav", items, period);

        DateAxis dateAxis = new DateAxis();
        dateAxis.setTickMarkPosition(DateTickMarkPosition.START);
        NumberAxis rangeAxis = new NumberAxis();
        rangeAxis.setAutoRangeIncludesZero(false);

        XYItemRenderer renderer;
        if (type == GraphicType.LINE) {
            renderer = new StandardXYItemRenderer();
        } else if (type == GraphicType.CANDLE_STICK) {
            MyCandlestickRenderer rndr = new MyCandlestickRenderer();
            rndr.setUpPaint(UP_COLOR);
            // Candle width comes from the smallest gap between neighbouring items.
            rndr.setAutoWidthMethod(CandlestickRenderer.WIDTHMETHOD_SMALLEST);
            rndr.setDownPaint(DOWN_COLOR);
            renderer = rndr;
        } else { // type == GraphicType.HIGH_LOW
            HighLowRenderer rndr = new HighLowRenderer();
            // Close ticks are drawn red and open ticks green.
            rndr.setCloseTickPaint(DOWN_COLOR);
            rndr.setOpenTickPaint(UP_COLOR);
            renderer = rndr;
        }

        XYPlot plot = new XYPlot(dataset, dateAxis, rangeAxis, renderer);
        plot.setRangeAxisLocation(AxisLocation.BOTTOM_OR_RIGHT);
        JFreeChart chart = new JFreeChart(null, null, plot, false);
        org.jfree.chart.ChartTheme theme = StandardChartTheme.createDarknessTheme();
        theme.apply(chart);

        return chart;
    }

    /**
     * onRangeMoved gets the drag pan in milliseconds. onShowData gets the hovered bar as dataset,
     * series and item index.
     */
    public interface Listener {
        void onRangeMoved(long shift);

        void onShowData(DefaultOHLCDataset dataset, int series, int item);
    }
}
