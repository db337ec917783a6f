/*
 * Builds the Swing form for a direct repo order on one instrument, either composing a new order to
 * a chosen counterparty or answering an existing incoming order. For a new order, any change to
 * the rate, quantity or term spinners runs recalcPositions, which derives the close price, open
 * and close volumes, effective rate and close date, keeps the price and volumes in fields and
 * shows them all in the right column. When an order is passed in, most inputs are filled from it
 * and disabled, and its own prices and volumes are shown instead. On submit, processSubmit either
 * builds a new DirectRepoOrder from those fields and spinners or mirrors the given order with
 * firms and direction swapped. Both paths cache the message under a random reference, send it with
 * that reference and then dispose the frame if there is one.
 */
package kz.peldarix.slim.ui.order;

import com.google.common.collect.Ordering;

import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import javax.swing.BorderFactory;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.SpinnerNumberModel;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import kz.peldarix.slim.Strade;
import kz.peldarix.slim.core.service.StradeService;
import kz.peldarix.slim.proto.Markets;
import kz.peldarix.slim.resource.color.Colors;
import kz.peldarix.slim.utils.BondCalculator;
import kz.peldarix.slim.utils.FormatUtil;
import kz.peldarix.slim.utils.system.DateTS;

import net.miginfocom.swing.MigLayout;

import org.apache.log4j.Logger;

public class DirectRepoOrderPanel extends AbstractOrder {

	public static final Logger log = Logger.getLogger(StockOrderPanel.class);
	public static final int REPO_WIDTH = 275;
	public static final int REPO_NOMINAL_TENGE = 1000000;
	private JComboBox contrAgentBox;
	private JSpinner riskLevel;
	private JSpinner daysToCloseSpinner;
	private JLabel openPriceLbl;
	private JLabel closePriceLbl;
	private JLabel openVolumeLbl;
	private JLabel closeVolumeLbl;
	private JLabel realRateLabel;
	private final double openPrice;
	private double openVolume, closeVolume;
	private JLabel closeDateLabel;
	private Map<String, Integer> agentMap = new HashMap<String, Integer>();
	private double closePrice;
	private Markets.DirectRepoOrder order;

	public DirectRepoOrderPanel(JFrame frame, Markets.Instrument instrument) {
		this(frame, instrument, null);
	}

