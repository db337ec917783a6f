/*
 * Presents a limit order as a table row, one column per Column constant in declaration order.
 * update copies the order's status and uses the service to look up the instrument symbol and the
 * account name, caching them in fields that getActualValue reads. The status is an int of
 * OrderStatus bit flags, and it picks the status text and, for deleted orders, the text colour in
 * configureView. A message-less prototype is also provided.
 */
package kz.peldarix.slim.items;

import java.awt.Color;
import java.util.ArrayList;
import java.util.Arrays;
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

public class LimitOrderItem extends ConfigurableItem<Markets.LimitOrder> {

	/**
	 * Each flag is a distinct power of two, so several can be combined into one status int.
	 */
	public static enum OrderStatus {
		osLimit(1), osTrade(2), osDirect(4), osUserRemoved(8), osOperatorRemoved(16), 
		osSystemRemoved(32), osDeal(64), osBrokRemoved(128), osWaitsConf(256), osRejectedConf(512);
		private int value;
		private OrderStatus(int value) {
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
		 * Returns every flag set in val in declaration order, e.g. 65 = 1 + 64 gives [osLimit,
		 * osDeal].
		 */
		public static List<OrderStatus> check(int val) {
			List<OrderStatus> res = new ArrayList<OrderStatus>(); 
			for(OrderStatus status : OrderStatus.values()) {
				if (status.isSet(val)) {
					res.add(status);
				}
			}
			return res;
		}
	}
		
	/** Поля класса с описанием */
	public static enum Column {
		/**
		 * Declaration order is the column order; Column.valueOf maps a column number back to its
		 * constant.
		 */
		status, symbol, direct, price, quantity, volume, remainder, date, time, date_expire, id_traccount, serial;
		
		public static Column valueOf(int colNum) {
			if (colNum >= 0 && colNum < Column.values().length) {
				return Column.values()[colNum];
			} else return null;
		}
	}
		
