/*
 * Builds the application's main window: a horizontal split with account info, a news feed and a
 * market table on the left, and a tabbed panel on the right holding positions, orders and deals,
 * charts and instrument lists. The constructor lays out the frame and wires the tab buttons and
 * one chart listener, shared by three tables, that switches to the charts tab and opens a chart
 * there. postLoad runs afterwards: it reads the login, fills the orders-and-deals and positions
 * splits from the service, then registers the form with WindowSettings and loads the saved layout.
 * Closing the window asks for confirmation, then saves the window settings and favorites before
 * the frame's normal exit.
 */
package kz.peldarix.slim.ui;

import java.awt.Cursor;
import java.awt.Point;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowEvent;
import java.io.IOException;
import java.util.Arrays;
import java.util.List;

import javax.swing.ImageIcon;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JSplitPane;
import javax.swing.SwingUtilities;
import javax.swing.plaf.basic.BasicSplitPaneDivider;
import javax.swing.plaf.basic.BasicSplitPaneUI;

import kz.peldarix.slim.Strade;
import kz.peldarix.slim.core.service.StradeService;
import kz.peldarix.slim.core.service.StradeServiceFactory;
import kz.peldarix.slim.core.service.predicate.NonMoneyPosition;
import kz.peldarix.slim.items.InstrumentItem;
import kz.peldarix.slim.proto.Markets;
import kz.peldarix.slim.resource.Resource;
import kz.peldarix.slim.resource.color.Colors;
import kz.peldarix.slim.ui.account.AccountInfoPanel;
import kz.peldarix.slim.ui.account.AutoRepoDealsTable;
import kz.peldarix.slim.ui.account.AutoRepoInfoTable;
import kz.peldarix.slim.ui.account.AutoRepoOrdersTable;
import kz.peldarix.slim.ui.account.DealsHistoryPanel;
import kz.peldarix.slim.ui.account.DealsTable;
import kz.peldarix.slim.ui.account.DirectRepoDealsTable;
import kz.peldarix.slim.ui.account.DirectRepoInfoTable;
import kz.peldarix.slim.ui.account.DirectRepoOrdersTable;
import kz.peldarix.slim.ui.account.OrdersTable;
import kz.peldarix.slim.ui.account.PositionsTable;
import kz.peldarix.slim.ui.account.TransitsTable;
import kz.peldarix.slim.ui.grid.GridSelector;
import kz.peldarix.slim.ui.news.NewsPanel;
import kz.peldarix.slim.ui.news.feed.Channel;
import kz.peldarix.slim.ui.utils.CustomTabbedPanel;
import kz.peldarix.slim.ui.utils.splits.CollapsibleTable;
import kz.peldarix.slim.ui.utils.splits.MultiSplit;
import kz.peldarix.slim.ui.utils.splits.StradeTable;
import kz.peldarix.slim.utils.Lang;
import kz.peldarix.slim.utils.settings.Configurable;
import kz.peldarix.slim.utils.settings.WindowSettings;

import net.miginfocom.swing.MigLayout;

import org.apache.log4j.Logger;

public class MainForm extends JFrame implements Configurable {

    public static final Logger log = Logger.getLogger(MainForm.class);
    /**
     * Column indices shown by the full instrument list and the favorites table; the smaller market
     * table on the left is built with its no-argument constructor and does not use this list.
     */
    public static final List<Integer> INSTR_CHECK_LIST = Arrays.asList(
            InstrumentItem.Column.SYMBOL.getValue(),
            InstrumentItem.Column.TRADESTATUS.getValue(),
            InstrumentItem.Column.BESTSELLPRICE.getValue(),
            InstrumentItem.Column.BESTBUYPRICE.getValue(),
            InstrumentItem.Column.BUYQUANTITY.getValue(),
            InstrumentItem.Column.SELLQUANTITY.getValue(),
            InstrumentItem.Column.LASTDEALPRICE.getValue(),
            InstrumentItem.Column.LASTDEALQTY.getValue(),
            InstrumentItem.Column.MINPRICE.getValue(),
            InstrumentItem.Column.MAXPRICE.getValue(),
            InstrumentItem.Column.MARKETPRICE.getValue());