	public DirectRepoOrderPanel(JFrame frame, Markets.Instrument instrument, Markets.DirectRepoOrder order) {
		// The nested conditional picks the starting direction: answering an existing order starts
		// opposite to that order's direction (a BUY order gives SELL), and a new order starts as
		// BUY.
		super(frame, instrument, 0, 0, order != null ? order.getDir() == Markets.OrderDir.BUY ? Markets.OrderDir.SELL : Markets.OrderDir.BUY : Markets.OrderDir.BUY, log);
		setLayout(new MigLayout("", "0[350]10[" + REPO_WIDTH + ",grow,fill]10[5]0", "0[][475!,top]0"));
		this.order = order;
		priceCheck = false;
		// Fixed for the panel's lifetime: the market price is read once here, so later market
		// moves do not change the open price used in every calculation and in the sent order.
		openPrice = order != null ? order.getOpenPrice() : instrument.getMarketPrice();
		// Attached below only for a new order, to the rate, quantity and term spinners; the risk
		// level takes no part in the calculation, so it gets no listener.
		ChangeListener recalcAllListener = new ChangeListener() {
			@Override
			public void stateChanged(ChangeEvent e) {
				DirectRepoOrderPanel.this.recalcPositions();
			}
		};
		setBorder(BorderFactory.createLineBorder(Colors.WINDOW_BORDER, 3));
		setBackground(Colors.PANEL_BACKGROUND);
		add(createHeader((order != null ? "Удовлетворить прямую репо-заявку" : "Заявка репо (прямое)")), "north");
		// instrument info
		JPanel titlePanel = new JPanel(new MigLayout("", "35[]30[]", "5[]5"));
		titlePanel.setBackground(Colors.PANEL_BACKGROUND);
		titlePanel.add(createLabel(instrument.getSymbol(), false, 18f));
		titlePanel.add(getInstrumentTitle(), "wrap");
		add(titlePanel, "span 2");
		add(new JLabel(), "wrap");
		// columns
		JPanel left = new JPanel(new MigLayout("", "25[130!]rel[grow,fill]15", "5[]5"));
		left.setBackground(Colors.PANEL_BACKGROUND);
		add(left);
		addSeparator(left);

		left.add(createLabel("Торговый счет", true));
		left.add(getAccountBox(), "wrap para");
		left.add(createLabel("Направление", true));
		left.add(getDirectionBox(), "wrap");
		if (order != null) {
			getDirectionBox().setEnabled(false);
		}
		left.add(createLabel("Контрагент", true));
		contrAgentBox = new JComboBox();
		left.add(contrAgentBox, "wrap");
		if (order != null) {
			// When answering an order, the box holds only the originator's username and is locked.
			// If the lookup returns null, the box stays empty and editable, and agentMap is not
			// filled on this path.
			Markets.ContrAgent agent = service.getObject(Markets.ContrAgent.class, order.getFromFirmId());
			if (agent != null) {
				contrAgentBox.addItem(agent.getUsername());
				contrAgentBox.setSelectedItem(agent.getUsername());
				contrAgentBox.setEnabled(false);
			}
		} else {
			prepareContrAgentBox(contrAgentBox);
		}
		left.add(createLabel("C\u0442авка репо", true));
		left.add(getPriceSpinner(order == null), "wrap");
		if (order != null) {
			getPriceSpinner().setValue(order.getRepoTax());
			getPriceSpinner().setEnabled(false);
		} else {
			getPriceSpinner().addChangeListener(recalcAllListener);
		}
		left.add(createLabel("Количество", true));
		left.add(getQtySpinner(order == null), "wrap");
		if (order != null) {
			getQtySpinner().setValue((int) order.getQuantity());
			getQtySpinner().setEnabled(false);
		} else {
			getQtySpinner().addChangeListener(recalcAllListener);
		}
		left.add(createText("Доп. уровень риска", true));
		left.add(getRiskLevel(), "wrap");
		if (order != null) {
			getRiskLevel().setValue(order.getRiskLevel());
			getRiskLevel().setEnabled(false);
		}
		left.add(createText("Срок (дней)", true));
		left.add(getDaysToCloseSpinner(), "wrap");
		if (order != null) {
			// Converts the order's stored close date back into a day count for the term spinner;
			// see getDaysToDate for how partial days are counted.
			int days = getDaysToDate(new DateTS(order.getCloseDate()).getDate());
			getDaysToCloseSpinner().setValue(days);
			getDaysToCloseSpinner().setEnabled(false);
		} else {
			getDaysToCloseSpinner().addChangeListener(recalcAllListener);
		}

		addSeparator(left);
		left.add(getMessagePane(), "span 2");
		left.add(new JLabel(), "wrap");
		left.add(createAcceptPanel(), "wrap");

		addSeparator(left);
		left.add(createButtonPanel(), "span 2");
		left.add(new JLabel(), "wrap");

		resetAcceptText();

		// pars
		JPanel right = new JPanel(new MigLayout("", "5[140!]rel[grow,fill]", ""));
		right.setBackground(left.getBackground());

		right.add(createLabel("Цена открытия", false));
		openPriceLbl = createLabel(FormatUtil.format4(openPrice), false);
		right.add(openPriceLbl, "wrap");

		right.add(createLabel("Цена закрытия", false));
		// Shows the open price until recalcPositions or the order's own close price replaces it.
		closePriceLbl = createLabel(FormatUtil.format(openPrice), false);
		right.add(closePriceLbl, "wrap para");

		right.add(createLabel("Объем открытия", true));
		openVolumeLbl = createLabel("", true);
		right.add(openVolumeLbl, "wrap");

		right.add(createLabel("Объем закрытия", true));
		closeVolumeLbl = createLabel("", true);
		right.add(closeVolumeLbl, "wrap");

		right.add(createText("Ставка репо\n(фактическая)", false));
		realRateLabel = createLabel("", false);
		right.add(realRateLabel, "wrap");

		right.add(createLabel("Дата закрытия репо", false));
		closeDateLabel = createLabel("", false);
		right.add(closeDateLabel, "wrap");

		if (order != null) {
			// An existing order shows its own stored prices and volumes rather than recalculated
			// ones; no effective rate is derived for it, so a dash is shown.
			openPriceLbl.setText(FormatUtil.format4(order.getOpenPrice()));
			closePriceLbl.setText(FormatUtil.format(order.getClosePrice()));
			openVolumeLbl.setText(FormatUtil.format(order.getOpenVolume()));
			closeVolumeLbl.setText(FormatUtil.format(order.getCloseVolume()));
			realRateLabel.setText("-");
			DateTS dateTS = new DateTS(order.getCloseDate());
			closeDateLabel.setText(FormatUtil.format(dateTS.getDate()));
		}

		add(right, "wrap");
		setFrameBounds(625, 475);
		// Must run after all right-column labels exist. It fills closePrice and the volumes that
		// sendDirectRepoOrder reads; an existing order keeps its own values set just above.
		if (order == null) {
			recalcPositions();
		}
		resetSubmitButtonUI(initialDir);
		log.debug("Instr marketPrice: " + instrument.getMarketPrice());
		log.debug("Instr marketPrice calc: " + instrument.getMarketPriceCalc());
	}

