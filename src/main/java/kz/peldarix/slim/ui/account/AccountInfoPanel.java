/*
 * Shows a status panel for the trading session: a clock driven by server time, the session state,
 * whether the signature flag is on, a combo of trade accounts and the free money of the selected
 * account. Account and position updates arrive through onObjectUpdateReceived, which fills accMap
 * and the combo from account lists and fills moneyMap from money positions. State changes arrive
 * through onStateChanged. Both hand their work to the Swing event thread, where the combo's action
 * listener also runs, so the two maps are only touched there. resetMoneyAccount turns the current
 * combo selection and moneyMap into the free-money text.
 */
package kz.peldarix.slim.ui.account;

import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.BorderFactory;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

import kz.peldarix.slim.Strade;
import kz.peldarix.slim.core.MessageListener;
import kz.peldarix.slim.core.StateChangeListener;
import kz.peldarix.slim.core.StradeState;
import kz.peldarix.slim.core.service.StradeService;
import kz.peldarix.slim.core.service.StradeServiceFactory;
import kz.peldarix.slim.items.PositionItem;
import kz.peldarix.slim.proto.Markets;
import kz.peldarix.slim.resource.color.Colors;
import kz.peldarix.slim.utils.Lang;

import net.miginfocom.swing.MigLayout;

import org.apache.log4j.Logger;

public class AccountInfoPanel extends JPanel implements MessageListener, StateChangeListener<StradeState> {

    private static final Logger log = Logger.getLogger(AccountInfoPanel.class);

    public static final Lang lang = Lang.getInstance();
    public static final SimpleDateFormat dateFormatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    public static final NumberFormat numberFormat = NumberFormat.getNumberInstance();

    public static final Color ACTIVE_COLOR = Color.GREEN;
    public static final Color PASSIVE_COLOR = Color.YELLOW;

    private JLabel dateLabel = new JLabel();
    private JLabel statusLabel = new JLabel(Lang.getStr("dis\u0441onnected"));
    private JComboBox accountsBox = new JComboBox();
    private JLabel freeMoneyLabel = new JLabel("0");
    /**
     * Maps an account name to the value passed to service.setCurrentAccount when that name is
     * selected. The value is the name's index in the combo.
     */
    private Map<String, Integer> accMap = new HashMap<>();
    /**
     * Holds one money PositionItem per account name, using the same names the combo shows;
     * resetMoneyAccount looks up the selected name here.
     */
    private Map<String, PositionItem> moneyMap = new HashMap<>();
    private StradeService service = StradeServiceFactory.getService();

