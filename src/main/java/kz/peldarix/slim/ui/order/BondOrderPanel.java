/*
 * Builds a Swing order-entry panel for one bond: a left column with the order inputs, most of them
 * taken from AbstractOrder, and a right column of read-only bond details read from the instrument.
 * The price and yield spinners are linked through a BondCalculator, so editing either one
 * recomputes the other. The two listeners share the priceChanged and yieldChanged flags, which
 * stop a recomputed value from feeding back into the spinner that started the change. Everything
 * is assembled in the constructor, which ends by sizing the frame and setting the accept text and
 * submit button for the direction.
 */
package kz.peldarix.slim.ui.order;

import javax.swing.BorderFactory;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.SpinnerNumberModel;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import kz.peldarix.slim.proto.Markets;
import kz.peldarix.slim.resource.color.Colors;
import kz.peldarix.slim.utils.BondCalculator;
import kz.peldarix.slim.utils.FormatUtil;
import kz.peldarix.slim.utils.system.DateTS;

import net.miginfocom.swing.MigLayout;

import org.apache.log4j.Logger;

public class BondOrderPanel extends AbstractOrder {
    public static final Logger log = Logger.getLogger(BondOrderPanel.class);

    /**
     * Minimum width in pixels of the outer layout's second column, which holds the right-hand
     * details panel and may grow beyond it.
     */
    public static final int BOND_WIDTH = 250;

    private JSpinner yieldSpinner;
    /**
     * Built once from the instrument and used both to seed the initial yield and by both spinner
     * listeners.
     */
    private BondCalculator calculator;

    // Guards that keep the price and yield spinners from updating each other in a loop
    private boolean priceChanged;
    private boolean yieldChanged = false;


