/*
 * Shows a manager's clients in a table with one row per certificate, and offers buttons to
 * register a client, issue a certificate or revoke the certificate on the selected row.
 * CertTableModel holds the clients as immutable protobuf User messages. The selection listener
 * reads the selected row through getUserAt and getCertAt to enable the buttons, and each button
 * opens a UserForm on the shared connector. When the connector delivers a successful add, issue or
 * revoke reply, onMessageReceived replaces the changed User in the model and the table refreshes.
 * loadUserData fills the table and showMe puts the panel in a window.
 */
package kz.peldarix.certTool.forms;

import com.google.protobuf.MessageLite;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.ScrollPaneConstants;
import javax.swing.UIManager;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.JTableHeader;
import javax.swing.table.TableCellRenderer;

import kz.peldarix.cert.server.messages.proto.Certificates;
import kz.peldarix.cert.server.messages.proto.Certificates.CertIssueResult;
import kz.peldarix.cert.server.messages.proto.Certificates.CertRevokeResult;
import kz.peldarix.cert.server.messages.proto.Certificates.ClientRequestType;
import kz.peldarix.cert.server.messages.proto.Certificates.KiscUserResult;
import kz.peldarix.cert.server.messages.proto.Certificates.Status;
import kz.peldarix.certTool.core.Connector;

import net.miginfocom.swing.MigLayout;

import org.apache.log4j.Logger;

public class MainForm extends JPanel implements Connector.MessageListener {

    public static final String PROGRAM_NAME = "Менеджер сертификатов";
    private static final Logger log = Logger.getLogger(MainForm.class);

    /**
     * Shared by the table model for issue and revoke dates; DateFormat.format treats the boxed
     * long it receives as epoch milliseconds.
     */
    public static final SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd");
    /**
     * One day in milliseconds; because it is a long, multiplying it by an int day count in
     * isExpired and daysAgo gives a long product.
     */
    public static final long MILIS_IN_DAY = 24 * 60 * 60 * 1000L;

    /**
     * Used for the panel's whole life: the constructor registers this form as a listener on it,
     * each UserForm receives it, and closing the window closes its connections.
     */
    private Connector connector;

    private CertTableModel tableModel;