	private void prepareContrAgentBox(JComboBox comboBox) {
		// Sorts the counterparties by username and, for each one, adds the name to the box and
		// records its id in agentMap. If two share a username, both names appear but the map keeps
		// the id of the later one. A null result leaves the box empty.
		Iterable<Markets.ContrAgent> objs = service.getAll(Markets.ContrAgent.class);
		if (objs != null) {
			Iterable<Markets.ContrAgent> agents =
					Ordering.from(new Comparator<Markets.ContrAgent>() {
						@Override
						public int compare(Markets.ContrAgent a1, Markets.ContrAgent a2) {
							return a1.getUsername().compareTo(a2.getUsername());
						}
					}).sortedCopy(objs);
			for (Markets.ContrAgent agent : agents) {
				comboBox.addItem(agent.getUsername());
				agentMap.put(agent.getUsername(), agent.getId());
			}
		}
	}

	private JSpinner getRiskLevel() {
		if (riskLevel == null) {
			// Uses double bounds and step, so the spinner value is a Double, which
			// sendDirectRepoOrder casts to directly.
			riskLevel = new JSpinner(new SpinnerNumberModel(0d, 0d, 9999999999d, 0.1d));
		}
		return riskLevel;
	}

	public JSpinner getDaysToCloseSpinner() {
		if (daysToCloseSpinner == null) {
			// Integer model limiting the term to 1 to 90 days; recalcPositions and
			// sendDirectRepoOrder cast its value to Integer.
			daysToCloseSpinner = new JSpinner(new SpinnerNumberModel(1, 1, 90, 1));
		}
		return daysToCloseSpinner;
	}

	@Override
	protected void processSubmit() {
		if (order != null) {
			satisfyDirectRepoOrder(order);
		} else {
			sendDirectRepoOrder();
		}
		if (frame != null) {
			frame.dispose();
		}
	}

	// repo
	public static final long MILIS_IN_DAY = 24 * 60 * 60 * 1000;