    /**
     * Static, so it is shared by every MainForm; the reorganize button's listener reads it when
     * clicked, so it sees whichever panel was assigned last.
     */
    private static CustomTabbedPanel rightPanel;

    private JSplitPane mainSplit;
    private JSplitPane newsMarketSplit;
    private MultiSplit ordersAndDealsPanel;
    private InstrContainerGroup instrContainer;
    /**
     * Shared settings object; the same instance is used for registration, loading and saving, and
     * its root element is used for the instrument group.
     */
    private WindowSettings windowSettings = WindowSettings.getInstance();
    private FavoritesTable favoritesTable;

    private MultiSplit portfolioSplit;

    public MainForm() {
        ImageIcon icon = (ImageIcon) Resource.getIcon("strade_icon.png");
        setIconImage(icon.getImage());
        setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
        setTitle(Lang.getInstance().getString("prog_name"));
        // A single growing, filling column and row, with a 10 pixel gap above the content and none
        // below.
        getContentPane().setLayout(new MigLayout("", "[grow, fill]", "10[grow, fill]0"));

        // The first row stays at the top for the account panel; the second row grows so the
        // news/market split takes the remaining height, with 5 pixel gaps.
        JPanel leftPanel = new JPanel(new MigLayout("", "0[grow,fill]0", "0[top]5[grow, fill]5"));
        leftPanel.setBackground(Colors.PANEL_BACKGROUND);

        // новости, и рынок в сплит-поле
        AccountInfoPanel accountInfoPanel = new AccountInfoPanel();
        leftPanel.add(accountInfoPanel, "wrap");

        NewsPanel newsPanel = new NewsPanel();
        newsPanel.addChannel(new Channel("Новости биржи", "http://feed.example/ru/feed/news/exchange"));

        MarketViewTable marketViewTable = new MarketViewTable();
        newsMarketSplit = createSplitPane(
                JSplitPane.VERTICAL_SPLIT);
        newsMarketSplit.setTopComponent(newsPanel);
        newsMarketSplit.setBottomComponent(marketViewTable);
        // The news panel starts 200 pixels tall; loadFromSettings can later replace this with the
        // saved "news-market-split" position.
        newsMarketSplit.setDividerLocation(200);
        leftPanel.add(newsMarketSplit, "wrap");

        // правый верхний угол - вкладки с разными вьюхами
        instrContainer = new InstrContainerGroup();
        rightPanel = new CustomTabbedPanel();
        rightPanel.setBackground(Colors.PANEL_BACKGROUND);

        ordersAndDealsPanel = new MultiSplit(JSplitPane.VERTICAL_SPLIT);
        ordersAndDealsPanel.setBackground(Colors.PANEL_BACKGROUND);
        portfolioSplit = new MultiSplit(JSplitPane.VERTICAL_SPLIT);
        portfolioSplit.setBackground(Colors.PANEL_BACKGROUND);

        // список всех инструментов и избранные
        MarketViewTable marketViewFull = new MarketViewTable(INSTR_CHECK_LIST);
        favoritesTable = new FavoritesTable(INSTR_CHECK_LIST);

        // Both market tables get the same favorites table, so a favorite added from either one
        // lands in a single list, which is saved on exit.
        marketViewFull.setFavorites(favoritesTable);
        marketViewTable.setFavorites(favoritesTable);

        MultiSplit instrsSplit = new MultiSplit(JSplitPane.VERTICAL_SPLIT);
        instrsSplit.setBackground(Colors.PANEL_BACKGROUND);
        instrsSplit.addToSplit(createCollapsibleTable("Избранные", favoritesTable));
        instrsSplit.addToSplit(createCollapsibleTable("Все", marketViewFull));

        // instrContainer must already exist here, because the selector's size limits come from its
        // maximum rows and columns; picking a size resizes the chart grid and hides the selector.
        final GridSelector selector = new GridSelector(instrContainer.getMaxRows(), instrContainer.getMaxCols());
        selector.addListener(new GridSelector.Listener() {

            @Override
            public void onGridSelected(int rows, int cols) {
                instrContainer.changeSizes(rows, cols);
                selector.setVisible(false);
            }
        });
        JLabel gridBtn = new JLabel(Resource.getIcon("grid.png"));
        gridBtn.setToolTipText("Изменение размеров сетки");
        gridBtn.addMouseListener(new MouseAdapter() {

            @Override
            public void mousePressed(MouseEvent e) {
                // The click point is turned into screen coordinates and the selector is shifted
                // left by its own width, so its right edge meets the click: a click at screen x
                // 900 with a 200 pixel wide selector shows it at x 700.
                Point pt = e.getPoint();
                SwingUtilities.convertPointToScreen(pt, (JLabel) e.getSource());
                selector.showMe(pt.x - selector.getWidth(), pt.y);
            }

            @Override
            public void mouseEntered(MouseEvent e) {
                ((JLabel) e.getSource()).setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
            }

            @Override
            public void mouseExited(MouseEvent e) {
                ((JLabel) e.getSource()).setCursor(Cursor.getDefaultCursor());
            }
        });

        JLabel expBtn = new JLabel(Resource.getIcon("expand.png"));
        expBtn.setToolTipText("Открыть панель в новом окне");
        expBtn.addMouseListener(new MouseAdapter() {

            @Override
            public void mousePressed(MouseEvent e) {
                instrContainer.showInNewWindow();
            }

            @Override
            public void mouseEntered(MouseEvent e) {
                ((JLabel) e.getSource()).setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
            }

            @Override
            public void mouseExited(MouseEvent e) {
                ((JLabel) e.getSource()).setCursor(Cursor.getDefaultCursor());
            }
        });

        // One label instance is handed to both the positions tab and the orders-and-deals tab.
        JLabel optimizeBtn = new JLabel(Resource.getIcon("table.png"));
        optimizeBtn.setToolTipText("Реорганизовать таблицы");
        optimizeBtn.addMouseListener(new MouseAdapter() {

            @Override
            public void mousePressed(MouseEvent e) {
                // The active panel is cast to MultiSplit before its split heights are reorganized;
                // if the active tab holds some other component, the ClassCastException is printed
                // and nothing changes.
                try {
                    MultiSplit mts = (MultiSplit) rightPanel.getActivPanel();
                    mts.optimizeSplitHeights();
                } catch (ClassCastException cce) {
                    cce.printStackTrace();
                }
            }

            @Override
            public void mouseEntered(MouseEvent e) {
                ((JLabel) e.getSource()).setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
            }

            @Override
            public void mouseExited(MouseEvent e) {
                ((JLabel) e.getSource()).setCursor(Cursor.getDefaultCursor());
            }
        });
        rightPanel.addTab("Позиции", portfolioSplit, optimizeBtn);
        rightPanel.addTab("Заявки и сделки", ordersAndDealsPanel, optimizeBtn);
        rightPanel.addTab("Графики и котировки", instrContainer, gridBtn, expBtn);
        rightPanel.addTab("Инструменты", instrsSplit);

        // With idx fixed at 0 the first tab, "Позиции", opens; the range check falls back to 0 if
        // idx ever exceeds the tab count.
        int idx = 0;

        rightPanel.setActiveTab(idx < rightPanel.getTabCount() ? idx : 0);

        getContentPane().setBackground(Colors.PANEL_BACKGROUND);
        mainSplit = createSplitPane(
                JSplitPane.HORIZONTAL_SPLIT);
        mainSplit.setLeftComponent(leftPanel);
        mainSplit.setRightComponent(rightPanel);
        // The left panel starts 270 pixels wide until loadFromSettings applies the saved
        // "main-split" position.
        mainSplit.setDividerLocation(270);
        getContentPane().add(mainSplit);

        // Shared by the left market table, the full instrument list and the favorites table; the
        // tab is chosen by its component, so this works even if tab order changes.
        ChartSelectionListener chartListener = new ChartSelectionListener() {

            @Override
            public void onChartSelected(Markets.Instrument instr) {
                rightPanel.setActiveTab(instrContainer);
                instrContainer.addNextChart(instr);
            }
        };
        marketViewTable.addChartSelectionListener(chartListener);
        marketViewFull.addChartSelectionListener(chartListener);
        favoritesTable.addListener(chartListener);
    }

