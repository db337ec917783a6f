/*
 * Wraps one auto-repo deal message as a table row. update resolves the instrument symbol, status
 * enum, account name and pledge symbol through the shared StradeService, and the getActual*
 * methods then answer the column count, title, class and value by column index. Column index maps
 * to the Column enum by ordinal, so the enum order is the on-screen column order and must stay in
 * step with both switches. The status also drives the row's text colour and a localized status
 * title. A lazily built prototype with no message serves as the shared template instance.
 */
package kz.peldarix.slim.items;

import java.awt.Color;
import java.util.HashMap;
import java.util.Map;

import javax.swing.table.DefaultTableCellRenderer;

import kz.peldarix.slim.core.service.StradeService;
import kz.peldarix.slim.core.service.StradeServiceFactory;
import kz.peldarix.slim.proto.Markets.AutoRepoDeal;
import kz.peldarix.slim.proto.Markets.Instrument;
import kz.peldarix.slim.proto.Markets.TradeAccount;
import kz.peldarix.slim.resource.color.Colors;
import kz.peldarix.slim.utils.FormatUtil;
import kz.peldarix.slim.utils.Lang;
import kz.peldarix.slim.utils.system.DateTS;
import kz.peldarix.slim.utils.system.TimeTS;

public class AutoRepoDealItem extends ConfigurableItem<AutoRepoDeal> {
    public static final String PREFIX = "auto_repo_";

    // статусы сделки авторепо
    public enum TDealStatus { dsConfirmed,      dsRejectedConf,      dsRejectedPart,      dsRejectedSys,
        /**
         * Constants are looked up by ordinal from the deal's numeric status in update, so their
         * order is the wire code: dsConfirmed is 0, dsRejectDepo 14, dsRejectRepo 21. Inserting or
         * moving a constant shifts every later code.
         */
        dsWaitsConf,     dsWaitsPart,         dsWaitsSys,          dsWaitsBuyer,        dsPaidBuyer,
        dsUnpaid,        dsNoteDelivered,     dsUndelivered,       dsWaitsChange,       dsWaitsAgree,
        dsRejectDepo,    dsRejectedSysNoMoney,dsRejectedSysNoSecur,dsWaitsAgreeDoubleNoMoney,
        dsWaitsAgreeDoubleNoSecur,
        dsNoAgreementNoMoney, dsNoAgreementNoSecur, dsRejectRepo
    }

    /**
     * Each constant's ordinal is the column index used by every getActual* method; there are 15
     * columns, so the indices are 0..14.
     */
    protected enum Column {
        STATUS, SYMBOL, DIRECT, PRICE, QUANTITY, VOLUME,
        DATE, TIME, TRADEACCOUNT, CLOSE_DATE, CLOSE_VOLUME,
        PLEDGE_INSTR, PLEDGE_QTY, PLEDGE_PRICE, SERIAL;

        /**
         * Overloads the generated valueOf(String). It returns the constant at index colNum, or
         * null for any index outside 0..14, which callers treat as no column.
         */
        public static Column valueOf(int colNum) {
            if (colNum >= 0 && colNum < Column.values().length)
                return values()[colNum];
            else return null;
        }
    }

    /**
     * Localized column titles, filled once by the static initializer below and shared by all
     * instances.
     */
    private static Map<Column, String> titles = new HashMap<Column, String>();
    /**
     * Each item takes its own reference from the factory when it is constructed, the prototype
     * included.
     */
    private StradeService service = StradeServiceFactory.getService();
    /**
     * Display values are resolved in update and cached, so rendering does not repeat service
     * lookups.
     */
    private String symbol;
    private TDealStatus status;
    private String  account;
    private String pledge;

    /**
     * Leaves message and all cached fields unset; only getPrototype uses it.
     */
    private AutoRepoDealItem() {}

    public AutoRepoDealItem(AutoRepoDeal deal) {
        update(deal);
    }

