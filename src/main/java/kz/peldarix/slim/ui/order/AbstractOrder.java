/*
 * Builds the shared Swing form behind an order ticket for one instrument: account, direction,
 * quantity and price inputs, a live volume and summary line, and a confirm checkbox that gates the
 * submit button. The constructor loads the eligible trade accounts and the instrument's trade
 * currency from the service. Each widget is created lazily by its getter and cached in a field, so
 * subclasses can assemble layouts from the getters in any order. Edits to direction, quantity or
 * price call resetAcceptText, which recomputes the volume, checks the price against the allowed
 * deviation band and rewrites the summary. Submitting requires the application to be fully loaded;
 * it then builds either a transit or a limit order, caches it under a random reference, sends it
 * and closes the window.
 */
package kz.peldarix.slim.ui.order;

import com.google.common.base.Predicate;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Iterables;
import com.toedter.calendar.JDateField;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.util.Date;

import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JSeparator;
import javax.swing.JSpinner;
import javax.swing.JTextPane;
import javax.swing.KeyStroke;
import javax.swing.SpinnerNumberModel;
import javax.swing.SwingUtilities;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.text.StyleConstants;

import kz.peldarix.slim.Strade;
import kz.peldarix.slim.core.StradeState;
import kz.peldarix.slim.core.service.StradeService;
import kz.peldarix.slim.core.service.StradeServiceFactory;
import kz.peldarix.slim.core.workers.MessageSender;
import kz.peldarix.slim.proto.Markets;
import kz.peldarix.slim.resource.Resource;
import kz.peldarix.slim.resource.color.Colors;
import kz.peldarix.slim.ui.utils.CustomButtonUI;
import kz.peldarix.slim.ui.utils.FlexTextPane;
import kz.peldarix.slim.ui.utils.MessageBox;
import kz.peldarix.slim.utils.FormatUtil;
import kz.peldarix.slim.utils.system.DateTS;

import net.miginfocom.swing.MigLayout;

import org.apache.log4j.Logger;

/**
 * Base class for orders.
 * Shared UI functionality.
 */
public abstract class AbstractOrder extends JPanel {
    public static final int MAIN_WIDTH = 350;
    public static final int MAIN_HEIGHT = 475;
    public static final Dimension DEFAULT_BTN_SIZE = new Dimension(85, 25);
    public static final Color  TEXT_COLOR = Colors.TITLE_TEXT_COLOR;
    public static final Icon   CLOSE_ICON = Resource.getIcon("delete_button.png");
    /**
     * Account type codes compared against TradeAccount.getType(), both when the constructor
     * filters accounts and when the account box picks a suffix for each entry.
     */
    public static final int ACC_TYPE_STOCK   = 1; // phondovyi
    public static final int ACC_TYPE_FUTURES = 2; // srochnyi
    public static final int ACC_TYPE_MONEY   = 3;

    protected final JFrame frame;
    /**
     * A field initializer, so it runs before the constructor body and the constructor can already
     * query the service.
     */
    protected StradeService service = StradeServiceFactory.getService();
    private MessageSender sender;
    private final Logger log;

    // Input values
    protected final ImmutableList<Markets.TradeAccount> accounts;
    protected final Markets.Instrument   instrument;
    protected final Markets.InstrType    type;
    
    protected final double initialPrice;
    protected final int    initialQty;
    protected final Markets.OrderDir initialDir;
    
    /**
     * Drives both the price spinner step (getPriceStep) and its displayed fraction digits;
     * changing it only affects a price spinner that has not been created yet.
     */
    protected int precision;

    // Display items
    private JComboBox   accountBox;
    private JComboBox   directionBox;
    private JSpinner    qtySpinner;
    private JLabel      volumeLabel;
    private JSpinner    priceSpinner;
    private JCheckBox   expireBox;
    private JDateField  expireDateField;
    private FlexTextPane messagePane;
    private JCheckBox   acceptCheckBox;
    private JButton     submitBtn;

    /**
     * When false, resetAcceptText skips the deviation-band check and always writes the summary.
     */
    protected boolean priceCheck = true;
    
    /**
     * Stays null when the instrument has no positive trade currency id; volume calculations then
     * use a rate of 1.0.
     */
    private Markets.Currency tradeCurrency;

