package kz.peldarix.slim.utils;

import kz.peldarix.slim.core.service.StradeService;
import kz.peldarix.slim.core.service.StradeServiceFactory;
import kz.peldarix.slim.proto.Markets;

public class VolumeCalculator {
	private static StradeService service; 
	
	static {
		service = StradeServiceFactory.getService();
	}

	/**
	 * volume = atom * qty * (qtyCor/divCor) * (price + accrued interest) * rate * prcCor. Zero
	 * correction factors or a zero rate count as 1. Example: atom 1, qty 10, price 100, interest
	 * 2, rate 1 gives 1020.
	 */
	public static double calcVolume(Markets.Instrument instr, double price, int qty) {
		if(instr == null) {
			return 0;
		}
		Markets.Currency currency = service.getObject(Markets.Currency.class, instr.getTradeCurrency()); 
        double atom = instr.getAtomQty();
        double qtyCor = instr.getKorrSwiftQty() != 0 ? instr.getKorrSwiftQty() : 1; 
        double prcCor = instr.getKorrSwiftPrc() != 0 ? instr.getKorrSwiftPrc() : 1; 
        double divCor = instr.getKorrSwiftDiv() != 0 ? instr.getKorrSwiftDiv() : 1;
        double accInt = instr.getBondAccruedInterest();
        double cursCorr = currency.getRate();
        if(cursCorr == 0) {
        	cursCorr = 1;
        }
        double volume = atom * qty * (qtyCor/divCor) * ((price+accInt)*cursCorr) * prcCor;
		return volume;		
	}
	
	
	/**
	 * Searches min..max for the largest quantity whose volume stays within avail, rounded to a lot
	 * multiple. Max 0 means Integer.MAX_VALUE, and zero price or avail, or an avail below the
	 * minimum quantity's volume, returns 0.
	 */
	public static long calcQuantity(Markets.Instrument instr, double price, double avail) {
		
		if(instr == null) {
			return 0;
		}
		if(price == 0) {
			return 0;
		}
		if(avail == 0) {
			return 0;
		}
		
		long lot = instr.getLotSize();
		if(lot == 0) {
			lot = 1;
		}
		long min = instr.getMinQty();
		long max = instr.getMaxQty();
		if(max == 0) {
			max = Integer.MAX_VALUE;
		}

		// binary search for the largest quantity whose volume fits into avail
		long start = min;
		long end = max;
		int it = 0;
		long oldQty = 0;
		while(true) {
			it++;
			long qty = start + (end - start)/2;
			if(lot > 1) {
				if(qty % lot != 0) {
					// Rounds to the nearest lot multiple, with a half rounding down. With lot 10,
					// qty 15 gives 10 and qty 16 gives 20.
					qty = qty/lot * lot + ((qty%lot)>(lot/2) ? lot : 0);
				}
			}
			
			// Stops once a step no longer moves the midpoint, or after 1000 steps as a hard cap.
			// Collapsed at min with min over avail, nothing fits and 0 is returned.
			if(qty == oldQty || it > 1000) {
				System.out.println("Calculated in "+it+" iterations");
				return qty == min && calcVolume(instr, price, (int)qty) > avail ? 0 : qty;
			}
			
			double vol = calcVolume(instr, price, (int)qty);
			if(vol > avail) {
				end = qty;
			} else {
				start = qty;
			}
			oldQty = qty;
		}
	}
	
}
