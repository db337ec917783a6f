/*
 * Wraps one Markets.Transit message as a table row whose columns are the Column constants in
 * declaration order. update decodes the raw status by ordinal and caches the instrument and pledge
 * symbols looked up through the service, and the column class, title and value methods all index
 * by the Column ordinal. Column titles are loaded once into a static map when the class is
 * initialised. configureView colors unselected cells by status, and getPrototype supplies one
 * shared instance with no message for column metadata.
 */
package kz.peldarix.slim.items;

import java.awt.Color;
import java.util.HashMap;
import java.util.Map;

import javax.swing.table.DefaultTableCellRenderer;

import kz.peldarix.slim.core.service.StradeService;
import kz.peldarix.slim.core.service.StradeServiceFactory;
import kz.peldarix.slim.proto.Markets;
import kz.peldarix.slim.resource.color.Colors;
import kz.peldarix.slim.utils.FormatUtil;
import kz.peldarix.slim.utils.Lang;
import kz.peldarix.slim.utils.system.DateTS;
import kz.peldarix.slim.utils.system.TimeTS;

public class TransitItem extends ConfigurableItem<Markets.Transit> {
    // enums
    public static enum TransitStatus {
        /**
         * Declaration order is the wire encoding: getTransitStatus picks the constant at the raw
         * status's ordinal, so inserting or reordering constants changes how every incoming code
         * decodes.
         */
        trsWait,
        trsActive,
        trsActBal,
        trsDeal,
        trsReject,
        trsDelBrok,
        trsDelInv,
        trsDelBalBrok,
        trsDelBalInv,
        trsDelOper,
        trsDelBalOper,
        trsActChg,
        trsActBalChg,
        trsDealChg,
    }

    /**
     * A constant's ordinal is its table column index and its name is the Lang key for its title,
     * so reordering moves columns and renaming changes the looked-up title.
     */
    public static enum Column {
        status,
        symbol,
        direct,
        price,
        quantity,
        volume,
        date,
        time,
        remainder,
        date_expire,
        serial,
        serial_order,
        pledge,
        pledge_qty;

        @SuppressWarnings("SuspiciousMethodCalls")
        public static Column valueOf(int colNum) {
            // Out-of-range indexes give null; getActualColumnClass returns null for them, while
            // getActualValue switches on the result directly and so expects an index within 0..13.
            if (colNum >= 0 && colNum < values().length) {
                return values()[colNum];
            }
            return null;
        }
    }

    // private static
    private static Map<Column, String> titles = new HashMap<Column, String>();

