/*
 * Starts the trading client. main builds a single Strade, which shows a login form chosen by
 * configuration; a submitted login then connects through the Connector by a task queued with
 * WorkerUtil. Strade also listens to its own state changes. On AUTHORIZED it starts the read
 * worker and message sender on the connector's streams and announces LOAD_INSTRUM. On
 * LOAD_COMPLETE it shows the main window, and on ERROR_OCCURED it stops the worker, closes the
 * socket and then reconnects or exits. It also passes object updates on to message listeners,
 * which other code reaches through getInstance.
 */
package kz.peldarix.slim;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Toolkit;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.List;
import java.util.Random;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.swing.ImageIcon;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import kz.peldarix.certTool.TumarProfile;
import kz.peldarix.certTool.utils.LaFHelper;
import kz.peldarix.slim.core.MessageListener;
import kz.peldarix.slim.core.StateChangeListener;
import kz.peldarix.slim.core.StradeState;
import kz.peldarix.slim.core.connector.Connector;
import kz.peldarix.slim.core.connector.ConnectorException;
import kz.peldarix.slim.core.workers.MessageSender;
import kz.peldarix.slim.core.workers.ReadWorker;
import kz.peldarix.slim.core.workers.WorkerUtil;
import kz.peldarix.slim.proto.Markets;
import kz.peldarix.slim.resource.Resource;
import kz.peldarix.slim.ui.LoadProgressForm;
import kz.peldarix.slim.ui.MainForm;
import kz.peldarix.slim.ui.SubmitListener;
import kz.peldarix.slim.ui.messanger.MessageProcessor;
import kz.peldarix.slim.ui.login.AbstractLoginForm;
import kz.peldarix.slim.ui.login.LoginFormOnlySigned;
import kz.peldarix.slim.ui.login.NonPassLoginForm;
import kz.peldarix.slim.ui.login.OnlyPassLoginForm;
import kz.peldarix.slim.ui.utils.MessageBox;
import kz.peldarix.slim.ui.utils.StdOutLog;
import kz.peldarix.slim.utils.Configuration;
import kz.peldarix.slim.utils.Lang;

import org.apache.log4j.Logger;
import org.apache.log4j.xml.DOMConfigurator;

public class Strade implements StateChangeListener<StradeState> {

    /**
     * Values for userType as set through setUserType; isITrader tests only against USER_ITRADER.
     */
    public static final int USER_BROKER = 1;
    public static final int USER_TRADER = 4;
    public static final int USER_ITRADER = 2;
    
    /**
     * Values of the session.type setting, matched after upper-casing, that select which login form
     * is built.
     */
    public enum SessionType{
        ONLY_CERT, ONLY_PASS, NON_PASS;
    }

    private static final Logger log = Logger.getLogger(Strade.class);

    /**
     * The login frame is kept at exactly this size, not resizable, and centred on the screen.
     */
    private static final int LOGIN_MIN_WIDTH  = 350;
    private static final int LOGIN_MIN_HEIGHT = 250;

//=========== Reconnect settings =======================================================
    public static final int RECONNECT_TIMES   = 5;
    /**
     * Passed together to connector.reconnect when recovering from ERROR_OCCURED.
     */
    public static final int RECONNECT_TIMEOUT = 7500;

//=========== config variables =========================================================
    public static final String CONFIG_SESSION_TYPE = "session.type";

//=========== UI objects ===============================================================
    private JFrame loginFrame;
    private MainForm mainForm;

//=========== Connection info ==========================================================
    private Connector connector;
    private String host;
    private int port;
    private ReadWorker readWorker;
    /**
     * Opened only while message backup is on, and closed again by stopHandlers.
     */
    private OutputStream backupOut;

//=========== User login info ==========================================================
    private boolean useSign;
    private String login;
    /**
     * Login data from the last submit, kept for the getters; the password is passed on to connect
     * but never stored in a field.
     */
    private TumarProfile profile;

//=========== State ====================================================================
    private StradeState state = StradeState.NONE;

//=========== Listeners ====================================================================
    private List<StateChangeListener<StradeState>> stateListeners =
        new CopyOnWriteArrayList<StateChangeListener<StradeState>>();

