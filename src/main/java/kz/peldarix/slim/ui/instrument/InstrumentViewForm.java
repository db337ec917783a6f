/*
 * Shows one market instrument as a panel built from three parts: a chart area, a quotes table with
 * a buy/sell form, and a news feed. Three visibility flags decide which parts appear, and they are
 * placed in nested split panes or directly on the panel. The constructor creates every part,
 * registers the chart, the quotes table and this form as listeners on the shared Strade instance,
 * subscribes to chart data and then lays out the panel. If chart data is already cached, the chart
 * is built at once. Otherwise a loading icon is shown until a CHART update for this instrument
 * arrives. The show and hide methods change a flag and rebuild the layout.
 */
package kz.peldarix.slim.ui.instrument;

import java.awt.Dimension;
import java.awt.Font;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.util.ArrayList;
import java.util.List;

import javax.swing.Icon;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.SwingUtilities;
import javax.swing.plaf.basic.BasicSplitPaneDivider;
import javax.swing.plaf.basic.BasicSplitPaneUI;

import kz.peldarix.slim.Strade;
import kz.peldarix.slim.core.MessageListener;
import kz.peldarix.slim.core.service.StradeService;
import kz.peldarix.slim.core.service.StradeServiceFactory;
import kz.peldarix.slim.proto.Markets;
import kz.peldarix.slim.resource.Resource;
import kz.peldarix.slim.resource.color.Colors;
import kz.peldarix.slim.ui.instrument.chart.ChartManagerPanel;
import kz.peldarix.slim.ui.news.NewsPanel;
import kz.peldarix.slim.ui.news.feed.Channel;

import net.miginfocom.swing.MigLayout;

import org.apache.log4j.Logger;

public class InstrumentViewForm extends JPanel implements MessageListener {

	/**
	 * The instrument's symbol is appended to this prefix to form the address of its news channel.
	 */
	public static final String INSTR_NEWS_URL = "http://mirror.exchange.example/exp/secnews/";

    public static final Logger log = Logger.getLogger(InstrumentViewForm.class);
	
	public static final Icon LOADING_ICON = Resource.getIcon("loading.gif");
	
	private Markets.Instrument currInstr;
	
	private JSplitPane verSplit;
	private JSplitPane horSplit;
	
	private ChartManagerPanel chartPanel;
	private NewsPanel newsPanel;
	
	private JPanel chartContainer;
	private JPanel quotesPanel;
	/**
	 * Set to true once a chart panel or a "no data" panel has been created; after that,
	 * onObjectUpdateReceived ignores every further update.
	 */
	private boolean chartLoaded = false;
	
	private boolean chartShown;
	private boolean quotesShown;
	private boolean newsShown;
	
	private boolean initialized = false;
	
	private JScrollPane parentScroll;
	
	private Strade strade = Strade.getInstance();

	public InstrumentViewForm(Markets.Instrument instr, JScrollPane parentScroll) {
		
		// Two columns with zero gaps, where the first one grows and fills, and one row that grows
		// to the full height.
		super(new MigLayout("", "0[grow, fill]0[right]0", "0[top, grow, fill]0"));
		
		assert instr != null;
		
		currInstr = instr;
		this.parentScroll =  parentScroll;
		
		setBackground(Colors.PANEL_BACKGROUND);
		
		final long instrId = currInstr.getId();		
		
		verSplit = createSplitPane(JSplitPane.VERTICAL_SPLIT);
		horSplit = createSplitPane(JSplitPane.HORIZONTAL_SPLIT);
		
		chartContainer =  new JPanel(new MigLayout("", "0[grow, fill]0", "0[grow, fill]0"));
		
		StradeService service = StradeServiceFactory.getService();
		
		// Cached chart data is used only when it has at least one chart; an empty or absent entry
		// falls through to the loading-icon branch.
		Markets.Charts charts = service.getObject(Markets.Charts.class, currInstr.getId());
		if(charts != null && charts.getChartsCount() > 0) {
            
			chartPanel = new ChartManagerPanel(currInstr.getId(), currInstr.getSymbol(), 
		                new ArrayList<Markets.Chart>(charts.getChartsList()));
			
			// The chart panel is registered on its own, so it receives later messages without
			// going through this form.
			strade.addMessageListener(chartPanel);
            
			chartLoaded = true;
        	chartContainer.add(chartPanel);
        }
        else {
			
        	// The loading icon stays centred in the container until onObjectUpdateReceived
        	// replaces it.
        	chartContainer.setBackground(Colors.CONTAINER_BACK);
			JLabel loadingLabel = new JLabel(InstrumentViewForm.LOADING_ICON);
			loadingLabel.setPreferredSize(new Dimension(20, 20));
			chartContainer.add(loadingLabel, "center");
        }
		
		newsPanel = new NewsPanel();
		newsPanel.addChannel(new Channel("Новости " + instr.getNameRu(), INSTR_NEWS_URL + instr.getSymbol()));
		
		quotesPanel = new JPanel(new MigLayout("", "5[center]5", "5[top]5[]5"));
		quotesPanel.setBackground(Colors.CONTAINER_BACK);

		final QuotesTable quotesTable = new QuotesTable(instrId);
		strade.addMessageListener(quotesTable);
		
		quotesPanel.add(quotesTable, "wrap");
		
		final BuyAndSellForm buyAndSell = new BuyAndSellForm(instrId, Colors.CONTAINER_BACK);
		quotesPanel.add(buyAndSell, "wrap");

		// The quotes column takes the buy/sell form's preferred width and keeps its current
		// preferred height.
		quotesPanel.setPreferredSize(new Dimension(buyAndSell.getPreferredSize().width, quotesPanel.getPreferredSize().height));
		
		// The listener is registered before the subscription request is sent, so a chart reply
		// that arrives after the request reaches this form.
		strade.addMessageListener(this);
		sendRequestForGraph(currInstr.getId());
		
		quotesTable.addListener(
				new QuotesTable.Listener() {

					@Override
					public void onQuoteSelected(Markets.Quote quote) {
						
						// A selected quote fills in the price; the volume comes from the buy side
						// if it is positive, otherwise from the sell side, and if both are zero
						// the form's volume is left unchanged.
						buyAndSell.setPrice(quote.getPrice());
						
						if(quote.getVolumeBuy() > 0)
							buyAndSell.setVolume(quote.getVolumeBuy());
						else if(quote.getVolumeSell() > 0)
							buyAndSell.setVolume(quote.getVolumeSell());
					}
		});
		
		addComponentListener(new ComponentAdapter() {
			
			// Hide the navigator chart when there is too little vertical space
			public void componentResized(ComponentEvent e) {

				if(chartPanel != null) {
					
					// For example, a chart 250 px high hides the navigator, and one 300 px or
					// taller shows it again on the next resize.
					if(chartPanel.getHeight() < 300)
						chartPanel.hideNavChart();
					else
						chartPanel.showNavChart();
				}
			}
		});
		
		chartShown = true;
		quotesShown = true;
		newsShown = false;
		
		rebuild();
	}
	
