/*
 * Presents one exchange instrument as a table row: each Column constant, in declaration order, is
 * one column, and its position is the column number every method takes. getActualColumnClass,
 * getActualValue and configureView all resolve that number through Column.valueOf and then read
 * fields from the Instrument message. Bond best prices are wrapped in PriceWithYield so a yield is
 * shown next to them. The last-day change is computed from two prices and drives both the shown
 * value and an up or down arrow icon. A message-less prototype and shallow copies are also
 * provided.
 */
package kz.peldarix.slim.items;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.Icon;
import javax.swing.SwingConstants;
import javax.swing.table.DefaultTableCellRenderer;

import kz.peldarix.slim.proto.Markets;
import kz.peldarix.slim.resource.Resource;
import kz.peldarix.slim.utils.Lang;
import kz.peldarix.slim.utils.system.TimeTS;

/**
 * Значение в модели - это протобафный объект Instrument
 */

public class InstrumentItem extends ConfigurableItem<Markets.Instrument> implements Serializable {

	/**
	 * Indexed directly by the instrument's numeric trade status in getActualValue; a status
	 * outside 0 to length-1 is shown as "Unknown: " plus the number instead.
	 */
	protected static final String[] TRADE_STATUSES = {"-", "C", "A", "T", "a", "t", "X", "-", "-", "-", "-", "x", "X", "-", "a", "-", "-", "-", "F", "U", "A", "f", "u", "a", "P", "F", "F", "B", "b", "-", "-", "-", "-", "-"}; 
	
	public static enum Column {
		SYMBOL, NAMERU, NAMEEN, TRADESTATUS, BESTBUYPRICE, BESTSELLPRICE, BUYQUANTITY, SELLQUANTITY, LASTDEALPRICE, LASTDEALQTY, FIRSTDEALPRICE, FIRSTDEALQTY, MINPRICE, MAXPRICE, AVGPRICE, AVGPRICEDOH, MARKETPRICE, LASTDAYPRICE, LASTDAYCHANGE, FRANKPRICE, FRANKOPENTIME, CLOSETIME, DEALCNT, NIN; 
		
		/**
		 * Maps a column number to its constant, or null outside the range, e.g. 3 gives
		 * TRADESTATUS and 24 gives null; reordering the constants therefore reorders the table
		 * columns.
		 */
		public static Column valueOf(int colNum) {
			if (colNum >= 0 && colNum < Column.values().length) {
				return Column.values()[colNum];
			} else return null;
		}
		
		/**
		 * Finds this constant's position in values(), which equals its ordinal, so TRADESTATUS
		 * gives 3; getAllValues thus lists 0 to 23 in order.
		 */
		public int getValue() {
			for (int i = 0; i < Column.values().length; i++) {
				if (Column.values()[i] == this) {
					return i;
				}
			}
			return -1;
		}
		
		public static List<Integer> getAllValues() {
			List<Integer> res = new ArrayList<Integer>(Column.values().length);
			for (Column col: Column.values()) {
				res.add(col.getValue());
			}
			return res;
		}
		
	}
	
	/**
	 * Filled once per class load with a title per column, looked up in Lang by the constant's
	 * name.
	 */
	private static Map<Column, String> titles = new HashMap<Column, String>(); 
	public static final Icon marketUp;
	public static final Icon marketDown;
	
	static {
		// If Lang fails the exception is only printed and titles may stay empty or partial, so
		// getActualTitle returns null; the icons below are outside the try and still load.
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
		marketUp = Resource.getIcon("market_up.gif");
		marketDown = Resource.getIcon("market_down.gif");
	}
	
	/**
	 * Leaves message null; used for the prototype and for getCopyOfMe.
	 */
	private InstrumentItem() { 
	}
	
	public InstrumentItem(Markets.Instrument instr) {
		update(instr);
	}
	
	@Override
	public int getActualColumns() {
		return Column.values().length;
	}
	
	@Override
	public Class<?> getActualColumnClass(int colNum) {
		Column col = Column.valueOf(colNum);
		if (col != null)
		switch (col) {
			case SYMBOL: 
			case NAMERU: 
			case NAMEEN: 
			case TRADESTATUS: 
				return String.class;
			// Only bonds get PriceWithYield; other instruments have no break here and fall through
			// to the Double group.
			case BESTBUYPRICE: 
			case BESTSELLPRICE:
				// The null check lets the prototype, which has no message, answer Double for these
				// columns.
				if (this.message != null && message.getType() == Markets.InstrType.BOND) {
					return PriceWithYield.class;
				}	
			case LASTDEALPRICE:
			case LASTDEALQTY:
			case FIRSTDEALPRICE:
			case FIRSTDEALQTY:
			case MINPRICE: 
			case MAXPRICE: 
			case AVGPRICE: 
			case AVGPRICEDOH: 
			case MARKETPRICE: 
			case LASTDAYPRICE:	
			case FRANKPRICE:
				return Double.class;
			case LASTDAYCHANGE:
				return Double.class;
			case FRANKOPENTIME:
			case CLOSETIME:
				return TimeTS.class;			
			case BUYQUANTITY:
			case SELLQUANTITY:
			case DEALCNT:
				return Long.class;
			case NIN: 
				return String.class;
			default:
				System.out.println("Unknown column: " + col);
				return null;
		} else
			return String.class;
	}