	/**
	 * Worked example with rate 10, 30 days, a 365-day year and open price 100: rateCoef =
	 * 10*30/36500 ≈ 0.0082192, so closePrice ≈ 100.82192, which is rounded to 100.8219 at
	 * precision 4. The effective rate is taken from the unrounded close price, so here it comes
	 * back as 10. Results go into closePrice, openVolume and closeVolume, which
	 * sendDirectRepoOrder reads.
	 */
	private void recalcPositions() {
		double rate = (Double) getPriceSpinner().getValue();
		int qty = (Integer) getQtySpinner().getValue();
		int daysToClose = (Integer) getDaysToCloseSpinner().getValue();
		// Uses 366 days when BondCalculator.isLeapYear() reports true, otherwise 365.
		int daysInYear = BondCalculator.isLeapYear() ? 366 : 365;
		// now get price prec
		final int prec = instrument.getPrecision() > 0 ? instrument.getPrecision() : 4;
		double rateCoef = rate * daysToClose / (daysInYear * 100);
		closePrice = openPrice * (1 + rateCoef);
		// get volume coeff
		double cor = instrument.getKorrSwiftQty();
		long base = instrument.getAtomQty();
		// Depending on the instrument flag, the open volume counts quantity times the two
		// instrument factors only, or also multiplies by the open price.
		if (instrument.getQtyEqVolOnPlacement()) {
			openVolume = qty * cor * base;
		} else {
			openVolume = openPrice * qty * cor * base;
		}
		// The close volume grows by the same coefficient as the price and is rounded to one
		// decimal, while the open volume is left unrounded.
		closeVolume = round(openVolume * (1 + rateCoef), 1);
		// fact rate
		double realRate = ((closePrice - openPrice) * daysInYear) / (daysToClose * openPrice) * 100;
		// process
		closePrice = round(closePrice, prec);
		closePriceLbl.setText(FormatUtil.format4(closePrice));
		openVolumeLbl.setText(FormatUtil.format(openVolume));
		closeVolumeLbl.setText(FormatUtil.format(closeVolume));
		realRateLabel.setText(FormatUtil.format4(realRate));
		// The date is the current moment plus whole days of milliseconds, not aligned to midnight,
		// so it moves with the clock.
		Date closeDate = new Date(System.currentTimeMillis() + MILIS_IN_DAY * daysToClose);
		closeDateLabel.setText(FormatUtil.format(closeDate));
		// update
		revalidate();
		repaint();
	}

	private Integer getMyFirmId() {
		Markets.UserInfo info = service.getFirst(Markets.UserInfo.class);
		return info.getFirmId();
	}

	private Integer getSelectedFirmId() {
		String agent = (String) contrAgentBox.getSelectedItem();
		// 0 when nothing is selected or the name is not in agentMap, which the server refuses as
		// a wrong firm. Only prepareContrAgentBox fills the map.
		return agentMap.getOrDefault(agent, 0);
	}

	public static int getDaysToDate(Date date) {
		// Integer division truncates toward zero, then one is added. A date 36 hours ahead gives
		// 1+1 = 2, a date 12 hours ahead gives 0+1 = 1, and a date 12 hours in the past also gives
		// 1.
		return (int) ((date.getTime() - System.currentTimeMillis()) / MILIS_IN_DAY) + 1;
	}