    public BondOrderPanel(JFrame parent, final Markets.Instrument instrument,
                          double price, int volume, Markets.OrderDir direction) {
        super(parent, instrument, price, volume, direction, log);

        // Columns are a fixed 350 px left panel, a growing BOND_WIDTH details column and a 5 px
        // spacer; rows are the title row and a 475 px top-aligned content row.
        setLayout(new MigLayout("",
                "0[350]10[" + BOND_WIDTH + ",grow,fill]10[5]0",
                "0[]0[475!,top]0"));

        calculator = new BondCalculator(instrument);

        setBorder(BorderFactory.createLineBorder(Colors.WINDOW_BORDER, 3));
        setBackground(Colors.PANEL_BACKGROUND);

        add(createHeader("Подача приказа"), "north");

        JPanel titlePanel = new JPanel(new MigLayout("",
                "35[]20[]",
                "5[]5"));
        titlePanel.setBackground(Colors.PANEL_BACKGROUND);

        titlePanel.add(createLabel(instrument.getSymbol(), false, 18F));
        titlePanel.add(getInstrumentTitle(), "wrap");

        // The title spans the first two columns; the empty label fills the third cell so the next
        // component starts a new row.
        add(titlePanel, "span 2");
        add(new JLabel(), "wrap");

        final JPanel left = new JPanel(new MigLayout("",
                "25[110!]rel[grow,fill]15",
                "5[]5"));
        left.setBackground(Colors.PANEL_BACKGROUND);
        add(left);

        addSeparator(left);

        left.add(createLabel("Торговый счет", true));
        left.add(getAccountBox(), "wrap para");

        left.add(createLabel("Направление", true));
        left.add(getDirectionBox(), "wrap");

        left.add(createLabel("Цена", true));
        // Trace for a price edit: this listener sets priceChanged, computes a yield and sets it on
        // the yield spinner, whose listener fires at once, sees priceChanged and skips recomputing
        // price, then clears yieldChanged; finally priceChanged is cleared here.
        getPriceSpinner().addChangeListener(new ChangeListener() {
            public void stateChanged(ChangeEvent e) {
                priceChanged = true;
                double price = (Double) getPriceSpinner().getValue();
                // A true yieldChanged means this event was caused by the yield listener writing a
                // price, so the yield is left as the user typed it.
                if ( !yieldChanged ) {
                    log.debug("Calculating yield from price...");
                    BondCalculator.CalcResult res = calculator.calcBondYield(price);

                    // If the calculator returns no result, the yield falls back to 0.
                    double yield = res != null ? res.getValue() : 0;
                    if ( res != null ) {
                        log.debug("\tprice = " + price + " -> yield = " + yield + "\t"
                            + " iteration = " + res.getIterations() +
                            ", accuracy = " + res.getAccuracy());
                    }
                    System.out.println();

                    // The yield spinner model is bounded to -100..100, so a result outside that
                    // range, for example 150, is replaced by 0 rather than shown.
                    if ( yield < -100 || yield > 100 ) {
                        log.debug("Yield could not be more than 100 or less than -100: " + yield);
                        yield = 0;
                    }

                    yieldSpinner.setValue(yield);
                }
                priceChanged = false;
            }
        });
        left.add(getPriceSpinner(), "wrap");

        left.add(createLabel("Доходность (%)", true));
        // The starting yield comes from the price passed to the constructor, with the same null
        // fallback and range rule as the listener.
        BondCalculator.CalcResult res = calculator.calcBondYield(price);
        double yield = res != null ? res.getValue() : 0;
        if ( yield > 100 || yield < -100 ) {
            log.debug("Yield could not be more than 100 or less than -100: " + yield);
            yield = 0;
        }
        // The editor pattern groups thousands and shows at most four decimals, e.g. 12345.6789
        // displays as 12,345.6789.
        getPriceSpinner().setEditor(new JSpinner.NumberEditor(getPriceSpinner(), "##,###.####"));
        // The yield spinner steps by 0.01 percentage points within -100..100, starting from the
        // yield computed above.
        yieldSpinner = new JSpinner(
                new SpinnerNumberModel(yield, -100.0, 100.0, 0.01));
        left.add(yieldSpinner, "wrap");
        // Mirror of the price listener: for a user yield edit it computes a price and writes it
        // back, and the price listener then skips its own recomputation because yieldChanged is
        // still set.
        yieldSpinner.addChangeListener(new ChangeListener() {
            public void stateChanged(ChangeEvent e) {
                log.debug("Yield changed");
                yieldChanged = true;
                if ( !priceChanged ) {
                    double y = (Double) yieldSpinner.getValue();
                    log.debug("Calculating price from yield...");
                    BondCalculator.CalcResult res = calculator.calcBondPrice(y);
                    log.debug("\tyield = " + y + " -> price = " + (res.getValue()) + "\t"
                            + " iteration = " + res.getIterations() +
                            ", accuracy = " + res.getAccuracy());
                    System.out.println();
                    getPriceSpinner().setValue(res.getValue());
                }
                // Cleared only after setValue returns, so the flag covers the whole synchronous
                // price-listener call.
                yieldChanged = false;
            }
        });

        left.add(createLabel(getQtyLabel(), true));
        left.add(getQtySpinner(), "wrap");

        left.add(createLabel("Объем", true));
        left.add(getVolumeLabel(), "wrap");

        left.add(createLabel("Срок заявки", true));
        left.add(getExpireBox(), "wrap");

        left.add(createLabel("Дата истечения"));
        left.add(getExpireDateField(), "wrap para");

        addSeparator(left);
        left.add(getMessagePane(), "span 2");
        left.add(new JLabel(), "wrap");

        left.add(createAcceptPanel(), "wrap");
        addSeparator(left);
        left.add(createButtonPanel(), "span 2");
        left.add(new JLabel(), "wrap");

        JPanel right = new JPanel(new MigLayout("",
                "5[140!]rel[grow,fill]5",
                ""));
        right.setBackground(left.getBackground());

        right.add(createLabel("Тип облигации", true));
        // A coupon type code of 0 means a discount bond; any other value is treated as a coupon
        // bond.
        BondCalculator.BondType type = instrument.getBondCouponType() == 0 ?
                BondCalculator.BondType.DISCOUNT : BondCalculator.BondType.COUPON;

        right.add(createLabel(type == BondCalculator.BondType.COUPON ?
                "Купонная" : "Дисконтная",
                false), "wrap");

        right.add(createLabel("Номинал", true));
        right.add(createLabel("" + instrument.getBondNominal(), false), "wrap");

        right.add(createLabel("Базис расчета", false));
        // The instrument's numeric basis code is turned into a BasisType and then into a readable
        // day-count label.
        BondCalculator.BasisType basis = BondCalculator.BasisType.getType(instrument.getBondBasis());
        right.add(createLabel(getBasisTitle(basis), false), "wrap");

        right.add(createLabel("Накопленный интерес", true));
        JLabel accIntField = new JLabel(FormatUtil.format(instrument.getBondAccruedInterest()));
        accIntField.setForeground(TEXT_COLOR);
        right.add(accIntField, "wrap");

        right.add(createLabel("Доходность", true));
        // Shows the instrument's coupon tax value formatted with a trailing percent sign.
        JLabel couponTaxField = new JLabel(FormatUtil.format(instrument.getBondCouponTax()) + "%");
        couponTaxField.setForeground(TEXT_COLOR);
        right.add(couponTaxField, "wrap para");

        right.add(createLabel("Дата закрытия", true));
        // Each bond date is wrapped in DateTS to get a date object before formatting.
        right.add(createLabel(FormatUtil.format(new DateTS(instrument.getBondClearDate()).getDate()), false), "wrap");

        right.add(createLabel("Предыдущий платеж", true));
        right.add(createLabel(FormatUtil.format(new DateTS(instrument.getBondLastPayDate()).getDate()), false), "wrap");

        right.add(createLabel("Следующий платеж", true));
        right.add(createLabel(FormatUtil.format(new DateTS(instrument.getBondNextPayDate()).getDate()), false), "wrap");

        right.add(createText("Дата, с которой перестает начисляться купон", true));
        right.add(createLabel(FormatUtil.format(new DateTS(instrument.getBondXDate()).getDate()), false), "wrap para");

        right.add(createLabel("Мин. кол-во", true));
        right.add(createLabel(FormatUtil.format(instrument.getMinQty()), false), "wrap");

        right.add(createLabel("Размер лота", true));
        right.add(createLabel(FormatUtil.format(instrument.getLotSize()), false), "wrap para");

        right.add(createLabel("Валюта торгов", true));
        right.add(createLabel(getTradeCurrency(), false), "wrap");

        right.add(createLabel("Валюта расчетов", true));
        right.add(createLabel(getCalcCurrency(), false), "wrap");

        add(right);

        // Frame size is 600 by 475, matching the fixed height of the content row.
        setFrameBounds(600, 475);

        // Run last so the accept text and submit button state reflect the fully built form and the
        // initial direction.
        resetAcceptText();

        resetSubmitButtonUI(direction);
    }