	@Override
	public Object getActualValue(int colNum) {
		Column col = Column.valueOf(colNum);
		if (col != null && message != null) {
			switch (col) {
				case SYMBOL: 	 	return message.getSymbol(); 		
				case NAMERU: 		return message.getNameRu(); 		
				case NAMEEN: 		return message.getNameEn(); 		
				// The raw status number is turned into a short code from TRADE_STATUSES.
				case TRADESTATUS: 	{
					int status = message.getTradeStatus();
					if (status >=0 && status < TRADE_STATUSES.length) {
						return TRADE_STATUSES[status];
					} else return "Unknown: " + status;					
				}
				// The bond test must match getActualColumnClass, otherwise the table would get a
				// PriceWithYield where it expects a Double or the reverse.
				case BESTBUYPRICE: 
					if (message.getType() == Markets.InstrType.BOND) {
						return new PriceWithYield(message.getBestBuyPrice(), message);	
					} else
					return message.getBestBuyPrice(); 
				case BESTSELLPRICE: 
					if (message.getType() == Markets.InstrType.BOND) {
						return new PriceWithYield(message.getBestSellPrice(), message);						
					} else 
					return message.getBestSellPrice();
				case BUYQUANTITY: 	return message.getBestBuyQuantity();
				case SELLQUANTITY: 	return message.getBestSellQuantity();
				case LASTDEALPRICE: return message.getLastDealPrice();
				case LASTDEALQTY: 	return message.getLastDealQty();
				case FIRSTDEALPRICE: return message.getFirstDealPrice();
				case FIRSTDEALQTY: 	return message.getFirstDealQty();
				case MINPRICE: 		return message.getMinPrice(); 		
				case MAXPRICE: 		return message.getMaxPrice(); 		
				case AVGPRICE: 	 	return message.getAvgPrice(); 		
				case AVGPRICEDOH:  	return message.getAvgPrcDoh(); 	
				case MARKETPRICE: 	return message.getMarketPrice();	
				case LASTDAYPRICE: 	return message.getLastDayPrice();
				case FRANKPRICE:	return message.getFrankPrice();
				case LASTDAYCHANGE:	return getLastDayChange();
				case FRANKOPENTIME:	return new TimeTS(message.getFrankOpenTime());
				case CLOSETIME:		return new TimeTS(message.getCloseTime());
				case DEALCNT: 		return message.getDealCnt(); 		
				case NIN: 		    return message.getNin();	 	
				default:
					break;
			}
		}
		
		// Reached for a message-less item, such as the prototype, or an unknown column number.
		return null;
	}
	
	@Override
	public Long getId() {
		return message != null ? Long.valueOf(message.getId()) : null;
	}

	@Override
	public String getActualTitle(int colNum) {
		Column col = Column.valueOf(colNum);
		return titles.get(col);
	}

	@Override
	public void configureView(int colNum,
			DefaultTableCellRenderer defaultTableCellRenderer,
			boolean isSelected) {
		// The renderer is reused for many cells, so the icon is cleared first; without this the
		// arrow from a LASTDAYCHANGE cell would carry over into the cells drawn after it.
		defaultTableCellRenderer.setIcon(null);
		Column col = Column.valueOf(colNum);
		if (col != null && message != null)
		switch (col) {
			case LASTDAYCHANGE: 
				defaultTableCellRenderer.setHorizontalAlignment(SwingConstants.RIGHT);
				double diff = getLastDayChange();
				// Only a strictly positive change gets marketUp; a zero change, including the 0
				// returned when a price is missing, shows marketDown.
				defaultTableCellRenderer.setIcon(diff > 0 ? marketUp : marketDown);
				break;
				
			default:
				break;
		}
		
	}

	/**
	 * Расчет относительно предыдущего дня
	 * % изменения последней цены к цене последнего дня
	 */
	private double getLastDayChange() {
		// Example: last deal 110 and last day 100 give 100*(110-100)/100 = 10.0, and a last deal
		// of 90 gives -10.0. A price of 0.0001 or less counts as missing and yields 0, which also
		// avoids dividing by zero.
		double lstDlPrc = message.getLastDealPrice();
		double lstDayPrc = message.getLastDayPrice();
		if (lstDlPrc>0.0001 && lstDayPrc> 0.0001) {
			return 100.*(lstDlPrc - lstDayPrc)/lstDayPrc;
		} else {
			return 0;
		}
	}
	
	private static InstrumentItem prototype;

	/**
	 * Created lazily on first call, holds no message, and is shared by all callers.
	 */
	public static InstrumentItem getPrototype() {
		if (prototype == null) {
			prototype = new InstrumentItem();	
		}
		return prototype;
	}

	/**
	 * The copy points to the same configurator and message objects rather than copies of them.
	 */
	public InstrumentItem getCopyOfMe() {
		InstrumentItem instr = new InstrumentItem();
		instr.configurator = this.configurator;
		instr.message = this.message;
		return instr;
	}


	
}
