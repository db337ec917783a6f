/*
 * Pairs a date text field with a button that pops up an undecorated JCalendar dialog above the
 * button. The button toggles the popup through the calOpen flag. showCalendarDialog builds a fresh
 * dialog and calendar each time and sets the flag; closeDialog hides the dialog, refocuses the
 * field and clears the flag. Picking a day closes the popup and copies the date into the field,
 * while an action on the field pushes its date into the latest calendar.
 */
package com.toedter.calendar;

import java.awt.BasicStroke;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.Stroke;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.Date;
import java.util.Locale;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFormattedTextField;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.UIManager;

public class JCalendarField extends JPanel {

	private JFormattedTextField textField;
	private JButton button;
	private JDialog dialog;
	private JCalendar calendar;
	private Locale locale;
	/**
	 * True while the popup is shown; decides whether the button opens or closes it.
	 */
	private boolean calOpen = false;

	public JCalendarField() {
		locale = new Locale("ru");
		textField = new JFormattedTextField(new Date());
		textField.setColumns(10);
		button = new JButton("...");
		button.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				if (!calOpen) {
					showCalendarDialog();
				} else {
					closeDialog();
				}
			}
		});
		textField.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				// calendar stays null until the popup has been opened once, so edits made before
				// that are not forwarded.
				if (calendar != null) {
					Date date = (Date) ((JFormattedTextField) e.getSource()).getValue();
					calendar.setDate(date);
				}
			}
		});
		add(textField);
		add(button);
	}

	private void showCalendarDialog() {
		dialog = new JDialog();
		dialog.getContentPane().setLayout(new BorderLayout(0, 0));
		JPanel contentPanel = new JPanel();
		contentPanel.setOpaque(false);
		contentPanel.setLayout(new BorderLayout(4, 4));
		contentPanel.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
		dialog.getContentPane().add(contentPanel, BorderLayout.CENTER);
		// The calendar starts at the field's current Date, with the locale fixed in the
		// constructor.
		calendar = new JCalendar((Date) textField.getValue(), locale, false, false);
		contentPanel.add(calendar);
		JPanel panel = new JPanel(new BorderLayout(0, 0)) {{
			setOpaque(false);
			// Painted cross that closes the dialog on press; drawn grey 162 normally and darker
			// 122 under the mouse.
			JComponent c = new JComponent() {

				private boolean mouseOver = false;
				private Color out, over;
				{
					setOpaque(false);
					addMouseListener(new MouseAdapter() {
						@Override
						public void mouseEntered(MouseEvent e) {
							mouseOver = true;
							repaint();
						}

						@Override
						public void mouseExited(MouseEvent e) {
							mouseOver = false;
							repaint();
						}

						@Override
						public void mousePressed(MouseEvent e) {
							closeDialog();
						}
					});
					out = new Color(162, 162, 162);
					over = new Color(122, 122, 122);
					stroke = new BasicStroke(2);
				}

				Stroke stroke;
				@Override
				public void paint(Graphics g) {
					super.paint(g);
					Graphics2D g2d = (Graphics2D) g;
					g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
					g2d.setStroke(stroke);
					g2d.setPaint(mouseOver ? over : out);
					// Both diagonals are inset by one pixel so the 2-pixel stroke is not clipped
					// at the edges.
					g2d.drawLine(1, 1, getWidth()-2, getHeight()-2);
					g2d.drawLine(getWidth()-2, 1, 1, getHeight()-2);
				}

				@Override
				public Dimension getPreferredSize() {
					return new Dimension(10, 10);
				}
			};
			add(c, BorderLayout.NORTH);
		}};
		contentPanel.add(panel, BorderLayout.EAST);
		dialog.setUndecorated(true);
		dialog.pack();
		// Centres the popup on the button and puts its bottom edge at the button's top; e.g.
		// button x 100, width 40, dialog width 200 gives x = 100 + 20 - 100 = 20.
		dialog.setLocation(button.getLocationOnScreen().x + button.getWidth() / 2 - dialog.getWidth() / 2, button.getLocationOnScreen().y - dialog.getHeight());
		dialog.setVisible(true);

		calendar.getDayChooser().addCalendarListener(new CalendarListener() {
			public void onDateChoosed() {
				closeDialog();
				// The dialog is closed first, then the picked date is written and the field
				// refocused.
				textField.setValue(calendar.getDate());
				textField.requestFocus();
				textField.requestFocusInWindow();
			}
		});
		calOpen = true;
	}

	private void closeDialog() {
		if (dialog != null) {
			dialog.setVisible(false);
			textField.requestFocus();
			textField.requestFocusInWindow();
			calOpen = false;
		}
	}

	public static void main(String[] args) {
		try {
			// Failure to set the system look and feel is ignored, leaving the default.
			UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
		} catch (Throwable e) {

		}
		JFrame f = new JFrame();
		f.getRootPane().setOpaque(true);
		f.getRootPane().setBackground(Color.WHITE);
		f.getContentPane().setLayout(new BorderLayout(5, 5));
		f.getContentPane().setBackground(Color.WHITE);

		JCalendarField calField = new JCalendarField();
		f.getContentPane().add(calField);

		f.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
		f.pack();
		f.setLocationRelativeTo(null);
		f.setVisible(true);
	}
}
