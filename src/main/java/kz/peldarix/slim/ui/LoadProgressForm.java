/*
 * Startup splash window that shows loading progress. It registers itself as a state listener on
 * the Strade singleton, and each state change is handed to the Swing event thread. There it moves
 * the progress bar one step and shows a localized status message. LOAD_COMPLETE or ERROR_OCCURED
 * sets the stop flag, which ends the idle polling thread, and disposes the frame. States other
 * than the four handled leave the form unchanged.
 */
package kz.peldarix.slim.ui;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Toolkit;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.ImageIcon;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.WindowConstants;

import kz.peldarix.certTool.utils.LaFHelper;
import kz.peldarix.slim.Strade;
import kz.peldarix.slim.core.StateChangeListener;
import kz.peldarix.slim.core.StradeState;
import kz.peldarix.slim.resource.Resource;
import kz.peldarix.slim.utils.Lang;

import net.miginfocom.swing.MigLayout;

import org.apache.log4j.Logger;

/**
 * Display load progress.
 * Implements interface StateChangeListener to handle state changes 
 */
public class LoadProgressForm extends JPanel implements Runnable, StateChangeListener<StradeState> {
	private static final long serialVersionUID = -2525167684298992989L;

	private static final Logger log = Logger.getLogger(LoadProgressForm.class);
	
	private Lang lang = Lang.getInstance();

	/**
	 * Set on the event thread to end the polling loop in run(). Being static, it is shared by
	 * every instance; startThread clears it for the new form's thread.
	 */
	private static volatile boolean stop = false;
	
	public static final int WINDOW_WIDTH = 300;

	public static final int WINDOW_HEIGHT = 250;

	/**
	 * Upper end of the progress bar range. The bar starts at currState 1, and each handled success
	 * state adds one.
	 */
	public static final int STATES = 5;

	private int currState = 1;

	private JProgressBar progressBar;

	private JLabel message = new JLabel(lang.getString("conn_to_server"));
	
	private JFrame frame;
	
	
	public LoadProgressForm(JFrame frame) {
		super(new MigLayout("", "20[center, grow, fill]20", "15[]25[][]25[][]"));
		this.frame = frame;
		
		JLabel logoIcon = new JLabel(Resource.getIcon("strade_logo_dark.png"));
		add(logoIcon, "wrap");

		add(new JLabel("Версия: 1.06.03"), "gapx 70, wrap"); 
		add(new JLabel("Сборка: 25.11.2012"), "gapx 70, wrap"); 

		add(new JLabel(lang.getString("loading")), "split 2");
		
		message.setHorizontalAlignment(JLabel.RIGHT);
		add(message, "wrap");
		
        // With setStringPainted the bar shows a percentage of its 1..5 range. For example, after
        // LOGIN the value is 2, giving (2 - 1) / (5 - 1) = 25%.
        progressBar = new JProgressBar(currState, STATES);
        progressBar.setStringPainted(true);
        add(progressBar, "wrap");
        
		// Registering in the constructor means state changes are received before startThread or
		// showMe return.
		Strade.getInstance().addStateChangeListener(this);
	}


	public LoadProgressForm startThread() {
		// Clears any stop left set by an earlier form, since the flag is static.
		stop = false;
		new Thread(this, "Loading progress thread").start();
		return this;
	}
	
	
	@Override
	public void onStateChanged(final StradeState newState) {
		
		// State changes may arrive on a non-Swing thread, so all component updates are posted to
		// the event thread.
		SwingUtilities.invokeLater(new Runnable() {

			@Override
			public void run() {

				switch (newState) {
				case LOGIN:
					log.debug("Client connected.");
					// The pre-increment updates the counter before it is shown: 1 becomes 2 on
					// LOGIN, 3 on LOAD_INSTRUM and 4 on LOAD_COMPLETE.
					progressBar.setValue(++currState);
					message.setText(lang.getString("msg_clt_connected"));
					break;

				case LOAD_INSTRUM:
					log.debug("Loading data...");
					progressBar.setValue(++currState);
					message.setText(lang.getString("msg_load_data"));
					break;

				case LOAD_COMPLETE:
					log.debug("Load complete.");
					progressBar.setValue(++currState);
					message.setText(lang.getString("msg_data_loaded"));
					stop = true;

					// A programmatic dispose does not fire windowClosing, so finishing the load
					// closes the splash without exiting the application.
					frame.dispose();
					break;

				case ERROR_OCCURED:
					log.debug("Error occured.");
					stop = true;

					frame.dispose();
					break;

				}
			}
			
		});
	}


	@Override
	public void run() {
		// Does no work; it only keeps the thread alive, checking the flag every 100 ms until a
		// final state sets stop.
		while (!stop) {
			try {
				Thread.sleep(100);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
	}


	public static LoadProgressForm showMe() {
		System.out.println("LoadProgressForm.showRegularOrder");
		final JFrame frame = new JFrame(Lang.getInstance().getString("prog_name"));
		frame.setIconImage(((ImageIcon) Resource.getIcon("strade_icon.png")).getImage());
		
		final LoadProgressForm form = new LoadProgressForm(frame);
		frame.setMinimumSize(new Dimension(WINDOW_WIDTH, WINDOW_HEIGHT));
		frame.setResizable(false);
		frame.add(form, BorderLayout.CENTER);
		// When the user closes the window, the windowClosing listener added below ends the whole
		// process. DISPOSE_ON_CLOSE covers only what happens after that listener returns.
		frame.setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
		
		Dimension pos = Toolkit.getDefaultToolkit().getScreenSize();
		// Centres the window. For example, a 1920-pixel-wide screen gives x = (1920 - 300) / 2 =
		// 810.
		frame.setBounds((pos.width - WINDOW_WIDTH) / 2, (pos.height - WINDOW_HEIGHT) /2, WINDOW_WIDTH, WINDOW_HEIGHT);
		frame.setVisible(true);
		
		frame.addWindowListener(new WindowAdapter() {
		    public void windowClosing(WindowEvent e) {
		        System.exit(0);
		    }
		});
		
		try {
			// Blocks the calling thread for half a second after the window appears, before the
			// form is returned.
			Thread.sleep(500);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		
		return form;
	}

	
	/**
	 * Standalone entry point that shows the splash with the system and application look and feel,
	 * without starting the polling thread.
	 */
	public static void main(String[] args) {
        try { UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName()); }
        catch (Exception e) { e.printStackTrace(); }
        
        LaFHelper.initStradeLookAndFeel();
        
        LoadProgressForm.showMe();
	}

}