    public void postLoad() {
        setTitle(Lang.getInstance().getString("prog_name") + " | " + Strade.getInstance().getLogin());
        // Both splits are cleared first so that a repeated postLoad rebuilds the tables instead of
        // appending a second copy of each.
        ordersAndDealsPanel.clearAll();
        portfolioSplit.clearAll();
        StradeService service = StradeServiceFactory.getService();
        // Traders of this kind get only transits and current deals; all other users get limit,
        // auto-repo and direct-repo orders and deals, plus repo obligations in the positions tab.
        if (Strade.getInstance().isITrader()) {
            TransitsTable transitsTable = new TransitsTable();
            transitsTable.addTransits(service.getAll(Markets.Transit.class));
            ordersAndDealsPanel.addToSplit(createCollapsibleTable("Поручения", transitsTable));

            DealsTable dealsTable = new DealsTable();
            dealsTable.addDeals(service.getAll(Markets.Deal.class));
            ordersAndDealsPanel.addToSplit(createCollapsibleTable("Cделки: текущие", dealsTable));
        } else {

            OrdersTable ordersTable = new OrdersTable();
            ordersTable.addOrders(service.getAll(Markets.LimitOrder.class));
            ordersAndDealsPanel.addToSplit(createCollapsibleTable("Заявки", ordersTable));

            AutoRepoOrdersTable autoRepoOrdersTable = new AutoRepoOrdersTable();
            autoRepoOrdersTable.addOrders(service.getAll(Markets.AutoRepoOrder.class));
            ordersAndDealsPanel.addToSplit(createCollapsibleTable("Заявки | авто-репо", autoRepoOrdersTable));

            DirectRepoOrdersTable directRepoOrdersTable = new DirectRepoOrdersTable();
            directRepoOrdersTable.addOrders(service.getAll(Markets.DirectRepoOrder.class));
            ordersAndDealsPanel.addToSplit(createCollapsibleTable("Заявки | прямое репо", directRepoOrdersTable));

            DealsTable dealsTable = new DealsTable();
            dealsTable.addDeals(service.getAll(Markets.Deal.class));
            ordersAndDealsPanel.addToSplit(createCollapsibleTable("Cделки", dealsTable));

            AutoRepoDealsTable autoRepodealsTable = new AutoRepoDealsTable();
            autoRepodealsTable.addDeals(service.getAll(Markets.AutoRepoDeal.class));
            ordersAndDealsPanel.addToSplit(createCollapsibleTable("Cделки | авто-репо", autoRepodealsTable));

            DirectRepoDealsTable directRepoDealsTable = new DirectRepoDealsTable();
            directRepoDealsTable.addDeals(service.getAll(Markets.DirectRepoDeal.class));
            ordersAndDealsPanel.addToSplit(createCollapsibleTable("Cделки | прямое репо", directRepoDealsTable));

            DirectRepoInfoTable directRepoInfoTable = new DirectRepoInfoTable();
            directRepoInfoTable.addInfos(service.getAll(Markets.DirectRepoInfo.class));
            portfolioSplit.addToSplit(createCollapsibleTable("Обязательства | прямое репо", directRepoInfoTable));

            AutoRepoInfoTable autoRepoInfoTable = new AutoRepoInfoTable();
            autoRepoInfoTable.addInfos(service.getAll(Markets.AutoRepoInfo.class));
            portfolioSplit.addToSplit(createCollapsibleTable("Обязательства | авто-репо", autoRepoInfoTable));
        }

        PositionsTable positionsTable = new PositionsTable();
        // Only positions accepted by the NonMoneyPosition predicate are listed; the two tables
        // added after the branch appear in the positions tab for both kinds of user.
        positionsTable.addPositions(service.getAll(Markets.Position.class, new NonMoneyPosition()));
        portfolioSplit.addToSplit(createCollapsibleTable("Текущие позиции", positionsTable));

        DealsHistoryPanel dealsHistoryPanel = new DealsHistoryPanel();
        // Each table fetches deals with its own getAll call, so the history panel and the current
        // deals table are filled independently.
        dealsHistoryPanel.addDeals(service.getAll(Markets.Deal.class));
        portfolioSplit.addToSplit(createCollapsibleTable("Архив сделок", dealsHistoryPanel));
        // The form is registered before loadForms runs, and loadFromSettings and saveToSettings
        // use the same keys.
        windowSettings.addConfigurable(this);
        windowSettings.loadForms();
    }