    protected AbstractOrder(JFrame frame, 
                            Markets.Instrument instr, 
                            double price, 
                            int qty, 
                            Markets.OrderDir dir,
                            Logger log) {
        instrument = instr;
        type = instr.getType();
        this.log = log;
        this.frame = frame;
        initialPrice = price;
        initialQty = qty;
        initialDir = dir;
        precision = instrument.getPrecision();

        // Futures orders see only futures accounts, and every other subclass sees all accounts
        // except futures ones. The predicate tests the runtime class of this panel, so the base
        // constructor still filters correctly for each subclass.
        Iterable<Markets.TradeAccount> accs = 
                service.getAll(Markets.TradeAccount.class, new Predicate<Markets.TradeAccount>() {
            public boolean apply(Markets.TradeAccount acc) {
                return ((AbstractOrder.this instanceof FuturesOrder && acc.getType() == ACC_TYPE_FUTURES) ||
                        ((!(AbstractOrder.this instanceof FuturesOrder)) && acc.getType() != ACC_TYPE_FUTURES));
            }
        });
        // A null result from the service leaves accounts null, and the account box is then built
        // empty.
        accounts = accs != null ? ImmutableList.copyOf(accs) : null;
        
        if (instrument.getTradeCurrency() > 0) {
        	tradeCurrency = service.getObject(Markets.Currency.class, instrument.getTradeCurrency());
        }
        // Created here so that submitBtn is non-null before resetSubmitButtonUI, which uses the
        // field directly, can run; it starts disabled until the confirm checkbox is ticked.
        getSubmitButton();
        
        // Escape closes the window, but only while this panel itself holds focus.
        registerKeyboardAction(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                frame.dispose();
            }
        }, KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), WHEN_FOCUSED);
    }
    
    /**
     * Reads the form, computes the volume with the same formula as resetAcceptText, and routes by
     * trader mode: a transit in that mode, otherwise a limit order.
     */
    protected void processSubmit() {
        long instrId = instrument.getId();
        
        Markets.TradeAccount account = getSelectedAccount();
        long accId = account.getId();
        
        int dirIdx = getDirectionBox().getSelectedIndex();
        // Index 0 is the buy item added first in getDirectionBox; any other index is a sell.
        Markets.OrderDir dir = dirIdx == 0 ? Markets.OrderDir.BUY : Markets.OrderDir.SELL;
        int qty = (Integer) getQtySpinner().getValue();
        double price = (Double) getPriceSpinner().getValue();
        double qtyCor = instrument.getKorrSwiftQty();
        double prcCor = instrument.getKorrSwiftPrc();
        double currCor = tradeCurrency != null ? tradeCurrency.getRate() : 1.0d;

        // Volume is quantity times price, scaled by both instrument correction factors and the
        // currency rate; for example qty 10, KorrSwiftQty 1, price 250.5, KorrSwiftPrc 1 and rate
        // 1 give 2505.0.
        double volume = qty * qtyCor * price * prcCor * currCor;

        boolean useExpire = getExpireBox().isSelected();
        // The date field is read only when the expiry box is ticked, even though it keeps its
        // value while disabled.
        Date expDate = null;
        if (useExpire) {
            expDate = getExpireDateField().getDate();
        }
        if (Strade.getInstance().isITrader()) {
            sendTransit(accId, instrId, dir, price, qty, volume, expDate);
        }
        else {
            sendLimitOrder(accId, instrId, dir, price, qty, volume, expDate);
        }
        // The window closes right after the request is handed to the sender; no reply is awaited
        // here.
        if (frame != null) {
            frame.dispose();
        }
    }
    /**
     * Removes the native title bar and lets the user drag the window by this panel instead.
     */
    void installDecoration() {
        frame.setUndecorated(true);

        MouseAdapter mouseAdapter = new MouseAdapter() {
            private Point pullPt;

            @Override
            public void mousePressed(MouseEvent e) {
                // Press point in panel coordinates; subtracting it from the drag point on screen
                // gives the new top-left corner, so the grabbed spot stays under the cursor.
                pullPt = e.getPoint();
            }

            @Override
            public void mouseDragged(MouseEvent e) {
                Point pt = e.getPoint();
                SwingUtilities.convertPointToScreen(pt, AbstractOrder.this);

                Dimension scr = Toolkit.getDefaultToolkit().getScreenSize();
                int w2 = getWidth() / 2;
                int h2 = getHeight() / 2;
                // Clamped so at most half the panel leaves the screen on any side; for a 350-wide
                // panel on a 1920-wide screen, x stays within -175..1745.
                int topLeftX = Math.min(Math.max(-w2, pt.x - pullPt.x), scr.width - w2);
                int topLeftY = Math.min(Math.max(-h2, pt.y - pullPt.y), scr.height - h2);
                invalidate();
                frame.setBounds(new Rectangle(topLeftX, topLeftY, getWidth(), getHeight()));
                validate();
            }
        };
        addMouseListener(mouseAdapter);
        addMouseMotionListener(mouseAdapter);
    }

    
    //----------------------------------------------------------------------------
    // Utils
    //----------------------------------------------------------------------------

    protected FlexTextPane getInstrumentTitle() {
        FlexTextPane text = new FlexTextPane();
        text.setBackground(getBackground());
        text.setForeground(TEXT_COLOR);
        text.setFocusable(false);
        text.getAttributes().addAttribute(StyleConstants.CharacterConstants.FontSize, 13);
        text.setText(instrument.getNameRu());
        return text;
    }

    /**
     * When KorrSwiftQty is a fraction in (0,1), the label shows its reciprocal as a multiplier,
     * e.g. 0.01 gives "x 100"; any other factor gets the plain label.
     */
    protected String getQtyLabel() {
        double qtyCor = instrument.getKorrSwiftQty();
        int rev = (int)(1 / qtyCor);
        return qtyCor < 1.0d && qtyCor > 0.0d ? "Кол-во (x " + rev + ")" : "Количество";
    }
    /**
     * Centres the window on the screen and fixes its size; for a 350x475 window on a 1920x1080
     * screen the corner lands at (785, 302).
     */
    protected void setFrameBounds(int width, int height) {
        Dimension pos = Toolkit.getDefaultToolkit().getScreenSize();
        frame.setMinimumSize(new Dimension(width, height));
        frame.setResizable(false);
        frame.setBounds(
                (pos.width - width) / 2, (pos.height - height) / 2,
                width, height
        );
    }
    /**
     * Fetched on first use rather than in the constructor, then reused for every send.
     */
    protected MessageSender getSender() {
        if (sender == null) {
            sender = Strade.getInstance().getMessageSender();
        }
        return sender;
    }
    protected void sendTransit(long accId,
            long instrId,
            Markets.OrderDir dir,
            double price,
            int qty,
            double volume,
            Date expDate) {
        // Zero stands for no expiry and leaves the field unset on the message instead of sending
        // 0.
        int expired = expDate != null ? new DateTS(expDate).getInt() : 0;
        // The random reference is both the cache key and the request reference passed to send,
        // which ties a later reply to this saved transit.
        int orderRef = Strade.getRandomRef();

        // The transit id is fixed at 0 here; the request is keyed by orderRef instead.
        Markets.Transit.Builder trBldr = Markets.Transit.newBuilder().setId(0).
                setAccountId(accId).
                setInstrId(instrId).
                setDirect(dir).
                setPrice(price).
                setQuantity(qty).
                setVolume(volume);
                
        if(expired != 0)
        	trBldr.setDateExpired(expired);
                
        Markets.Transit transit = trBldr.build();
        
        log.info("Sending transit:" +
                     "\n\tAccount id: " + accId +
                     "\n\tInstr: " + instrId +
                     "\n\tPrice: " + price +
                     "\n\tVolume: " + volume +
                     "\n\tDirection: " + dir +
                     "\n\tQty: " + qty +
                     "\n\tExpire: " + expired);

        // The transit is saved under orderRef before it is sent, so a quick answer finds it.
        service.saveObject(StradeService.SENT_TRANSITS_CACHE, orderRef, transit);
        getSender().send(Markets.ClientRequestType.CREATE_TRANSIT, orderRef, transit.toByteString());
    }
    protected void sendLimitOrder(long accId,
                                  long instrId,
                                  Markets.OrderDir dir,
                                  double price,
                                  int qty,
                                  double volume,
                                  Date expDate) {
        int expired = expDate != null ? new DateTS(expDate).getInt() : 0;
        int orderRef = Strade.getRandomRef();

        Markets.LimitOrder.Builder ordBldr = Markets.LimitOrder.newBuilder().
                setAccountId(accId).
                setInstrId(instrId).
                setDir(dir).
                setPrice(price).
                setQuantity(qty).
                setVolume(volume);
                
        if(expired != 0)
        	ordBldr.setDateExpired(expired);
        Markets.LimitOrder order = ordBldr.build();
                
        log.info("Sending order:" +
                     "\n\tAccount id: " + accId +
                     "\n\tInstr: " + instrId +
                     "\n\tPrice: " + price +
                     "\n\tVolume: " + volume +
                     "\n\tDirection: " + dir +
                     "\n\tQty: " + qty +
                     "\n\tExpire: " + expired);

        // Same ordering as for transits: the order is cached under orderRef before the request
        // leaves.
        service.saveObject(StradeService.SENT_LIMIT_ORDERS_CACHE, orderRef, order);
        getSender().send(Markets.ClientRequestType.CREATE_LIMIT_ORDER, orderRef, order.toByteString());
    }
    /**
     * Only precisions 2 and 4 get fractional steps; any other value, including 0 and 3, steps by
     * whole units.
     */
    protected double getPriceStep() {
        if (precision == 2){
            return 0.01d;
        }
        if (precision == 4){
            return 0.0001d;
        }

        return 1.0d;
    }
    protected static JLabel createLabel(String name) {
        return createLabel(name, false, null);
    }
    protected static JLabel createLabel(String name, boolean bold) {
        return createLabel(name, bold, null);
    }
    /**
     * Bold is applied first and the size is derived from that bold font, so both settings survive
     * when both are given.
     */
    protected static JLabel createLabel(String name, boolean bold, Float fontSize) {
        JLabel label = new JLabel(name);
        label.setForeground(TEXT_COLOR);
        if (bold) {
            label.setFont(label.getFont().deriveFont(Font.BOLD));
        }
        if (fontSize != null) {
            label.setFont(label.getFont().deriveFont(fontSize.floatValue()));
        }
        return label;
    }

    
    //----------------------------------------------------------------------------
    // UI bulding blocks
    //----------------------------------------------------------------------------
    
    protected JComboBox getAccountBox() {
        // Entries are added in the same order as accounts, one per account, which lets
        // getSelectedAccount map the selected index straight back to its account.
        if (accountBox == null) {
            accountBox = new JComboBox();
            if (accounts != null) {
                for (Markets.TradeAccount acc : accounts) {
                    String type = "";
                    // Other types get an empty suffix.
                    switch (acc.getType()) {
                        case ACC_TYPE_STOCK:
                            type = "(фондовый)";
                            break;
                        case ACC_TYPE_FUTURES:
                            type = "(срочный)";
                            break;
                        case ACC_TYPE_MONEY:
                            type = "(валютный)";
                            break;
                    }
                    accountBox.addItem(acc.getName() + ' ' + type);
                }
            }
        }
        return accountBox;
    }
    protected Markets.TradeAccount getSelectedAccount() {
        // Relies on the box holding exactly one item per account in list order.
        int idx = getAccountBox().getSelectedIndex();
        return Iterables.get(accounts, idx);
    }
    protected JComboBox getDirectionBox() {
        if (directionBox == null) {
            directionBox = new JComboBox();
            directionBox.addItem("Покупка");
            directionBox.addItem("Продажа");
            // The initial selection is set before the listener is attached, so building the box
            // does not fire a refresh.
            directionBox.setSelectedIndex(initialDir == Markets.OrderDir.BUY ? 0: 1);

            // On every change the submit button is relabelled and recoloured for the new
            // direction, and the summary text is rebuilt.
            directionBox.addActionListener(new ActionListener() {
                public void actionPerformed (ActionEvent e) {
                    int sel = directionBox.getSelectedIndex();
                    resetSubmitButtonUI(sel == 0 ? Markets.OrderDir.BUY : Markets.OrderDir.SELL);
                    resetAcceptText();
                }
            });
        }
        return directionBox;
    }
    protected JCheckBox getExpireBox() {
        if (expireBox == null) {
            expireBox = new JCheckBox();
            expireBox.setBackground(getBackground());
            expireBox.setSelected(false);
            // Keeps the date field enabled exactly while the box is ticked; the field starts
            // disabled to match the unticked box.
            expireBox.addActionListener(new ActionListener() {
                public void actionPerformed (ActionEvent e) {
                    boolean checked = expireBox.isSelected();
                    getExpireDateField().setEnabled(checked);
                }
            });
        }
        return expireBox;
    }
    protected JDateField getExpireDateField() {
        if (expireDateField == null) {
            expireDateField = new JDateField();
            expireDateField.setBackground(getBackground());
            expireDateField.setEnabled(false);
        }
        return expireDateField;
    }
    protected JButton getSubmitButton() {
        if (submitBtn == null) {
            submitBtn = new JButton("Отправить");
            submitBtn.setPreferredSize(DEFAULT_BTN_SIZE);
            // Clicks do nothing unless the application reports LOAD_COMPLETE; any other state
            // shows an error dialog and nothing is sent.
            submitBtn.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    if (Strade.getInstance().getState() == StradeState.LOAD_COMPLETE) {
                        processSubmit();
                    }
                    else {
                        MessageBox.viewDialog("Сервер недоступен", JOptionPane.ERROR_MESSAGE);
                    }
                }
            });
            submitBtn.setEnabled(false);
        }
        return submitBtn;
    }
    protected JButton createCancelButton() {
        // Closes the window without sending anything.
        JButton cancelButton = new JButton("Отмена");
        cancelButton.setPreferredSize(DEFAULT_BTN_SIZE);

        CustomButtonUI.setupButtonUI(cancelButton);
        cancelButton.addActionListener(new ActionListener() {
            public void actionPerformed (ActionEvent e) {
                if (frame != null) {
                    frame.dispose();
                }
            }
        });
        return cancelButton;
    }
    protected JPanel createButtonPanel() {
        // Two 80-pixel columns after a 50-pixel left gap, holding submit then cancel.
        JPanel btnPanel = new JPanel(new MigLayout("", "50[80]5[80]0", "0[30]0"));
        btnPanel.setBackground(getBackground());
        btnPanel.add(getSubmitButton());
        btnPanel.add(createCancelButton());
        return btnPanel;
    }
    protected JSpinner getQtySpinner() {
        return getQtySpinner(true);
    }
    /**
     * The triggering flag matters only on the first call: the spinner is built once and cached, so
     * later calls return it with or without the listener, whatever argument they pass.
     */
    protected JSpinner getQtySpinner(boolean triggering) {
        if (qtySpinner == null) {
            // Zero values from the instrument mean unset: lot size falls back to 1, the minimum to
            // one lot and the maximum to 999999999. Casting to int drops any fractional part.
            int qtyStep = (int)instrument.getLotSize();
            if (qtyStep == 0){
                qtyStep = 1;
            }
            int minQty = (int)instrument.getMinQty();
            if (minQty == 0){
                minQty = qtyStep;
            }
            int maxQty = (int)instrument.getMaxQty();
            if (maxQty == 0){
                maxQty = 999999999;
            }


            // Starts at the larger of the requested quantity and the minimum.
            qtySpinner = new JSpinner(new SpinnerNumberModel(initialQty > minQty ? initialQty : minQty,
                                                             minQty,
                                                             maxQty,
                                                             qtyStep));

            if(triggering){
                qtySpinner.addChangeListener(new ChangeListener (){
                    public void stateChanged (ChangeEvent e) {

                        int value = (Integer) qtySpinner.getValue();
                        int qtyStep = (int)instrument.getLotSize();

                        if (qtyStep == 0){
                            qtyStep = 1;
                        }
                        int minQty = (int)instrument.getMinQty();
                        if (minQty == 0){
                            minQty = qtyStep;
                        }

                        // Round the entered value to the nearest multiple of the lot size
                        int rest = value % qtyStep;
                        // Values already on a lot boundary just refresh the summary. Otherwise the
                        // value is rounded and set again, which fires this listener once more, and
                        // that pass reaches the refresh branch when the rounded value is a
                        // multiple of the lot size.
                        if (rest != 0){
                            // Integer halving sends exact midpoints up: with lot 10, 23 goes to 20
                            // and 25 goes to 30. Rounding down to below one lot above the minimum
                            // snaps to the minimum, so with lot 10 and minimum 10, 13 becomes 10.
                            if(rest < qtyStep / 2){
                                int newVal = (value / qtyStep) * qtyStep;
                                if (newVal < minQty + qtyStep){
                                    newVal = minQty;
                                }
                                qtySpinner.setValue(newVal);
                            }
                            else{
                                qtySpinner.setValue(((value / qtyStep) + 1) * qtyStep);
                            }
                        }
                        else{
                            resetAcceptText();
                        }
                    }
                });
            }
        }
        return qtySpinner;
    }
    protected JSpinner getPriceSpinner() {
        return getPriceSpinner(true);
    }
    protected JSpinner getPriceSpinner(boolean triggering) {
        if (priceSpinner == null) {
            // Starts at zero and gets its real value below, before the listener is attached, so
            // the initial value does not trigger resetAcceptText.
            priceSpinner = new JSpinner(new SpinnerNumberModel(
                                            0.0d,
                                            0.0d,
                                            9999999999.0d,
                                            getPriceStep()
            ));
            
            // The initial price is rounded to the instrument's precision, as the display format
            // is. For example, 1.23456 becomes 1.2346 when precision is 4.
            double dblPrice = BigDecimal.valueOf(initialPrice).setScale(precision, BigDecimal.ROUND_HALF_UP).
                                                                                        doubleValue();
            priceSpinner.setValue(dblPrice);
            
            JSpinner.NumberEditor priceEditor = (JSpinner.NumberEditor) priceSpinner.getEditor();
            DecimalFormat format = priceEditor.getFormat();
            // Limits the editor display to precision fraction digits, matching the rounding of the
            // initial value.
            format.setMaximumFractionDigits(precision);

            if(triggering){
                priceSpinner.addChangeListener(new ChangeListener (){
                    public void stateChanged(ChangeEvent e) {
                        resetAcceptText();
                    }
                });
            }
        }
        return priceSpinner;
    }
    protected JLabel getVolumeLabel() {
        if (volumeLabel == null) {
            volumeLabel = new JLabel();
            volumeLabel.setForeground(TEXT_COLOR);
        }
        return volumeLabel;
    }
    protected FlexTextPane getMessagePane() {
        if (messagePane == null) {
            messagePane = new FlexTextPane();
            messagePane.setBackground(Colors.CONTAINER_BACK);
            messagePane.setForeground(Color.WHITE);
            messagePane.setEditable(false);
        }
        return messagePane;
    }
    protected JCheckBox getAcceptCheckBox() {
        if (acceptCheckBox == null) {
            acceptCheckBox = new JCheckBox();
            acceptCheckBox.setBackground(getBackground());
            acceptCheckBox.setForeground(TEXT_COLOR);
            // Submit is enabled exactly while this box is ticked; resetAcceptText and
            // checkPriceIsCorrect can still disable it afterwards.
            acceptCheckBox.addChangeListener(new ChangeListener() {
                public void stateChanged(ChangeEvent e) {
                    getSubmitButton().setEnabled(acceptCheckBox.isSelected());
                }
            });
        }
        return acceptCheckBox;
    }
    protected JPanel createAcceptPanel() {
        // Uses the same 50-pixel left inset as the button panel, so the checkbox lines up under
        // the submit button.
        JPanel acceptPane = new JPanel(new MigLayout("", "50[]5[]0", "0[]0"));
        acceptPane.setBackground(getBackground());
        acceptPane.add(getAcceptCheckBox());
        acceptPane.add(createLabel("Подтверждаю", true));
        return acceptPane;
    }
    protected void resetSubmitButtonUI(Markets.OrderDir dir) {
        // Uses the field directly, so the submit button must already exist, which the constructor
        // guarantees. Buy gets the buy label with a green colour pair; sell gets the sell label
        // with a pink pair.
        CustomButtonUI btnUI = CustomButtonUI.setupButtonUI(submitBtn);
        if (dir == Markets.OrderDir.BUY) {
            submitBtn.setText("Купить");
            btnUI.setStaticColor(new Color(193, 255, 193), new Color(155, 205, 155));
        }
        else {
            submitBtn.setText("Продать");
            btnUI.setStaticColor(new Color(255,182,193), new Color(238,162,173));
        }
    }
    protected JPanel createHeader(String title) {
        // Three columns: an empty placeholder on the left, the bold title stretching in the
        // middle, and a fixed 20-pixel cell for the close icon.
        JPanel header = new JPanel(new MigLayout("", "0[left][grow,fill][right, 20!]5", "0[25,top]0"));
        header.setBackground(Colors.WINDOW_BORDER);
        header.add(new JLabel());
        header.add(createLabel(title, true, 13f));
        JLabel closeLabel = new JLabel(CLOSE_ICON);
        // The window closes on mouse press rather than on a full click.
        closeLabel.addMouseListener(new MouseAdapter() {
            @Override
            public void mousePressed(MouseEvent e) {
                if (frame != null) {
                    frame.dispose();
                }
            }
        });
        header.add(closeLabel);
        return header;
    }
    /**
     * Runs after every direction, quantity or price change. The volume label is updated before the
     * price check, so it stays current even when the summary is replaced by a warning.
     */
    protected void resetAcceptText() {
        getMessagePane().clearText();
        int qty = (Integer) getQtySpinner().getValue();
        double price = (Double) getPriceSpinner().getValue();
        // Reads directionBox directly, so the direction box must be built before any quantity or
        // price listener fires.
        Markets.OrderDir dir = directionBox.getSelectedIndex() == 0 ? Markets.OrderDir.BUY : Markets.OrderDir.SELL;
        double qtyCor = instrument.getKorrSwiftQty();
        double prcCor = instrument.getKorrSwiftPrc();
        double currCor = tradeCurrency != null ? tradeCurrency.getRate() : 1.0d;
        // Same formula as processSubmit, so the volume shown matches the one that will be sent.
        double volume = qty * qtyCor * price * prcCor * currCor;
                
        getVolumeLabel().setText(FormatUtil.format(volume));
        // An out-of-band price leaves the red warning in place and returns, with the checkbox and
        // submit button already disabled by checkPriceIsCorrect.
        if(priceCheck && !checkPriceIsCorrect(price)){
            return;
        }
        String orderTitle = Strade.getInstance().isITrader() ? "Поручение" : "Заявка";
        String text = orderTitle +
                      " на " +
                      (dir == Markets.OrderDir.BUY ? " покупку " : " продажу ") +
                      instrument.getSymbol() +
                      " по цене " +
                      FormatUtil.format(price) +
                      " тенге," +
                      " в количестве " +
                      FormatUtil.format(qty) +
                      " штук" +
                      (qty >= 10 && qty <= 20 ? "" : (qty % 10 == 1 ? "и" : ""));
        
        getMessagePane().setText(text);
        getMessagePane().setForeground(TEXT_COLOR);
        // A valid price re-enables the checkbox; submit turns back on only if the user had already
        // ticked it.
        getAcceptCheckBox().setEnabled(true);
        if (getAcceptCheckBox().isSelected()) {
            getSubmitButton().setEnabled(true);
        }
    }

    /**
     * Compares price against a band of plus or minus disp percent around a reference price. With
     * no positive reference price, no deviation percentage, or a percentage of zero or less, every
     * price passes.
     */
    protected boolean checkPriceIsCorrect(double price){

        if (( instrument.hasLastDealPrice() ||
              instrument.hasLastDayPrice() ) &&
               instrument.hasLastDealPriceDispPerc() &&
                ( instrument.getLastDealPrice() > 0 ||
                  instrument.getLastDayPrice() > 0 )){

            // The last deal price is preferred when present and positive; otherwise the last day
            // price is used.
            double lstDlPrc = instrument.hasLastDealPrice() && instrument.getLastDealPrice() > 0 ?
                              instrument.getLastDealPrice()  :
                              instrument.getLastDayPrice();
            double disp = instrument.getLastDealPriceDispPerc();

            // For reference 100 and disp 5 the band is 95..105; the bounds are inclusive, so 105
            // passes and 105.01 fails.
            double maxPrice = lstDlPrc + (lstDlPrc * disp / 100);
            double minPrice = lstDlPrc - (lstDlPrc * disp / 100);

            if (disp > 0 &&
                    ( price > maxPrice ||
                      price < minPrice )){

                String text = "Превышен предел отклонения (" + disp + "%) от цены последней сделки " +
                        "(" + lstDlPrc + ") " +
                        "для данного инструмента!\n" +
                        "min(" + minPrice + ") < цена < max(" + maxPrice + ")";

                getMessagePane().setText(text);
                getMessagePane().setForeground(Color.RED);
                getAcceptCheckBox().setEnabled(false);
                getSubmitButton().setEnabled(false);
                return  false;
            }
        }
        return true;
    }

    protected JTextPane createText (String text, boolean bold) {
        FlexTextPane pane = new FlexTextPane(text, bold);
        pane.setBackground(getBackground());
        pane.setForeground(TEXT_COLOR);
        pane.setFocusable(false);
        return pane;
    }
    
    public static void addSeparator(JPanel panel) {
        JSeparator sep = new JSeparator();
        // Assumes a MigLayout panel: the separator spans two cells and the empty label ends the
        // row with a paragraph gap.
        panel.add(sep, "span 2, growx");
        panel.add(new JLabel(), "wrap para");
    }
    
}