	/**
	 * Uses the close price and volumes last stored by recalcPositions rather than recomputing
	 * them, while the close date is worked out again from the clock at send time.
	 */
	private void sendDirectRepoOrder() {
		Markets.TradeAccount account = getSelectedAccount();
		long accId = account.getId();
		long instrId = instrument.getId();
		int fromFirmId = getMyFirmId();
		int toFirmId = getSelectedFirmId();
		int dirIdx = getDirectionBox().getSelectedIndex();
		// Index 0 of the direction box maps to BUY and any other index to SELL.
		Markets.OrderDir dir = dirIdx == 0 ? Markets.OrderDir.BUY : Markets.OrderDir.SELL;
		int qty = (Integer) getQtySpinner().getValue();
		double price = (Double) getPriceSpinner().getValue();
		double riskLevel = (Double) getRiskLevel().getValue();
		int orderRef = Strade.getRandomRef();
		int daysToClose = (Integer) getDaysToCloseSpinner().getValue();
		Date closeDate = new Date(System.currentTimeMillis() + MILIS_IN_DAY * daysToClose);
		DateTS closeDateTS = new DateTS(closeDate);
		Markets.DirectRepoOrder order = Markets.DirectRepoOrder.newBuilder()
				.setAccountId(accId)
				.setInstrId(instrId)
				.setFromFirmId(fromFirmId)
				.setToFirmId(toFirmId)
				.setDir(dir)
				.setOpenPrice(openPrice)
				.setClosePrice(closePrice)
				.setQuantity(qty)
				.setOpenVolume(openVolume)
				.setCloseVolume(closeVolume)
				.setCloseDate(closeDateTS.getInt())
				.setRepoTax(price)
				.setCoefObesp(0)
				.setRiskLevel(riskLevel)
				.build();
		log.info("Sending direct repo order:" +
				"\n\taccount id: " + accId +
				"\n\tinstrId: " + instrId +
				"\n\tprice: " + price +
				"\n\topenVolume: " + openVolume +
				"\n\tcloseVolume: " + closeVolume +
				"\n\tdir: " + dir +
				"\n\tqty (mlns): " + qty);
		// save in storage
		service.saveObject(StradeService.SENT_DIRECT_REPO_ORDERS_CACHE, orderRef, order);
		// send
		getSender().send(Markets.ClientRequestType.CREATE_DIRECT_REPO_ORDER, orderRef, order.toByteString());
	}

	/**
	 * Copies every field of the incoming order, keeping prices, volumes, quantity, close date and
	 * repo tax. It then clears the id, sets the selected account, swaps the from and to firms,
	 * points pairId at the incoming order's id and reverses the direction.
	 */
	private void satisfyDirectRepoOrder(Markets.DirectRepoOrder order) {
		Markets.TradeAccount account = getSelectedAccount();
		long accId = account.getId();
		Markets.DirectRepoOrder satOrder = order.toBuilder()
				.setId(0)
				.setAccountId(accId)
				.setFromFirmId(order.getToFirmId())
				.setToFirmId(order.getFromFirmId())
				.setPairId(order.getId())
				.setDir(order.getDir() == Markets.OrderDir.BUY ? Markets.OrderDir.SELL : Markets.OrderDir.BUY)
				.build();

		log.info("Sending direct repo satisfy order:" +
				"\n\tfirm id: " + satOrder.getToFirmId() +
				"\n\taccount id: " + satOrder.getAccountId() +
				"\n\tinstrId: " + satOrder.getInstrId() +
				"\n\tpairId: " + satOrder.getPairId() +
				"\n\topen price: " + satOrder.getOpenPrice() +
				"\n\topenVolume: " + satOrder.getOpenVolume() +
				"\n\tcloseVolume: " + satOrder.getCloseVolume() +
				"\n\tdir: " + satOrder.getDir() +
				"\n\tqty: " + satOrder.getQuantity());
		// As with a new order, the reference is drawn fresh and used both as the cache key and in
		// the request.
		int orderRef = Strade.getRandomRef();
		// save in storage
		service.saveObject(StradeService.SENT_DIRECT_REPO_ORDERS_CACHE, orderRef, satOrder);
		// send
		getSender().send(Markets.ClientRequestType.CREATE_DIRECT_REPO_ORDER, orderRef, satOrder.toByteString());
	}

	public static double round(double val, int zeros) {
		// The factor is 10 to the power of zeros, computed in int. For example, round(918.650251,
		// 4) uses 10000: 9186502.51 rounds to 9186503, giving 918.6503.
		int order = (int) Math.pow(10, zeros);
		return (double) Math.round(val * order) / order;
	}

	public static void main(String[] args) {
		// Prints the 918.6503 case traced in round.
		double val = 918.650251;
		System.out.println("round(val) = " + round(val, 4));
	}

}
