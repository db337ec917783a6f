package kz.peldarix.slim.ui.instrument.chart;

import org.jfree.chart.renderer.xy.CandlestickRenderer;

/**
 * The candlestick renderer of the main chart; MainChart sets its up and down paints.
 */
public class MyCandlestickRenderer extends CandlestickRenderer {
}
