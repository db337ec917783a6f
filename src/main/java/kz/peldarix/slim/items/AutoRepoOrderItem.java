/*
 * Wraps one auto-repo order message as a table row whose status is an int of bit flags described
 * by OrderStatus. update caches the status, instrument id and symbol, pledge symbol and account
 * name through the shared StradeService. The getActual* methods answer by column index through the
 * Column enum's ordinal. Whether the message is deleted decides how status is shown: live orders
 * read as active, while deleted ones get a colour and title chosen from the flags in a fixed
 * precedence. canDelete allows deletion only for a live order with no flags set.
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
import kz.peldarix.slim.proto.Markets.AutoRepoOrder;
import kz.peldarix.slim.proto.Markets.Instrument;
import kz.peldarix.slim.proto.Markets.TradeAccount;
import kz.peldarix.slim.resource.color.Colors;
import kz.peldarix.slim.utils.FormatUtil;
import kz.peldarix.slim.utils.Lang;
import kz.peldarix.slim.utils.system.DateTS;
import kz.peldarix.slim.utils.system.TimeTS;

public class AutoRepoOrderItem extends ConfigurableItem<AutoRepoOrder> {
    /**
     * Each constant is one bit of the order's status word, and several may be set at once.
     */
    public enum OrderStatus {
        osLimit(			0x0001),
        osTrade(			0x0002),
        osDirect(			0x0004),
        osUserRemoved(		0x0008),
        osOperatorRemoved(	0x0010),
        osSystemRemoved(	0x0020),
        osDeal(				0x0040),
        osBrokRemoved(		0x0080),
        osWaitsConf(		0x0100),
        osRejectedConf(		0x0200);

        private int value;

        OrderStatus(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }

        /**
         * True when this flag's bit is present in val.
         */
        public boolean isSet(int val) {
            return (value & val) != 0;
        }

        /**
         * Lists the set flags in declaration order. For example, 0x0042 gives osTrade then osDeal,
         * and 0 gives an empty list.
         */
        public static List<OrderStatus> check(int val) {
            List<OrderStatus> res = new ArrayList<OrderStatus>();
            for (OrderStatus status : values()) {
                if (status.isSet(val)) res.add(status);
            }
            return res;
        }
    }

    /**
     * Each constant's ordinal is the column index: 15 columns, indices 0..14.
     */
    public enum Column {
        STATUS, SYMBOL, DIRECT, PRICE, QUANTITY, VOLUME, REMAINDER,
        DATE, TIME, TRADEACCOUNT, CLOSE_DATE, CLOSE_VOLUME, PLEDGE_INSTR, PLEDGE_QTY, SERIAL;

        public static Column valueOf(int colNum) {
            if (colNum >= 0 && colNum < Column.values().length)
                return values()[colNum];
            else return null;
        }
    }

    private static Map<Column, String> titles = new HashMap<Column, String>();
    public static final String PREFIX = "auto_repo_";
    private StradeService service = StradeServiceFactory.getService();
    private long instrId;
    private String symbol;
    private String pledgeSymbol;
    private String  account;
    /**
     * Raw flag word from the last update, read by the status title, the colour and canDelete.
     */
    private int status;

    static {
        // Any exception while loading titles is printed and swallowed. Class loading still
        // succeeds, with titles filled only up to the failing column.
        try {
            // Языкозависимая инициализация статического массива заголовков колонок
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

    private AutoRepoOrderItem() {
    }

    public AutoRepoOrderItem(AutoRepoOrder order){
        update(order);
    }

    /**
     * Refreshes the cached values from the new order and returns this.
     */
    public AutoRepoOrderItem update(AutoRepoOrder order) {
        super.update(order);
        // Checked only when assertions are enabled.
        assert(order != null);
        status = order.getStatus();
        Instrument instr =  service.getObject(Instrument.class, order.getIdInstr());
        // instrId and symbol change only when the instrument is found; otherwise they keep their
        // previous values, which are 0 and null on a new item.
        if (instr != null){
            instrId = instr.getId();
            symbol = instr.getSymbol();
        }
        Instrument pledge = service.getObject(Instrument.class, (int)order.getKredInstr());
        // Likewise, the pledge symbol keeps its old value when the pledge instrument is unknown.
        if (pledge != null) pledgeSymbol = pledge.getSymbol();
        for (TradeAccount acc : service.getAll(TradeAccount.class)) {
            if (acc.getId() == message.getAccountId()) account = acc.getName();
        }
        return this;
    }

    public int getActualColumns() {
        return AutoRepoOrderItem.Column.values().length;
    }

    public Class<?> getActualColumnClass(int colNum) {
        Column col = Column.valueOf(colNum);
        if (col != null) {
            switch (col) {
                case SYMBOL:       return String.class;
                case SERIAL:       return Integer.class;
                case DATE:         return DateTS.class;
                case TIME:         return TimeTS.class;
                case PRICE:        return Double.class;
                case QUANTITY:
                case REMAINDER:    return Integer.class;
                case TRADEACCOUNT: return String.class;
                case VOLUME:       return Double.class;
                case DIRECT:
                case STATUS:       return String.class;
                case CLOSE_DATE:  return DateTS.class;
                case PLEDGE_INSTR: return String.class;
                case PLEDGE_QTY:   return Integer.class;
                case CLOSE_VOLUME: return Double.class;
            }
        }
        return null;
    }

    public Object getActualValue(int colNum) {
        Column col = Column.valueOf(colNum);
        // Unlike the class lookup, this has no null guard, so colNum must lie in 0..14 and message
        // must be set.
        switch (col) {
            case SYMBOL:       return symbol;
            case SERIAL:       return message.getSerial();
            case DATE:         return new DateTS(message.getDateCreated());
            case TIME:         return new TimeTS(message.getTimeCreated());
            case PRICE:        return message.getPrice();
            case QUANTITY:     return message.getQuantity();
            case REMAINDER:    return message.getRemainder();
            case TRADEACCOUNT: return account;
            case VOLUME:       return message.getVolume();
            case DIRECT:       return FormatUtil.getDirectionTitle(message.getDir());
            case STATUS:
                // A live order always reads as active, and the osDeal bit only adds the balance
                // wording; for example, a live order with status 0x0040 reads
                // order_active_balance. A deleted order's title comes from its flags.
                if (!message.getDeleted()) {
                    if (OrderStatus.osDeal.isSet(status))
                        return Lang.getStr("order_active_balance");
                    else
                        return Lang.getStr("order_active");
                } else
                    return getTransitStatusTitle(status);
            case CLOSE_DATE:  return new DateTS(message.getCloseDate());
            case PLEDGE_INSTR: return pledgeSymbol;
            case PLEDGE_QTY:   return message.getKredCnt();
            case CLOSE_VOLUME: return message.getClosevol();
        }
        return null;
    }

    public Long getId() {
        return (message != null) ? Long.valueOf(message.getId()) : null;
    }

    public long getInstrId() {
        return instrId;
    }

    public Long getSerial() {
        return (message != null) ? Long.valueOf(message.getSerial()) : null;
    }

    /**
     * Only a live order whose status word is exactly 0 can be deleted; any flag, even osLimit,
     * blocks it.
     */
    public boolean canDelete() {
        return !message.getDeleted() && status == 0;
    }

    public String getActualTitle(int colNum) {
        Column col = Column.valueOf(colNum);
        return titles.get(col);
    }

    /**
     * Live rows use the default text colour whatever their flags; only deleted rows are coloured
     * by status.
     */
    public void configureView(int colNum, DefaultTableCellRenderer renderer, boolean selected) {

        if (!selected) {
            if (!message.getDeleted()) {
                renderer.setForeground(Colors.getOnDefaultText());
            } else {
                renderer.setForeground(getColorByStatus(status));
            }
        }
    }

    // цвета для ордеров:
    // зеленый - для ордеров со сделкой
    // красный - для снятых пользователем, оператором, системой либо отклоненных
    // остальные - цвет текста по умолчанию
    public static Color getColorByStatus(int status) {
        // A zero status has no flags and uses the default colour.
        if (status == 0) {
            return Colors.getOnDefaultText();
        }
        // Checks run in precedence order, so osDeal wins over the removal bits: 0x0048
        // (user-removed plus deal) is green. osWaitsConf comes next. osBrokRemoved, osLimit,
        // osTrade and osDirect on their own fall to the default colour.
        if (OrderStatus.osDeal.isSet(status))
             return Color.green;
        else if (OrderStatus.osWaitsConf.isSet(status))
             return Colors.getOnDefaultText();
        else if (OrderStatus.osOperatorRemoved.isSet(status) ||
                 OrderStatus.osSystemRemoved.isSet(status) ||
                 OrderStatus.osUserRemoved.isSet(status) ||
                 OrderStatus.osRejectedConf.isSet(status))
            return Color.red;

        return Colors.getOnDefaultText();
    }
    /**
     * Chooses the title for a deleted order from the first matching flag in this order, and
     * osRejectedConf reuses the operator-deleted key. A flag with no branch, such as osTrade alone
     * (0x0002), gives the literal status label followed by the number, here 2.
     */
    private String getTransitStatusTitle(int status) {
        if (status == 0) {
            return Lang.getStr("order_active");
        } else if (OrderStatus.osDeal.isSet(status))
            return Lang.getStr("order_deal");
        else if (OrderStatus.osWaitsConf.isSet(status))
            return Lang.getStr("order_wait_for_broker");
        else if (OrderStatus.osBrokRemoved.isSet(status))
            return Lang.getStr("order_deleted_by_broker");
        else if (OrderStatus.osOperatorRemoved.isSet(status))
            return Lang.getStr("order_deleted_by_operator");
        else if (OrderStatus.osSystemRemoved.isSet(status))
            return Lang.getStr("order_rejected_by_system");
        else if (OrderStatus.osUserRemoved.isSet(status))
            return Lang.getStr("order_deleted_by_invertor");
        else if (OrderStatus.osRejectedConf.isSet(status))
            return Lang.getStr("order_deleted_by_operator");
        else if (OrderStatus.osLimit.isSet(status))
            return Lang.getStr("order_active");
        else return  "Статус: " + status;
    }

    // Единый на всю жисть прототип для хранилища объектов
    private static AutoRepoOrderItem prototype;

    /**
     * Created on the first call and reused. Its message is null, so getId and getSerial return
     * null.
     */
    public static AutoRepoOrderItem getPrototype() {
        if (prototype == null) prototype = new AutoRepoOrderItem();
        return prototype;
    }
}
