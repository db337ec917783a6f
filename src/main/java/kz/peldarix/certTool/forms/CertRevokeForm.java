/*
 * A Swing panel that lists a user's certificates that are not revoked in a combo box and sends a
 * revoke request through the connector for the selected one. The constructor registers the panel
 * with the connector. Replies for this login to issue or revoke requests then arrive in
 * onMessageReceived: a confirmed revoke removes the entry and a newly issued certificate adds one.
 * The box holds only display labels, so the label, serial and index maps are updated together in
 * addToCertBox and removeFromCertBox to map between a label and its serial.
 */
package kz.peldarix.certTool.forms;

import com.google.protobuf.ByteString;
import com.google.protobuf.MessageLite;

import java.awt.Color;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.HashMap;
import java.util.Map;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;

import kz.peldarix.cert.server.messages.proto.Certificates.Cert;
import kz.peldarix.cert.server.messages.proto.Certificates.Cert.Type;
import kz.peldarix.cert.server.messages.proto.Certificates.CertIssueResult;
import kz.peldarix.cert.server.messages.proto.Certificates.CertRevokeRequest;
import kz.peldarix.cert.server.messages.proto.Certificates.CertRevokeResult;
import kz.peldarix.cert.server.messages.proto.Certificates.ClientRequestType;
import kz.peldarix.cert.server.messages.proto.Certificates.Status;
import kz.peldarix.cert.server.messages.proto.Certificates.User;
import kz.peldarix.certTool.core.Connector;

import net.miginfocom.swing.MigLayout;

import org.apache.log4j.Logger;

public class CertRevokeForm extends JPanel implements Connector.MessageListener {

    public static final Logger log = Logger.getLogger(CertRevokeForm.class);

    // components
    private Connector connector;
    /**
     * Login whose certificates are shown; it goes into revoke requests and dialogs, and matchUser
     * compares incoming replies against it.
     */
    private String tsLogin;
    /**
     * Raw combo box whose items are the String labels built in addToCertBox; serialMap turns the
     * selected label back into a serial.
     */
    private JComboBox certsBox;
    // bookkeeping index
    private Map<String, String> serialMap = new HashMap<String, String>();
    /**
     * Inverse of serialMap, from serial to label, so a reply that carries only a serial can find
     * its box entry.
     */
    private Map<String, String> labelMap = new HashMap<String, String>();
    /**
     * Serial to the value of lastIdx when it was added; removeFromCertBox treats a missing entry
     * as a serial that is not in the box.
     */
    private Map<String, Integer> indexMap = new HashMap<String, Integer>();
    private int lastIdx = 0;
    /**
     * Certificate to preselect in the box; may be null, in which case no preselection is made.
     */
    private Cert currCert;

    public CertRevokeForm(final User user, Cert currCert, Connector connector) {
        // Columns: a right-aligned label column and a field column, with 30 pixel outer margins.
        super(new MigLayout("", "30[right]rel[]5[]30", ""));
        this.connector = connector;
        this.currCert = currCert;
        // Registering here lets the panel receive replies from the moment it is constructed.
        connector.addListener(this);
        this.tsLogin = user.getTsLogin();

        setBackground(Color.WHITE);

        final JLabel label = new JLabel("Отзыв сертификатов");
        final Font labelFont = new Font("Sans", Font.PLAIN, 18);
        label.setFont(labelFont);

        add(label, "north, gapx 10, gapy 5");

        add(new JLabel("Сертификат"), "gap 10, gapy 20");

        certsBox = new JComboBox();

        // Only certificates not flagged revoked are listed, so an already revoked one can never be
        // selected and sent again.
        for(int i=0; i<user.getCertificatesCount(); i++) {
            final Cert c = user.getCertificates(i);
            if(!c.getRevoked()) {
                addToCertBox(c);
            }
        }

        add(certsBox, "wrap para");

        final JButton revokeBtn = new JButton("Отозвать");
        revokeBtn.addActionListener(new ActionListener(){

            @Override
            public void actionPerformed(ActionEvent e) {
                // With an empty box the selection is null, so there is no serial to revoke.
                String label = (String) certsBox.getSelectedItem();
                String serial = serialMap.get(label);
                if (serial != null) {
                    sendRevokeCertRequest(tsLogin, serial);
                }
            }
        });
        // "skip" leaves the label column empty so the button sits under the combo box.
        add(revokeBtn, "skip, wrap");
    }

