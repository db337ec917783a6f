package kz.peldarix.slim;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;
import javax.swing.text.JTextComponent;

import kz.peldarix.slim.core.StradeState;
import kz.peldarix.slim.core.connector.Connector;
import kz.peldarix.slim.core.service.StradeService;
import kz.peldarix.slim.core.service.StradeServiceFactory;

import stubserver.StubServer;

/**
 * The terminal logged in to the stand-in server, both in this JVM (surefire forks one a test
 * class): the server listens on a free port, Strade's connector is pointed at it and Strade.connect
 * runs as the login window calls it. Every option dialog the program shows is answered with its
 * first button and its text kept (answerDialogs).
 */
public class StradeFixture {

    public static StubServer server;
    public static Strade strade;
    public static final List<String> dialogs = new CopyOnWriteArrayList<String>();

    public static Strade start() throws Exception {
        if (strade == null) {
            File dataDir = new File("stubs/data").getAbsoluteFile();
            System.setProperty("user.dir", new File("run").getAbsolutePath());
            server = new StubServer(0, dataDir, Files.createTempDirectory("stubserver").toFile()).start();
            Method create = Strade.class.getDeclaredMethod("createInstance");
            create.setAccessible(true);
            create.invoke(null);
            strade = Strade.getInstance();
            Field connector = Strade.class.getDeclaredField("connector");
            connector.setAccessible(true);
            connector.set(strade, new Connector("localhost", server.getPort()));
            answerDialogs();
        }
        return strade;
    }

    private static Thread answerer;

    /** Starts answering every option dialog the programs show with its first button, its text kept in dialogs. */
    public static synchronized void answerDialogs() {
        if (answerer == null) {
            answerer = new Thread(StradeFixture::answerEach, "dialog answerer");
            answerer.setDaemon(true);
            answerer.start();
        }
    }

    /** Logs in as the login window does and waits for the load to complete. */
    public static Strade login(String user, String pass) throws Exception {
        start().connect(user, pass, false, null);
        await(() -> strade.getState() == StradeState.LOAD_COMPLETE);
        return strade;
    }

    public static StradeService service() {
        return StradeServiceFactory.getService();
    }

    public interface Condition {
        boolean holds() throws Exception;
    }

    /** Waits until the condition holds; one that looks up an object or a cache not yet arrived waits on. */
    public static void await(Condition condition) throws Exception {
        long end = System.currentTimeMillis() + 15000;
        while (!holds(condition)) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            Thread.sleep(50);
        }
    }

    private static boolean holds(Condition condition) throws Exception {
        try {
            return condition.holds();
        } catch (java.util.NoSuchElementException | NullPointerException notYet) {
            return false;
        }
    }

    /** The text of the next dialog shown, which is taken off the list. */
    public static String nextDialog() throws Exception {
        await(() -> !dialogs.isEmpty());
        return dialogs.remove(0);
    }

    private static final java.util.Set<JOptionPane> answered =
            java.util.Collections.newSetFromMap(new java.util.WeakHashMap<JOptionPane, Boolean>());

    /**
     * Answers each option dialog once as many threads wait inside a modal dialog's loop as option
     * dialogs show: a dialog shown off the Swing thread is visible before its thread waits, and an
     * answer set before that is lost. The answer goes in a fresh event, after the dialog's own.
     */
    private static void answerEach() {
        while (true) {
            try {
                int waiting = waitingInDialogs();
                SwingUtilities.invokeAndWait(() -> {
                    List<JOptionPane> showing = new java.util.ArrayList<JOptionPane>();
                    for (Window w : Window.getWindows()) {
                        if (w instanceof JDialog && w.isShowing()) {
                            showing.addAll(find(w, JOptionPane.class));
                        }
                    }
                    for (JOptionPane pane : showing) {
                        if (waiting >= showing.size() && answered.add(pane)) {
                            dialogs.add(text(pane.getMessage()));
                            Object[] options = pane.getOptions();
                            SwingUtilities.invokeLater(() -> pane.setValue(options != null ? options[0] : JOptionPane.OK_OPTION));
                        }
                    }
                });
                Thread.sleep(50);
            } catch (InterruptedException e) {
                return;
            } catch (Exception e) {
                // a window that changed while it was looked at: look again
                e.printStackTrace();
            }
        }
    }

    /** Threads inside a modal dialog's loop: the Swing thread pumping in it, another thread waiting in it. */
    private static int waitingInDialogs() {
        int waiting = 0;
        for (java.util.Map.Entry<Thread, StackTraceElement[]> t : Thread.getAllStackTraces().entrySet()) {
            for (StackTraceElement frame : t.getValue()) {
                if (frame.getClassName().equals("java.awt.WaitDispatchSupport") && frame.getMethodName().equals("enter")) {
                    if (t.getKey().getName().startsWith("AWT-EventQueue") || t.getKey().getState() == Thread.State.WAITING) {
                        waiting++;
                    }
                    break;
                }
            }
        }
        return waiting;
    }

    /** The components of that type under the parent, at every depth. */
    public static <T> List<T> find(Container parent, Class<T> type) {
        List<T> found = new java.util.ArrayList<T>();
        for (Component c : parent.getComponents()) {
            if (type.isInstance(c)) {
                found.add(type.cast(c));
            }
            if (c instanceof Container) {
                found.addAll(find((Container) c, type));
            }
        }
        return found;
    }

    private static String text(Object message) {
        if (message instanceof javax.swing.JLabel) {
            return ((javax.swing.JLabel) message).getText();
        }
        if (message instanceof JTextComponent) {
            return ((JTextComponent) message).getText();
        }
        return String.valueOf(message);
    }
}
