/*
 * A Swing panel for picking a key store, either a .bin file on disk or the fixed java token
 * profile, opening it with a password, listing its entries in a table, and handing one
 * key-and-certificate entry to registered listeners as a TumarProfile. Text in the path, name and
 * password fields sets three flags, and the load button is enabled only when all three are set.
 * Loading copies and registers a disk store under storeHome when needed, then reads the entries
 * through the provider's KeyStore. showCerts fills the table and preselects the best valid entry.
 * The selection listener keeps `selected` and the Use button in step, and Use builds the profile
 * and notifies listeners.
 */
package kz.peldarix.certTool.forms;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.LayoutManager;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.security.KeyStore;
import java.security.Security;
import java.security.cert.X509Certificate;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;

import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;
import javax.swing.SwingConstants;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.filechooser.FileFilter;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumnModel;

import kz.gamma.jce.provider.GammaTechProvider;
import kz.gamma.tumarcsp.params.StoreObjectParam;
import kz.peldarix.certTool.TumarKeyAndCert;
import kz.peldarix.certTool.TumarProfile;
import kz.peldarix.crypto.lib.CertificateHelper;
import kz.peldarix.slim.resource.Resource;
import kz.peldarix.slim.utils.CryptoHelper;
import kz.peldarix.slim.utils.FileUtils;
import kz.peldarix.slim.utils.Lang;

import net.miginfocom.swing.MigLayout;

import org.apache.log4j.Logger;

public class StoreImportForm extends JPanel {

	public static final String PROFILE_ETOKEN = "etoken";
	public static final String PROFILE_JAVA_TOKEN = "javatoken";
	public static final String PROFILE_KASTOKEN = "kaztoken";
	public static final String JAVA_TOKEN_PATH = "javatoken://";
	public static final Icon FOLDER_ICON = Resource.getIcon("folder.png");
	public static final String HDD = Lang.getInstance().getString("key_hdd");
	public static final String JAVATOKEN = Lang.getInstance().getString("key_javatoken");
    public static final String KEY_AND_CERT = "Ключ и сертификат";
    public static final String ONLY_CERT = "Сертификат без ключа";
    public static final String ONLY_KEY = "Ключ без сертификата";
    public static final String TEMPORAL_CERT = "Временный";
    public static final String PERMANENT_CERT = "На год";
    public static final String ACTIVE_CERT = "Активный";
    public static final String EXPIRED_CERT = "Истек";

    /**
     * Indexes matched by CertTableModel.getValueAt; the model's columnNames holds four names, so
     * the table asks only for columns 0 to 3.
     */
    public static final int COLUMN_TYPE = 0;
    public static final int COLUMN_IS_TEMPORAL = 1;
    public static final int COLUMN_FROM_DATE = 2;
    public static final int COLUMN_TO_DATE = 3;
    public static final int COLUMN_IS_VALID = 4;
    public static final int COLUMN_ALIAS = 5;

    /**
     * Passed through addTextField and addPassField as the column count of the text fields.
     */
    public static final int DEFAULT_FIELD_SIZE = 15;

    public static final Logger log = Logger.getLogger(StoreImportForm.class);

	public static final Color LABEL_COLOR = new Color(0, 70, 213);
	public static final char sep = File.separatorChar;//Настройка разделителя
    public static  final String PROJECT_HOME = System.getProperty("user.dir");

	/**
	 * Destination folder for installed disk stores, for example /app/key when the working
	 * directory is /app and the separator is '/'; each store becomes <profile>.bin inside it.
	 */
	public static final String storeHome = PROJECT_HOME + sep + "key";
	private JTextField pathField;
	private JTextField profileField;
	private JPasswordField passwordField;
	private JComboBox profileTypeBox;
	private JButton chooseFileBtn;

	private JTable certsTable;
	private List<TumarKeyAndCert> certs;
	private JButton loadBut;
	private JButton selBut;

	/**
	 * 86,400,000 fits in an int; loadCerts divides a long by it, so partial days are cut off.
	 */
	public static final int MILIS_IN_DAY = 86400 * 1000;

