/*
 * Adapts a Markets.DirectRepoOrder message into one table row whose columns are the ordinals of
 * Column. update caches what the row needs beyond the message: the status bitmask, the instrument,
 * both firm usernames and the trade account name, all looked up through StradeService. The column
 * methods turn a column number into a Column and give its class, value and localized title.
 * OrderStatus decodes the status bitmask for the row's colour and status text. A single prototype
 * built without an order is also available.
 */
package kz.peldarix.slim.items;

import java.awt.Color;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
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

public class DirectRepoOrderItem extends ConfigurableItem<Markets.DirectRepoOrder> {

    /**
     * Status flags, each a distinct power of two, so one int can hold several at once.
     */
    public enum OrderStatus {

        osLimit(1),
        osTrade(2),
        osDirect(4),
        osUserRemoved(8),
        osOperatorRemoved(16),
        osSystemRemoved(32),
        osDeal(64),
        osBrokRemoved(128),
        osWaitsConf(256),
        osRejectedConf(512);
        private int value;

        private OrderStatus(int val) {
            value = val;
        }

        public int getValue() {
            return value;
        }

        /**
         * Tests this flag with a bitwise AND, so any other bits in val do not matter.
         */
        public boolean isSet(int val) {
            return (value & val) != 0;
        }

        /**
         * Lists every flag present in a bitmask, in declaration order; for example 65 = 64 + 1
         * gives [osLimit, osDeal], and 0 gives an empty list.
         */
        public static List<OrderStatus> check(int val) {
            List<OrderStatus> res = new ArrayList<OrderStatus>();
            for (OrderStatus status : values()) {
                if (status.isSet(val)) res.add(status);
            }
            return res;
        }
    }

    public enum Column {

        STATUS, SYMBOL, FROM_FIRM, TO_FIRM, DIRECT, OPEN_PRICE, CLOSE_PRICE, QUANTITY, OPEN_VOLUME, CLOSE_VOLUME,
        DATE, TIME, TRADEACCOUNT, CLOSE_DATE, SERIAL, REPO_TAX, RISK_LEVEL;

        /**
         * Looks a column up by its ordinal, unlike the built-in valueOf(String); 0 gives STATUS,
         * 16 gives RISK_LEVEL, and anything outside 0..16 gives null.
         */
        public static Column valueOf(int colNum) {
            if (colNum >= 0 && colNum < values().length) {
                return values()[colNum];
            }
            return null;
        }
    }
    /**
     * Localized column headers, filled once by the static block below and read by getActualTitle.
     */
    private static Map<Column, String> titles = new HashMap<DirectRepoOrderItem.Column, String>();
    public static final String PREFIX = "direct_repo_";
    private Markets.Instrument instr;
    /**
     * Taken from the factory when each item is created and used for every lookup in update.
     */
    private StradeService service = StradeServiceFactory.getService();
    private String fromFirm;
    private String toFirm;
    private String account;
    /**
     * Set when the order carries a positive account id; the can* methods and configureView use it
     * to tell own orders from incoming ones.
     */
    private boolean fromUserFirm = false;
    private int status;