	public Markets.Instrument getCurrInstr() {
		return currInstr;
	}
	
	public JSplitPane getVerSplit() {
		return verSplit;
	}
	
	public JSplitPane getHorSplit() {
		return horSplit;
	}

	@Override
	public void onObjectUpdateReceived(Markets.ObjectType type,
			Markets.ObjectAction action, Object mes) {
		
		// Once a chart exists, later updates are ignored, including deletions and updates with new
		// data.
		if(chartLoaded) return;
		
		// acceptMessage lets only CHART messages through, so the payload is cast to a list of
		// Charts, and only its first element is examined.
		List<Markets.Charts> lst = (List<Markets.Charts>) mes;
		
		if(lst == null || lst.size() == 0) return;
    	
		Markets.Charts charts =  lst.get(0);
		
		// Updates for other instruments and DELETE actions are skipped silently, and chartLoaded
		// stays false so a later matching update can still build the chart.
		if(charts != null
					&& currInstr.getId() == charts.getId()
					&& action != Markets.ObjectAction.DELETE) {
			
			chartLoaded = true;
			
			log.debug("Got chart for my instrument (" + currInstr.getId() + "): " + charts.getChartsCount() + " items in data set. Creating chart panel...");
			
			// An empty data set is final: chartLoaded is already true, so the "no data" label
			// remains and no other update is processed.
			if(charts.getChartsCount() == 0) {
				
				final JPanel noItemsPnl = new JPanel(new MigLayout("", "10[grow,fill,center]10", "10[grow,fill,center]10"));
				noItemsPnl.setBackground(chartContainer.getBackground());
				
				JLabel noItemsLabel = new JLabel("Нет данных");
				noItemsLabel.setForeground(Colors.TITLE_TEXT_COLOR);
				noItemsLabel.setFont(noItemsLabel.getFont().deriveFont(Font.BOLD));
		    	
				noItemsPnl.add(noItemsLabel, "center");
				
				// Swapped on the Swing event thread, like the chart panel below.
				SwingUtilities.invokeLater(new Runnable() {
					@Override
					public void run() {
						chartContainer.removeAll();
						chartContainer.add(noItemsPnl, "center");
						chartContainer.revalidate();
						chartContainer.repaint();
					}
				});
				
				return;
			}
	    	
	    	// The chart panel is built on the calling thread; only the swap into the container is
	    	// deferred to the Swing event thread.
	    	chartPanel = new ChartManagerPanel(currInstr.getId(), currInstr.getSymbol(), 
                                                 new ArrayList<Markets.Chart>(charts.getChartsList()));
	    	
	        strade.addMessageListener(chartPanel);
	        
	        SwingUtilities.invokeLater(
	        		new Runnable() {
						
						@Override
						public void run() {
							
							chartContainer.removeAll();
							chartContainer.add(chartPanel);

							if(horSplit != null && quotesShown && horSplit.getWidth() > 0) {
								
								// Example: with a split 800 px wide and a quotes minimum width of
								// 200, the divider goes to 590, so the quotes column keeps its
								// minimum width plus 10 px. The step is skipped before the split
								// has been laid out, when its width is 0.
								int horPos = horSplit.getWidth() - quotesPanel.getMinimumSize().width - 10;
								horSplit.setDividerLocation(horPos);
							}
							
							if(parentScroll != null) {
								parentScroll.revalidate();
								parentScroll.repaint();
							}
							else
								System.err.println("getParent() null!");
						}
					});
		}
	}

