/*
 * Wraps a direct repo deal message as a table row with the fifteen columns listed in Column.
 * update looks up the instrument symbol, the status constant, the trade account name and the
 * pledge instrument symbol through the shared service and caches them. getActualValue then returns
 * those cached fields, or reads the message directly, for each column index. Column titles are
 * localized once per class load, and rows that are not selected are colored by deal status. The
 * prototype is built without a message, so its id and every cell value are null.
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

public class DirectRepoDealItem extends ConfigurableItem<Markets.DirectRepoDeal> {

	/**
	 * Prefix of the localization keys for column titles; the static initializer appends the
	 * lowercase column name to it.
	 */
	public static final String PREFIX = "auto_repo_";
	
	/**
	 * Order matters: update picks a constant by its position in values(), so inserting or
	 * reordering constants changes how every incoming numeric status is read.
	 */
	public static enum TDealStatus {
	    dsConfirmed,
	    dsRejectedConf, dsRejectedPart, dsRejectedSys,
	    // ожидание действий
	    dsWaitsConf, dsWaitsPart, dsWaitsSys,
	    // продавец ждет оплаты от покупателя
	    dsWaitsBuyer,
	    // продавец получил оплату от последнего
	    dsPaidBuyer,
	    dsUnpaid,
	    dsNoteDelivered,
	    dsUndelivered,
	    dsWaitsChange,
	    dsWaitsAgree,
	    dsRejectDepo,
	    dsRejectedSysNoMoney, dsRejectedSysNoSecur, dsWaitsAgreeDoubleNoMoney, dsWaitsAgreeDoubleNoSecur,
	    dsNoAgreementNoMoney, dsNoAgreementNoSecur, dsRejectRepo,
	};
	
	/**
	 * Перечисление колонок таблицы 'Сделки'
	 */
	protected static enum Column {
		STATUS, SYMBOL, DIRECT, PRICE, QUANTITY, VOLUME, DATE, TIME, TRADEACCOUNT, CLOSE_DATE, 
		CLOSE_VOLUME, PLEDGE_INSTR, PLEDGE_QTY, PLEDGE_PRICE, SERIAL;
		
		/**
		 * Maps a table column index to its constant by ordinal, e.g. 0 to STATUS and 14 to SERIAL;
		 * any index outside 0..14 gives null, which the callers treat as an unknown column.
		 */
		public static Column valueOf(int colNum) {
			if (colNum >= 0 && colNum < values().length)
				return values()[colNum];
			return null;
		}		
	}

	/**
	 * Shared by all instances and filled once in the static initializer below.
	 */
	private static Map<Column, String> titles = new HashMap<Column, String>();
	/**
	 * Field initializers run before the constructor body, so the service is already set when the
	 * constructor calls update.
	 */
	private StradeService service = StradeServiceFactory.getService();
	private String symbol;
	private TDealStatus status;
	private String account;
	private String pledge;
	
	public static final Color BLUE = new Color(0, 178, 238);
	
	/**
	 * Used only by getPrototype; leaves message and all cached fields null.
	 */
	private DirectRepoDealItem() {}
	
	static {
		Lang lang = Lang.getInstance();
		// Builds keys such as "auto_repo_close_date" for CLOSE_DATE and stores the localized
		// string under each constant.
		if (titles.size() == 0) {
			for (Column key: Column.values())
				titles.put(key, lang.getString(PREFIX + key.toString().toLowerCase()));
		}
	}
	
	public DirectRepoDealItem(Markets.DirectRepoDeal deal) {
		update(deal);
	}
	
	@Override
	public DirectRepoDealItem update(Markets.DirectRepoDeal deal) {
		// The lines below read message rather than deal, so this call must come first.
		super.update(deal);
		long instrId = deal.getInstrId();
		Markets.Instrument instr = service.getObject(Markets.Instrument.class, instrId);
		symbol = instr != null ? instr.getSymbol() : "N/A";
		// With 22 constants, valid statuses are 0..21, e.g. 0 gives dsConfirmed and 4 gives
		// dsWaitsConf; any other number throws ArrayIndexOutOfBoundsException.
		status = TDealStatus.values()[deal.getStatus()];
		// Linear scan over all accounts. If several share the id, the last one wins. If none
		// match, the field keeps whatever it held before.
		for (Markets.TradeAccount acc : service.getAll(Markets.TradeAccount.class)) {
			if (acc.getId() == message.getAccountId())
				account = acc.getName();
		}
		// The pledge id is cast to int for the lookup; a missing pledge instrument shows as an
		// empty cell, unlike the "N/A" used for the main symbol.
		Markets.Instrument pledgeInstr = service.getObject(Markets.Instrument.class, (int)message.getPledgeInstr());
		pledge = pledgeInstr != null ? pledgeInstr.getSymbol() : "";
		return this;
	}

	@Override
	public Long getId() {
		// Null for the prototype, which has no message.
		return message != null ? message.getId() : null;
	}

	@Override
	public int getActualColumns() {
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
			case TRADEACCOUNT:
				return String.class;
			case CLOSE_DATE:
				return DateTS.class;
			case CLOSE_VOLUME:
				return Double.class;
			case PLEDGE_INSTR:
				return String.class;
			case PLEDGE_PRICE:
				return Double.class;
			case PLEDGE_QTY:
				return Integer.class;

			default:
				break;
			}
		}
		return null;
	}

	@Override
	public Object getActualValue(int colNum) {
		Column col = Column.valueOf(colNum);
		// Both the prototype, which has no message, and an unknown index yield null.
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
				// Quantity is cast to int to match the Integer class declared for this column.
				return (int)message.getQuantity();
			case VOLUME:
				return message.getVolume();
			case DATE:
				// Date and time are wrapped in DateTS and TimeTS, matching the classes that
				// getActualColumnClass reports for these columns.
				return new DateTS(message.getDate());
			case TIME:
				return new TimeTS(message.getTime());
			case TRADEACCOUNT:
				return account;
			case CLOSE_DATE:
				return new DateTS(message.getCloseDate());
			case CLOSE_VOLUME:
				return message.getCloseVolume();
			case PLEDGE_INSTR:
				return pledge;
			case PLEDGE_PRICE:
				return message.getPledgePrice();
			case PLEDGE_QTY:
				return message.getPledgeQty();

			default:
				break;
			}
		}
		return null;
	}

	@Override
	public void configureView(int colNum, DefaultTableCellRenderer renderer, boolean selected) {
		if (!selected) {
			// Selected rows keep the renderer's selection colors; the others get the status color.
			renderer.setForeground(getColorByStatus(status));
		}		
	}
	
	/**
	 * Rejections, nonpayment and non-delivery are red. Confirmed, waiting for the buyer and paid
	 * by the buyer are green. Waiting on confirmation, partner or system use the custom BLUE,
	 * waiting for change is pink, and waiting for agreement is cyan. dsNoteDelivered and
	 * dsRejectDepo fall through to the default text color, and a null status throws
	 * NullPointerException at the switch.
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
                return Color.green;
            case dsPaidBuyer:
                return Color.green;
            case dsUnpaid:
                return Color.red;
            case dsUndelivered:
                return Color.red;
            case dsWaitsChange:
                return Color.pink;
            case dsWaitsAgree:
                return Color.CYAN;
            case dsWaitsAgreeDoubleNoMoney:
                return Color.CYAN;
            case dsWaitsAgreeDoubleNoSecur:
                return Color.CYAN;
            default: return Colors.getOnDefaultText();
        }
	}
	
    /**
     * Returns a localized label per status; dsRejectDepo has no case and gets the
     * "order_illegal_state" label, as would any constant added without a case.
     */
    public static String getStatusTitle(TDealStatus status) {
        switch (status) {
            case dsRejectedConf : return Lang.getStr("deal_rejected_by_investor");
            case dsRejectedPart : return Lang.getStr("deal_rejected_by_partner");
            case dsRejectedSys : return Lang.getStr("deal_rejected_by_cd");
            case dsRejectedSysNoMoney : return Lang.getStr("deal_rejected_cash_problem");
            case dsRejectedSysNoSecur : return Lang.getStr("deal_rejected_sec_problem");
            case dsNoAgreementNoMoney : return Lang.getStr("deal_no_agreement_cash_problem");
            case dsNoAgreementNoSecur : return Lang.getStr("deal_no_agreement_sec_problem");
            case dsRejectRepo: return Lang.getStr("deal_no_agreement_chg_repo");
            case dsConfirmed : return Lang.getStr("order_deal");
            case dsWaitsConf : return Lang.getStr("deal_waits_for_confirm");
            case dsWaitsPart : return Lang.getStr("deal_waits_for_partner");
            case dsWaitsSys : return Lang.getStr("deal_waits_for_cd");
            case dsWaitsBuyer : return Lang.getStr("deal_waits_for_buyer");
            case dsPaidBuyer : return Lang.getStr("deal_paid_by_buyer");
            case dsUnpaid : return Lang.getStr("deal_unpaid");
            case dsUndelivered : return Lang.getStr("deal_undelivered");
            case dsWaitsChange : return Lang.getStr("deal_waits_for_change_note");
            case dsWaitsAgree : return Lang.getStr("deal_waits_for_agreement");
            case dsWaitsAgreeDoubleNoMoney : return Lang.getStr("deal_waits_cash_problem");
            case dsWaitsAgreeDoubleNoSecur : return Lang.getStr("deal_waits_sec_problem");
            case dsNoteDelivered : return Lang.getStr("deal_note_delivered");
        }
        return Lang.getStr("order_illegal_state");
    }
    
    /** Прототип сделки прямого репо */
    private static DirectRepoDealItem prototype;

    /**
     * @return Прототип сделки прямого репо
     */
    public static DirectRepoDealItem getPrototype() {
        // Created on first call through the private constructor and reused afterwards; it holds no
        // message, so getId and every cell value return null.
        if (prototype == null)
            prototype = new DirectRepoDealItem();
        return prototype;
    }
}
