/*
 * Builds the order-entry window for a futures instrument. The left column holds order inputs
 * shared through AbstractOrder, and the right column shows read-only contract terms. The
 * constructor derives the unit size and the allowed price band from the instrument before its
 * final resetAcceptText call, because the override of resetAcceptText reads atom, upLim and dwLim.
 * Each refresh recomputes volume as quantity times price times unit size. When the inherited
 * priceCheck flag is set, a price outside the band gets a red message and disables the acceptance
 * box and the submit button.
 */
package kz.peldarix.slim.ui.order;

import java.awt.Color;
import java.awt.Label;

import javax.swing.BorderFactory;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSeparator;

import kz.peldarix.slim.proto.Markets;
import kz.peldarix.slim.resource.color.Colors;
import kz.peldarix.slim.utils.FormatUtil;

import net.miginfocom.swing.MigLayout;

import org.apache.log4j.Logger;

public class FuturesOrder extends AbstractOrder {

    public static final Logger log = Logger.getLogger(FuturesOrder.class);

    /**
     * Minimum width of the right-hand contract-terms column, which also grows to fill spare width.
     */
    private static final int FUTUR_WIDTH = 275;


    protected FuturesOrder(JFrame owner, Markets.Instrument instrument, double price, int qty, Markets.OrderDir direction) {

        super(owner, instrument, price, qty, direction, log);

        // Three columns: 350 for the order inputs, at least 275 for the contract terms, and a
        // narrow 5-wide trailing column. The second row is fixed at 475 high and aligns its
        // content to the top.
        setLayout(new MigLayout("", "0[350]5[" + FUTUR_WIDTH + ",grow,fill]10[5]0", "0[][475!,top]0"));
        setBorder(BorderFactory.createLineBorder(Colors.WINDOW_BORDER, 3));
        setBackground(Colors.PANEL_BACKGROUND);

        add(createHeader("Фьючерсные контракты"), "north");

        JPanel maincontainer = new JPanel(new MigLayout("", "35[]20[]", "5[]5"));
        maincontainer.setBackground(Colors.PANEL_BACKGROUND);

        maincontainer.add(createLabel(instrument.getSymbol(), false, 18.0f));
        maincontainer.add(getInstrumentTitle(), "wrap");

        // Spans the two main columns, so the empty label added next with wrap fills the third
        // column and ends the first row.
        add(maincontainer, "span 2");

        add(new JLabel(), "wrap");


        // 625 equals the widths of the two main columns, 350 plus 275.
        setFrameBounds(625, 475);
        JPanel buypanel = new JPanel(new MigLayout("", "25[110!]rel[grow,fill]15", "5[]5"));
        buypanel.setBackground(Colors.PANEL_BACKGROUND);
        add(buypanel);
        buypanel.add(createLabel("Торговый счет", true));
        buypanel.add(getAccountBox(), "wrap para");

        buypanel.add(createLabel("Направление", true));
        buypanel.add(getDirectionBox(), "wrap");

        buypanel.add(createLabel("Цена", true));
        buypanel.add(getPriceSpinner(), "wrap");

        buypanel.add(createLabel(getQtyLabel(), true));
        buypanel.add(getQtySpinner(), "wrap");

        buypanel.add(createLabel("Объем", true));
        buypanel.add(getVolumeLabel(), "wrap");

        buypanel.add(new JSeparator(), "grow,span 2,wrap");

        buypanel.add(getMessagePane(), "span 2");
        buypanel.add(new JLabel(), "wrap");

        buypanel.add(createAcceptPanel(), "wrap");

        addSeparator(buypanel);

        buypanel.add(createButtonPanel(), "span 2");
        buypanel.add(new JLabel(), "wrap");

        // atom is read by resetAcceptText, so it must be set before the call at the end of the
        // constructor.
        atom = instrument.getAtomQty();
        double settlePrice = instrument.getFutSettlePrice();
        // Initial margin in money for one contract: with settlement price 1000, atom 10 and a 5
        // percent rate, 1000 times 10 times 5 / 100 gives 500.
        double margin = settlePrice * atom * instrument.getFutFirstMargin() / 100;

        // allowed price band around the settlement price
        upLim = settlePrice * (1 + instrument.getFutUpLim() / 100);
        // With settlement price 1000 and both limits at 10 percent, upLim is 1100 and dwLim is
        // 900.
        dwLim = settlePrice * (1 - instrument.getFutDownLim() / 100);

        JPanel rightpanel = new JPanel(new MigLayout("", "[160!][grow,fill][left]", ""));
        rightpanel.setBackground(Colors.PANEL_BACKGROUND);
        rightpanel.add(createLabel("Срок контракта", true));
        rightpanel.add(createLabel(instrument.getFutFutAge() + " мес"), "wrap");

        rightpanel.add(createLabel("Расчетная цена", true));
        rightpanel.add(createLabel(FormatUtil.format4(settlePrice)), "wrap");
        rightpanel.add(new Label(), "wrap");

        rightpanel.add(new JSeparator(), "grow,span 3,wrap");

        rightpanel.add(createLabel("Начальная маржа", true));
        rightpanel.add(createLabel(FormatUtil.format4(instrument.getFutFirstMargin()) + "%"), "align left");
        // The percent rate goes in the middle column and the derived money amount in the third.
        // The same three-cell pattern repeats for both price limits.
        rightpanel.add(createLabel(FormatUtil.format(margin)), " wrap");

        rightpanel.add(createLabel("Верхняя граница", true));
        rightpanel.add(createLabel(FormatUtil.format4(instrument.getFutUpLim()) + "%"), "align left");
        rightpanel.add(createLabel(FormatUtil.format(upLim)), "wrap");

        rightpanel.add(createLabel("Нижняя граница", true));
        rightpanel.add(createLabel(FormatUtil.format4(instrument.getFutDownLim()) + "%"), "align left");
        rightpanel.add(createLabel(FormatUtil.format(dwLim)), "wrap");

        rightpanel.add(new JSeparator(), "grow,span 3,wrap");

        rightpanel.add(new JLabel(), "wrap");
        rightpanel.add(new JLabel(), "wrap");

        rightpanel.add(createLabel("Спрэд позиции", true), "wrap");
        rightpanel.add(createLabel("Инструмент"));
        rightpanel.add(createLabel(instrument.getFutSpread1Instring()), "wrap");

        rightpanel.add(createLabel("Ставка"));
        rightpanel.add(createLabel(FormatUtil.format4(instrument.getFutSpread1()) + "%"), "wrap");

        add(rightpanel, "wrap");

        // Runs only after atom and the limits above are set, so the first volume and any
        // out-of-band message use real values.
        resetAcceptText();
        resetSubmitButtonUI(direction);
    }

