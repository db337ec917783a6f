/*
 * Builds a tab container from three MigLayout panels: a row of tab buttons, a strip of extra
 * controls for the active tab, and a bordered area holding the active tab's component. addTab
 * stores each tab with a sequential index and a button that calls actionOfButton. rebuild re-adds
 * every button, disables the active one, and swaps the active component into the container. Every
 * tab component is sized to the largest preferred width and height seen so far. The first resize
 * selects tab 0, so at least one tab must exist before the panel is first laid out.
 */
package kz.peldarix.slim.ui.utils;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.util.ArrayList;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;

import net.miginfocom.swing.MigLayout;

public class CustomTabbedPanel extends JPanel
{
  private int activeTabIdx = 0;
  private int itemIdx = 0;
  private int maxWidth = 0;
  private int maxHeight = 0;
  private List<TabbedPanel> panels = new ArrayList<TabbedPanel>();
  private JPanel buttonPanel;
  private JPanel containerPanel;
  private JPanel customPanel;
  private JPanel upPanel;
  /**
   * Stays true until the first resize event.
   */
  private boolean firsLoad = true;

  public CustomTabbedPanel()
  {
    super(new MigLayout("", "0[grow, fill]0", "0[22!]0[grow, fill]0"));

    upPanel = new JPanel(new MigLayout("", "0[left][grow,fill][right]", "0[22!]0"));

    buttonPanel = new JPanel(new MigLayout("", "[left]", "0[20]0"));

    customPanel = new JPanel(new MigLayout("", "7[right]", "0[]0"));

    containerPanel = new JPanel(new MigLayout("", "0[grow, fill]0", "0[top,grow, fill]0"));

    upPanel.add(buttonPanel);
    upPanel.add(new JLabel());
    upPanel.add(customPanel);

    add(upPanel, "wrap");

    containerPanel.setBorder(BorderFactory.createLineBorder(Color.BLACK, 2));

    add(containerPanel);

    addComponentListener(new ComponentAdapter()
    {
      @Override
      public void componentResized(ComponentEvent e)
      {
        // On the first resize only, tab 0 is selected through actionOfButton so that its extra
        // controls are installed too.
        if (firsLoad)
        {
          actionOfButton(0);
          firsLoad = false;
        }
      }
    });
  }

  @Override
  public void setBackground(Color bg)
  {
    super.setBackground(bg);
    // The JPanel super constructor can call this before the child panels exist, hence the null
    // check.
    if (upPanel != null && containerPanel != null)
    {
      upPanel.setBackground(bg);
      buttonPanel.setBackground(bg);
      containerPanel.setBackground(bg);
      customPanel.setBackground(bg);
    }
  }

  private void rebuild()
  {
    buttonPanel.removeAll();

    TabbedPanel selected = null;
    for (TabbedPanel panel : panels)
    {
      // The shared maximum is applied to every tab on each rebuild, so earlier tabs grow when a
      // larger tab is added.
      if (maxWidth > 0 && maxHeight > 0)
      {
        panel.getPanel().setPreferredSize(new Dimension(maxWidth, maxHeight));
      }

      JButton btn = panel.getButton();
      // Matching is by the stored idx, which equals the list position because indices are handed
      // out in the order tabs are added.
      if (panel.getIdx() == activeTabIdx)
      {
        btn.setEnabled(false);
        selected = panel;
      }
      else btn.setEnabled(true);

      buttonPanel.add(btn);
    }

    // If no tab has the active index, the container keeps its previous content.
    if (selected != null)
    {
      containerPanel.removeAll();
      containerPanel.add(selected.getPanel());
    }
    revalidate();
    repaint();

  }

  public JComponent getActivPanel()
  {
    // activeTabIdx indexes the list directly, so an out-of-range value throws.
    return panels.get(activeTabIdx).getPanel();
  }

  public void actionOfButton(int index)
  {
    activeTabIdx = index;

    customPanel.removeAll();
    rebuild();
    TabbedPanel panel = panels.get(activeTabIdx);

    // Varargs gives an empty array when no controls were passed, which reaches the else branch.
    if (panel.getCustomBtns() != null && panel.getCustomBtns().length > 0)
      for (JComponent custom : panel.getCustomBtns())
        customPanel.add(custom);
    else
      customPanel.removeAll();

  }

  public void addTab(String name, final JComponent panel, JComponent... customBtns)
  {
    JButton btn = new JButton(name);
    btn.setUI(new TabbedPaneButtonUI(btn));
    // Captured as final, so each button's listener selects its own tab.
    final int idx = itemIdx++;
    btn.addActionListener(new ActionListener()
    {
      @Override
      public void actionPerformed(ActionEvent e)
      {
        actionOfButton(idx);
      }
    });
    Dimension dim = panel.getPreferredSize();
    if(maxWidth < dim.width) maxWidth = dim.width;
    if(maxHeight < dim.height) maxHeight = dim.height;
    panels.add(new TabbedPanel(panel, name, btn, idx, customBtns));
    rebuild();
  }

  public void setActiveTab(JPanel panel)
  {
    int idx = 0;
    boolean found = false;
    for (TabbedPanel tab : panels)
    {
      // Tabs are compared by identity; a panel that is not found leaves the selection unchanged.
      if (tab.getPanel() == panel)
      {
        found = true;
        break;
      }
      idx++;
    }
    if (found)
      setActiveTab(idx);
  }

  public void setActiveTab(int idx)
  {
    // Unlike actionOfButton, this leaves the previous tab's extra controls in place.
    activeTabIdx = idx;
    rebuild();
  }

  public int getTabCount()
  {
    // Counts every tab ever added; nothing here removes a tab.
    return itemIdx;
  }

  private static class TabbedPanel
  {
    private JComponent panel;
    private JButton button;
    private int idx;
    private String name;
    private JComponent[] customBtns;

    private TabbedPanel(JComponent panel, String name, JButton button, int idx, JComponent... customBtns)
    {
      this.panel = panel;
      this.name = name;
      this.button = button;
      this.idx = idx;
      this.customBtns = customBtns;
    }

    public JComponent getPanel()
    {
      return panel;
    }

    public String getName()
    {
      return name;
    }

    public JButton getButton()
    {
      return button;
    }

    public int getIdx()
    {
      return idx;
    }

    public JComponent[] getCustomBtns()
    {
      return customBtns;
    }
  }
}