	private static Map<Column, String> titles = new HashMap<Column, String>(); 
	static {
		try {
			Lang lang = Lang.getInstance();
			if (titles.size() == 0) {
				for (Column col: Column.values()) {
					titles.put(col, lang.getString(col.toString()));
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Fetched when each instance is created, the prototype included, and used by update for
	 * lookups.
	 */
	private StradeService service = StradeServiceFactory.getService();
	
	/**
	 * These four fields are filled by update and hold the derived values that getActualValue and
	 * the colour logic read.
	 */
	private String symbol;
	private long instrId;
	private String account;
	private int status;
	
	private static LimitOrderItem prototype;
	
	private LimitOrderItem() {
		super();
	}

	public LimitOrderItem(Markets.LimitOrder order) {
		update(order);
	}

	@Override
	public LimitOrderItem update(Markets.LimitOrder order){
		super.update(order);
		assert(order != null);
		// The status is copied before the lookups so that it is set even if neither the instrument
		// nor any account is found.
		this.status = order.getStatus();
		Markets.Instrument instr = service.getObject(Markets.Instrument.class, order.getInstrId());
		// If no instrument is found, instrId and symbol keep the values from an earlier update, or
		// 0 and null on a new item.
		if (instr != null) {
			instrId = instr.getId();
			symbol = instr.getSymbol();
		}
		// Every account is scanned and the last one with a matching id wins; with no match the
		// previous account name is kept.
		for (Markets.TradeAccount acc : service.getAll(Markets.TradeAccount.class)){
			if (acc.getId() == message.getAccountId())
			account = acc.getName();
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
		if (col!=null) {
			switch (col) {
				case symbol:
					return String.class;
				case serial:
					return Integer.class;
				case date:
						return DateTS.class;
				case date_expire:
						return DateTS.class;
				case time:
						return TimeTS.class;
				case price:
					return Double.class;
				case quantity:
					return Integer.class;
				case remainder:
					return Integer.class;
				case id_traccount:
					return String.class;
				case volume:
					return Double.class;
				case direct:
					return String.class;
				case status:
					return String.class;
				default:
					break;
			}
		} else {
			return null;
		}
		return null;
	}

	@Override
	public Object getActualValue(int colNum) {
		Column col = Column.valueOf(colNum);
		switch (col){
		case date: return new DateTS(message.getDateCreated());	
		case date_expire: return new DateTS(message.getDateExpired());
		case direct: return FormatUtil.getDirectionTitle(message.getDir());
		case id_traccount: 
			return account;
		case remainder: return message.getRemainder();
		case quantity: return message.getQuantity();
		case serial: return message.getSerial();
		case symbol: return symbol;
		// An order that is not deleted reads as active, or as active with a balance when osDeal is
		// set; a deleted one gets a title from getTransitStatusTitle.
		case status: 
			if (!message.getDeleted()){
				if (OrderStatus.osDeal.isSet(status))
					return Lang.getStr("order_active_balance");
				else return Lang.getStr("order_active");
			} else 
				return getTransitStatusTitle(status);
		case time: return new TimeTS(message.getTimeCreated());
		case price: return message.getPrice();
		case volume: 
			return message.getVolume();
		default:
			return null;
		}
	} 

	@Override
	public Long getId() {
		return message != null ? Long.valueOf(message.getId()) : null;
	}
	
	public Long getSerial() {
		return message != null ? Long.valueOf(message.getSerial()) : null;
	}
	
	public long getInstrId(){
		return instrId;
	}
	
	/**
	 * Only orders not yet marked deleted can be removed.
	 */
	public boolean canDelete(){
		return !message.getDeleted();
	}

	@Override
	public String getActualTitle(int colNum) {
		Column col = Column.valueOf(colNum);
		return titles.get(col);
	}

	@Override
	public void configureView(int colNum, DefaultTableCellRenderer tableCellRenderer, boolean isSelected) {
		// Selected rows keep the renderer's selection colours; otherwise active orders use the
		// default text colour and deleted ones are coloured by status.
		if (!isSelected)
			if (!message.getDeleted())
				tableCellRenderer.setForeground(Colors.getOnDefaultText());
			else
				tableCellRenderer.setForeground(getColorByStatus(status));
	}
	
	/**
	 * Checks run in order, so osDeal wins: 72 = 64 + 8 is green, 136 = 128 + 8 is red, and a
	 * status with only osBrokRemoved falls to the default text colour.
	 */
	public static Color getColorByStatus(int status){
		if (OrderStatus.osDeal.isSet(status))
			return Color.green;
		else if (OrderStatus.osWaitsConf.isSet(status))
			return Colors.getOnDefaultText();
		else if (	OrderStatus.osOperatorRemoved.isSet(status) || 
					OrderStatus.osSystemRemoved.isSet(status) ||
					OrderStatus.osUserRemoved.isSet(status) ||
					OrderStatus.osRejectedConf.isSet(status))
			return Color.red;
		else
			return Colors.getOnDefaultText();
	}

	/**
	 * The first matching flag decides the title, e.g. 72 = 64 + 8 reads as order_deal;
	 * osRejectedConf shares the operator-removed key, and a status with none of these flags shows
	 * its raw number.
	 */
	private String getTransitStatusTitle(int status){
		if (OrderStatus.osDeal.isSet(status))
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
		else return "Статус: " + status;
	}
	
	/**
	 * Created lazily, shared, and without a message.
	 */
	public static LimitOrderItem getPrototype(){
		if (prototype == null)
			prototype = new LimitOrderItem();
		return prototype;
	}
	
	/**
	 * Prints the flags in a sample status; 64 gives [osDeal].
	 */
	public static void main(String[] args) {
		int val = 64;
		System.out.println(Arrays.toString(OrderStatus.check(val).toArray(new OrderStatus[0])));
	}
	
	
}