    // add certificate to comboBox
    private void addToCertBox(Cert c) {
        // 1. get data
        String serial = c.getSerial();
        // TEMPORAL certificates count as expired 13 days after issue and every other type after
        // 256; MainForm.isExpired combines this with the issue date.
        int expiredDays = (c.getType() == Type.TEMPORAL)
                ? 13 : 256;
        String type = (c.getType() == Type.TEMPORAL)
                ? "Временный" : "Постоянный";
        String status;
        if(MainForm.isExpired(c.getWhenIssued(), expiredDays)) {
            status = "Истёк";
        } else {
            status = "Активный";
        }
        // Example: a permanent, unexpired certificate with serial "ABCDEF123" gets "Постоянный
        // (Активный) #ABCDE...". A serial shorter than five characters throws
        // StringIndexOutOfBoundsException. Two certificates with the same type, status and first
        // five characters share one label, and the later put into serialMap wins.
        String certLabel = type + " (" + status + ") #" +
                serial.substring(0, 5) + "...";

        // 2. add to certBox
        certsBox.addItem(certLabel);
        // Selects the new entry only when its serial equals currCert's; otherwise the box keeps
        // its current selection.
        if(currCert != null
                && serial.equals(currCert.getSerial()))
            certsBox.setSelectedItem(certLabel);

        // 3. fill map
        serialMap.put(certLabel, serial);
        labelMap.put(serial, certLabel);
        // add bookkeeper index
        indexMap.put(c.getSerial(), lastIdx++);
    }

    /**
     * Undoes addToCertBox for one serial, using the serial carried in a revoke reply.
     */
    private void removeFromCertBox(String serial) {
        // 1. get data
        String label = labelMap.get(serial);

        // 2. remove from certBox
        Integer idx = indexMap.get(serial);
        // The combo box item is removed only when the serial was indexed; otherwise the map
        // removals below find nothing to remove.
        if(idx != null) {
            certsBox.removeItem(label);
            indexMap.remove(serial);
        }

        // 3. clean maps
        labelMap.remove(serial);
        serialMap.remove(label);

        // update bookkeeper index
        lastIdx--;
    }

    // ------------------ actions

    private void sendRevokeCertRequest(String login, String serialStr) {
        log.debug("Building certificate revoke request...");
        // The serial string is sent as UTF-8 bytes, and the reply's serial must equal the stored
        // one for removeFromCertBox to find it.
        connector.sendMessage( CertRevokeRequest.newBuilder()
                .setTsLogin(login)
                .setSerial(ByteString.copyFromUtf8(serialStr))
                .build(),
                ClientRequestType.REVOKE_CERTIFICATE );
    }

    // ------------------ events

    @Override
    public boolean matchType(ClientRequestType type) {
        // Issue replies are accepted as well as revoke replies, so certificates issued elsewhere
        // in the tool appear here without rebuilding the panel.
        return (type == ClientRequestType.REQUEST_CERTIFICATE ||
                type == ClientRequestType.REVOKE_CERTIFICATE);
    }

    @Override
    public boolean matchUser(String user) {
        // Replies addressed to other logins are ignored.
        return tsLogin.equals(user);
    }

    @Override
    public void onMessageReceived(MessageLite message,
            ClientRequestType type, Status status,
            String user, String erMessage) {
        if(type == ClientRequestType.REVOKE_CERTIFICATE) {
            if(status == Status.OK) {
                final CertRevokeResult revokeResult = (CertRevokeResult) message;

                final String serial = revokeResult.getSerial();
                // Uses the same five-character shortening as the labels; a shorter serial throws
                // here too.
                final String serialShort = serial.substring(0, 5) + "...";
                
                if(revokeResult.getRevoked()) {
                    // show dialog and remove from certBox
                    MsgDialog.viewDialog("Cертификат '" + serialShort +
                            "' для пользователя '" + tsLogin + "' был отозван.",
                            JOptionPane.INFORMATION_MESSAGE);
                    removeFromCertBox(serial);
                } else {
                    // The certificate is still valid, so it stays in the box for another try.
                    MsgDialog.viewDialog("Не удалось отозвать сертификат '"
                            + serialShort + "' для пользователя '" + tsLogin + "'!",
                            JOptionPane.ERROR_MESSAGE);
                }
            } else {
                // A status other than OK is handled without using the message, so the dialog names
                // only the login.
                MsgDialog.viewDialog("Не удалось отозвать сертификат для пользователя '"
                            + tsLogin + "'!",
                        JOptionPane.ERROR_MESSAGE);
            }
        } else if(type == ClientRequestType.REQUEST_CERTIFICATE &&
                status == Status.OK) {
            // The cast relies on REQUEST_CERTIFICATE replies carrying a CertIssueResult; only OK
            // replies reach this point.
            CertIssueResult res = (CertIssueResult) message;
            Cert cert = res.getCertData();
            if(cert != null) {
                // add newly issued cert to the box
                addToCertBox(cert);
            }
        }
    }

}
