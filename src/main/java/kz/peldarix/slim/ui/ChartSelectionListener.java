/*
 * Callback invoked when an instrument is picked for charting.
 */
package kz.peldarix.slim.ui;

import kz.peldarix.slim.proto.Markets;

public interface ChartSelectionListener {
  public void onChartSelected(Markets.Instrument instr);
}
