/*
 * Builds a three-tab panel for one user's certificate tasks: registration at index 0, issue at
 * index 1 and revoke at index 2, each a form given the user and the shared connector. The
 * constructor works out from the user whether they are registered, whether they have active
 * certificates and whether they are the logged-in manager. It then enables each tab only in the
 * state where its action applies and selects the requested tab only when that tab is enabled. A
 * listener on the connector later switches the panel from registration to issuing once the server
 * confirms registration for this login. showMe places the panel in a fixed-size window.
 */
package kz.peldarix.certTool.forms;

import com.google.protobuf.MessageLite;

import java.awt.BorderLayout;
import java.awt.Color;

import javax.swing.JFrame;
import javax.swing.JTabbedPane;
import javax.swing.WindowConstants;

import kz.peldarix.cert.server.messages.proto.Certificates;
import kz.peldarix.certTool.CertManagerTool;
import kz.peldarix.certTool.core.Connector;

import org.apache.log4j.Logger;

public class UserForm extends JTabbedPane {

  private static final Logger log = Logger.getLogger(UserForm.class);

  public static final String REGISTER_TITLE = "Регистрация в КЦМР";
  public static final String ISSUE_TITLE = "Выпуск сертификатов";
  public static final String REVOKE_TITLE = "Отзыв сертификатов";

  public static enum Tab {
    REGISTER_USER,
    ISSUE_CERT,
    REVOKE_CERT,
    INSTALLED
  };

  public UserForm(final Certificates.User user, Certificates.Cert installedCert, Tab tab, Connector connector) {
    final String tsLogin = user.getTsLogin();
    final boolean inKisc = MainForm.checkUserIsInKisc(user);
    final boolean hasActive = MainForm.checkUserHasActiveCerts(user);
    // True when the shown user is the logged-in manager, which puts the reissue form in the issue
    // tab instead of the issue form.
    final boolean self = tsLogin.equals(CertManagerTool.getManagerLogin());

    // Tabs are added in a fixed order, and every setEnabledAt and setSelectedIndex call below
    // relies on indexes 0, 1 and 2 matching that order.
    KiscRegisterForm kiscRegisterForm = new KiscRegisterForm(user, connector);
    // Adding the first tab to the empty pane selects index 0, so it stays the selection when no
    // requested tab applies, even if it is disabled below.
    addTab(REGISTER_TITLE, kiscRegisterForm);

    if (self) {
      CertReissueForm certReissueForm = new CertReissueForm(user, connector);
      addTab(ISSUE_TITLE, certReissueForm);
    } else {
      CertIssueForm certIssueForm = new CertIssueForm(user, connector);
      addTab(ISSUE_TITLE, certIssueForm);
    }
    CertRevokeForm certRevokeForm = new CertRevokeForm(user, installedCert, connector);
    addTab(REVOKE_TITLE, certRevokeForm);

// активировать регистрацию в КЦМР - только если не зарегистрирован
    if (!inKisc) {
      this.setEnabledAt(0, true);
      if (tab == Tab.REGISTER_USER) this.setSelectedIndex(0);
    } else {
      this.setEnabledAt(0, false);
    }
// активировать выпуск - если зарегистрирован, но ничего не выпущено
    if (!hasActive && inKisc) {
      this.setEnabledAt(1, true);
      if (tab == Tab.ISSUE_CERT) this.setSelectedIndex(1);
    } else {
      this.setEnabledAt(1, false);
    }
// активировать отзыв - если зарегистрирован и хоть что-то выпущено
    if (inKisc && (installedCert != null && !installedCert.getRevoked())) {
      this.setEnabledAt(2, true);
      if (tab == Tab.REVOKE_CERT) this.setSelectedIndex(2);
    } else {
      this.setEnabledAt(2, false);
    }

    // The installed certificate is the one the revoke tab preselects; there is no fourth tab.
    if (tab == Tab.INSTALLED) this.setSelectedIndex(2);

// данный листнер позволяет включить вкладку выпуска
// после того как пользователь зарегился
// и закрыть вкладку с регистрацией
    connector.addListener(new Connector.MessageListener() {
      @Override
      public boolean matchType(Certificates.ClientRequestType type) {
        return type == Certificates.ClientRequestType.ADD_USER;
      }

      @Override
      public boolean matchUser(String user) {
        // Filters to messages about this panel's own login, so registering some other user leaves
        // these tabs untouched.
        return tsLogin.equals(user);
      }

      @Override
      public void onMessageReceived(MessageLite message, Certificates.ClientRequestType type, Certificates.Status status, String user, String erMessage) {
        // Non-OK statuses leave the tabs as they were. The issue tab is selected before the
        // register tab is disabled, so the selection moves off the tab being switched off, and
        // revoke is enabled here whatever the installed certificate is.
        if (status == Certificates.Status.OK) {
          log.debug("User registered, activating cert issue tab...");
          setEnabledAt(1, true);
          setEnabledAt(2, true);
          setSelectedIndex(1);
          setEnabledAt(0, false);
        }
      }
    });
  }

  /**
   * Each call wraps the panel in a new frame, and closeOnExit chooses between ending the JVM and
   * only disposing of the window when it is closed.
   */
  public void showMe(boolean closeOnExit) {
    final JFrame f = new JFrame();
    f.setTitle("Менеджер сертификатов");
    f.getRootPane().setOpaque(true);
    f.getRootPane().setBackground(Color.WHITE);
    f.getContentPane().setLayout(new BorderLayout(5, 5));
    f.getContentPane().setBackground(Color.WHITE);
    f.getContentPane().add(this, BorderLayout.CENTER);
    f.setDefaultCloseOperation(closeOnExit ? WindowConstants.EXIT_ON_CLOSE : WindowConstants.DISPOSE_ON_CLOSE);
    // pack sizes the frame to the tabs' preferred sizes, and passing null centres it on the
    // screen.
    f.pack();
    f.setLocationRelativeTo(null);
    f.setVisible(true);
    f.setResizable(false);
  }
}