    /**
     * manager is compared with each row's login, so the manager's own row can't be registered or
     * revoked.
     */
    public MainForm(final String manager, final Connector connector) {
        super(new MigLayout("", "[right]", "5[]0"));
        this.connector = connector;
        this.connector.addListener(this);

        setBackground(Color.WHITE);
        addLabel("Клиенты " + manager + ":", new Font("Sans", Font.PLAIN, 20), "north, gapx 20, gapy 15");

        JPanel buttonPanel = new JPanel(new MigLayout("", "[right]", "5[]0"));
        buttonPanel.setBackground(Color.WHITE);
        final JButton registerBtn = new JButton("Зарегистрировать в КЦМР");
        buttonPanel.add(registerBtn, "gapx 20");
        // All three buttons start disabled; only the selection listener enables or disables them.
        registerBtn.setEnabled(false);
        final JButton issueBtn = new JButton("Выпустить сертификат");
        buttonPanel.add(issueBtn, "gapx 20");
        issueBtn.setEnabled(false);
        final JButton revokeBtn = new JButton("Отозвать сертификат");
        buttonPanel.add(revokeBtn, "gapx 20");
        revokeBtn.setEnabled(false);
        add(buttonPanel);

        int tableWidth = 800;
        int tableHeight = 500;

        tableModel = new CertTableModel();
        final JTable table = new JTable(tableModel);
        table.setShowGrid(false);
        table.setShowVerticalLines(false);
        // This viewport size is replaced by the fixed 800 by 500 size set once the scroll pane
        // exists.
        table.setPreferredScrollableViewportSize(table.getPreferredSize());
        table.setRowHeight(20);

        JTableHeader header = table.getTableHeader();
        header.setBackground(Color.WHITE);
        table.setDragEnabled(false);
        header.setFont(CellRenderer.tableFont);

        table.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        table.getSelectionModel().addListSelectionListener(new ListSelectionListener() {
            @Override
            public void valueChanged(final ListSelectionEvent e) {
                // The lead index is -1 when the selection is cleared; getUserAt then returns null
                // and the buttons keep their previous state.
                int row = table.getSelectionModel().getLeadSelectionIndex();
                {
                    Certificates.User user = tableModel.getUserAt(row);
                    if (user != null) {
                        Certificates.Cert cert = tableModel.getCertAt(row);
                        boolean isMe = manager.equals(user.getTsLogin());
                        boolean inKisc = checkUserIsInKisc(user);
                        boolean hasActive = checkUserHasActiveCerts(user);

                        // Register needs a client with no Kisc id who isn't the manager. Issue
                        // needs a Kisc id and no active permanent certificate. Revoke needs a
                        // certificate on this exact row that isn't marked revoked, on a row that
                        // isn't the manager's; for a client without certificates getCertAt gives
                        // null, so revoke is disabled.
                        registerBtn.setEnabled(!inKisc && !isMe);
                        issueBtn.setEnabled(inKisc && !hasActive);
                        revokeBtn.setEnabled(cert != null && !cert.getRevoked() && !isMe);
                    }
                }
            }
        });

        JScrollPane scrollpane = new JScrollPane(table);
        table.setPreferredScrollableViewportSize(new Dimension(tableWidth, tableHeight));
        scrollpane.setVerticalScrollBarPolicy(ScrollPaneConstants.VERTICAL_SCROLLBAR_ALWAYS);
        table.setFillsViewportHeight(true);
        add(scrollpane, "south, gapy 10");

        TableCellRenderer cellRenderer = new CellRenderer();
        // Columns are found by header name, so the entries in columnNames must stay distinct for
        // each column to get the renderer.
        for (int i = 0; i < CertTableModel.columnNames.length; i++) {
            table.getColumn(table.getColumnName(i)).setCellRenderer(cellRenderer);
        }

        registerBtn.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(final ActionEvent e) {
                int row = table.getSelectedRow();
                // A full data change in the model clears the table selection while the buttons
                // keep their state, so a click can arrive with no row selected and row equal to
                // -1.
                if (row < 0) {
                    return;
                }

                Certificates.User user = tableModel.getUserAt(row);
                if (user != null) {
                    // Checked again here because the model may have changed since the button was
                    // enabled.
                    if (checkUserIsInKisc(user)) {
                        MsgDialog.viewDialog("Пользователь '" + user.getTsLogin() + "' уже зарегистрирован в КЦМР.", PROGRAM_NAME, JOptionPane.INFORMATION_MESSAGE);
                    } else {
                        showUserForm(user, null, UserForm.Tab.REGISTER_USER);
                    }
                }
            }
        });

        issueBtn.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(final ActionEvent e) {
                int row = table.getSelectedRow();
                if (row < 0) {
                    return;
                }

                Certificates.User user = tableModel.getUserAt(row);
                if (user != null) {
                    // Only permanent certificates that are neither expired nor revoked block a new
                    // one; temporary certificates never do.
                    if (checkUserHasActiveCerts(user)) {
                        MsgDialog.viewDialog("У пользователя '" + user.getTsLogin() + "' уже есть активный постоянный сертификат.", PROGRAM_NAME, JOptionPane.INFORMATION_MESSAGE);
                    } else {
                        showUserForm(user, null, UserForm.Tab.ISSUE_CERT);
                    }
                }
            }
        });

        revokeBtn.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(final ActionEvent e) {
                int row = table.getSelectedRow();
                if (row < 0) {
                    return;
                }

                Certificates.User user = tableModel.getUserAt(row);
                Certificates.Cert cert = tableModel.getCertAt(row);
                // Acts on the certificate shown on this row; a client's first row shows the first
                // certificate in its list.
                if (user != null && cert != null) {
                    showUserForm(user, cert, UserForm.Tab.REVOKE_CERT);
                }
            }
        });
    }

    /**
     * Lower-cases the serial and appends a space after every second character, so "ABCDEF" with no
     * limit becomes "ab cd ef " with a trailing space. With maxSize the loop stops once maxSize -
     * 3 serial characters are copied and appends "...". For example, maxSize 6 gives "ab c...",
     * and any maxSize of 4 or less keeps only the first character.
     */
    public static String formatSerial(final String serial, final Integer maxSize) {
        StringBuilder buf = new StringBuilder();
        int i = 0;
        for (char ch : serial.toLowerCase().toCharArray()) {
            buf.append(ch);
            i++;
            if (i % 2 == 0) {
                buf.append(" ");
            }
            if (maxSize != null && i >= maxSize - 3) {
                buf.append("...");
                break;
            }
        }
        return buf.toString();
    }

    /**
     * loadUsers appends to any users the model already holds, and the whole table is then redrawn.
     */
    public void loadUserData(final Certificates.UserList users) {
        tableModel.loadUsers(users);
        tableModel.fireTableDataChanged();
    }

    /**
     * Lays out each user as one row per certificate, or as a single row when the user has none. A
     * user's first row shows the login, the Kisc flag and the first certificate; each further
     * certificate gets its own row with the two user columns blank. For example, user A with no
     * certificates and user B with two give row 0 = A, row 1 = B with its first certificate and
     * row 2 = B's second certificate. getRowCount, getValueAt, getUserAt and getCertAt each walk
     * the list in this same order and must stay in step.
     */
    public static class CertTableModel extends AbstractTableModel {

        /**
         * Column positions; getValueAt relies on the two user columns having the lowest indices.
         */
        public static final int CLIENT_IDX = 0;
        public static final int IN_KISC_IDX = 1;
        public static final int CERT_TYPE_IDX = 2;
        public static final int CERT_STATUS_IDX = 3;
        public static final int WHEN_ISSUED_IDX = 4;
        public static final int WHEN_EXPIRED_IDX = 5;

        /**
         * Order must match the index constants above.
         */
        public static String[] columnNames = new String[]{"Клиент", "Есть в КЦМР", "Сертфикат", "Статус", "Выпущен", "Истечёт через"};

        /**
         * Kept sorted by login; because the entries are immutable protobuf messages, every change
         * replaces an element with a rebuilt copy.
         */
        private List<Certificates.User> users = new ArrayList<Certificates.User>();

        public CertTableModel() {
        }

        /**
         * Appends without clearing, then sorts the whole list by login. Pairs with a null user or
         * null login compare as equal, so the stable sort keeps their relative order.
         */
        public void loadUsers(final Certificates.UserList userList) {
            for (int i = 0; i < userList.getUsersCount(); i++) {
                users.add(userList.getUsers(i));
            }
            Collections.sort(users, new Comparator<Certificates.User>() {

                @Override
                public int compare(final Certificates.User u1, final Certificates.User u2) {
                    if (u1 != null && u2 != null && u1.getTsLogin() != null && u2.getTsLogin() != null) {
                        return u1.getTsLogin().compareTo(u2.getTsLogin());
                    }
                    return 0;
                }
            });
        }

        @Override
        public String getColumnName(final int column) {
            return columnNames[column];
        }

        @Override
        public int getRowCount() {
            int cnt = 0;
            for (Certificates.User user : users) {
                // A user with no certificates still takes one row, so the count is the sum of
                // max(1, certificate count).
                cnt += Math.max(1, user.getCertificatesCount());
            }
            return cnt;
        }

        @Override
        public int getColumnCount() {
            return columnNames.length;
        }

        @Override
        public Object getValueAt(final int row, final int column) {
            int cnt = 0;
            for (Certificates.User user : users) {
                // cnt++ compares before incrementing, so the user's first row matches the current
                // counter value and the counter then moves on to that user's next row.
                if (cnt++ == row) {
                    if (user.getCertificatesCount() > 0) {
                        Certificates.Cert cert = user.getCertificates(0);
                        // Columns 0 and 1 come from the user; the rest describe the first
                        // certificate.
                        return column <= IN_KISC_IDX ? getUserValue(user, column) : getCertValue(cert, column);
                    } else {
                        return getUserValue(user, column);
                    }
                }
                // Starts at 1 because certificate 0 is on the user's first row; rows matched here
                // show only certificate data, and getCertValue returns empty text for the two user
                // columns.
                for (int j = 1; j < user.getCertificatesCount(); j++) {
                    Certificates.Cert cert = user.getCertificates(j);
                    if (cnt++ == row) {
                        return getCertValue(cert, column);
                    }
                }
            }
            // Reached for rows outside the range, including -1.
            return null;
        }

        private Object getUserValue(final Certificates.User user, final int col) {
            if (col == CLIENT_IDX) {
                return user.getTsLogin();
            } else if (col == IN_KISC_IDX) {
                // Shows yes only when the DN is non-empty, while checkUserIsInKisc tests the Kisc
                // id instead.
                return ((user.getKiscDn() == null || "".equals(user.getKiscDn())) ? "Нет" : "Да");
            } else {
                return "";
            }
        }

        private Object getCertValue(final Certificates.Cert cert, final int col) {
            if (col == CERT_TYPE_IDX) {
                // Type text plus the full formatted serial, with no length limit.
                return (cert.getType() == Certificates.Cert.Type.TEMPORAL ? "Временный" : "Постоянный") + " (номер: " + formatSerial(cert.getSerial(), null) + ")";
            } else if (col == CERT_STATUS_IDX) {
                // A revoked certificate shows its revoke date instead of an expiry state, even if
                // it has expired since.
                if (cert.hasRevoked() && cert.getRevoked()) {
                    return "Отозван " + formatter.format(cert.getWhenRevoked());
                }
                // Lifetime in days: 13 for temporary certificates and 256 for every other type;
                // the expiry column and checkUserHasActiveCerts use the same pair.
                int expiredDays = (cert.getType() == Certificates.Cert.Type.TEMPORAL ? 13 : 256);
                if (isExpired(cert.getWhenIssued(), expiredDays)) {
                    return "Истёк";
                } else {
                    return "Активный";
                }
            } else if (col == WHEN_ISSUED_IDX) {
                return formatter.format(cert.getWhenIssued());
            } else if (col == WHEN_EXPIRED_IDX) {
                int expiredDays = (cert.getType() == Certificates.Cert.Type.TEMPORAL ? 13 : 256);
                return getWhenExpiredText(cert.getWhenIssued(), expiredDays);
            } else {
                return "";
            }
        }

        /**
         * Walks the rows as getValueAt does and returns the owning user for any of that user's
         * rows, so every row of a client gives the same User; rows out of range give null.
         */
        public Certificates.User getUserAt(final int row) {
            int cnt = 0;
            for (Certificates.User user : users) {
                if (cnt++ == row) {
                    return user;
                }
                for (int j = 1; j < user.getCertificatesCount(); j++) {
                    if (cnt++ == row) {
                        return user;
                    }
                }
            }
            return null;
        }

        public Certificates.Cert getCertAt(final int row) {
            int cnt = 0;
            for (Certificates.User user : users) {
                // A match on a user with no certificates falls through without returning; the
                // counter has then passed row, so the method ends with null.
                if (cnt++ == row) {
                    if (user.getCertificatesCount() > 0) {
                        return user.getCertificates(0);
                    }
                }
                for (int j = 1; j < user.getCertificatesCount(); j++) {
                    Certificates.Cert cert = user.getCertificates(j);
                    if (cnt++ == row) {
                        return cert;
                    }
                }
            }
            return null;
        }

        /**
         * Replaces the user with this login by a copy carrying the new Kisc DN and id. An unknown
         * login changes nothing, but the table is refreshed either way.
         */
        public void setUserRegistered(final String login, final String dn, final String id) {
            Certificates.User found = null;
            int i = 0;
            for (; i < users.size(); i++) {
                Certificates.User user = users.get(i);
                if (login.equals(user.getTsLogin())) {
                    found = user;
                    break;
                }
            }
            if (found != null) {
                // The break leaves i at the found user's index.
                users.set(i, found.toBuilder().setKiscDn(dn).setKiscId(id).build());
            }
            fireTableDataChanged();
        }

        public void addCertificate(final String login, final Certificates.Cert cert) {
            Certificates.User found = null;
            int i = 0;
            for (; i < users.size(); i++) {
                Certificates.User user = users.get(i);
                if (login.equals(user.getTsLogin())) {
                    found = user;
                    break;
                }
            }
            if (found != null) {
                users.set(i, found.toBuilder().addCertificates(cert).build());
            }
            fireTableDataChanged();
        }

        /**
         * Marks the certificate with this serial, belonging to the user with this login, as
         * revoked and stamps the revoke time from the local clock. The table is refreshed even if
         * no match is found.
         */
        public void setRevoked(final String login, final String serial) {
            int j = 0;
            Certificates.User foundUser = null;
            int i = 0;
            for (; i < users.size(); i++) {
                Certificates.User user = users.get(i);
                if (login.equals(user.getTsLogin())) {
                    foundUser = user;
                    break;
                }
            }
            if (foundUser != null) {
                Certificates.Cert foundCert = null;
                for (; j < foundUser.getCertificatesCount(); j++) {
                    Certificates.Cert cert = foundUser.getCertificates(j);
                    if (serial.equals(cert.getSerial())) {
                        foundCert = cert;
                        break;
                    }
                }
                if (foundCert != null) {
                    // The break leaves j at the matched certificate's index, so setCertificates
                    // replaces that entry in the rebuilt user.
                    users.set(i, foundUser.toBuilder().setCertificates(j, foundCert.toBuilder().setRevoked(true).setWhenRevoked(System.currentTimeMillis())).build());
                }
            }
            fireTableDataChanged();
        }
    }

    /**
     * Opens a new UserForm on the chosen tab; cert is null for the register and issue tabs.
     */
    private void showUserForm(final Certificates.User user, final Certificates.Cert cert, final UserForm.Tab tab) {
        UserForm form = new UserForm(user, cert, tab, connector);
        form.showMe(false);
    }

    /**
     * A single instance draws every column, so font, colours and padding are set again on each
     * call for the reused component.
     */
    public static class CellRenderer extends DefaultTableCellRenderer {

        public static final Font tableFont = new Font("Sans", Font.PLAIN, 12);

        @Override
        public Component getTableCellRendererComponent(final JTable table, final Object value, final boolean isSelected, final boolean hasFocus, final int row, final int column) {
            // the renderer is shared by all cells, so a cell without a value is cleared
            setText(value != null ? value.toString() : "");
            {
                setFont(tableFont);
                // Selected cells take the table's selection colours, and the rest take its normal
                // colours, so no colour from a previous cell is carried over.
                if (isSelected) {
                    setBackground(table.getSelectionBackground());
                    setForeground(table.getSelectionForeground());
                } else {
                    setBackground(table.getBackground());
                    setForeground(table.getForeground());
                }
                // Border with 10 pixels on the left and 5 on the right.
                setBorder(BorderFactory.createMatteBorder(0, 10, 0, 5, (Color) null));
            }
            return this;
        }
    }

    @Override
    public boolean matchType(final ClientRequestType type) {
        return type == ClientRequestType.ADD_USER || type == ClientRequestType.REQUEST_CERTIFICATE || type == ClientRequestType.REVOKE_CERTIFICATE;
    }

    @Override
    public boolean matchUser(final String user) {
        return true;
    }

    @Override
    public void onMessageReceived(final MessageLite message, final ClientRequestType type, final Status status, final String user, final String erMessage) {
        if (status == Certificates.Status.OK) {
            if (type == ClientRequestType.ADD_USER) {
                log.debug("User registered, updating table model...");
                KiscUserResult res = (KiscUserResult) message;
                // personId is converted to a string by concatenation because the model stores the
                // id as a string.
                tableModel.setUserRegistered(user, res.getPersonDn(), res.getPersonId() + "");
            } else if (type == ClientRequestType.REQUEST_CERTIFICATE) {
                log.debug("Certificate issued, updating table model...");
                CertIssueResult res = (CertIssueResult) message;
                tableModel.addCertificate(user, res.getCertData());
            } else if (type == ClientRequestType.REVOKE_CERTIFICATE) {
                log.debug("Certificate revoked, updating table model...");
                CertRevokeResult res = (CertRevokeResult) message;
                // a certificate the server did not revoke stays as it is
                if (res.getRevoked()) {
                    tableModel.setRevoked(user, res.getSerial());
                }
            }
        }
    }

    /**
     * A client counts as registered only when the Kisc id is non-empty.
     */
    public static boolean checkUserIsInKisc(final Certificates.User user) {
        return (user.getKiscId() != null && !"".equals(user.getKiscId()));
    }

    /**
     * True if any permanent certificate is neither past its 256-day lifetime nor revoked.
     * Temporary certificates are skipped, so a client with only temporary ones has none.
     */
    public static boolean checkUserHasActiveCerts(final Certificates.User user) {
        for (int i = 0; i < user.getCertificatesCount(); i++) {
            Certificates.Cert cert = user.getCertificates(i);
            int expirityDays = (cert.getType() == Certificates.Cert.Type.TEMPORAL ? 13 : 256);
            if (cert.getType() == Certificates.Cert.Type.PERMANENT) {
                boolean expired = isExpired(cert.getWhenIssued(), expirityDays);
                if (!expired) {
                    if (!cert.hasRevoked() || !cert.getRevoked()) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    private void addLabel(final String text, final String constr) {
        addLabel(text, null, constr);
    }

    private void addLabel(final String text, final Font font, final String constr) {
        JLabel label = new JLabel(text);
        if (font != null) {
            label.setFont(font);
        }
        label.setBackground(Color.GREEN);
        add(label, constr);
    }

    /**
     * Compares exact milliseconds: a certificate issued at time T with 13 days is still valid at
     * exactly T plus 13 days and is expired one millisecond later.
     */
    public static boolean isExpired(final long whenCreated, final int expiredAfterDays) {
        long remainingTime = (whenCreated + expiredAfterDays * MILIS_IN_DAY) - System.currentTimeMillis();

        return remainingTime < 0;
    }

    /**
     * Counts whole days by dividing both times by MILIS_IN_DAY, so days start at UTC midnight and
     * not at the issue time. Example: issued on day 100 with 13 days and now on day 110 gives 3
     * days left; on day 115 it gives -2, shown as expired 2 days ago. A result of exactly 0 takes
     * the expired branch.
     */
    public static String getWhenExpiredText(final long whenCreated, final int expiredAfterDays) {
        long whenCreatedInDays = whenCreated / MILIS_IN_DAY;
        long nowInDays = System.currentTimeMillis() / MILIS_IN_DAY;

        long days = whenCreatedInDays + expiredAfterDays - nowInDays;
        if (days > 0) {
            return intToDays(days);
        } else {
            return "Истёк " + intToDays(-days) + " назад";
        }
    }

    /**
     * Values up to 20 are used whole, so 1 takes the singular ending, 2 to 4 the few-form ending,
     * and 0 and 5 to 20 the many-form ending; above 20, 21 maps to 1 and 22 to 2.
     */
    public static String intToDays(final long days) {
        // picks the Russian plural form of "day" by the last digit
        long last = (days > 20 ? (days) % 10 : days);
        switch ((int) last) {
            case 1:
                return days + " день";
            case 2:
            case 3:
            case 4:
                return days + " дня";
            default:
                return days + " днeй";
        }
    }

    /**
     * Returns the epoch time the given number of days before now.
     */
    public static long daysAgo(final int days) {
        long interval = days * MILIS_IN_DAY;
        return System.currentTimeMillis() - interval;
    }

    /**
     * Sets the platform look and feel before building the window; if that fails, the stack trace
     * is printed and the current look and feel stays.
     */
    public void showMe() {
        try {
            UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
        } catch (Exception e) {
            e.printStackTrace();
        }
        JFrame f = new JFrame();
        f.getRootPane().setOpaque(true);
        f.getRootPane().setBackground(Color.WHITE);
        f.getContentPane().setLayout(new BorderLayout(5, 5));
        f.getContentPane().setBackground(Color.WHITE);
        f.getContentPane().add(this, BorderLayout.CENTER);
        // Closing goes through the listener below, so the connector closes its connections before
        // the process ends.
        f.setDefaultCloseOperation(JFrame.DO_NOTHING_ON_CLOSE);
        f.addWindowListener(new WindowAdapter() {
            @Override
            public void windowClosing(final WindowEvent e) {
                connector.closeConnections();
                try {
                    // Waits 100 ms between closing the connections and exiting; an interrupt only
                    // prints its trace and the exit still happens.
                    Thread.sleep(100);
                } catch (InterruptedException e1) {
                    e1.printStackTrace();
                }
                System.exit(0);
            }
        });
        f.pack();
        f.setLocationRelativeTo(null);
        f.setResizable(false);
        f.setVisible(true);
        f.setTitle(PROGRAM_NAME);
    }
}