    static {
        // Runs once at class load; an exception is only printed, leaving titles empty or partly
        // filled, and getActualTitle then returns null for the missing columns.
        try {
            Lang lang = Lang.getInstance();

            if (titles.size() == 0) {
                for (Column col : Column.values()) {
                    titles.put(col, lang.getString(col.toString()));
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // private variables
    private StradeService service = StradeServiceFactory.getService();

    /**
     * Filled by update; a failed lookup keeps the value from a previous update, and pledge stays
     * null until a pledge instrument is first found.
     */
    private String symbol;
    private String pledge;
    private TransitStatus status;

    /**
     * Created lazily by getPrototype and shared; it never receives a message.
     */
    private static TransitItem prototype;

    // constructors
    private TransitItem() {
    }

    /**
     * Delegating to update means a new row has its status and symbols resolved at construction.
     */
    public TransitItem(Markets.Transit order) {
        update(order);
    }

    // public methods
    @Override
    public TransitItem update(Markets.Transit transit) {
        super.update(transit);

        assert (transit != null);

        // Out-of-range codes decode to null, which shows as "N/A" in the status column and in the
        // default text color.
        status = getTransitStatus(transit.getStatus());

        // A null lookup result leaves symbol unchanged rather than clearing it.
        Markets.Instrument instr = service.getObject(Markets.Instrument.class, transit.getInstrId());
        if (instr != null) {
            symbol = instr.getSymbol();
        }
        // The pledge lookup only runs for a positive pledge instrument id; zero or less leaves
        // pledge as it was, shown as "-" while still null.
        if (message.getKredInstr() > 0) {
            instr = service.getObject(Markets.Instrument.class, transit.getKredInstr());
            if (instr != null) {
                pledge = instr.getSymbol();
            }
        }
        return this;
    }

    @Override
    public int getActualColumns() {
        return Column.values().length;
    }

    @Override
    public Class<?> getActualColumnClass(int colNum) {
        Column col = Column.valueOf(colNum);

        if (col != null) {
            // Each class matches the type getActualValue returns for that column, e.g. price
            // yields a Double and serial an Integer.
            switch (col) {
                case serial_order:
                case serial:
                    return Integer.class;
                case date:
                    return DateTS.class;
                case date_expire:
                    return DateTS.class;
                case time:
                    return TimeTS.class;
                case symbol:
                    return String.class;
                case price:
                    return Double.class;
                case volume:
                    return Double.class;
                case quantity:
                    return Integer.class;
                case remainder:
                    return Integer.class;
                case direct:
                case status:
                    return String.class;
                case pledge:
                    return String.class;
                case pledge_qty:
                    return Integer.class;
            }
        }
        return null;
    }

    @Override
    public String getActualTitle(int colNum) {
        Column col = Column.valueOf(colNum);
        // A null column gives a null title, since the map holds no null key.
        return titles.get(col);
    }

    @Override
    public Object getActualValue(int colNum) {
        Column col = Column.valueOf(colNum);

        switch (col) {
            case serial_order:
                return message.getOrderSerial();
            case serial:
                return message.getSerial();
            case date:
                return new DateTS(message.getDateCreated());
            case date_expire:
                return new DateTS(message.getDateExpired());
            case time:
                return new TimeTS(message.getTimeCreated());
            case symbol:
                return symbol;
            case price:
                return message.getPrice();
            case volume:
                return message.getVolume();
            case quantity:
                return message.getQuantity();
            case remainder:
                return message.getRemainder();
            case direct:
                // The raw direction code is turned into a display label by FormatUtil.
                return FormatUtil.getDirectionTitle(message.getDirect());
            case status:
                return getTransitStatusTitle(status);
            case pledge:
                return pledge != null ? pledge : "-";
            case pledge_qty:
                return message.getKredCnt();

            default:
                return null;
        }
    }

    @Override
    public Long getId() {
        // Null when no message is attached, as for the prototype instance.
        return message != null ? message.getId() : null;
    }

    public Long getSerial() {
        return message != null ? message.getSerial() : null;
    }

    public TransitStatus getStatus() {
        return status;
    }

    @Override
    public void configureView(int colNum, DefaultTableCellRenderer renderer, boolean selected) {
        // Selected cells keep the renderer's selection colors; only unselected cells get the
        // status color.
        if (!selected) {
            renderer.setForeground(getColorByStatus(status));
        }
    }

    public static Color getColorByStatus(TransitStatus status) {
        if (status == null) {
            return Colors.getOnDefaultText();
        }

        // Waiting is pink; active states, including balance and changed variants, use default
        // text; deals and balance deletions are green; rejections and full deletions are red.
        switch (status) {
            case trsWait:
                return Color.PINK;
            case trsActive:
            case trsActBal:
            case trsActChg:
            case trsActBalChg:
                return Colors.getOnDefaultText();
            case trsDeal:
            case trsDealChg:
            case trsDelBalBrok:
            case trsDelBalOper:
            case trsDelBalInv:
                return Color.green;
            case trsReject:
            case trsDelOper:
            case trsDelBrok:
            case trsDelInv:
                return Color.red;
            default:
                return Colors.getOnDefaultText();
        }
    }

    public static TransitStatus getTransitStatus(int status) {
        // Example: raw 3 gives trsDeal, while 14 or -1 gives null because only ordinals 0..13
        // exist.
        if (status >= 0 && status < TransitStatus.values().length) {
            return TransitStatus.values()[status];
        } else {
            return null;
        }
    }

    public static String getTransitStatusTitle(TransitStatus status) {
        if (status == null) {
            // Null, from an undecodable raw status, is shown as "N/A" instead of a localized
            // title.
            return "N/A";
        }

        switch (status) {
            case trsWait:
                return Lang.getStr("order_wait_for_broker");
            case trsActive:
                return Lang.getStr("order_active");
            case trsActBal:
                return Lang.getStr("order_active_balance");
            case trsActChg:
                return Lang.getStr("order_active_chg");
            case trsActBalChg:
                return Lang.getStr("order_active_balance_chg");
            case trsDeal:
                return Lang.getStr("order_deal");
            case trsDealChg:
                return Lang.getStr("order_deal_chg");
            case trsDelBalBrok:
                return Lang.getStr("order_deleted_balance_by_broker");
            case trsDelBalOper:
                return Lang.getStr("order_deleted_balance_by_operator");
            case trsDelBalInv:
                return Lang.getStr("order_deleted_balance_by_investor");
            case trsReject:
                return Lang.getStr("order_rejected_by_system");
            case trsDelOper:
                return Lang.getStr("order_deleted_by_operator");
            case trsDelBrok:
                return Lang.getStr("order_deleted_by_broker");
            case trsDelInv:
                return Lang.getStr("order_deleted_by_invertor");
            default:
                // Every current constant has a case, so this key is reached only if constants are
                // added without a case here.
                return Lang.getStr("order_illegal_state");
        }
    }

    public static TransitItem getPrototype() {
        // Built on first call and reused afterwards; as it is made without a message, getId and
        // getSerial return null for it.
        if (prototype == null) {
            prototype = new TransitItem();
        }
        return prototype;
    }
}