	/**
	 * Each flag means its field holds non-blank text. The key listeners, the file chooser and the
	 * java token switch set them, and the load button needs all three to be true.
	 */
	private boolean profChoosed = false;
	private boolean pathChoosed = false;
	private boolean passChoosed = false;
    /**
     * Path and name the user had before java token mode overwrote them; they are written back when
     * another store type is chosen.
     */
    private String oldPath;
    private String oldProf;

	private List<CertListener> listeners = new ArrayList<CertListener>();
	/**
	 * Selected table entry that has both a key and a certificate, or null; the Use button reads
	 * it.
	 */
	private TumarKeyAndCert selected;


	public StoreImportForm(MigLayout layout) {
		super(layout);
		int tableWidth = 300;
		int tableHeight = 75;

		addLabel(this, "Тип хранилища", "gapy 15, gapx 30");
		profileTypeBox = addComboBox(this, new String[]{HDD, JAVATOKEN}, "wrap");
        // The listener reads pathField, profileField and chooseFileBtn, which are assigned later
        // in the constructor. This works because the box is filled before the listener is added,
        // so no event reaches it during construction.
        profileTypeBox.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                JComboBox cb = (JComboBox) e.getSource();
                String sel = (String) cb.getSelectedItem();
                // Java token mode locks both fields and marks them as chosen, so only the password
                // is still needed to enable loading.
                if (JAVATOKEN.equals(sel)) {
                    oldPath = pathField.getText();
                    pathField.setText(JAVA_TOKEN_PATH);
                    pathField.setEditable(false);
                    pathChoosed = true;
                    chooseFileBtn.setEnabled(false);

                    oldProf = profileField.getText();
                    profileField.setText(PROFILE_JAVA_TOKEN);
                    profileField.setEditable(false);
                    profChoosed = true;
                } else {
                    // The flags are left as they were; the key listeners recompute them on the
                    // next keystroke.
                    pathField.setEditable(true);
                    pathField.setText(oldPath);
                    chooseFileBtn.setEnabled(true);

                    profileField.setEditable(true);
                    profileField.setText(oldProf);        
                }
            }
        });

		addLabel(this, "Путь к хранилищу", "gapx 30");
        pathField = addTextField(this, PROJECT_HOME, DEFAULT_FIELD_SIZE, "split 2");
		pathField.addKeyListener(new KeyAdapter() {
			@Override
			public void keyReleased(KeyEvent e) {
				String text = ((JTextField) e.getSource()).getText();
				// Text made only of spaces counts as empty and disables loading at once.
				if (text == null || "".equals(text.trim())) {
					pathChoosed = false;
					loadBut.setEnabled(false);
				} else {
					pathChoosed = true;
					loadBut.setEnabled(profChoosed && passChoosed);
				}
			}
		});
		chooseFileBtn = new JButton(FOLDER_ICON);
		add(chooseFileBtn, "wrap");
		chooseFileBtn.setMaximumSize(new Dimension(24, 24));
		chooseFileBtn.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				JFileChooser fc = createFileChooser();
				// The chooser opens in the folder currently typed in the path field.
				fc.setCurrentDirectory(new File(pathField.getText()));
				 int returnVal = fc.showOpenDialog(StoreImportForm.this);
				 if (returnVal == JFileChooser.APPROVE_OPTION) {
					 File file = fc.getSelectedFile();
					 pathField.setText(file.getAbsolutePath());
					 String name = file.getName();
					 // The name field gets the file name without its last extension, so
					 // "store.bin" gives "store". For ".bin" the dot is at index 0, so the name
					 // stays ".bin".
					 int idx = name.lastIndexOf(".");
					 if (idx > 0) {
						 name = name.substring(0, idx);
					 }
					 profileField.setText(name);
					 pathChoosed = true;
					 profChoosed = true;
					 // The path and name were both just set, so only the password flag decides.
					 loadBut.setEnabled(passChoosed);
				 }
			}
		});

		addLabel(this, "Название", "");
		profileField = addTextField(this, "", DEFAULT_FIELD_SIZE, "wrap");
		profileField.addKeyListener(new KeyAdapter() {
			@Override
			public void keyReleased(KeyEvent e) {
				String text = ((JTextField) e.getSource()).getText();
				if (text == null || "".equals(text.trim())) {
					profChoosed = false;
					loadBut.setEnabled(false);
				} else {
					profChoosed = true;
					loadBut.setEnabled(pathChoosed && passChoosed);
				}
			}
		});

		addLabel(this, "Пароль", "gapx 30");
		passwordField = addPassField(this, "", DEFAULT_FIELD_SIZE, "wrap para");
		passwordField.addKeyListener(new KeyAdapter() {
			@Override
			public void keyReleased(KeyEvent e) {
				String text = ((JTextField) e.getSource()).getText();
				if (text == null || "".equals(text.trim())) {
					passChoosed = false;
					loadBut.setEnabled(false);
				} else {
					passChoosed = true;
					loadBut.setEnabled(profChoosed && pathChoosed);
				}
			}
		});

		loadBut = addButton(this, "Загрузить", "split 2, span 3, left, gapx 50");
		loadBut.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				String type = (String) profileTypeBox.getSelectedItem();
				String path = pathField.getText();
				String profile =  profileField.getText();
				char[] pass = passwordField.getPassword();

				// only a store on disk has to be installed before loading
				boolean imported = !HDD.equals(type) || installProfile(path, profile, pass);
				if (imported) {
					// The store is opened by profile name, not by path, so a disk store must
					// already be registered under that name.
					certs = loadCerts(profile, pass);
					showCerts(certs, certsTable);
				}
			}
		});

		selBut = addButton(this, "Использовать", "");
		selBut.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// Null here means no loaded entry with both key and certificate is selected.
				TumarKeyAndCert matched = selected;
				if (matched != null) {
					String name = profileField.getText();
					// The profile is named after the name field and bound to the serial of the
					// chosen entry. The password is copied into a String for the profile.
					TumarProfile profile = new TumarProfile(name, matched.getSerial());
					profile.setValid(matched.isValid());
					profile.setTempCert(matched.isTemporal());
					char[] pass = passwordField.getPassword();
					profile.setPass(new String(pass));
					// The expiration time in milliseconds is set only when the certificate end
					// date is known.
					if (matched.getToDate() != null) {
						profile.setExpirationTime(matched.getToDate().getTime());
					}
					log.debug("Choosed cert: " + matched.getSerial());
					fireCertChoosen(profile);
				} else {
					// Listeners get null only when the user picks the second option of the dialog;
					// closing it or picking "try again" notifies no one.
					if (showNoValidCertsDialog())
						fireCertChoosen(null);
				}
			}
		});

		add(new JLabel(), "wrap para");
		loadBut.setEnabled(false);
		selBut.setEnabled(false);
		addLabel(this, "Загруженные ключи и сертификаты:", "span 2, left, gapx 10");
		addLabel(this, "", "wrap");

		certsTable = addCertTable(this, new CertTableModel(), new Dimension(tableWidth, tableHeight), "south, left, gapy 3, gapx 10");
		certsTable.addMouseListener(new TableMouseListener(certsTable));
		certsTable.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		certsTable.getSelectionModel().addListSelectionListener(new ListSelectionListener() {
			@Override
			public void valueChanged(ListSelectionEvent e) {
				// The bounds check skips index -1, which a cleared selection reports, and any row
				// beyond the current model.
				int row = certsTable.getSelectionModel().getLeadSelectionIndex();
				CertTableModel model = (CertTableModel) certsTable.getModel();
				if (row >= 0 && row < model.getRowCount()) {
					TumarKeyAndCert cert = model.getCertAt(row);

					// Only a complete entry can be used. Choosing a key-only or certificate-only
					// row clears `selected` and disables Use.
					if (cert.isWithCert() && cert.isWithKey()) {
						selected = cert;
						selBut.setEnabled(true);
					} else {
						selected = null;
						selBut.setEnabled(false);
					}
				}
			}
		});
	}

	public void requestFocusOnPath() {
		pathField.requestFocus();
	}

	/**
	 * Returns one entry per store alias. On any failure the user is warned and the list built so
	 * far, possibly empty, is returned, because the list is created before the first call that can
	 * throw.
	 */
	private List<TumarKeyAndCert> loadCerts(String profile, char[] pass) {
		List<TumarKeyAndCert> certs = null;
		try {
			log.debug("Loading certificates from profile: '" + profile + "'...");
			certs = new ArrayList<TumarKeyAndCert>();

			// Security.addProvider returns -1 and changes nothing when a provider of the same name
			// is already installed, so repeated loads are harmless.
			Security.addProvider(new GammaTechProvider());
			KeyStore store = KeyStore.getInstance("GKS", "GAMMA");
			String prof = "profile://" + profile;

			store.load(new ByteArrayInputStream(prof.getBytes()), pass);

			Enumeration en = store.aliases();
			while (en.hasMoreElements()) {
				// This provider's alias enumeration yields StoreObjectParam objects, not alias
				// strings; the cast depends on that.
				StoreObjectParam obj = (StoreObjectParam) en.nextElement();
				String alias = obj.getSn();
				X509Certificate cert = obj.getX509certificate();
				boolean hasCert = cert != null;
				boolean hasKey = obj.getPrivateKey() != null;
				// A certificate gives the standard serial form; a key alone falls back to the
				// object's sn value.
				String serial = hasCert ? CertificateHelper.getStandardSerial(cert) : alias;
				TumarKeyAndCert tcert = new TumarKeyAndCert(serial, cert != null, hasKey);
				certs.add(tcert);

				if (cert != null) {
					// For example, notBefore 1 Jan and notAfter 1 Jan of the next year give 365
					// days, so the entry is yearly. A 30-day certificate gives 30, below 250, so
					// it is temporary.
					int days = (int) ((cert.getNotAfter().getTime() - cert.getNotBefore().getTime()) / MILIS_IN_DAY);
					boolean valid;
					// checkValidity throws when the current time is outside the certificate's
					// window; any exception marks the entry as invalid.
					try {
						cert.checkValidity();
						valid = true;
					} catch (Exception e) {
						valid = false;
					}
					tcert.setTemporal(days < 250);
					tcert.setValid(valid);
					tcert.setFromDate(cert.getNotBefore());
					tcert.setToDate(cert.getNotAfter());
				}
			}

		} catch (Exception e) {
			e.printStackTrace();
            showWarning("Не удалось загрузить профиль!");
		}
		return certs;
	}

	public static final Color ERROR_COLOR = new Color(255, 69, 0);//orange-red;
	public static final Color WARN_COLOR = new Color(250, 128, 114);//salmon;
	public static final Color PERM_COLOR = new Color(32, 178, 170);//lightSeaGreen

	/**
	 * A null list leaves the table untouched. Otherwise the model is refilled in list order, so
	 * table row i is certs.get(i), which the renderer and the preselection depend on.
	 */
	private void showCerts(List<TumarKeyAndCert> certs, JTable certsTable) {
		if (certs != null) {
			certsTable.clearSelection();
			CertTableModel model = ((CertTableModel)certsTable.getModel());
			model.clear();
			for (TumarKeyAndCert cert : certs) {
				model.addCertData(cert);
			}

			// One renderer holding this same list is put on every column, so row colours follow
			// the entries of this load.
			TableCellRenderer defaultCellRenderer = new MyTableCellRenderer(certs);
			for (int i = 0; i < CertTableModel.columnNames.length; i++) {
				certsTable.getColumn(certsTable.getColumnName(i)).setCellRenderer(defaultCellRenderer);
			}

			model.fireTableDataChanged();//важно вызывать, не то не обновит. и вызывать после установки рендереров
			if (certsTable.getRowCount() > 0) {
				TableColumnModel tcm = certsTable.getColumnModel();
				// The first column gets a 70-pixel minimum only when rows exist.
				tcm.getColumn(0).setPreferredWidth(70);
				tcm.getColumn(0).setMinWidth(70);
			}

			// A new load drops the entry chosen before. Use stays on, so that a profile without a
			// usable entry leads to the question of going on without a signature; preselecting the
			// match fires the selection listener, which decides on the entry and the button.
			selected = null;
			selBut.setEnabled(true);
			TumarKeyAndCert cert = matchCert(certs);
			if (cert != null) {
				// In single-selection mode, adding an interval replaces the current selection and
				// fires the selection listener.
				int idx = certs.indexOf(cert);
				if (idx >= 0) certsTable.getSelectionModel().addSelectionInterval(idx, idx);
			}
		}
	}

	/**
	 * Colours each row by its entry: orange-red when the key or the certificate is missing, salmon
	 * when a complete entry has expired, sea green for a valid yearly one, and the table's colour
	 * for a valid temporary one.
	 */
	private static class MyTableCellRenderer extends DefaultTableCellRenderer {
		private List<TumarKeyAndCert> certs;

		private MyTableCellRenderer(List<TumarKeyAndCert> certs) {
			this.certs = certs;
		}

		@Override
		public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
			if (value != null) setText(value.toString());
			// The view row is used directly as a list index; this holds because the table has no
			// sorter.
			TumarKeyAndCert cert = certs.get(row);

            if (isSelected) {
                setBackground(table.getSelectionBackground());
                setForeground(table.getSelectionForeground());
            } else {
                if (cert.isWithCert()&& cert.isWithKey()) {
                    if (!cert.isValid()) {
                        setForeground(WARN_COLOR);
                    } else if (!cert.isTemporal()) {
                        setForeground(PERM_COLOR);
                    } else {
                        setForeground(table.getForeground());
                    }
                } else {
                    setForeground(ERROR_COLOR);
                }
                setBackground(table.getBackground());
            }
            return this;
		}
	}

	/**
	 * Returns true for "use it"; "replace" or closing the dialog, which returns -1, gives false.
	 */
	private boolean showProfileExistsDialog(String profile) {
		String mes = "Профиль с именем '" + profile + "' " + "уже есть на данном компьютере!";
		String title = "Ввод ключа";
		String[] options = {"Использовать его", "Заменить новым"};
		int res = JOptionPane.showOptionDialog(this, mes, title, JOptionPane.DEFAULT_OPTION,
				JOptionPane.WARNING_MESSAGE, null, options, options[0]);
		return res == 0;
	}

	/**
	 * Picks the first valid yearly entry, or else the last valid temporary one. For example
	 * [temporary valid A, invalid B, yearly valid C, yearly valid D] gives C, and [temporary valid
	 * A, temporary valid E] gives E. The result can be null, and the selection listener still
	 * checks that it is complete.
	 */
	private static TumarKeyAndCert matchCert(List<TumarKeyAndCert> certs) {
		TumarKeyAndCert matched = null;
		for (TumarKeyAndCert cert : certs) {
			if (!cert.isValid()) continue;
			matched = cert;
			if (!cert.isTemporal()) break;
		}
		return matched;
	}

	private boolean showNoValidCertsDialog() {
		String title = "Ввод ключа";
		String message = "В выбранном профиле нет активных сертификатов.\nВыбрать другой или продолжите работу в режиме без цифровой подписи?";
		String[] options = {"Ввести еще раз", "Дальше, без ЭЦП"};
		int res = JOptionPane.showOptionDialog(this, message, title, JOptionPane.DEFAULT_OPTION,
				JOptionPane.WARNING_MESSAGE, null, options, options[0]);
		// Closing the dialog returns -1, which counts as "try again".
		return res == 1;
	}

    /**
     * Modal warning with a single confirm button; the choice is ignored.
     */
    private void showWarning(String message) {
		String title = "Ввод ключа";
		String[] options = {"Да"};
		JOptionPane.showOptionDialog(this, message, title, JOptionPane.DEFAULT_OPTION,
				JOptionPane.WARNING_MESSAGE, null, options, options[0]);
	}

	/**
	 * Copies the store file to storeHome/<profile>.bin and registers the profile there. If that
	 * file already exists, both steps are skipped and true is returned. Returns false after a
	 * failed copy or registration, once the user has been warned; a failed registration removes
	 * the copy, so the next load installs it again.
	 */
	private boolean installProfile(String fromPath, String profile, char[] pass) {
		// For example, profile "main" with storeHome /app/key gives /app/key/main.bin.
		String storePath = storeHome + sep + profile + ".bin";
		System.out.println("storePath = " + storePath);
		// The existence of this file is the only test for an earlier install; the copy and
		// registration are skipped entirely when it is present.
		if (!checkAlreadyInstalled(storePath)) {
			try {
				FileUtils.copyFile(fromPath, storePath);
			} catch (IOException e) {
				log.debug(e.getMessage());
                showWarning("Не удалось скопировать временное хранилище!");
				return false;
			}

			// The profile is registered only when CryptoHelper does not already find it with this
			// password.
			if (!CryptoHelper.checkProfileExist(profile, pass)) {
				try {
					String resMes = CertificateHelper.createProfile(profile, new String(pass), storeHome);
					System.out.println("Storage creation: " + resMes);
				} catch (Exception e) {
					e.printStackTrace();
                    showWarning("Не удалось привязать хранилище к TumarCsp, возможно имя!");
					new File(storePath).delete();
					return false;
				}
			}
		}
		return true;
	}

	/**
	 * True when the file exists.
	 */
	private boolean checkAlreadyInstalled(String path) {
		return new File(path).exists();
	}

	protected void resetFocus() {
		pathField .requestFocusInWindow();
	}


	public static final DateFormat formatter = new SimpleDateFormat("yyyy-MM-dd");

	/**
	 * TableModel which contains tumar certs
	 */
	private static class CertTableModel extends AbstractTableModel {
		/**
		 * The four header names decide how many columns the table shows.
		 */
		public static String[] columnNames = {"Содержит", "Тип", "Создан", "Годен до"};
		private List<TumarKeyAndCert> certs = new ArrayList<TumarKeyAndCert>();

		public String getColumnName(int column) {
			return columnNames[column];
		}
		public int getRowCount() {
			return certs.size();
		}

		public int getColumnCount() {
			return columnNames.length;
		}

		public TumarKeyAndCert getCertAt(int row) {
            return certs.get(row);
		}

		/**
		 * Out-of-range rows and unknown columns give null.
		 */
		public Object getValueAt(int rowIndex, int columnIndex) {
			if (certs.size() > rowIndex) {
				TumarKeyAndCert cert = certs.get(rowIndex);
				if (cert != null) {
					switch (columnIndex) {
						case COLUMN_TYPE:
							String certStat;
							if (cert.isWithCert() && cert.isWithKey()) {
								certStat = KEY_AND_CERT;// "Key and cert";
							} else if (cert.isWithCert()) {
								certStat = ONLY_CERT;// "Cert without key";
							} else {
								certStat = ONLY_KEY;// "Key without cert";
							}
							return certStat;
						case COLUMN_IS_TEMPORAL:
							// The type and validity columns stay blank for incomplete entries,
							// because their temporary and valid flags are set only when a
							// certificate exists.
							return cert.isWithCert() && cert.isWithKey() ?
									(cert.isTemporal() ? TEMPORAL_CERT : PERMANENT_CERT) : "";
						case COLUMN_FROM_DATE: return cert.getFromDate() != null ? formatter.format(cert.getFromDate()) : "";
						case COLUMN_TO_DATE: return cert.getToDate() != null ? formatter.format(cert.getToDate()) : "";
						case COLUMN_IS_VALID: return cert.isWithCert() && cert.isWithKey() ? (cert.isValid() ? ACTIVE_CERT : EXPIRED_CERT) : "";
						case COLUMN_ALIAS: return cert.getSerial();
					}
				}
			}
			return null;
		}

		public void addCertData(TumarKeyAndCert data) {
			certs.add(data);
		}

		public void clear() {
			// Empties the model's list; showCerts then refills it and fires the change event.
			certs.removeAll(certs);
		}
	}

	 /**
	  * Shows the detail popup for the row under the mouse.
	  */
	 private class TableMouseListener extends MouseAdapter {
		private TablePopupMenu popupMenu = new TablePopupMenu();
		private JTable table;

		 private TableMouseListener(JTable table) {
			 this.table = table;
		 }

		/**
		 * The popup trigger is checked on both press and release because platforms differ on which
		 * event carries it.
		 */
		public void mousePressed(MouseEvent e) {
		   if (e.isPopupTrigger()) {
			   showPopup(e);
		   }
		}

		public void mouseReleased(MouseEvent e) {
		  if (e.isPopupTrigger()) {
			  showPopup(e);
		   }
		}

		private void showPopup(MouseEvent e) {
			  int row = table.rowAtPoint(e.getPoint());
			  // A click below the last row, in the filled viewport area, gives -1 and shows
			  // nothing.
			  if (row < 0) return;
			  TumarKeyAndCert cert = ((CertTableModel) table.getModel()).getCertAt(row);
			  popupMenu.show(e.getComponent(), e.getX(), e.getY(), cert);
		}
	 }

	private class TablePopupMenu extends JPopupMenu {

		private JLabel label = new JLabel();
		private JLabel serial = new JLabel();
		private JLabel valid = new JLabel();
		private JLabel temp = new JLabel();
		private JLabel goodThru = new JLabel();

		private TablePopupMenu() {
			JPanel panel = new JPanel(new MigLayout("", "10[70]rel[]10", ""));
			panel.add(label, "north, gapy 15, gapx 40");
			panel.add(new JLabel("Номер:"), "gapy 10");
			panel.add(serial, "wrap");
			panel.add(new JLabel("Валидный:"), "");
			panel.add(valid, "wrap");
			panel.add(new JLabel("Временный:"), "");
			panel.add(temp, "wrap");
            panel.add(new JLabel("Годен:"), "");
			panel.add(goodThru, "wrap");
			panel.add(new JLabel(), "newline, gapy 20");
			add(panel);
		}

		/**
		 * The popup is shown first, then its labels are filled; validate and pack then resize it
		 * to fit the new text.
		 */
		public void show(Component invoker, int x, int y, TumarKeyAndCert cert) {
			super.show(invoker, x, y);
			if (cert.isWithCert() && cert.isWithKey()) {
				label.setText(KEY_AND_CERT);
			} else if (cert.isWithKey()) {
				label.setText(ONLY_KEY);
			} else if (cert.isWithCert()) {
				label.setText(ONLY_CERT);
			}
            // The serial is passed to MainForm.formatSerial with 30 as its second argument.
            serial.setText(MainForm.formatSerial(cert.getSerial(), 30));
			valid.setText(cert.isValid() ? "Да" : "Нет");
			temp.setText(cert.isTemporal() ? "Да" : "Нет");
			if (cert.getFromDate() != null && cert.getToDate() != null)
			goodThru.setText(formatter.format(cert.getFromDate()) + " до " + formatter.format(cert.getToDate()));
			validate();
			pack();
		}
	}

	/**
	 * The final viewport size is scrollPaneDim, which replaces the preferred size set first.
	 */
	private static JTable addCertTable(JPanel panel, AbstractTableModel model, Dimension scrollPaneDim, String constr) {
		JTable certsTable = new JTable(model);
		certsTable.setPreferredScrollableViewportSize(certsTable.getPreferredSize());
		JScrollPane scrollpane = new JScrollPane(certsTable);
		certsTable.setPreferredScrollableViewportSize(scrollPaneDim);
		scrollpane.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_ALWAYS);
		// The table fills the whole viewport, so clicks in its empty part reach the table's mouse
		// listener.
		certsTable.setFillsViewportHeight(true);
		panel.add(scrollpane, constr);
		return certsTable;
	}

	/**
	 * Directories are always accepted so the user can browse. Files are accepted only with a "bin"
	 * extension in any case, so "a.BIN" passes.
	 */
	private static JFileChooser createFileChooser() {
		JFileChooser fc = new JFileChooser();
		FileFilter filter = new FileFilter() {
			public boolean accept(File f) {
				if (!f.isDirectory()) {
					String ext = getExtension(f);
					return ext != null && ext.equalsIgnoreCase("bin");
				}
				return true;
			}

			public String getDescription() {
				return "Хранилище ключей (*.bin)";
			}

			// Returns null when there is no dot, when the dot is first (".bin") or when it is last
			// ("a."), so such files are rejected.
			private String getExtension(File f) {
				String ext = null;
				String s = f.getName();
				int i = s.lastIndexOf('.');
				if (i > 0 && i < s.length() - 1) {
					ext = s.substring(i+1).toLowerCase();
				}
				return ext;
			}
		};
		// Adding the filter makes it the selected one; the accept-all filter remains available.
		fc.addChoosableFileFilter(filter);
		return fc;
	}

	/**
	 * Adds new Label
	 * @param panel component container
	 * @param title label title
	 * @param constr layout constraints
	 * @return A label
	 */
	private static JLabel addLabel(JPanel panel, String title, String constr) {
		// Uses leading horizontal alignment.
		return addLabel(panel, title, SwingConstants.LEADING, constr);
	}
	
	/**
	 * Adds new Label
	 * @param panel component container
	 * @param title label title
	 * @param constr layout constraints
	 * @return A label
	 */
	private static JLabel addLabel(JPanel panel, String title, int horAlign, String constr) {
		JLabel label = new JLabel(title, horAlign);
		panel.add(label, constr);
		return label;
	}

	private static JPanel createTabPanel(LayoutManager layout) {
		JPanel panel = new JPanel(layout);
		panel.setOpaque(false);
		return panel;
	}


	/**
	 * The int argument is passed to JTextField as its column count.
	 */
	private static JTextField addTextField(JPanel panel, String text, int horAlign, String constr) {
		JTextField field = new JTextField(text, horAlign);
		panel.add(field, constr);
		return field;
	}

	private static JPasswordField addPassField(JPanel panel, String title, int horAlign, String constr) {
		JPasswordField field = new JPasswordField(title, horAlign);
		panel.add(field, constr);
		return field;
	}


	/**
	 * Adds new Combo-box
	 * @param panel parent container
	 * @param values combo-box items
	 * @param constr layout constraints
	 * @return A combo-box
	 */
	private static JComboBox addComboBox(JPanel panel, String[] values, String constr) {
		// A null array adds nothing and returns null.
		if (values == null) return null;
		JComboBox comboBox = new JComboBox(values);
		panel.add(comboBox, constr);
		return comboBox;
	}

	/**
	 * Adds new Profile Combo-box
	 * @param panel parent container
	 * @param profiles profile list
	 * @param constr layout constraints
	 * @return A combo-box
	 */
	private static JComboBox addProfileCombos(JPanel panel, List<TumarProfile> profiles, String constr) {
		// Adds one item per profile, using each profile's getProfile value; a null list adds
		// nothing and returns null.
		if (profiles == null) return null;
		JComboBox profileOpts = new JComboBox();
		for (TumarProfile data : profiles) {
			profileOpts.addItem(data.getProfile());
		}
		panel.add(profileOpts, constr);
		return profileOpts;
	}
	
	/**
	 * Adds default button to JPanel
	 * @param panel Panel, which contains button
	 * @param label Button's label
	 * @param constr Button's constraints
	 * @return JButton containing button
	 */
	private static JButton addButton(JPanel panel, String label, String constr) {
		JButton button = new JButton(label);
		panel.add(button, constr);
		return button;
	}
	  
	/**
	 * Draws separator with label
	 * @param panel Panel containing separator
	 * @param title separator title 
	 */
	private void addSeparator(JPanel panel, String title) {
		JLabel label = addLabel(panel, title, "gapbottom 1, span, split 2, aligny center");
		label.setForeground(LABEL_COLOR);
	}

	/**
	 * Listeners are called in the order they were added, on the thread of the button event. A null
	 * profile means the user chose to go on without a signature.
	 */
	private void fireCertChoosen(TumarProfile profile) {
		for (CertListener l : listeners) {
			l.onProfileChoosed(profile);
		}
	}

	public void addListener(CertListener listener) {
		listeners.add(listener);
	}

	/**
	 * Receives the chosen profile, or null to go on without one.
	 */
	public interface CertListener {
		public void onProfileChoosed(TumarProfile profile);
	}


}
