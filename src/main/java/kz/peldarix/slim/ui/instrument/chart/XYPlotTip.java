/*
 * Extends an XYPlot so that after each redraw it shows the values of the candle under a stored
 * position in a set of external labels. The caller supplies the labels and the candle array with
 * setInfoPanel, swaps in new candles with updateChart and sets the pointer position with
 * updatePosition. draw then converts that position to a domain value, formats it as a day and
 * compares it with each candle's day. Nothing is looked up until a position has been set.
 */
package kz.peldarix.slim.ui.instrument.chart;

import java.awt.Graphics2D;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.util.Date;

import javax.swing.JLabel;

import org.jfree.chart.axis.AxisSpace;
import org.jfree.chart.axis.ValueAxis;
import org.jfree.chart.plot.PlotOrientation;
import org.jfree.chart.plot.PlotRenderingInfo;
import org.jfree.chart.plot.PlotState;
import org.jfree.chart.plot.XYPlot;
import org.jfree.chart.renderer.xy.XYItemRenderer;
import org.jfree.data.xy.OHLCDataItem;
import org.jfree.data.xy.XYDataset;
import org.jfree.ui.RectangleEdge;

public class XYPlotTip
    extends XYPlot
{
    private static final long serialVersionUID = -1715933662702400426L;

    /**
     * These labels are written in draw; they must be set through setInfoPanel before draw finds a
     * matching candle.
     */
    private JLabel l_time;
    private JLabel l_open;
    private JLabel l_high;
    private JLabel l_low;
    private JLabel l_close;
    private OHLCDataItem[] candle_item = null;
    /**
     * A Java2D point in the same coordinates as the area passed to draw; null until updatePosition
     * is called.
     */
    private Point2D candle_pos;

    public XYPlotTip()
    {
        super();
    }

    public XYPlotTip(XYDataset dataset, ValueAxis domainAxis, ValueAxis rangeAxis, XYItemRenderer renderer)
    {
        super(dataset, domainAxis, rangeAxis, renderer);
    }

    @Override
    public void draw(Graphics2D g2, Rectangle2D area, Point2D anchor, PlotState parentState, PlotRenderingInfo info)
    {
        super.draw(g2, area, anchor, parentState, info);

        if (candle_pos != null) {
            ValueAxis xAxis = getDomainAxis();
            RectangleEdge xAxisEdge = getDomainAxisEdge();
            // Rebuilds the data area by taking the axis space out of the full area, so the pixel
            // is mapped with the same geometry the axis was drawn with.
            AxisSpace space = calculateAxisSpace(g2, area);
            Rectangle2D dataArea = space.shrink(area, null);
            double xx;

            // In vertical orientation the domain axis runs horizontally, so the x pixel is used;
            // otherwise the y pixel is used.
            if (getOrientation() == PlotOrientation.VERTICAL) {
                xx = xAxis.java2DToValue(candle_pos.getX(), dataArea, xAxisEdge);
            } else { // PlotOrientation.HORIZONTAL:
                xx = xAxis.java2DToValue(candle_pos.getY(), dataArea, xAxisEdge);
            }
            System.out.println("Pos: " + xx);

            if (candle_item != null) {
                // Matching is by day only: the domain value is read as epoch milliseconds and
                // printed as day.month.two-digit year with a trailing space, the same format used
                // for each candle below.
                String f_date = String.format("%1$td.%1$tm.%1$ty ", new Date((long) xx));
                System.out.println(f_date);

                // The loop does not stop at a match, so when several candles share a day, as with
                // HOUR periods, the last one's values are left in the labels.
                for (OHLCDataItem data : candle_item) {
                    if (String.format("%1$td.%1$tm.%1$ty ", data.getDate()).equals(f_date)) {
                        l_time.setText(" D: " + String.format("%1$td.%1$tm.%1$ty ", data.getDate()) + " ");
                        l_open.setText(" O: " + data.getOpen() + " ");
                        l_high.setText(" H: " + data.getHigh() + " ");
                        l_low.setText(" L: " + data.getLow() + " ");
                        l_close.setText(" C: " + data.getClose() + " ");
                    }
                }
            }
        }
    }

    public void setInfoPanel(JLabel l_time, JLabel l_open, JLabel l_high, JLabel l_low, JLabel l_close,
        OHLCDataItem[] candle_item)
    {
        this.l_time = l_time;
        this.l_open = l_open;
        this.l_high = l_high;
        this.l_low = l_low;
        this.l_close = l_close;
        this.candle_item = candle_item;
    }

    public void updateChart(OHLCDataItem[] candle_item) {
        this.candle_item = candle_item;
    }

    public void updatePosition(Point2D point) {
        this.candle_pos = point;
    }
}
