/*
 * Builds the general order-entry window, used for stocks and, through OrderHelper, for any
 * instrument type without its own panel. A two-column grid stacks the symbol and title, then
 * account, direction, price, quantity, volume, expiry choice and date, and finally the message,
 * accept and button rows. It then fills the initial summary and sizes the frame to the base
 * class's standard dimensions.
 */
package kz.peldarix.slim.ui.order;

import javax.swing.BorderFactory;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;

import kz.peldarix.slim.proto.Markets;
import kz.peldarix.slim.resource.color.Colors;

import net.miginfocom.swing.MigLayout;

import org.apache.log4j.Logger;

public class StockOrderPanel extends AbstractOrder {

    public static final Logger log = Logger.getLogger(StockOrderPanel.class);

    public StockOrderPanel(JFrame owner, Markets.Instrument instrument, double price, int qty, Markets.OrderDir direction) {

        super(owner, instrument, price, qty, direction, log);
        // One 350-wide column and one row fixed at 475, matching setFrameBounds below.
        setLayout(new MigLayout("", "0[350]0", "0[475!,top]0"));
        setBorder(BorderFactory.createLineBorder(Colors.WINDOW_BORDER, 3));
        setBackground(Colors.PANEL_BACKGROUND);

        // A left gap of 25, a fixed 110-wide label column, and a field column that grows to the
        // right edge less a gap of 15.
        JPanel buypanel = new JPanel(new MigLayout("", "25[110!]rel[grow,fill]15", "5[]5"));
        buypanel.setBackground(Colors.PANEL_BACKGROUND);
        add(buypanel);

        add(createHeader("Подача приказа"), "north");

        // The symbol is shown at 18 points with an extra horizontal gap of 10.
        buypanel.add(createLabel(instrument.getSymbol(), false, 18.0f), "gapx 10");
        buypanel.add(getInstrumentTitle(), "wrap para");

        addSeparator(buypanel);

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

        buypanel.add(createLabel("Срок заявки", true));
        buypanel.add(getExpireBox(), "wrap");

        buypanel.add(createLabel("Дата истечения", true));
        buypanel.add(getExpireDateField(), "wrap para");

        addSeparator(buypanel);

        buypanel.add(getMessagePane(), "span 2");
        // The message pane spans both columns, so this empty label takes the next cell and its
        // wrap ends the row.
        buypanel.add(new JLabel(), "wrap");

        buypanel.add(createAcceptPanel(), "wrap");
        addSeparator(buypanel);
        buypanel.add(createButtonPanel(), "span 2");
        buypanel.add(new JLabel(), "wrap");

        // Called after every input component is added, so the first summary reads the initial
        // price, quantity and direction.
        resetAcceptText();
        resetSubmitButtonUI(direction);

        // Sized last, using the base class's MAIN_WIDTH and MAIN_HEIGHT.
        setFrameBounds(MAIN_WIDTH, MAIN_HEIGHT);
    }
}
