/*
 * Guava predicate matching an instrument whose getNin equals the stored nin exactly; a null nin
 * makes apply throw NullPointerException.
 */
package kz.peldarix.slim.core.service.predicate;

import com.google.common.base.Predicate;

import kz.peldarix.slim.proto.Markets.Instrument;

public class InstrumentByNin implements Predicate<Instrument> {

  private String nin;

  public InstrumentByNin(String nin) {
    this.nin = nin;
  }

  @Override
  public boolean apply(Instrument instr) {
    return nin.equals(instr.getNin());
  }

}
