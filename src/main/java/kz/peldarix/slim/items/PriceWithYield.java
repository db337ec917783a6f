/*
 * Holds a bond price and its yield so the table can show "price [yield%]" and sort by price. The
 * yield comes from BondCalculator. Results are kept in a shared static cache keyed by price and
 * instrument id, and only results accurate enough and below MAX_YIELD are stored.
 */
package kz.peldarix.slim.items;

import java.util.HashMap;
import java.util.Map;

import kz.peldarix.slim.proto.Markets;
import kz.peldarix.slim.utils.BondCalculator;
import kz.peldarix.slim.utils.FormatUtil;

/**
 * Вспомогательный класс, предназначенный для 
 * - отображения цены с доходностью для облигаций
 * - сортировки
 */

public class PriceWithYield implements Comparable<PriceWithYield> {
	private Double price;
	private Double yield;
	
	/**
	 * Grows with each distinct price and instrument pair; nothing in this class removes entries.
	 */
	public static final Map<String, Double> calcCache = new HashMap<String, Double>();
	public static final int MAX_YIELD = 10000; // if yield is above this number, assume it is too big
	
	public PriceWithYield(Double price, Markets.Instrument instr) {
		this.price = price;
		// The yield is computed only for a positive price; otherwise it stays null and toString
		// shows the price alone.
		if (price>0) yield = calcYield(price, instr);
	}
	
	public PriceWithYield(Double price, Double yield) {
		this.price = price;
		this.yield = yield;
	}

	public Double getPrice() {
		return price;
	}

	public void setPrice(Double price) {
		this.price = price;
	}

	public Double getYield() {
		return yield;
	}

	public void setYield(Double yield) {
		this.yield = yield;
	}

	@Override
	public int compareTo(PriceWithYield o) {
		// Compares o's price to this one, which sorts prices in descending order; any null price
		// makes the pair compare as equal.
		if (o != null && o.price!=null && this.price!=null)
			return o.price.compareTo(this.price);
		return 0;
	}
	
	@Override
	public String toString() {
		String yieldStr = "";
		// The yield part is appended only when a yield exists.
		yieldStr = yield!= null? " [" + FormatUtil.format(this.yield) + "%]" : "";
		
		return  FormatUtil.format(price) + yieldStr;
	}

	private static Double calcYield(Double price, Markets.Instrument instr) {
		if (price != null && instr != null) {
			// The cache key joins price and instrument id, e.g. price 101.5 for instrument 7 gives
			// "101.5_7".
			String name = String.valueOf(price) + '_' + instr.getId();
			Double yield = calcCache.get(name);
			if (yield == null) {
				BondCalculator calc = new BondCalculator(instr);
				BondCalculator.CalcResult res = calc.calcBondYield(price);
				
				if (res != null) {
					// A result that fails either limit is neither returned nor cached, so it is
					// recomputed on each call and the yield stays null.
					if (res.getAccuracy()<1.0 && res.getValue() < MAX_YIELD) { // отсекаем неточные и слишком большие значения
						yield = res.getValue();
						calcCache.put(name, yield);
					} 
				}
			}
			return yield;
		} else return null;
	}
}
