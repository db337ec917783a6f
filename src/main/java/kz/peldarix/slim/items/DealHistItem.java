/*
 * Presents one executed deal as a table row for a deal history view, with columns listed in Column
 * and resolved by index. update stores the deal and looks up its instrument through the service.
 * The instrument's last price then feeds the two market-difference columns, which compare it with
 * the deal price. getActualValue produces cell values, and configureView sets the icon, alignment
 * and foreground for each column from the deal direction. Titles come from a static map filled
 * once from Lang.
 */
package kz.peldarix.slim.items;

import java.awt.Color;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.Icon;
import javax.swing.SwingConstants;
import javax.swing.table.DefaultTableCellRenderer;

import kz.peldarix.slim.core.service.StradeService;
import kz.peldarix.slim.core.service.StradeServiceFactory;
import kz.peldarix.slim.proto.Markets;
import kz.peldarix.slim.resource.Resource;
import kz.peldarix.slim.resource.color.Colors;
import kz.peldarix.slim.utils.FormatUtil;
import kz.peldarix.slim.utils.Lang;
import kz.peldarix.slim.utils.system.DateTS;
import kz.peldarix.slim.utils.system.TimeTS;

@SuppressWarnings({"Override"})
public class DealHistItem
        extends ConfigurableItem<Markets.Deal> {
    public static final Icon marketUp = Resource.getIcon("market_up.gif");
    public static final Icon marketDown = Resource.getIcon("market_down.gif");
    public static final Icon marketUpGray = Resource.getIcon("market_up_gray.gif");
    public static final Icon marketDownGray = Resource.getIcon("market_down_gray.gif");

    public enum Column {
        DATE,
        TIME,
        DIRECT,
        PRICE,
        QUANTITY,
        VOLUME,
        MARKET_DIF,
        MARKET_DIF_VOLUME,
        SERIAL;

        /**
         * Maps a column index to its constant by position, returning null outside 0 to 8 instead
         * of throwing.
         */
        public static Column valueOf(int colNum) {
            if (colNum >= 0 && colNum < values().length) {
                return values()[colNum];
            }
            return null;
        }
    }

    // Keyed by the lowercased constant name, so MARKET_DIF is titled by the Lang key "market_dif".
    private static Map<Column, String> titles = new HashMap<Column, String>();
    private StradeService service = StradeServiceFactory.getService();

    private Markets.Instrument instr;

    // this fields configured colored
    public final static List<Column> colored = Arrays.asList(Column.DATE, Column.TIME, Column.DIRECT, Column.PRICE, Column.QUANTITY, Column.VOLUME);

    static {
        Lang lang = Lang.getInstance();
        if (titles.size() == 0) {
            for (Column key : Column.values()) {
                titles.put(key, lang.getString(key.toString().toLowerCase()));
            }
        }
    }

    private DealHistItem() {
    }

    public DealHistItem(Markets.Deal deal) {
        update(deal);
    }

    @Override
    public DealHistItem update(Markets.Deal deal) {
        super.update(deal);
        long instrId = deal.getInstrId();
        // If the service yields no instrument, instr is null and the market-difference cells and
        // icon stay empty.
        instr = service.getObject(Markets.Instrument.class, instrId);
        return this;
    }

    // Replaces the instrument without checking it against the deal's instrument id.
    public void updateInstrument(Markets.Instrument instrument) {
        instr = instrument;
    }

    @Override
    public Long getId() {
        // Null until a deal has been set, as on the prototype.
        return message != null ? message.getId() : null;
    }

    public Markets.Instrument getInstrument() {
        return instr;
    }

    // ////////////////////////////////////////////////////////////////////////////////////////////
    // CONFIGURATION METHODS

    @Override
    public int getActualColumns() {
        return Column.values().length;
    }

    @Override
    public String getActualTitle(int colNum) {
        Column col = Column.valueOf(colNum);
        // An index outside the enum gives a null key, which the map holds no entry for, so the
        // title is null.
        return titles.get(col);
    }

    @Override
    public Class<?> getActualColumnClass(int colNum) {
        Column col = Column.valueOf(colNum);
        if (col != null) {
            switch (col) {
                case SERIAL:
                    return Integer.class;
                case DIRECT:
                    return String.class;
                case PRICE:
                    return Double.class;
                case QUANTITY:
                    return Integer.class;
                case VOLUME:
                case MARKET_DIF:
                case MARKET_DIF_VOLUME:
                    return Double.class;
                case DATE:
                    return DateTS.class;
                case TIME:
                    return TimeTS.class;
            }
        }
        return null;
    }

    @Override
    public Object getActualValue(int colNum) {
        Column col = Column.valueOf(colNum);
        if (col != null && message != null) {
            switch (col) {
                case SERIAL:
                    return message.getSerial();
                case DIRECT:
                    return FormatUtil.getDirectionTitle(message.getDirect());
                case PRICE:
                    return message.getPrice();
                case QUANTITY:
                    return message.getQuantity();
                case VOLUME:
                    return message.getVolume();
                case MARKET_DIF:
                    if (instr != null) {
                        // For example, a last price of 105 and a deal price of 100 give 5.0.
                        return getLastPrice(instr) - message.getPrice();
                    }
                    return null;
                case MARKET_DIF_VOLUME:
                    if (instr != null) {
                        // The quantity is cast to int before multiplying; with quantity 10, last
                        // price 105 and deal price 100 the result is 10*105 - 10*100 = 50.0.
                        int qty = (int) message.getQuantity();
                        return qty * getLastPrice(instr) - qty * message.getPrice();
                    }
                    return null;
                case DATE:
                    return new DateTS(message.getDateCreated());
                case TIME:
                    return new TimeTS(message.getTimeCreated());
            }
        }
        return null;
    }

    @Override
    public void configureView(int colNum, DefaultTableCellRenderer renderer, boolean selected) {
        // The icon is cleared first because the renderer is reused across cells, and only the
        // market-difference cases set a new one.
        renderer.setIcon(null);
        Column col = Column.valueOf(colNum);
        if (col != null && message != null) {
            switch (col) {
                case MARKET_DIF:
                case MARKET_DIF_VOLUME:
                    renderer.setHorizontalAlignment(SwingConstants.RIGHT);
                    Markets.OrderDir dir = message.getDirect();
                    // the icon needs a known instrument price
                    if (instr != null) {
                        double diff = getLastPrice(instr) - message.getPrice();
                        if (dir == Markets.OrderDir.BUY) {
                            // Buy deals get coloured arrows and other directions get gray ones.
                            // The arrow points up when the last price is above the deal price.
                            renderer.setIcon(diff > 0 ? DealHistItem.marketUp : DealHistItem.marketDown);
                        } else {
                            renderer.setIcon(diff > 0 ? DealHistItem.marketUpGray : DealHistItem.marketDownGray);
                        }
                    }
                    if (dir == Markets.OrderDir.SELL) {
                        // The market-difference columns are not in colored, so this gray stays for
                        // sell deals.
                        renderer.setForeground(Color.GRAY);
                    }
                    break;
            }

            Markets.OrderDir dir = message.getDirect();
            if (colNum == 0) {
                // Column 0 is DATE, which is also in colored, so this colour only remains when the
                // direction is neither BUY nor SELL.
                renderer.setForeground(Colors.TEXT_COLOR);
            }
            if (colored.contains(col)) {
                if (dir == Markets.OrderDir.BUY) {
                    renderer.setForeground(Colors.BUY_COLOR);
                } else if (dir == Markets.OrderDir.SELL) {
                    renderer.setForeground(Colors.SELL_COLOR);
                }
            }
        }
    }

    private static DealHistItem prototype;

    // Created lazily without a deal, so its cell values are null while titles, column classes and
    // the column count still work.
    public static DealHistItem getPrototype() {
        if (prototype == null) {
            prototype = new DealHistItem();
        }
        return prototype;
    }

    // Uses the last deal price only when it is present and non-zero. Otherwise, for example when
    // the field is unset or 0.0, the history price is returned.
    public static double getLastPrice(Markets.Instrument instr) {
        if (instr.hasLastDealPrice() && instr.getLastDealPrice() != 0d)
            return instr.getLastDealPrice();
        return instr.getLastDealHistPrice();
    }
}
