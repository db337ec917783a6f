/*
 * Stand-in for com.alee.gui.ValidationDialog, a pop-up of the maker's GUI kit that can't be had:
 * the constructor shows the message in a small window just below the component; a click on it,
 * or three seconds, closes it.
 */
package com.alee.gui;

import java.awt.Color;
import java.awt.Point;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JWindow;
import javax.swing.SwingUtilities;
import javax.swing.Timer;

public class ValidationDialog extends JWindow {

    public ValidationDialog(JComponent component, String message) {
        super(SwingUtilities.getWindowAncestor(component));
        JLabel label = new JLabel(message);
        label.setOpaque(true);
        label.setBackground(new Color(255, 255, 225));
        label.setBorder(BorderFactory.createCompoundBorder(BorderFactory.createLineBorder(Color.RED),
                BorderFactory.createEmptyBorder(3, 6, 3, 6)));
        label.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent e) {
                dispose();
            }
        });
        add(label);
        pack();
        Point at = component.getLocationOnScreen();
        setLocation(at.x, at.y + component.getHeight() + 2);
        setVisible(true);
        Timer timer = new Timer(3000, e -> dispose());
        timer.setRepeats(false);
        timer.start();
    }
}