    /**
     * Looks up the trade currency by the instrument's currency reference; a non-KZT currency gets
     * its rate in parentheses after the short name, KZT shows the short name alone, and an unknown
     * currency yields "-".
     */
    private String getTradeCurrency() {
        Markets.Currency currency = service.getObject(Markets.Currency.class, instrument.getTradeCurrency());
        if ( currency != null ) {
            return currency.getShortName() + (!"KZT".equals(currency.getShortName()) ? " (" + FormatUtil.format(currency.getRate()) + ")" : "" );
        } else {
            return "-";
        }
    }

    /**
     * Same formatting as the trade currency, applied to the settlement currency reference.
     */
    private String getCalcCurrency() {
        Markets.Currency currency = service.getObject(Markets.Currency.class, instrument.getCalcCurrency());
        if ( currency != null ) {
            return currency.getShortName() + (!"KZT".equals(currency.getShortName()) ? " (" + FormatUtil.format(currency.getRate()) + ")" : "" );
        } else {
            return "-";
        }
    }

    /**
     * Maps a day-count basis to its display label; any basis not listed in the switch falls
     * through to an empty string.
     */
    private String getBasisTitle(BondCalculator.BasisType basis) {
        switch ( basis ) {
            case TYPE_30_360:
                return "30/360";
            case TYPE_ACTUAL_182_183:
                return "Actual/(182/183)";
            case TYPE_ACTUAL_360:
                return "Actual/360";
            case TYPE_ACTUAL_364:
                return "Actual/364";
            case TYPE_ACTUAL_365:
                return "Actual/365";
            case TYPE_ACTUAL_ACTUAL:
                return "Actual/Actual";
        }

        return "";
    }

}
