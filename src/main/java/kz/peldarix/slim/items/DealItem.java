/*
 * Presents one deal as a table row with its status, symbol, account and trade details. Each update
 * stores the message, resolves the instrument symbol and the account name through the service, and
 * maps the numeric status to TDealStatus by position. When a later update moves the deal into
 * dsConfirmed, an information dialog is shown from a new thread. Cell values come from
 * getActualValue, while configureView colours unselected cells by status through getColorByStatus,
 * and getStatusTitle supplies the status text.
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
import kz.peldarix.slim.ui.utils.MessageBox;
import kz.peldarix.slim.utils.FormatUtil;
import kz.peldarix.slim.utils.Lang;
import kz.peldarix.slim.utils.system.DateTS;
import kz.peldarix.slim.utils.system.TimeTS;

@SuppressWarnings({"Override"})
public class DealItem
        extends ConfigurableItem<Markets.Deal> {

    // True until the first update finishes, so building the item from a deal that is already
    // confirmed shows no dialog.
    boolean firstTime = true;

    // The order of these constants defines the mapping from the numeric status in the message,
    // because update indexes values() with it. Reordering or inserting constants changes which
    // status each number means.
    public enum TDealStatus {
        dsConfirmed,
        dsRejectedConf,
        dsRejectedPart,
        dsRejectedSys,
        dsWaitsConf,
        dsWaitsPart,
        dsWaitsSys,

        dsWaitsBuyer,
        dsPaidBuyer,
        dsUnpaid,
        dsNoteDelivered,
        dsUndelivered,
        dsWaitsChange,

        dsWaitsAgree,
        dsRejectDepo,
        dsRejectedSysNoMoney,
        dsRejectedSysNoSecur,
        dsWaitsAgreeDoubleNoMoney,
        dsWaitsAgreeDoubleNoSecur,
        dsNoAgreementNoMoney,
        dsNoAgreementNoSecur,
        dsRejectRepo,

        dsRejectedSysNotConf, dsRejectBuyer, dsRejectSeller, dsRejectSides, dsWaitsSettlment;


    }

    // Constant names double as Lang keys once lowercased, so id_traccount is looked up as
    // "id_traccount".
    protected enum Column {
        STATUS,
        SYMBOL,
        DIRECT,
        PRICE,
        QUANTITY,
        VOLUME,
        DATE,
        TIME,
        id_traccount,
        SERIAL;

        public static Column valueOf(int colNum) {
            if (colNum >= 0 && colNum < values().length) {
                return values()[colNum];
            }
            return null;
        }
    }

    private static Map<Column, String> titles = new HashMap<Column, String>();
    private StradeService service = StradeServiceFactory.getService();

    private String symbol;
    private TDealStatus status;
    private String account;
    // Colour used by getColorByStatus for the three waiting-for-confirmation statuses.
    public static final Color BLUE = new Color(0x00, 0xB2, 0xEE);

    static {
        Lang lang = Lang.getInstance();
        if (titles.size() == 0) {
            for (Column key : Column.values()) {
                titles.put(key, lang.getString(key.toString().toLowerCase()));
            }
        }
    }

    private DealItem() {
    }

    public DealItem(Markets.Deal deal) {
        update(deal);
    }

    @Override
    public DealItem update(final Markets.Deal deal) {
        super.update(deal);
        long instrId = deal.getInstrId();

        // The previous status is kept so that a transition can be detected after the new status is
        // set.
        TDealStatus oldStatus = status;
        final Markets.Instrument instr = service.getObject(Markets.Instrument.class, instrId);
        // An unknown instrument shows as "N/A".
        symbol = instr != null ? instr.getSymbol() : "N/A";
        // A status number outside 0 to 26 throws ArrayIndexOutOfBoundsException before the account
        // is resolved.
        status = TDealStatus.values()[deal.getStatus()];

        // The dialog fires only on a change into dsConfirmed. For example, dsWaitsConf to
        // dsConfirmed triggers it, while dsConfirmed to dsConfirmed does not.
        if (!firstTime && (oldStatus != status) && (status == TDealStatus.dsConfirmed)) {
            // Checked only when assertions are enabled. Otherwise an unknown instrument still
            // reaches the dialog with symbol "N/A".
            assert instr != null;
            // The dialog is shown from a new thread. deal is captured for it as a final local, and
            // the symbol is "N/A" when the instrument is unknown.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    Markets.OrderDir dir = deal.getDirect();
                    String title = "Сделка заключена";
                    // symbol is read from the field when the thread runs, not when it is started,
                    // so a later update before then would change the text.
                    String message = "Заключена сделка на " + (dir == Markets.OrderDir.BUY ? "покупку" : "продажу") + " по инструменту " + symbol + ", цена: " + FormatUtil.format(deal.getPrice()) + ", кол-во: " + deal.getQuantity() + ", объем: " + FormatUtil.format(deal.getVolume());
                    MessageBox.viewInformationDialog(message, title);
                }
            }).start();
        }
        // Scans every trade account for the message's account id; the last match wins. If none
        // matches, account keeps its previous value, which is null on the first update.
        for (Markets.TradeAccount acc : service.getAll(Markets.TradeAccount.class)) {
            if (acc.getId() == message.getAccountId()) {
                account = acc.getName();
            }
        }
        // Cleared at the end so that every later update can raise the confirmation dialog.
        firstTime = false;
        return this;
    }

    @Override
    public Long getId() {
        return message != null ? message.getId() : null;
    }

    // ////////////////////////////////////////////////////////////////////////////////////////////
    // CONFIGURATION METHODS

    @Override
    public int getActualColumns() {
        // Ten columns; the configurator, if set, may show fewer or reorder them.
        return Column.values().length;
    }

    @Override
    public String getActualTitle(int colNum) {
        Column col = Column.valueOf(colNum);
        return titles.get(col);
    }

    @Override
    public Class<?> getActualColumnClass(int colNum) {
        Column col = Column.valueOf(colNum);
        if (col != null) {
            switch (col) {
                case STATUS:
                case SYMBOL:
                    return String.class;
                case SERIAL:
                    return Integer.class;
                case DIRECT:
                    return String.class;
                case PRICE:
                    return Double.class;
                case QUANTITY:
                    return Integer.class;
                case VOLUME:
                    return Double.class;
                case DATE:
                    return DateTS.class;
                case TIME:
                    return TimeTS.class;
                case id_traccount:
                    return String.class;
            }
        }
        return null;
    }

    @Override
    public Object getActualValue(int colNum) {
        Column col = Column.valueOf(colNum);
        if (col != null && message != null) {
            switch (col) {
                case STATUS:
                    return getStatusTitle(status);
                case SYMBOL:
                    return symbol;
                case SERIAL:
                    return message.getSerial();
                case DIRECT:
                    return FormatUtil.getDirectionTitle(message.getDirect());
                case PRICE:
                    return message.getPrice();
                case QUANTITY:
                    // The quantity is narrowed to int here to match the Integer class reported for
                    // this column.
                    return (int) message.getQuantity();
                case VOLUME:
                    return message.getVolume();
                case DATE:
                    return new DateTS(message.getDateCreated());
                case TIME:
                    return new TimeTS(message.getTimeCreated());
                case id_traccount:
                    return account;
            }
        }
        return null;
    }

    @Override
    public void configureView(int colNum, DefaultTableCellRenderer renderer, boolean selected) {
        // Selected cells keep the renderer's selection foreground.
        if (!selected) {
            renderer.setForeground(getColorByStatus(status));
        }
    }

    // Rejections and failures map to red, confirmed and buyer-side progress to green, waiting
    // states to BLUE or cyan, and dsWaitsChange to pink. dsNoteDelivered and dsRejectDepo have no
    // case and fall through to the default text colour. A null status throws NullPointerException
    // at the switch.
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
            case dsPaidBuyer:
                return Color.green;
            case dsUnpaid:
            case dsUndelivered:
                return Color.red;
            case dsWaitsChange:
                return Color.pink;

            case dsWaitsAgree:
            case dsWaitsAgreeDoubleNoMoney:
            case dsWaitsAgreeDoubleNoSecur:
                return Color.CYAN;

            case dsRejectedSysNotConf:
            case dsRejectBuyer:
            case dsRejectSeller:
            case dsRejectSides:
                return Color.red;
            case dsWaitsSettlment:
                return Color.CYAN;
        }
        return Colors.getOnDefaultText();
    }

    // Most titles come from Lang keys, but dsRejectBuyer, dsRejectSeller, dsRejectSides and
    // dsWaitsSettlment return fixed strings, and dsRejectedSysNotConf returns an empty string.
    public static String getStatusTitle(TDealStatus status) {
        switch (status) {
            // rejected
            case dsRejectedConf:
                return Lang.getStr("deal_rejected_by_investor");
            case dsRejectedPart:
                return Lang.getStr("deal_rejected_by_partner");
            case dsRejectedSys:
                return Lang.getStr("deal_rejected_by_cd");
            case dsRejectedSysNoMoney:
                return Lang.getStr("deal_rejected_cash_problem");
            case dsRejectedSysNoSecur:
                return Lang.getStr("deal_rejected_sec_problem");

            case dsNoAgreementNoMoney:
                return Lang.getStr("deal_no_agreement_cash_problem");
            case dsNoAgreementNoSecur:
                return Lang.getStr("deal_no_agreement_sec_problem");

            case dsRejectRepo:
                return Lang.getStr("deal_no_agreement_chg_repo");

            case dsConfirmed:
                return Lang.getStr("order_deal");

            // waits
            case dsWaitsConf:
                return Lang.getStr("deal_waits_for_confirm");
            case dsWaitsPart:
                return Lang.getStr("deal_waits_for_partner");
            case dsWaitsSys:
                return Lang.getStr("deal_waits_for_cd");

            case dsWaitsBuyer:
                return Lang.getStr("deal_waits_for_buyer");
            case dsPaidBuyer:
                return Lang.getStr("deal_paid_by_buyer");
            case dsUnpaid:
                return Lang.getStr("deal_unpaid");
            case dsUndelivered:
                return Lang.getStr("deal_undelivered");
            case dsWaitsChange:
                return Lang.getStr("deal_waits_for_change_note");
            case dsWaitsAgree:
                return Lang.getStr("deal_waits_for_agreement");

            case dsWaitsAgreeDoubleNoMoney:
                return Lang.getStr("deal_waits_cash_problem");
            case dsWaitsAgreeDoubleNoSecur:
                return Lang.getStr("deal_waits_sec_problem");

            case dsRejectedSysNotConf:
                return "";
            case dsRejectBuyer:
                return "Отклонено покупателем";
            case dsRejectSeller:
                return "Отклонено продавцом";
            case dsRejectSides:
                return "Отклонено";
            case dsWaitsSettlment: {
                return "Ожидает расчета";
            }


            case dsNoteDelivered:
                return Lang.getStr("deal_note_delivered");
        }
        // Reached only for statuses without a case, which among the constants is dsRejectDepo.
        return Lang.getStr("order_illegal_state");
    }

    private static DealItem prototype;

    // Lazily created without a deal. status is then null, so configureView or the status helpers
    // must not be called on it.
    public static DealItem getPrototype() {
        if (prototype == null) {
            prototype = new DealItem();
        }
        return prototype;
    }
}