    /**
     * Copy-on-write lists make dispatch loops iterate a snapshot, so adding or removing listeners
     * during a dispatch does not disturb that loop.
     */
    private List<MessageListener> messageListeners = new CopyOnWriteArrayList<MessageListener>();

//=========== Messages pool ================================================================
    private MessageSender sender;
    
    private int userType;
    
    /**
     * Volatile so getServerTime sees the latest value without locking, while setServerTime writes
     * under the instance lock.
     */
    private volatile long serverTime;

    /**
     * Set by createInstance from main; getInstance returns null before that.
     */
    private static volatile Strade instance;

    /**
     * Builds and shows the login frame and creates the Connector from the configured host and
     * port; the login call connector.connect comes later, from connect.
     */
    public Strade() {
        loginFrame = new JFrame(Lang.getInstance().getString("prog_name"));
        int width = LOGIN_MIN_WIDTH;
        int height = LOGIN_MIN_HEIGHT;

        host = Configuration.getInstance().getIP();
        port = Configuration.getInstance().getPort();
        connector = new Connector(host, port);
        WorkerUtil.startWorker();

        // Strade registers itself first, so its own reaction comes before any listener added
        // later, since fireStateChanged walks the list in order.
        addStateChangeListener(this);
        addMessageListener(MessageProcessor.getInstance());

        AbstractLoginForm loginForm;
        String sesTypeStr = Configuration.getInstance().getConfig(CONFIG_SESSION_TYPE);
        SessionType sesType;

        // A missing session.type falls back to the certificate form. A set value is upper-cased,
        // so 'non_pass' selects NonPassLoginForm, and a value matching no constant makes valueOf
        // throw IllegalArgumentException.
        if (sesTypeStr != null){
            sesType = SessionType.valueOf(sesTypeStr.toUpperCase());
            if (sesType == SessionType.NON_PASS)
                loginForm = new NonPassLoginForm(loginFrame);
            else if (sesType == SessionType.ONLY_PASS)
                loginForm = new OnlyPassLoginForm(loginFrame);
            else
                loginForm = new LoginFormOnlySigned(loginFrame);
        } else {
            loginForm = new LoginFormOnlySigned(loginFrame);
        }
        loginForm.addListener(getSubmitListener());
        loginFrame.pack();
        loginFrame.setMinimumSize(new Dimension(width, height));
        loginFrame.setResizable(false);
        loginFrame.add(loginForm, BorderLayout.CENTER);
        loginFrame.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
        Dimension pos = Toolkit.getDefaultToolkit().getScreenSize();
        // Centres the 350x250 frame: on a 1920x1080 screen it lands at x=785, y=415.
        loginFrame.setBounds(
            (pos.width - width) / 2,
            (pos.height - height) / 2,
            width,
            height
        );

        loginFrame.setVisible(true);
        // windowClosing fires before the DISPOSE_ON_CLOSE action runs, so closing the login window
        // ends the whole process.
        loginFrame.addWindowListener(new WindowAdapter() {
            @Override
            public void windowClosing(WindowEvent e) {
                System.exit(0);
            }
        });
    }
    
    public StradeState getState() {
        return state;
    }
    
    public int getUserType(){
        return this.userType;
    }
    
    public void setUserType(int userType){
        this.userType = userType;
    }
    
    public boolean isITrader(){
        return this.userType == USER_ITRADER;
    }

    /**
     * The returned listener hides the login and saves the user, and saves the profile only when
     * signing. It then stores the login data and queues connect through WorkerUtil instead of
     * calling it inline.
     */
    protected SubmitListener getSubmitListener() {
        return new SubmitListener() {
            public void onSubmitted(final String user, final String pass,
                                    final boolean useSign, final TumarProfile profile) {

                hideLogin();
                Configuration.getInstance().setLastUser(user);
                if (useSign)
                    Configuration.getInstance().saveProfile(profile);
                Configuration.getInstance().update();

                Strade.this.login = user;
                Strade.this.useSign = useSign;
                Strade.this.profile = profile;

                WorkerUtil.invokeLater(new Runnable() {
                    public void run() {
                        connect(user, pass, useSign, profile);
                    }
                });
            }
        };
    }

