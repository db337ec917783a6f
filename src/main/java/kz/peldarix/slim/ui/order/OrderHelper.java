/*
 * Opens a separate window for entering an order on an instrument. The panel class and window title
 * are chosen from the instrument type and from whether the current user is an i-trader. When no
 * price is supplied, getPrice fills one from market data, falling back from the best quote through
 * several historical prices and, for bonds and auto repo, to a fixed default. Auto repo and direct
 * repo requests are refused with an information dialog for ineligible users or instruments. Every
 * path that builds a panel ends in showMe, which decorates the panel, places it in the frame and
 * shows the frame.
 */
package kz.peldarix.slim.ui.order;

import java.awt.Image;

import javax.swing.ImageIcon;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JPanel;

import kz.peldarix.slim.Strade;
import kz.peldarix.slim.items.DirectRepoOrderItem;
import kz.peldarix.slim.proto.Markets;
import kz.peldarix.slim.resource.Resource;
import kz.peldarix.slim.ui.utils.MessageBox;

public class OrderHelper extends JPanel {

    /**
     * Starting price for a bond when every market price source is zero.
     */
    public static final double DEFAULT_BOND_PRICE = 100d;

    /**
     * Fallback starting price for auto repo, and the fixed starting price when auto repo is opened
     * through showDirectRepoOrder.
     */
    public static final double DEFAULT_AUTO_REPO_PRICE = 5d;

    public static final String DIRECT_REPO_TITLE = "Прямое репо";

    public static final String TRANSIT_TITLE = "Поручение";

    public static final String LIMIT_ORDER_TITLE = "Заявка";

    public static final String AUTO_REPO_TITLE = "Авто репо";


    /**
     * Passes a null price and volume, so the market-derived price and a quantity of 1 are used.
     */
    public static void showReularOrder(Markets.Instrument instrument, Markets.OrderDir direction) {

        showRegularOrder(instrument, null, null, direction);
    }

    public static void showRegularOrder(Markets.Instrument instrument, Double price, Integer volume, Markets.OrderDir direction) {

        String title;
        // i-traders always get TRANSIT_TITLE, whatever the instrument type.
        if (Strade.getInstance().isITrader()) title = TRANSIT_TITLE;
        else title = (instrument.getType() == Markets.InstrType.REPO_AUTO)
                ? AUTO_REPO_TITLE
                : LIMIT_ORDER_TITLE;
        JFrame owner = new JFrame(title);

        Image image = ((ImageIcon) Resource.getIcon("strade_icon.png")).getImage();
        owner.setIconImage(image);
        AbstractOrder orderPanel;
        // A missing volume defaults to one unit.
        if (volume == null) volume = 1;

        if (instrument.getType() == Markets.InstrType.BOND) {
            if (price == null)
                price = getPrice(direction, instrument, DEFAULT_BOND_PRICE);
            orderPanel = new BondOrderPanel(owner, instrument, price, volume, direction);
        } else if (instrument.getType() == Markets.InstrType.REPO_AUTO) {
            if (price == null)
                price = getPrice(direction, instrument, DEFAULT_AUTO_REPO_PRICE);
            // These eligibility checks return before any panel is built, so no order window is
            // shown.
            if (Strade.getInstance().isITrader()) {
                MessageBox.viewDialog("Данную заявку i-клиенты пока подавать не могут!",
                        JOptionPane.INFORMATION_MESSAGE);
                return;
            }
            if (instrument.getPledgeablesCount() <= 0) {
                MessageBox.viewDialog("По данному репо не заданы залоговые инструменты!",
                        JOptionPane.INFORMATION_MESSAGE);
                return;
            }
            orderPanel = new AutoRepoOrderPanel(owner, instrument, price, volume, direction);
        } else if (instrument.getType() == Markets.InstrType.STOCK) {
            // Stocks and futures get no default, so if every market source is zero the panel opens
            // at price 0.
            if (price == null)
                price = getPrice(direction, instrument);
            orderPanel = new StockOrderPanel(owner, instrument, price, volume, direction);
        } else if (instrument.getType() == Markets.InstrType.FUTURES) {
            if (price == null)
                price = getPrice(direction, instrument);
            orderPanel = new FuturesOrder(owner, instrument, price, volume, direction);
        } else {
            // Any other instrument type opens the stock panel without a market-price lookup, at
            // price 0 when none is given.
            orderPanel = new StockOrderPanel(owner, instrument, (price != null) ? price : 0, volume, direction);
        }

        showMe(owner, orderPanel);
    }

