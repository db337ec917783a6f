/*
 * Guava predicate matching an instrument whose getSymbol equals the stored symbol exactly, case
 * included; a null symbol makes apply throw NullPointerException.
 */
package kz.peldarix.slim.core.service.predicate;

import com.google.common.base.Predicate;

import kz.peldarix.slim.proto.Markets.Instrument;

public class InstrumentBySymbol implements Predicate<Instrument> {

  private String symbol;

  public InstrumentBySymbol(String symbol) {
    this.symbol = symbol;
  }

  @Override
  public boolean apply(Instrument instr) {
    return symbol.equals(instr.getSymbol());
  }

}
