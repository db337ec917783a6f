/*
 * Shows a candlestick view of one instrument: an indicator row of date and open/high/low/close
 * labels, a MainChart, and a NavigationChart beneath it, with both charts built from the same
 * initial candle list. Range moves on the main chart shift the navigator, and range changes on the
 * navigator re-range the main chart; each of these hops is posted to the Swing event thread. As a
 * MessageListener, it takes intraday chart updates, appends this instrument's newest candle to the
 * history stored in StradeService, and hands the combined list to the main chart. The main chart's
 * popup menu gains Buy and Sell entries at the top.
 */
package kz.peldarix.slim.ui.instrument.chart;

import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.SwingUtilities;

import kz.peldarix.slim.core.MessageListener;
import kz.peldarix.slim.core.service.StradeService;
import kz.peldarix.slim.core.service.StradeServiceFactory;
import kz.peldarix.slim.proto.Markets;
import kz.peldarix.slim.resource.color.Colors;
import kz.peldarix.slim.ui.instrument.BuyAndSellForm;
import kz.peldarix.slim.ui.order.OrderHelper;
import kz.peldarix.slim.utils.FormatUtil;

import net.miginfocom.swing.MigLayout;

import org.apache.log4j.Logger;
import org.jfree.data.xy.DefaultOHLCDataset;

public class ChartManagerPanel extends JPanel implements MessageListener {
    public static final Logger log = Logger.getLogger(ChartManagerPanel.class);

    /**
     * Formats as abbreviated month, day and year; onShowData upper-cases the first letter
     * afterwards.
     */
    private final DateFormat df = new SimpleDateFormat("MMM dd, yyyy");
    private MainChart mainChart;
    private NavigationChart navChart;
    /**
     * Records whether navChart is currently added, so show/hide are idempotent and range shifts
     * reach the navigator only while it is displayed.
     */
    private boolean navChartShown;

    protected JLabel dateLabel;
    protected JLabel openValueLabel;
    protected JLabel closeValueLabel;

    protected JLabel lowValueLabel;
    protected JLabel highValueLabel;

    private final long instrId;
    private final String symbol;
    private int lastValue;
    private StradeService service = StradeServiceFactory.getService();