    public static void showDirectRepoOrder(Markets.Instrument instrument) {

        JFrame owner = new JFrame(DIRECT_REPO_TITLE);

        Image image = ((ImageIcon) Resource.getIcon("strade_icon.png")).getImage();
        owner.setIconImage(image);

        // If the instrument is neither REPO_AUTO nor direct-repo enabled, orderPanel stays null and
        // nothing is shown, with no message.
        AbstractOrder orderPanel = null;
        if (instrument.getType() == Markets.InstrType.REPO_AUTO) {
            if (Strade.getInstance().isITrader()) {
                MessageBox.viewDialog("Данную заявку могут подавать только проф. участники биржи!",
                        JOptionPane.INFORMATION_MESSAGE);
                return;
            }
            if (instrument.getPledgeablesCount() <= 0) {
                MessageBox.viewDialog("По данному репо не заданы залоговые инструменты!",
                        JOptionPane.INFORMATION_MESSAGE);
                return;
            }
            // Auto repo here always starts as a buy of 1 at DEFAULT_AUTO_REPO_PRICE and ignores
            // market prices.
            orderPanel = new AutoRepoOrderPanel(owner, instrument, DEFAULT_AUTO_REPO_PRICE, 1, Markets.OrderDir.BUY);
        } else if (instrument.getDirectRepoEnabled()) {
            // A zero market price is treated as not set.
            if (instrument.getMarketPrice() == 0.0) {
                MessageBox.viewDialog("По данному инструменту не выставлена рыночная цена!",
                        JOptionPane.INFORMATION_MESSAGE);
                return;
            }
            orderPanel = new DirectRepoOrderPanel(owner, instrument);
        }
        if (orderPanel != null) {
            showMe(owner, orderPanel);
        }
    }

    /**
     * Opens a direct repo panel from an existing item's instrument and message, without the type,
     * user or market-price checks above.
     */
    public static void showDirectRepoOrder(DirectRepoOrderItem item) {

        JFrame owner = new JFrame(DIRECT_REPO_TITLE);
        Image image = ((ImageIcon) Resource.getIcon("strade_icon.png")).getImage();
        owner.setIconImage(image);
        AbstractOrder orderPanel = new DirectRepoOrderPanel(owner, item.getInstr(), item.getMessage());

        showMe(owner, orderPanel);
    }

    /**
     * Uses no default, so the result may be 0.
     */
    private static double getPrice(Markets.OrderDir direction, Markets.Instrument instrument) {

        return getPrice(direction, instrument, null);
    }

    /**
     * Sources are tried in order, with zero meaning absent: the best buy price for BUY (best sell
     * for any other direction), then the last deal, last day and historical last deal prices.
     * Example: BUY with best buy 0, last deal 0 and last day 98.5 returns 98.5. If all four are 0,
     * defPrice is returned when given, else 0.
     */
    private static double getPrice(Markets.OrderDir direction, Markets.Instrument instrument, Double defPrice) {

        double price;
        if (direction == Markets.OrderDir.BUY) {
            price = instrument.getBestBuyPrice();
        } else {
            price = instrument.getBestSellPrice();
        }
        if (price == 0.0) {
            price = instrument.getLastDealPrice();
        }
        if (price == 0.0) {
            price = instrument.getLastDayPrice();
        }
        if (price == 0.0) {
            price = instrument.getLastDealHistPrice();
        }
        return (price == 0D && defPrice != null)
                ? defPrice
                : price;
    }

    /**
     * The frame is not sized here; the futures and stock panels size it in their constructors
     * through setFrameBounds. DISPOSE_ON_CLOSE releases only this order window when it is closed.
     */
    public static void showMe(JFrame owner, AbstractOrder orderPanel) {

        orderPanel.installDecoration();

        owner.add(orderPanel);
        owner.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
        owner.setVisible(true);
    }

}