    /**
     * Replaces the wrapped deal and recomputes every cached display value. It returns this so
     * calls can be chained.
     */
    public AutoRepoDealItem update(AutoRepoDeal deal) {
        super.update(deal);
        long instrId = deal.getInstrId();
        Instrument instr =  service.getObject(Instrument.class, instrId);
        // An unknown instrument id shows as N/A instead of failing.
        symbol = (instr != null) ? instr.getSymbol() : "N/A";
        // The status code is used as an ordinal, so 13 gives dsWaitsAgree. A code outside 0..21
        // throws ArrayIndexOutOfBoundsException.
        status = TDealStatus.values()[deal.getStatus()];
        // Scans all trade accounts, and the last one with a matching id wins. If none matches,
        // account keeps its earlier value, which is null on a new item.
        for (TradeAccount acc : service.getAll(TradeAccount.class)) {
            if (acc.getId() == message.getAccountId()) account = acc.getName();
        }

        // The pledge instrument id is narrowed to int for this lookup; a missing pledge instrument
        // shows as an empty string.
        Instrument pledgeInstr =  service.getObject(Instrument.class, (int)message.getPledgeInstr());
        pledge = (pledgeInstr != null) ? pledgeInstr.getSymbol() : "";
        return this;
    }

    /**
     * Returns null for the prototype, which has no message.
     */
    public Long getId() {
        return (message != null) ? Long.valueOf(message.getId()) : null;
    }

    @Override
    public int getActualColumns() {
        return AutoRepoDealItem.Column.values().length;
    }

    @Override
    public String getActualTitle(int colNum) {
        // An out-of-range index gives a null column, and the map lookup then returns null.
        Column col = Column.valueOf(colNum);
        return titles.get(col);
    }

    static {
        Lang lang = Lang.getInstance();
        // Языкозависимая инициализация статического массива заголовков колонок
        if (titles.size() == 0) {
            // проверка, просто на всякий случай
            for (Column key : Column.values()) {
                // Each title key is PREFIX plus the lower-cased constant name; for example,
                // PLEDGE_QTY reads auto_repo_pledge_qty.
                titles.put(key, lang.getString(PREFIX + key.toString().toLowerCase()));
            }
        }
    }

    /**
     * The declared class must match the runtime type that getActualValue returns for the same
     * column. For example, index 3 is PRICE, and both methods give Double.
     */
    public Class<?> getActualColumnClass(int colNum) {
        Column col = Column.valueOf(colNum);
        if (col != null) {
            switch (col) {
                case STATUS:
                // STATUS falls through to SYMBOL, because its value is a localized title string.
                case SYMBOL:         return String.class;
                case SERIAL:         return Integer.class;
                case DIRECT:         return String.class;
                case PRICE:          return Double.class;
                case QUANTITY:       return Integer.class;
                case VOLUME:         return Double.class;
                case DATE:           return DateTS.class;
                case TIME:           return TimeTS.class;
                case TRADEACCOUNT:   return String.class;
                case CLOSE_DATE:     return DateTS.class;
                case CLOSE_VOLUME:   return Double.class;
                case PLEDGE_INSTR:   return String.class;
                case PLEDGE_PRICE:   return Double.class;
                case PLEDGE_QTY:     return Integer.class;
            }
        }
        return null;
    }

    public Object getActualValue(int colNum) {
        Column col = Column.valueOf(colNum);
        // Returns null both for a bad index and for the prototype, whose message is null.
        if ((col != null) && (message != null)) {
            switch (col) {
                case STATUS:       return AutoRepoDealItem.getStatusTitle(status);
                case SYMBOL:       return symbol;
                case SERIAL:       return message.getSerial();
                case DIRECT:       return FormatUtil.getDirectionTitle(message.getDirect());
                case PRICE:        return message.getPrice();
                // Cast to int so the value matches the Integer class declared for QUANTITY.
                case QUANTITY:     return (int)message.getQuantity();
                case VOLUME:       return message.getVolume();
                // Raw date and time fields are wrapped in DateTS and TimeTS, matching the classes
                // declared for these columns.
                case DATE:         return new DateTS(message.getDateCreated());
                case TIME:         return new TimeTS(message.getTimeCreated());
                case TRADEACCOUNT: return account;
                case CLOSE_DATE:   return new DateTS(message.getCloseDate());
                case CLOSE_VOLUME: return message.getCloseVolume();
                case PLEDGE_INSTR: return pledge;
                case PLEDGE_PRICE: return message.getPledgePrice();
                case PLEDGE_QTY:   return message.getPledgeQty();
            }
        }
        return null;
    }