    public void showLogin() {
        loginFrame.setVisible(true);
        // The icon is set each time the login is shown; main calls this right after the
        // constructor has already made the frame visible.
        loginFrame.setIconImage(((ImageIcon)Resource.getIcon(Resource.STRADE_MICRO))
            .getImage());
    }

    public void hideLogin() {
        loginFrame.setVisible(false);
    }

    /**
     * The look and feel is installed before MainForm is built, so the form's components take it up
     * when they are created. After a successful connect this method does nothing further.
     */
    protected void connect(final String user, final String pass,
                            final boolean useSign, final TumarProfile profile) {

        final LoadProgressForm loading = LoadProgressForm.showMe().startThread();
        LaFHelper.initStradeLookAndFeel();
        mainForm = new MainForm();

        boolean connected = false;

        try {
            connector.connect(user, pass, useSign, profile);
            connected = true;
        } catch (IOException e) {
            e.printStackTrace();
            log.error(e.getMessage());
            MessageBox.viewDialog("Проблемы с соединением!", JOptionPane.ERROR_MESSAGE);
        } catch (ConnectorException e) {
            e.printStackTrace();
            log.error(e.getLogMessage());
            MessageBox.viewDialog(e.getUserMessage(), JOptionPane.ERROR_MESSAGE);
        }

        // Failure is reported only to the progress form, not through fireStateChanged, so the
        // reconnect branch in onStateChanged is not taken and the user gets the login form back.
        if (!connected) {
            loading.onStateChanged(StradeState.ERROR_OCCURED);
            showLogin();
        }
    }

    /**
     * Each state is recorded at once and its reaction deferred through WorkerUtil.invokeLater;
     * states other than the three handled below cause no action.
     */
    public void onStateChanged(final StradeState state) {
        this.state = state;

        WorkerUtil.invokeLater(new Runnable() {
            @SuppressWarnings("static-access")
            public void run() {
                if (state == StradeState.AUTHORIZED) {
                    // Handlers are started on the connector's streams before LOAD_INSTRUM is
                    // announced, and that announcement comes back into onStateChanged through the
                    // listener list.
                    startHandlers();
                    Strade.this.fireStateChanged(StradeState.LOAD_INSTRUM);
                } else if (state == StradeState.LOAD_COMPLETE) {
                    // on the Swing thread, where the main window's split panes lay themselves out
                    SwingUtilities.invokeLater(Strade.this::showMainWindow);
                } else if (state == StradeState.ERROR_OCCURED) {
                    // The read worker is told to stop and the backup closed before the socket
                    // closes. A one-second pause then comes before reconnect, which exits the
                    // process if it fails.
                    stopHandlers();
                    closeSocket();
                    sleep(1000);
                    reconnect();
                }
            }
        });

    }

    private void startHandlers() {
        // Backup is off unless backup-messages parses as true, in any letter case. The file is
        // session.pb in backup-dir, or in the working directory when backup-dir is unset.
        boolean backup = Boolean.parseBoolean(
            Configuration.getInstance().getConfig("backup-messages", "false"));
        String userDir = System.getProperty("user.dir");
        String backupHome = Configuration.getInstance().getConfig("backup-dir", userDir);
        String backupFile = backupHome + File.separator + "session.pb";
        readWorker = new ReadWorker(connector.getInputStream());
        if (backup) {
            log.debug("Backup messages option is selected.\n" +
                    "All messages will be saved in: '" + backupFile + "'");
            try {
                backupOut = new FileOutputStream(backupFile);
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            }
            // If the file cannot be opened the error is only printed, and reading goes on without
            // backup.
            if (backupOut != null)
                readWorker.setBackup(backup, backupOut);
        }
        // The sender is set before the read thread starts, so getMessageSender already returns the
        // new sender when reading begins.
        sender = new MessageSender(connector.getOutputStream());
        new Thread(readWorker, "Read worker thread").start();
    }