    public AccountInfoPanel() {
        // Two columns: captions are left-aligned and values are right-aligned in a column of width
        // 110. Each value is added with "wrap", so every caption and value pair takes its own row.
        setLayout(new MigLayout("", "10[left]20[right, 110]10", ""));
        // Read once at construction, so the signature row shows a fixed value and is never
        // refreshed afterwards.
        boolean useSign = Strade.getInstance().isUseSign();
        setBackground(Colors.TABLE_BACKGROUND);
        setBorder(BorderFactory.createLineBorder(Colors.TABLE_BACKGROUND, 1));
        add(createLabel(lang.getString("n_date")), "");
        add(dateLabel, "wrap");
        dateLabel.setForeground(Colors.TEXT_COLOR);

        add(createLabel(lang.getString("n_session_status")), "");
        add(statusLabel, "wrap");
        statusLabel.setForeground(Colors.TEXT_COLOR);

        add(createLabel("Используется ЭЦП"), "");
        add(createLabel(useSign ? "Да" : "Нет", useSign ? ACTIVE_COLOR : PASSIVE_COLOR), "wrap");

        add(createLabel(lang.getString("n_active_account")), "");
        add(accountsBox, "w 100, wrap");
        accountsBox.setForeground(Color.BLACK);
        // On each selection, the chosen name is mapped back through accMap to the index handed to
        // the service. A name missing from accMap only skips that call; the free-money label is
        // refreshed in both cases.
        accountsBox.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                String accName = (String) accountsBox.getSelectedItem();
                Integer accId = accMap.get(accName);
                if (accId != null) {
                    service.setCurrentAccount(accId);
                }
                resetMoneyAccount();
            }
        });

        add(createLabel(lang.getString("portf_free_money")), "");
        add(freeMoneyLabel, "wrap");
        freeMoneyLabel.setForeground(Colors.TEXT_COLOR);

        // Registers for object updates and state changes; the callbacks arrive through the
        // MessageListener and StateChangeListener methods below.
        Strade.getInstance().addMessageListener(this);
        Strade.getInstance().addStateChangeListener(this);
        // Background clock: once a second it reads the server time in milliseconds and writes it
        // with dateFormatter, or writes the placeholder when the time is zero or negative. The
        // loop has no exit, and an interrupt only cuts the current pause short before the next
        // pass.
        new Thread(new Runnable() {
            @Override
            public void run() {
                while (true) {
                    long serverTime = Strade.getInstance().getServerTime();
                    if (serverTime > 0) {
                        Date time = new Date(serverTime);
                        dateLabel.setText(dateFormatter.format(time));
                    } else {
                        dateLabel.setText("--:--:--");
                    }
                    try {
                        Thread.sleep(1000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }
        }).start();
    }

    @Override
    public boolean acceptMessage(Markets.ObjectType type) {
        // These are the only two types handled in onObjectUpdateReceived, which casts obj to a
        // list of accounts or a list of positions according to the type.
        return type == Markets.ObjectType.TRADE_ACCOUNT
                || type == Markets.ObjectType.POSITION;
    }

    @Override
    public void onObjectUpdateReceived(final Markets.ObjectType type, final Markets.ObjectAction action, final Object obj) {
        SwingUtilities.invokeLater(new Runnable() {

            @Override
            public void run() {
                // New names are appended starting from the combo's current item count, so cnt++
                // gives each name the index addItem will place it at. Names already in accMap are
                // skipped, so duplicates in the list or repeated updates add nothing.
                if (type == Markets.ObjectType.TRADE_ACCOUNT) {
                    List<Markets.TradeAccount> accs = (List<Markets.TradeAccount>) obj;
                    int cnt = accountsBox.getItemCount();
                    for (Markets.TradeAccount acc : accs) {
                        String name = acc.getName();
                        // Deleting shifts later indexes down: with {A:0, B:1, C:2}, deleting B
                        // removes it from both the combo and the map, and C becomes 1. A name not
                        // in accMap is ignored.
                        if (action == Markets.ObjectAction.DELETE) {
                            Integer idx = accMap.get(name);
                            if (idx != null) {
                                accountsBox.removeItem(name);
                                accMap.remove(name);
                                // The names after it move up one place in the combo.
                                for (Map.Entry<String, Integer> entry : accMap.entrySet()) {
                                    if (entry.getValue() > idx) entry.setValue(entry.getValue() - 1);
                                }
                            }
                        } else {
                            if (!accMap.containsKey(name)) {
                                accMap.put(name, cnt++);
                                accountsBox.addItem(name);
                            }
                        }
                    }
                } else if (type == Markets.ObjectType.POSITION) {
                    List<Markets.Position> list = (List<Markets.Position>) obj;
                    // Non-money positions are ignored. A money position of a known account is
                    // folded into that account's item; a new item is created on first sight and
                    // still gets update with the same position. The label is then refreshed once
                    // for each money position in the list.
                    for (Markets.Position position : list) {
                        if (PositionItem.isMoney(position)) {
                            // The position's account must already be known to the service, because
                            // its name is the moneyMap key; a position of an unknown one is skipped.
                            Markets.TradeAccount account = service.getObject(Markets.TradeAccount.class, position.getAccountId());
                            if (account == null) continue;
                            PositionItem item = moneyMap.get(account.getName());
                            if (item == null) {
                                item = new PositionItem(position);
                            }
                            item.update(position);
                            moneyMap.put(account.getName(), item);
                            resetMoneyAccount();
                        }
                    }
                }
            }
        });
    }

    /**
     * An empty selection, or an account with no money position yet, shows "-". Otherwise the
     * item's rest position is formatted with the default-locale number format and followed by a
     * currency suffix.
     */
    private void resetMoneyAccount() {
        String selected = (String) accountsBox.getSelectedItem();
        PositionItem item = moneyMap.get(selected);
        if (item != null) {
            double freeMoney = item.getMessage().getRestPos();
            freeMoneyLabel.setText(numberFormat.format(freeMoney) + " тг.");
        } else {
            freeMoneyLabel.setText("-");
        }
    }

    @Override
    public void onStateChanged(final StradeState state) {
        SwingUtilities.invokeLater(new Runnable() {
            @Override
            public void run() {
                System.out.println("AccountInfoPanel.onStateChanged: " + state);
                if (state == StradeState.LOAD_INSTRUM) {
                    statusLabel.setText("Загрузка...");
                    statusLabel.setForeground(PASSIVE_COLOR);
                } else if (state == StradeState.LOAD_COMPLETE || state == StradeState.GATEWAY_IS_ONLINE_AGAIN) {
                    statusLabel.setText(Lang.getStr("\u0441onnected"));
                    statusLabel.setForeground(ACTIVE_COLOR);
                    resetMoneyAccount();
                } else if (state == StradeState.GATEWAY_IS_OFFLINE) {
                    statusLabel.setText(Lang.getStr("gateway.offline"));
                    statusLabel.setForeground(PASSIVE_COLOR);
                } else if (state == StradeState.ERROR_OCCURED) {
                    statusLabel.setText(Lang.getStr("disconnected"));
                    statusLabel.setForeground(PASSIVE_COLOR);
                }
            }
        });
    }

    /**
     * Captions use the common text colour; the two-argument form lets the signature row use the
     * active or passive colour instead.
     */
    private static JLabel createLabel(String text) {
        return createLabel(text, Colors.TEXT_COLOR);
    }

    private static JLabel createLabel(String text, Color color) {
        JLabel label = new JLabel(text);
        label.setForeground(color);
        return label;
    }
}