    static {
        // Each title key is PREFIX plus the lowercase column name, e.g. OPEN_PRICE ->
        // "direct_repo_open_price". If Lang throws, the stack trace is printed and the map may be
        // partly filled, so getActualTitle can return null for some columns.
        try {
            Lang lang = Lang.getInstance();
            if (titles.size() == 0) {
                for (Column col : Column.values()) {
                    titles.put(col, lang.getString(PREFIX + col.toString().toLowerCase()));
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Used only by getPrototype; it never runs update, so instr, firm names and account stay null.
     */
    private DirectRepoOrderItem() {
    }

    public DirectRepoOrderItem(Markets.DirectRepoOrder order) {
        update(order);
    }

    @Override
    public DirectRepoOrderItem update(Markets.DirectRepoOrder order) {
        super.update(order);
        assert (order != null);
        this.status = order.getStatus();
        // A failed lookup leaves instr null, which getActualValue shows as "-".
        instr = service.getObject(Markets.Instrument.class, order.getInstrId());

        Markets.ContrAgent toFirm = service.getObject(Markets.ContrAgent.class, order.getToFirmId());
        // Names are overwritten only when the lookup finds a ContrAgent, so a later update with an
        // unknown firm keeps the earlier name.
        if (toFirm != null) this.toFirm = toFirm.getUsername();
        Markets.ContrAgent fromFirm = service.getObject(Markets.ContrAgent.class, order.getFromFirmId());
        if (fromFirm != null) this.fromFirm = fromFirm.getUsername();

        // Reads the inherited message after super.update. A positive account id marks the order as
        // the user's own and looks up the account name; if several accounts match, the last one
        // wins, and if none match the earlier value or null stays.
        if (message.hasAccountId() && (message.getAccountId() > 0)) {
            for (Markets.TradeAccount acc : service.getAll(Markets.TradeAccount.class)) {
                if (acc.getId() == message.getAccountId()) account = acc.getName();
            }
            fromUserFirm = true;
        } else {
            // This branch sets only a fixed placeholder text; fromUserFirm keeps whatever value it
            // had.
            account = "Не известен";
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
            switch (col) {
                case SYMBOL:
                    return String.class;
                case SERIAL:
                    return Integer.class;
                case FROM_FIRM:
                case TO_FIRM:
                    return String.class;
                case DATE:
                    return DateTS.class;
                case TIME:
                    return TimeTS.class;
                case OPEN_PRICE:
                case CLOSE_PRICE:
                    return Double.class;
                case QUANTITY:
                case OPEN_VOLUME:
                case CLOSE_VOLUME:
                    return Double.class;
                case TRADEACCOUNT:
                    return String.class;
                case DIRECT:
                case STATUS:
                    return String.class;
                case CLOSE_DATE:
                    return DateTS.class;
                case REPO_TAX:
                case RISK_LEVEL:
                    return Double.class;
            }
        }
        return null;
    }

    @Override
    public Object getActualValue(int colNum) {
        Column col = Column.valueOf(colNum);
        switch (col) {
            case SYMBOL:
                return this.instr != null ? this.instr.getSymbol() : "-";
            case SERIAL:
                return this.message.getSerial();
            case FROM_FIRM:
                return this.fromFirm != null ? this.fromFirm : "-";
            case TO_FIRM:
                return this.toFirm != null ? this.toFirm : "-";
            case DATE:
                return new DateTS(this.message.getDateCreated());
            case TIME:
                return new TimeTS(this.message.getTimeCreated());
            case OPEN_PRICE:
                return this.message.getOpenPrice();
            case CLOSE_PRICE:
                return this.message.getClosePrice();
            case QUANTITY:
                return this.message.getQuantity();
            case OPEN_VOLUME:
                return this.message.getOpenVolume();
            case CLOSE_VOLUME:
                return this.message.getCloseVolume();
            case TRADEACCOUNT:
                return account != null ? account : "-";
            case DIRECT:
                return FormatUtil.getDirectionTitle(message.getDir());
            case STATUS:
                // Uses the status cached by update, not a fresh read of the message.
                return getTransitStatusTitle(status);
            case CLOSE_DATE:
                return new DateTS(this.message.getCloseDate());

            case REPO_TAX:
                return message.getRepoTax();
            case RISK_LEVEL:
                return message.getRiskLevel();
        }
        return null;
    }

    @Override
    public Long getId() {
        return message != null ? Long.valueOf(message.getId()) : null;
    }

    public Markets.Instrument getInstr() {
        return this.instr;
    }

    public long getInstrId() {
        return this.instr.getId();
    }

    public Long getSerial() {
        return message != null ? Long.valueOf(message.getSerial()) : null;
    }

    /**
     * Incoming orders (not from the user's firm) with no status bits set can be declined or
     * satisfied; own orders with status 0 can only be deleted.
     */
    public boolean canDecline() {
        return !fromUserFirm && status == 0;
    }

    public boolean canDelete() {
        return fromUserFirm && status == 0;
    }

    public boolean canSatisfy() {
        return !fromUserFirm && status == 0;
    }

    @Override
    public String getActualTitle(int colNum) {
        Column col = Column.valueOf(colNum);
        return titles.get(col);
    }

    @Override
    public void configureView(int colNum, DefaultTableCellRenderer renderer, boolean selected) {
        // Colours are set only for rows that are not selected. An incoming order that is still at
        // status 0 gets the confirmation colour in place of its status colour.
        if (!selected) {
            if (!fromUserFirm && status == 0) {
                renderer.setForeground(Colors.DIRECT_REPO_NEED_CONFIRM);
            } else {
                renderer.setForeground(getColorByStatus(this.status));
            }
        }
    }

    /**
     * Checks run in a fixed order, so the first match wins: status 0 and osWaitsConf give the
     * default text colour; osDeal gives green even when removal bits are also set (64 | 16 = 80 is
     * green); the removal and rejection bits give red. Any other bits, such as osBrokRemoved alone
     * (128), fall back to the default colour.
     */
    public static Color getColorByStatus(int status) {
        if (status == 0) {
            return Colors.getOnDefaultText();
        } else if (OrderStatus.osDeal.isSet(status)) {
            return Color.green;
        } else if (OrderStatus.osWaitsConf.isSet(status)) {
            return Colors.getOnDefaultText();
        } else if (OrderStatus.osOperatorRemoved.isSet(status) || OrderStatus.osSystemRemoved.isSet(status)
                || OrderStatus.osUserRemoved.isSet(status) || OrderStatus.osRejectedConf.isSet(status)) {
            return Color.red;
        } else {
            return Colors.getOnDefaultText();
        }
    }

    /**
     * The checks run in order and the first set flag decides the text; for example 256 | 128 = 384
     * is reported as waiting for the broker. osRejectedConf uses the same text key as operator
     * removal, and a status with only unchecked bits, such as osTrade (2), gets a fixed prefix
     * followed by the raw number.
     */
    private String getTransitStatusTitle(int status) {
        if (status == 0) {
            return Lang.getStr("order_active");
        } else if (OrderStatus.osDeal.isSet(status)) {
            return Lang.getStr("order_deal");
        } else if (OrderStatus.osWaitsConf.isSet(status)) {
            return Lang.getStr("order_wait_for_broker");
        } else if (OrderStatus.osBrokRemoved.isSet(status)) {
            return Lang.getStr("order_deleted_by_broker");
        } else if (OrderStatus.osOperatorRemoved.isSet(status)) {
            return Lang.getStr("order_deleted_by_operator");
        } else if (OrderStatus.osSystemRemoved.isSet(status)) {
            return Lang.getStr("order_rejected_by_system");
        } else if (OrderStatus.osUserRemoved.isSet(status)) {
            return Lang.getStr("order_deleted_by_invertor");
        } else if (OrderStatus.osRejectedConf.isSet(status)) {
            return Lang.getStr("order_deleted_by_operator");
        } else if (OrderStatus.osLimit.isSet(status)) {
            return Lang.getStr("order_active");
        } else {
            return "Статус: " + status;
        }
    }

    private static DirectRepoOrderItem prototype;
    /**
     * Creates the shared instance on first use and returns that same instance after that; it holds
     * no order data.
     */
    public static DirectRepoOrderItem getPrototype() {
        if(prototype == null) prototype = new DirectRepoOrderItem();
        return prototype;
    }
}
