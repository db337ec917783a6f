/*
 * Builds a compact order-entry panel for one instrument: a price field, a quantity spinner, and
 * Buy and Sell buttons. Either button runs showOrderForm, which reads the typed price and quantity
 * and fetches the instrument by its id from the StradeService. It then hands them, with the
 * direction, to OrderHelper.showRegularOrder. Other code can prefill the fields through setPrice
 * and setVolume, and the panel takes its background from the colour given to the constructor.
 */
package kz.peldarix.slim.ui.instrument;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Arrays;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.JTextField;
import javax.swing.SpinnerNumberModel;
import javax.swing.SwingConstants;

import kz.peldarix.slim.core.service.StradeService;
import kz.peldarix.slim.core.service.StradeServiceFactory;
import kz.peldarix.slim.proto.Markets;
import kz.peldarix.slim.resource.color.Colors;
import kz.peldarix.slim.ui.order.OrderHelper;
import kz.peldarix.slim.ui.utils.CustomButtonUI;
import kz.peldarix.slim.utils.FormatUtil;
import kz.peldarix.slim.utils.Lang;

import net.miginfocom.swing.MigLayout;

import org.apache.log4j.Logger;

public class BuyAndSellForm extends JPanel {
    public static final Logger log = Logger.getLogger(BuyAndSellForm.class);

    /**
     * Both texts come from Lang when the class loads, and they are reused as the buttons' action
     * commands.
     */
    public static String BUY_LABEL = Lang.getInstance().getString("buy");
    public static String SELL_LABEL = Lang.getInstance().getString("sell");
    public static final Dimension DEFAULT_SELL_BTN_SIZE = new Dimension(75, 25);

    private JTextField priceField;
    private SpinnerNumberModel volumeModel;

    private final long instrId;
    private StradeService service;

    public BuyAndSellForm(long instrId, Color backColor) {
        // Two columns, labels 35 pixels wide and fields left-aligned, with the first two rows
        // fixed at 17 pixels and 5-pixel gaps around everything.
        super(new MigLayout("", "5[35]5[left]", "5[17!]5[17!]5[]5"));
        service = StradeServiceFactory.getService();
        this.instrId = instrId;
        setMinimumSize(new Dimension(140, 100));
        setPreferredSize(new Dimension(140, 100));
        setMaximumSize(new Dimension(160, 100));
        setBackground(backColor);
        add(createLabel(Lang.getInstance().getString("price") + ":"), "");
        priceField = new JTextField(10);
        priceField.setHorizontalAlignment(SwingConstants.RIGHT);
        add(priceField, "wrap, w 80!");
        add(createLabel(Lang.getInstance().getString("qty")), "");
        // Quantity starts at 1, steps by 1 and is bounded by 1 and 999999999.
        volumeModel = new SpinnerNumberModel(1, 1, 999999999, 1);
        add(new JSpinner(volumeModel), "wrap, w 80!");
        // A nested panel keeps both buttons on one row docked at the bottom of the form, Buy on
        // the left and Sell on the right.
        JPanel btnPanel = new JPanel(new MigLayout("", "5[left]2[right]5", "0[center]0"));
        btnPanel.setBackground(backColor);
        JButton buyBtn = new JButton(BUY_LABEL);
        CustomButtonUI buyUI = CustomButtonUI.setupButtonUI(buyBtn, Arrays.asList(1, 3));
        buyUI.setStaticColor(new Color(193, 255, 193), new Color(155, 205, 155));
        buyBtn.setPreferredSize(DEFAULT_SELL_BTN_SIZE);
        buyBtn.setFocusable(true);
        buyBtn.setActionCommand(BUY_LABEL);
        buyBtn.addActionListener(new ActionListener() {

            @Override
            public void actionPerformed(ActionEvent e) {
                showOrderForm(Markets.OrderDir.BUY);
            }
        });
        btnPanel.add(buyBtn, "");
        JButton sellBtn = new JButton(SELL_LABEL);
        CustomButtonUI sellUI = CustomButtonUI.setupButtonUI(sellBtn, Arrays.asList(2, 4));
        sellUI.setStaticColor(new Color(255, 182, 193), new Color(238, 162, 173));
        sellBtn.setPreferredSize(DEFAULT_SELL_BTN_SIZE);
        sellBtn.setFocusable(true);
        sellBtn.setActionCommand(SELL_LABEL);
        sellBtn.addActionListener(new ActionListener() {

            @Override
            public void actionPerformed(ActionEvent e) {
                showOrderForm(Markets.OrderDir.SELL);
            }
        });
        btnPanel.add(sellBtn, "wrap");
        add(btnPanel, "south");
    }

    private void showOrderForm(Markets.OrderDir dir) {
        String priceText = priceField.getText();
        // A blank or whitespace-only price stops here, so pressing a button with no price does
        // nothing.
        if ((priceText == null) || "".equals(priceText.trim())) {
            return;
        }
        double price = FormatUtil.parseDouble(priceText);
        // intValue is used because setVolume may have stored a Long rather than an Integer in the
        // model.
        int qty = volumeModel.getNumber().intValue();
        // The instrument is looked up on every press rather than held; when the service has none
        // for this id, no order form opens.
        Markets.Instrument instr = service.getObject(Markets.Instrument.class, instrId);
        if (instr != null) {
            OrderHelper.showRegularOrder(instr, price, qty, dir);
        }
    }

    private JLabel createLabel(String title) {
        JLabel label = new JLabel(title);
        label.setForeground(Colors.TITLE_TEXT_COLOR);
        return label;
    }

    public void setPrice(double price) {
        priceField.setText(FormatUtil.format(price));
    }

    public void setVolume(long volume) {
        // The long goes in as the model value as given; showOrderForm later narrows it with
        // intValue.
        volumeModel.setValue(volume);
    }

}