    public ChartManagerPanel(long instrId, String symbol, final List<Markets.Chart> items) {
        // A single column spanning the full width with no side gaps; the rows are the indicator
        // panel, the main chart (which takes the spare height) and the navigation chart with a
        // 5-pixel bottom gap.
        super(new MigLayout("","0[grow, fill]0","0[]0[grow, fill]0[]5"));

        assert symbol != null;
        assert items != null;
        this.instrId = instrId;
        this.symbol = symbol;
        setBackground(Colors.CONTAINER_BACK);

         // Build indicators panel
        final JPanel indPanel = new JPanel(new MigLayout("", "5[]5", "3[center, 20!]0"));
            indPanel.setBackground(Colors.CONTAINER_BACK);
            dateLabel = createLabel("", Colors.TEXT_COLOR, false);
            // Until the main chart reports a candle, the value labels show the symbol text.
            lowValueLabel = createLabel(symbol, Colors.TEXT_COLOR, true);
            highValueLabel = createLabel(symbol, Colors.TEXT_COLOR, true);
            openValueLabel = createLabel(symbol, Colors.TEXT_COLOR, true);
            closeValueLabel = createLabel(symbol, Colors.TEXT_COLOR, true);
            indPanel.add(dateLabel, "gapx 10");
            indPanel.add(createLabel("O:", Colors.TEXT_COLOR, false), "");
            indPanel.add(openValueLabel, "");
            indPanel.add(createLabel("H:", Colors.TEXT_COLOR, false), "");
            indPanel.add(highValueLabel, "");
            indPanel.add(createLabel("L:", Colors.TEXT_COLOR, false), "");
            indPanel.add(lowValueLabel, "");
            indPanel.add(createLabel("C:", Colors.TEXT_COLOR, false), "");
            indPanel.add(closeValueLabel, "");
        // Width is at least 100, preferably 250 and at most 1000 pixels; "wrap" puts the main
        // chart on the next row.
        add(indPanel, "wrap, width 100:250:1000");

        // Create main chart and navigation chart
        mainChart = new MainChart(items);
        mainChart.addListener(new MainChart.Listener() {
            // Shifts are dropped while the navigation chart is hidden, and the flag is read when
            // the queued task runs rather than when the event fires.
            public void onRangeMoved(final long shift) {
                SwingUtilities.invokeLater(new Runnable() {
                    @Override
                    public void run() {
                        if (navChartShown) {
                            navChart.shiftHandler(shift);
                        }
                    }
                });
            }

            @Override
            public void onShowData(DefaultOHLCDataset dataset, int series, int item) {
                // Fills the indicator row from the reported item of the main chart's dataset.
                Date date = dataset.getXDate(series, item);
                Number open = dataset.getOpen(series, item);
                Number close = dataset.getClose(series, item);
                Number high = dataset.getHigh(series, item);
                Number low = dataset.getLow(series, item);
                String dateStr = df.format(date);
                // Upper-cases the month's first character, so a lower-case abbreviation such as
                // "jan" shows as "Jan".
                dateStr = dateStr.substring(0,1).toUpperCase() + dateStr.substring(1);
                dateLabel.setText(dateStr);
                openValueLabel.setText(FormatUtil.format(open));
                highValueLabel.setText(FormatUtil.format(high));
                lowValueLabel.setText(FormatUtil.format(low));
                closeValueLabel.setText(FormatUtil.format(close));
            }
        });
        add(mainChart, "wrap");

        navChart = new NavigationChart(items);
        navChart.addListener(new NavigationChart.Listener() {
            // The main chart's visible range follows the navigator selection; the change is
            // applied later on the event thread.
            public void onRangeChanged(final Date from, final Date to) {
                SwingUtilities.invokeLater(new Runnable() {
                    @Override
                    public void run() {
                        mainChart.changeRange(from, to);
                    }
                });
            }
        });
        // navChartShown starts false, so this adds the navigator as the third layout row.
        showNavChart();

        // Add menu items
        JPopupMenu menu = mainChart.getPopupMenu();
        menu.addSeparator();
        // The existing entries, plus the separator just appended, are saved and removed. After
        // Buy, Sell and a new separator are added, they are re-added in order, so the trading
        // items come first and that saved separator ends the menu.
        Component[] comps = menu.getComponents();
        for (Component comp : comps) {
            menu.remove(comp);
        }

        JMenuItem item = new JMenuItem(BuyAndSellForm.BUY_LABEL);
        item.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                // The instrument is looked up at click time; if the service has none, no order
                // form opens. The order uses the price under the clicked point and a quantity of
                // 1.
                final Markets.Instrument instr = service.getObject(Markets.Instrument.class, instrId);
                if (instr != null) {
                    OrderHelper.showRegularOrder(instr, mainChart.getPriceFromPoint(), 1, Markets.OrderDir.BUY);
                }
            }
        });
        menu.add(item);
        item = new JMenuItem(BuyAndSellForm.SELL_LABEL);
        item.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                final Markets.Instrument instr = service.getObject(Markets.Instrument.class, instrId);
                if (instr != null) {
                    OrderHelper.showRegularOrder(instr, mainChart.getPriceFromPoint(), 1, Markets.OrderDir.SELL);
                }
            }
        });
        menu.add(item);
        menu.addSeparator();
        for (Component comp : comps) {
            menu.add(comp);
        }
    }

    @Override
    public void onObjectUpdateReceived(Markets.ObjectType type, Markets.ObjectAction action, Object mes) {
        log.debug("Updating chart with intraday");

        // acceptMessage lets only CHART_INTRADAY lists through; this instrument's last candle is
        // taken, and an update for other instruments only is skipped.
        Markets.Chart chart = null;
        // If several candles belong to this instrument, the last one in the list is used.
        for (Markets.Chart candle : (List<Markets.Chart>) mes) {
            if (candle.getInstrId() == instrId) {
                chart = candle;
            }
        }
        if (chart == null) {
            return;
        }
        Markets.Charts chartList = service.getObject(Markets.Charts.class, instrId);
        // The stored list is copied because protobuf lists are read-only. With no stored candles
        // the intraday candle is shown alone.
        List<Markets.Chart> charts = new ArrayList<Markets.Chart>();
        if (chartList != null && chartList.getChartsCount() > 0) {
            charts.addAll(chartList.getChartsList());
            Markets.Chart first = charts.get(0);
            Markets.Chart last = charts.get(charts.size() - 1);
            // Comparing the first and last packed times detects a descending history; reversing it
            // makes the list ascending, so the appended intraday candle sits at the end.
            if (first.getTime() > last.getTime()) {
               Collections.reverse(charts);
            }
        }
        charts.add(chart);
        // The main chart gets the full history plus the new candle, not just the single update.
        mainChart.update(charts);
    }

    @Override
    public boolean acceptMessage(Markets.ObjectType type) {
        // This filter is what makes the List cast in onObjectUpdateReceived hold.
        return type == Markets.ObjectType.CHART_INTRADAY;
    }

    /**
     * Bold is derived from the label's current font, so size and family stay the same.
     */
    private JLabel createLabel(String text, Color color, boolean bold){
        JLabel label = new JLabel(text);
        label.setForeground(color);
        if(bold){
            label.setFont(label.getFont().deriveFont(Font.BOLD));
        }
        return label;
    }

    public void hideNavChart() {
        // Calling this when the navigator is already hidden does nothing.
        if (navChartShown) {
            remove(navChart);
            navChartShown = false;
        }
    }

    public void showNavChart() {
        if (!navChartShown) {
            add(navChart);
            navChartShown = true;
        }
    }

    public static Date getDate(Markets.Chart chart) {
        // Decodes the same packed year/month/day layout as CandleItem.getDate and returns local
        // midnight of that day.
        long time = chart.getTime();
        int year = (int) time >> 16;
        int month = (int) (time >> 8) & 0xFF;
        int day = (int) time & 0xFF;
        Calendar cal = Calendar.getInstance();
        cal.clear();
        cal.set(year, month - 1, day);
        return cal.getTime();
    }
}
