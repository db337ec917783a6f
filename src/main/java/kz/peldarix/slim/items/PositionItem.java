/*
 * Presents a portfolio position as a table row, one column per Column constant in declaration
 * order. update stores the Position message, then resolves the instrument by its NIN and the trade
 * account by id through the service. Instrument-based text columns fall back to "N/F" when the
 * lookup failed. The assessment column multiplies the current position by the instrument's market
 * price.
 */
package kz.peldarix.slim.items;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.table.DefaultTableCellRenderer;

import kz.peldarix.slim.core.service.StradeService;
import kz.peldarix.slim.core.service.StradeServiceFactory;
import kz.peldarix.slim.core.service.predicate.InstrumentByNin;
import kz.peldarix.slim.proto.Markets;
import kz.peldarix.slim.utils.Lang;

public class PositionItem extends ConfigurableItem<Markets.Position> {

	/** Идентификаторы инструментов "деньги".*/
	public static final List<String> CURRENCY_INSTR = Arrays.asList("KZT", "KZT_CLNT");
	
	/** Поля класса с описанием */
	public static enum Column {
		/**
		 * Titles are looked up under the lower-cased constant name, e.g. IN_POS uses "in_pos".
		 */
		SYMBOL, PORTF_NAME, IN_TYPE, NIN, IN_POS, CUR_POS, REST_POS, MARKET_PRICE, IN_ASS, ID_TRACCOUNT;
	
		public static Column valueOf(int colNum) {
			if (colNum >= 0 && colNum < Column.values().length) {
				return Column.values()[colNum];
			} else return null;
		}

	}
	
	private static Map<Column, String> titles = new HashMap<Column, String>(); 
		
	private StradeService service = StradeServiceFactory.getService();
	
	private Markets.Instrument instr;
	private Markets.TradeAccount account;
	
	private static PositionItem prototype;
	
	static {
		// There is no try here, so an exception from Lang escapes the static initializer and the
		// class fails to initialise.
		Lang lang = Lang.getInstance();
		if (titles.size() == 0) {
			for (Column key: Column.values()) {
				titles.put(key, lang.getString(key.toString().toLowerCase()));
			}
		}
	}
	
	private PositionItem() {
	}
	
	public PositionItem(Markets.Position position) {
		update(position);
	}

	@Override
	public PositionItem update(Markets.Position position) {
		// setupInstrument reads message.getInstrNin(), so it has to run after super.update.
		super.update(position);
		setupInstrument();
		// Null when the account is unknown. ID_TRACCOUNT then shows "N/F".
		this.account = service.getObject(Markets.TradeAccount.class, position.getAccountId());
		return this;
	}
	
	public void setupInstrument(){
		// Null when no instrument has this NIN. The instrument columns then show "N/F", the market
		// price is empty and the assessment is 0.
		this.instr = service.getFirst(Markets.Instrument.class, new InstrumentByNin(message.getInstrNin()));
	}

	
	@Override
	public Long getId() {
		return message != null ? Long.valueOf(message.getId()) : null;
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
			case SYMBOL:
			case PORTF_NAME :
			case NIN:
			case IN_TYPE:
					return String.class;
			case IN_POS:
					return Integer.class;
			case CUR_POS:
			case REST_POS:
			case IN_ASS:
			case MARKET_PRICE:
					return Double.class;
			case ID_TRACCOUNT:
					return String.class;
			default:
					break;
			}
		}
		return null;
	}
	
	@Override
	public Object getActualValue(int colNum) {
		Column col = Column.valueOf(colNum);
		if (col != null && message != null)
		switch (col) {
			// A missing instrument shows "N/F" in the four text columns.
			case SYMBOL: return instr!=null? instr.getSymbol():"N/F";
			case PORTF_NAME :return instr!=null?instr.getNameRu():"N/F";
			case NIN: return instr!=null?instr.getNin():"N/F";
			case IN_TYPE: return instr!=null?getInstrumentType(instr):"N/F";
			case IN_POS: return message.getInPos();
			case CUR_POS: return message.getCurrPos();
			case REST_POS: return message.getRestPos();
			case IN_ASS: return getAssessment();
			// This Double column uses null rather than "N/F" when the instrument is missing, so
			// the cell stays empty.
			case MARKET_PRICE: return instr!=null? Double.valueOf(instr.getMarketPrice()):null;
			case ID_TRACCOUNT: return account!=null? account.getName():"N/F";
			default: break;
		}
		return null;
	}
	
	private String getInstrumentType(Markets.Instrument instrument){
		// The protobuf enum number 0 to 4 picks a Russian type name; any other number gives "N/A".
		switch (instrument.getType().getNumber()){
		case 0: return "Акции";
		case 1: return "Облигации";
		case 2: return "Фьючерсы";
		case 3: return "Прямое Репо";
		case 4: return "Авто Репо";
		default: return "N/A";
		}
	}

	/**
	 * Leaves the renderer as it is, so positions use its default look.
	 */
	@Override
	public void configureView(int colNum, DefaultTableCellRenderer tableCellRenderer, boolean isSelected) {
		
	}
	
	public static PositionItem getPrototype(){
		if (prototype == null)
			prototype = new PositionItem();
		return prototype;
	}
	
	/** Возвращает <code>true</code>, если переданная позиция является валютной */
	public static boolean isMoney(Markets.Position position){
		// True only for the exact NINs "KZT" and "KZT_CLNT".
		return CURRENCY_INSTR.contains(position.getInstrNin());
	}
	/**
	 * Возвращает значение активов для позиции:
	 * рыночная цена * количество в текущей позиции
	 */
	private double getAssessment(){
		// Example: a current position of 10 at a market price of 250.5 gives 2505.0; no instrument
		// gives 0.
		if (instr==null) return 0;
		return message.getCurrPos()*instr.getMarketPrice();
	}
}