    private void stopHandlers() {
        // Only the stop flag is set here; this method does not wait for the read thread to finish.
        readWorker.setStop(true);
        if (backupOut != null)
            try {
                backupOut.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
    }

    private void showMainWindow() {
        mainForm.postLoad();
        Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
        // Prefers 80% of the screen, truncated by the int cast: 1536x864 on a 1920x1080 screen,
        // with 1200x600 set as the minimum.
        mainForm.setPreferredSize(new Dimension(
                (int) (screenSize.width * 0.8),
                (int) (screenSize.height * 0.8)));

        mainForm.setMinimumSize(new Dimension(1200, 600));
        mainForm.pack();
        mainForm.setVisible(true);
    }

    private void closeSocket() {
        try {
            connector.getSocket().close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * On failure it shows the localized message with host:port in place of {ipAddr}, then exits.
     */
    private void reconnect() {
        if (!connector.reconnect(RECONNECT_TIMES, RECONNECT_TIMEOUT)) {
            MessageBox.viewDialog(Lang.getStr("err_server_notfound").replace(
                "{ipAddr}", host + ":" + port), JOptionPane.ERROR_MESSAGE);
            System.exit(0);
        }
    }

    /**
     * An interrupt cuts the pause short and is only printed.
     */
    private static void sleep(long milis) {
        try {
            Thread.sleep(milis);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }
    
    public synchronized void setServerTime(long serverTime) {
        this.serverTime = serverTime;
    }

    public long getServerTime() {
        return serverTime;
    }

    public String getLogin() {
        return login;
    }

    public boolean isUseSign() {
        return useSign;
    }

    public TumarProfile getProfile() {
        return profile;
    }

    public void addStateChangeListener(StateChangeListener<StradeState> l) {
        stateListeners.add(l);
    }

    /**
     * Calls every listener synchronously in the caller's thread, Strade itself included.
     */
    public void fireStateChanged(StradeState newState) {
        for (StateChangeListener<StradeState> l : stateListeners)
            l.onStateChanged(newState);
    }

    public synchronized void addMessageListener(MessageListener l){
        messageListeners.add(l);
    }

    /** Closing the frame disposes it, and the listeners that are its components take no more messages. */
    public void removeMessageListenersOnClose(final JFrame frame){
        frame.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
        frame.addWindowListener(new WindowAdapter() {
            @Override
            public void windowClosed(WindowEvent e) {
                for (MessageListener l : messageListeners){
                    // Only Component listeners inside the closed frame are removed; other
                    // listeners, such as MessageProcessor, stay. Removing inside the loop is
                    // allowed because the iterator walks a snapshot.
                    if (l instanceof Component && SwingUtilities.getWindowAncestor((Component) l) == frame)
                        messageListeners.remove(l);
                }
            }
        });
    }

    /**
     * Holds the instance lock, as addMessageListener does; only listeners whose acceptMessage
     * returns true for the type receive the update.
     */
    public synchronized void fireObjectUpdateReceived(Markets.ObjectType type, Markets.ObjectAction action, Object obj){
        for (MessageListener l : messageListeners){
            if (l.acceptMessage(type))
                l.onObjectUpdateReceived(type, action, obj);
        }
    }

//========================================================================================
    public static int getRandomRef(){
        // nextInt(Short.MAX_VALUE) yields 0 to 32766, so the result stays in that range; 0 comes
        // back as 0.
        int rand = new Random().nextInt(Short.MAX_VALUE);
        return rand > 0 ? rand : -rand;
    }

    public MessageSender getMessageSender() {
        return sender;
    }

    private static void createInstance(){
        instance = new Strade();
    }

    public static Strade getInstance(){
        return instance;
    }


    /**
     * Logging is configured before stdout and stderr are tied to the log, and Lang is initialised
     * before the constructor reads localized strings.
     */
    public static void main(String[] args) throws Exception {
        LaFHelper.initSystemLookAndFeel();
        DOMConfigurator.configure(Resource.getInstanse().getUrl("log4j.xml"));
        StdOutLog.tieSystemOutAndErrToLog();
        Lang.getInstance();//Инициализация языка.
        Strade.createInstance();

        Strade.getInstance().showLogin();
    }

}