    private double atom;

    private double upLim;

    private double dwLim;

    /**
     * Returns false and locks submission when the price lies outside the band. The comparisons are
     * strict, so a price exactly on a limit passes: with a band of 900 to 1100, 1100 passes and
     * 1100.01 fails.
     */
    private boolean checkPrice(double price) {
        if (upLim < price || price < dwLim) {
            String mess = "Превышен предел лимита ставки изменения цен в диапазоне от " +
                    FormatUtil.format(dwLim) + " до " + FormatUtil.format(upLim);


            getMessagePane().setText(mess);
            getMessagePane().setForeground(Color.RED);
            // Both controls stay disabled until a later refresh sees an in-band price and
            // re-enables them.
            getAcceptCheckBox().setEnabled(false);
            getSubmitButton().setEnabled(false);
            return false;
        }
        return true;
    }


    /**
     * Refreshes the volume label and the order summary from the current spinner and direction
     * values.
     */
    @Override
    protected void resetAcceptText() {

        getMessagePane().clearText();
        // The casts assume the quantity spinner holds Integer values and the price spinner Double
        // values; any other type throws ClassCastException.
        int qty = (Integer) getQtySpinner().getValue() ;
        double price = (Double) getPriceSpinner().getValue();
        // Example: 2 contracts at 1100 with atom 10 give a volume of 22000. The volume is shown
        // even when the price is then rejected.
        double volume = qty * price * atom;
        getVolumeLabel().setText(FormatUtil.format(volume));
        // When the inherited priceCheck flag is off, no band check runs and any price produces a
        // summary.
        if (priceCheck)
            if (!checkPrice(price)) return;

        // Direction index 0 is taken as buy, and any other index as sell.
        String txt = "Поручение на " + (getDirectionBox().getSelectedIndex() == 0 ? "покупку " : "продажу ") +
                instrument.getSymbol() + " по цене " + FormatUtil.format(price) + " тенге,"+
                " в количестве "+FormatUtil.format( qty)+" штук";
        getMessagePane().setText(txt);
        getMessagePane().setForeground(TEXT_COLOR);

        getAcceptCheckBox().setEnabled(true);
        // Submit is turned on only if the acceptance box is already ticked; otherwise its current
        // state is left unchanged.
        if (getAcceptCheckBox().isSelected())
            getSubmitButton().setEnabled(true);

    }
}