	@Override
	public boolean acceptMessage(Markets.ObjectType type) {
		// Only CHART updates are passed to onObjectUpdateReceived.
		return (type == Markets.ObjectType.CHART);
	}
	
	
	private void sendRequestForGraph(long instrId) {
		
		Strade.getInstance().getMessageSender().sendChartSubscription(instrId);
	}
	
	/**
	 * Rebuilds the layout from the three flags. Quotes shown alone are added directly; otherwise
	 * quotes sit on the right of horSplit. Chart and news together go into verSplit, with the
	 * chart on top. A single chart or news part goes to the left of horSplit, or directly onto the
	 * panel when quotes are hidden. With all three flags off, the panel is left empty.
	 */
	protected void rebuild() {
		
		removeAll();
		
		if(quotesShown) {
			if(!chartShown && !newsShown) {
				
				add(quotesPanel);
			}
			else {
				
				horSplit.setRightComponent(quotesPanel);
				
				if(horSplit.getWidth() > 0) {
					
					int horPos = horSplit.getWidth() - quotesPanel.getMinimumSize().width - 10;
					horSplit.setDividerLocation(horPos);
				}
				
				add(horSplit);
			}
		}
		
		if(chartShown && newsShown) {
			
			if(quotesShown && horSplit != null) {
				
				horSplit.setLeftComponent(verSplit);
			}
			else {
				add(verSplit);
			}
			
			verSplit.setTopComponent(chartContainer);
			verSplit.setBottomComponent(newsPanel);
			
			if(verSplit.getHeight() > 0) {
				
				// Example: with verSplit 600 px high and a news minimum height of 150, the divider
				// goes to 440.
				int verPos = verSplit.getHeight() - newsPanel.getMinimumSize().height - 10;
				verSplit.setDividerLocation(verPos);
			}
		}
		else {
			if(chartShown) {
				if(quotesShown && horSplit != null) {
					horSplit.setLeftComponent(chartContainer);
				}
				else
					add(chartContainer);
			}
			else if(newsShown) {
				if(quotesShown && horSplit != null) {
					horSplit.setLeftComponent(newsPanel);
				}
				else
					add(newsPanel);
			}
		}
		
		// Validation comes before repainting, so the parts that were just added are laid out
		// before they are drawn.
		validate();
		repaintAll();
	}
	
	/**
	 * Each show or hide method rebuilds only when the flag actually changes, so repeated calls do
	 * nothing.
	 */
	public void showChart() {
		if(!chartShown) {
			
			chartShown = true;
			rebuild();
		}
	}
	
	public void hideChart() {
		if(chartShown) {
			chartShown = false;
			rebuild();
		}
	}
	
	public void showQuotes() {
		if(!quotesShown) {
			
			quotesShown = true;
			rebuild();
		}
	}
	
	public void hideQuotes() {
		if(quotesShown) {
			quotesShown = false;
			rebuild();
		}
	}
	
	public void showNews() {
		if(!newsShown) {
			
			newsShown = true;
			rebuild();
		}
	}
	
	public void hideNews() {
		if(newsShown) {
			newsShown = false;
			rebuild();
		}
	}
	
	/**
	 * Repaints the panel and then only the parts whose flags are on.
	 */
	private void repaintAll() {
		repaint();
		if(chartContainer != null && chartShown)
			chartContainer.repaint();
		if(quotesPanel != null && quotesShown)
			quotesPanel.repaint();
		if(newsPanel != null && newsShown)
			newsPanel.repaint();
	}

	public boolean isChartShown() {
		return chartShown;
	}

	public boolean isQuotesShown() {
		return quotesShown;
	}

	public boolean isNewsShown() {
		return newsShown;
	}
	
	/**
	 * Gives a split pane no border and a 3 px divider; the divider's border and colour are changed
	 * only when the UI is a BasicSplitPaneUI, and the pane is returned unchanged otherwise.
	 */
	public JSplitPane createSplitPane(int orientation) {
		
		JSplitPane split = new JSplitPane(orientation);
		split.setBorder(null);
		split.setDividerSize(3);
		
		if(!(split.getUI() instanceof BasicSplitPaneUI))
			return split;

		BasicSplitPaneDivider divider = ((BasicSplitPaneUI) split.getUI()).getDivider();
		if(divider != null)
		{
			divider.setBorder(null);
			divider.setBackground(Colors.PANEL_BACKGROUND);
		}
		
		return split;
	}
}