    @Override
    protected void processWindowEvent(WindowEvent evt) {
        // Returning without calling super stops the close entirely: the default EXIT_ON_CLOSE
        // action in JFrame.processWindowEvent never runs, so the program keeps going.
        if (evt.getID() == WindowEvent.WINDOW_CLOSING) {
            if (!confirmExit()) {
                return;
            }
            windowSettings.saveForms();
            // A failure to save favorites is only printed; the exit still goes ahead through the
            // super call below.
            try {
                favoritesTable.saveInstruments();
            } catch (IOException e) {
                e.printStackTrace();
            }
            log.debug("Exit confirmed, saving forms ant tables...");
        }
        super.processWindowEvent(evt);
    }

    private static boolean confirmExit() {
        JLabel label = new JLabel(Lang.getInstance().getString("before_exit_msg"));
        // With a null parent the dialog is centred on the screen; closing it with the window
        // button returns CLOSED_OPTION, which, like NO, counts as declining.
        int res = JOptionPane.showOptionDialog(null, label, Lang.getInstance().getString("system_msg"), JOptionPane.YES_NO_OPTION, JOptionPane.INFORMATION_MESSAGE, null, null, null);
        return res == JOptionPane.YES_OPTION;
    }

    @Override
    public void loadFromSettings(WindowSettings settings) {
        settings.loadSplitPane(mainSplit, "main-split");
        settings.loadSplitPane(newsMarketSplit, "news-market-split");
        // The instrument group is read under the root element of the windowSettings field, not of
        // the settings argument.
        settings.loadContainerGroup(windowSettings.getRootEl(), instrContainer, "instr-group");
    }