    /**
     * Colours the whole row by deal status whatever colNum is; selected rows keep the renderer's
     * selection colours.
     */
    public void configureView(int colNum, DefaultTableCellRenderer renderer, boolean selected) {

        if (!selected) {
            renderer.setForeground(getColorByStatus(status));
        }
    }

    // цвета для сделок:
    // красный - для отклоненных (в том числе по деньгам и ценным бумагам), неоплаченных и непоставленных
    // зеленый - для подтвержденных, ожидающих покупателя и оплаченных покупателем
    // голубой - при ожидании подтверждения
    // розовый - при ожидании изменения квитанции
    // бирюзовый - при ожидании согласия
    public static final Color BLUE = new Color(0,178,238); // голубой

    /**
     * Several statuses share a colour. dsNoteDelivered and dsRejectDepo have no case, so they fall
     * to the default text colour. The switch needs a non-null status.
     */
    public static Color getColorByStatus(TDealStatus status) {
        switch (status) {
            case dsRejectedConf:
            case dsRejectedPart:
            case dsRejectedSys:
            case dsRejectedSysNoMoney:
            case dsRejectedSysNoSecur:
            case dsNoAgreementNoMoney:
            case dsNoAgreementNoSecur:
            case dsRejectRepo:
                return Color.red;
            case dsConfirmed:
                return Color.green;
            case dsWaitsConf:
            case dsWaitsPart:
            case dsWaitsSys:
                return BLUE;
            case dsWaitsBuyer:
            case dsPaidBuyer: return Color.green;
            case dsUnpaid:
            case dsUndelivered: return Color.red;
            case dsWaitsChange: return Color.pink;
            case dsWaitsAgree:
            case dsWaitsAgreeDoubleNoMoney:
            case dsWaitsAgreeDoubleNoSecur:
                return Color.CYAN;
            default: return Colors.getOnDefaultText();
        }
    }

    /**
     * Maps each status to a localized string key. dsRejectDepo has no case and shows the
     * illegal-state text, and dsConfirmed reuses the order_deal key.
     */
    public static String getStatusTitle(TDealStatus status) {
        switch (status) {
            case dsRejectedConf:         return Lang.getStr("deal_rejected_by_investor");
            case dsRejectedPart:         return Lang.getStr("deal_rejected_by_partner");
            case dsRejectedSys:          return Lang.getStr("deal_rejected_by_cd");
            case dsRejectedSysNoMoney:   return Lang.getStr("deal_rejected_cash_problem");
            case dsRejectedSysNoSecur:   return Lang.getStr("deal_rejected_sec_problem");
            case dsNoAgreementNoMoney:   return Lang.getStr("deal_no_agreement_cash_problem");
            case dsNoAgreementNoSecur:   return Lang.getStr("deal_no_agreement_sec_problem");
            case dsRejectRepo:           return Lang.getStr("deal_no_agreement_chg_repo");
            case dsConfirmed:            return Lang.getStr("order_deal");
            case dsWaitsConf:            return Lang.getStr("deal_waits_for_confirm");
            case dsWaitsPart:            return Lang.getStr("deal_waits_for_partner");
            case dsWaitsSys:             return Lang.getStr("deal_waits_for_cd");
            case dsWaitsBuyer:           return Lang.getStr("deal_waits_for_buyer");
            case dsPaidBuyer:            return Lang.getStr("deal_paid_by_buyer");
            case dsUnpaid:               return Lang.getStr("deal_unpaid");
            case dsUndelivered:          return Lang.getStr("deal_undelivered");
            case dsWaitsChange:          return Lang.getStr("deal_waits_for_change_note");
            case dsWaitsAgree:           return Lang.getStr("deal_waits_for_agreement");
            case dsWaitsAgreeDoubleNoMoney: return Lang.getStr("deal_waits_cash_problem");
            case dsWaitsAgreeDoubleNoSecur: return Lang.getStr("deal_waits_sec_problem");
            case dsNoteDelivered:        return Lang.getStr("deal_note_delivered");
            default:                     return Lang.getStr("order_illegal_state");
        }
    }

    // Единый на всю жисть прототип для хранилища объектов
    private static AutoRepoDealItem prototype;

    /**
     * Created on the first call and returned on every later call. It has no message, so its getId
     * and getActualValue give null.
     */
    public static AutoRepoDealItem getPrototype() {
        if (prototype == null) prototype = new AutoRepoDealItem();
        return prototype;
    }
}