    @Override
    public void saveToSettings(WindowSettings settings) {
        settings.saveSplitPane(mainSplit, "main-split");
        settings.saveSplitPane(newsMarketSplit, "news-market-split");
        settings.saveContainerGroup(windowSettings.getRootEl(), instrContainer, "instr-group");
    }

    /**
     * Wraps a table in a titled, collapsible panel; every table added to a MultiSplit in this
     * class goes through here.
     */
    private CollapsibleTable createCollapsibleTable(String title, StradeTable table) {
        return new CollapsibleTable(title, table);
    }

    /**
     * Returns a borderless split pane with a 5 pixel divider. The divider is recoloured only when
     * the look-and-feel supplies a BasicSplitPaneUI with a divider; otherwise it keeps its default
     * appearance.
     */
    public JSplitPane createSplitPane(int orientation) {
        JSplitPane split = new JSplitPane(orientation);
        split.setBorder(null);
        split.setDividerSize(5);

        if (split.getUI() instanceof BasicSplitPaneUI) {
            BasicSplitPaneDivider divider =
                    ((BasicSplitPaneUI) split.getUI()).getDivider();
            if (divider != null) {
                divider.setBorder(null);
                divider.setBackground(Colors.PANEL_BACKGROUND);
            }
        }
        return split;
    }
}
