/*
 * Builds a Swing form for entering an auto repo order, computes its opening and closing volumes,
 * and sends it to the server. The constructor first resolves the pledgeable instruments into
 * symbol-keyed maps, then lays out the form. Changing the direction clears the panel and rebuilds
 * it. Any change to price, quantity or pledge calls recalcPositions, which stores pledgeQty,
 * openVolume and closeVolume in fields. On submit, those stored fields are copied into either an
 * AutoRepoOrder or a TransitAutoRepo message, depending on the trader type.
 */
package kz.peldarix.slim.ui.order;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.BorderFactory;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import kz.peldarix.slim.Strade;
import kz.peldarix.slim.core.service.StradeService;
import kz.peldarix.slim.proto.Markets.AutoRepoOrder;
import kz.peldarix.slim.proto.Markets.ClientRequestType;
import kz.peldarix.slim.proto.Markets.Instrument;
import kz.peldarix.slim.proto.Markets.OrderDir;
import kz.peldarix.slim.proto.Markets.Pledge;
import kz.peldarix.slim.proto.Markets.TradeAccount;
import kz.peldarix.slim.proto.Markets.TransitAutoRepo;
import kz.peldarix.slim.resource.color.Colors;
import kz.peldarix.slim.ui.utils.MessageBox;
import kz.peldarix.slim.utils.FormatUtil;
import kz.peldarix.slim.utils.system.DateTS;

import net.miginfocom.swing.MigLayout;

import org.apache.log4j.Logger;

public class AutoRepoOrderPanel extends AbstractOrder {

	public static final Logger log = Logger.getLogger(StockOrderPanel.class);

	public static final int REPO_WIDTH = 275;
	/**
	 * Quantity spinner units are millions of tenge, so a quantity of 2 means 2,000,000 tenge of
	 * repo volume.
	 */
	public static final int REPO_NOMINAL_TENGE = 1000000;

	/**
	 * Created only when build runs with BUY, so it stays null until the form has been built at
	 * least once in that direction.
	 */
	private JComboBox pledgeBox;
	private Map<String, Pledge> pledgeMap = new HashMap<String, Pledge>();
	private Map<String, Instrument> pledgeInstrMap = new HashMap<String, Instrument>();
	private JLabel marketPrc, openVolumeLbl, yieldLabel, closeVolumeLbl, pledgeLbl;
	private JLabel bondClearLbl, bondNextPayLbl, yieldLbl, accIntLbl, pledgeQtyLbl;
	private JPanel pledgeInfoContainer, pledgeInfo;
	/**
	 * Direction recalcPositions last saw; comparing against it detects a switch between BUY and
	 * SELL.
	 */
	private OrderDir currDir;
	/**
	 * Whole days until the repo closes, as counted by getDaysToDate, with 0 raised to 1 in build.
	 */
	private int daysToClose;
	private Pledge pledge;
	private Instrument pledgeInstr;

	/**
	 * Last computed volumes; the send methods put these into the outgoing message without
	 * recomputing them.
	 */
	private double closeVolume, openVolume;
	private int pledgeQty;

	private List<String> pledges;

	public AutoRepoOrderPanel(JFrame frame, Instrument instrument, double price,
			int qty, OrderDir dir) {
		super(frame, instrument, price, qty, dir, log);

		// Left column is 350 px wide. The right column starts at REPO_WIDTH and grows to fill the
		// remaining width.
		setLayout(new MigLayout("", "0[350]10[" + REPO_WIDTH + ",grow,fill]10[5]0",
				"0[][475!,top]0"));

		// Seeds currDir with the constructor direction so the first recalcPositions does not see a
		// direction change.
		currDir = dir;

		priceCheck = false;

		// заполнение мап-ов
		pledges = preparePledgeMap();

		setBorder(BorderFactory.createLineBorder(Colors.WINDOW_BORDER, 3));
		setBackground(Colors.PANEL_BACKGROUND);

		// создать панель
		build(initialDir, qty);

		// событие при выборе стороны заявки
		getDirectionBox().addActionListener(new ActionListener() {

			@Override
			public void actionPerformed(ActionEvent e) {
				OrderDir dir = getDirectionBox().getSelectedIndex() == 0 ? OrderDir.BUY: OrderDir.SELL;
				// убрать все компоненты и перестроить визуальные
				AutoRepoOrderPanel.this.removeAll();
				build(dir,  (Integer) getQtySpinner().getValue());
			}
		});
	}

	/**
	 * Lays out the whole form for the given direction and attaches the spinner listeners. It ends
	 * by calling recalcPositions so the labels show computed values. It depends on pledge and
	 * pledgeInstr already being set by preparePledgeMap, because the pledge labels read them
	 * directly.
	 */
	private void build(OrderDir dir, int qty) {

		// необходимо для получения кол-ва дней до погашения
		Date repoCloseDate = new Date(instrument.getRepoCloseDate());
		daysToClose = getDaysToDate(repoCloseDate);
		// A repo closing today would otherwise accrue no interest. Forcing one day means
		// closeVolume is always above openVolume for a positive rate. Negative counts are left
		// unchanged.
		if (daysToClose == 0)
			daysToClose = 1;

		add(createHeader("Заявка репо"), "north");

		// наименование инструмента
		JPanel titlePanel = new JPanel(new MigLayout("", "35[]30[]", "5[]5"));
		titlePanel.setBackground(Colors.PANEL_BACKGROUND);
		titlePanel.add(createLabel(instrument.getSymbol(), false,
				18f));
		titlePanel.add(getInstrumentTitle(), "wrap");
		add(titlePanel, "span 2");

		add(new JLabel(), "wrap");

		// left panel starts here

		JPanel left = new JPanel(new MigLayout("", "25[130!]rel[grow,fill]15",
				"5[]5"));
		left.setBackground(Colors.PANEL_BACKGROUND);
		add(left);

		addSeparator(left);

		left.add(createLabel("Торговый счет", true));
		left.add(getAccountBox(), "wrap para");
		left.add(createLabel("Направление", true));
		left.add(getDirectionBox(), "wrap");

		// The pledge chooser appears only for BUY. For SELL the volume comes straight from the
		// nominal and needs no collateral.
		if(dir == OrderDir.BUY) {
			left.add(createLabel("Залог", true));
			
			pledgeBox = new JComboBox();
			for (String plName : pledges) {
				pledgeBox.addItem(plName);
			}
			left.add(pledgeBox, "wrap");
	
			pledgeBox.addActionListener(new ActionListener() {			
				@Override
				public void actionPerformed(ActionEvent e) {
					recalcPositions();
				}
			});
		}

		left.add(createLabel("Цена (ставка репо)", true));
		left.add(getPriceSpinner(), "wrap");

		left.add(createLabel("Кол-во (млн. тенге)", true));
		left.add(getQtySpinner(), "wrap");


		addSeparator(left);

		left.add(getMessagePane(), "span 2");
		left.add(new JLabel(), "wrap");
		left.add(createAcceptPanel(), "wrap");

		addSeparator(left);

		left.add(createButtonPanel(), "span 2");
		left.add(new JLabel(), "wrap");

		// задает начальные значения, такие как цвет надписи, кол-во и цена
		resetAcceptText();
		resetSubmitButtonUI(dir);

		// right panel starts here

		JPanel right = new JPanel(new MigLayout("", "5[140!]rel[grow,fill]", ""));
		right.setBackground(left.getBackground());

		pledgeInfoContainer = new JPanel(new MigLayout("", "0[]0", "0[]0"));
		pledgeInfoContainer.setBackground(left.getBackground());
		// The pledge details are always created, so recalcPositions can update their labels. They
		// are attached to the container only for BUY, and recalcPositions adds or removes them
		// when the direction changes.
		pledgeInfo = new JPanel(new MigLayout("", "3[140!]rel[grow,fill]0", "[]0"));
		pledgeInfo.setBackground(left.getBackground());
		
		if(dir == OrderDir.BUY) {
			pledgeInfoContainer.add(pledgeInfo);
		}
		
		right.add(pledgeInfoContainer, "wrap");
		
		pledgeInfo.add(createLabel("Интсрумент репо", true));
		pledgeLbl = createLabel(pledgeInstr.getSymbol(), false, 12f);
		pledgeInfo.add(pledgeLbl, "wrap");

		pledgeInfo.add(createText(
				"Рыночная цена\n(с дисконтом)", false));
		marketPrc = createLabel(getMarketPriceWithDiscount(pledge), false);
		pledgeInfo.add(marketPrc, "wrap");

		pledgeInfo.add(createText("Купон", false));
		yieldLabel = createLabel(FormatUtil.format(pledgeInstr.getBondCouponTax()) + "%", false);
		pledgeInfo.add(yieldLabel,
				"wrap");

		pledgeInfo.add(createText("Дата закрытия", false));
		bondClearLbl = createLabel(
				getDateTitle(pledgeInstr.getBondClearDate()), false);
		pledgeInfo.add(bondClearLbl, "wrap");

		pledgeInfo.add(createText("Очередная выплата", false));
		bondNextPayLbl = createLabel(
				getDateTitle(pledgeInstr.getBondNextPayDate()), false);
		pledgeInfo.add(bondNextPayLbl, "wrap");

		pledgeInfo.add(createText("Накопленный интерес", false));
		accIntLbl = createLabel(FormatUtil.format(pledgeInstr.getBondAccruedInterest()), false);
		pledgeInfo.add(accIntLbl,
				"wrap");
		
		pledgeInfo.add(createText("Необходимое кол-во залоговых бумаг", true));
		pledgeQtyLbl = createLabel("", false, 13f);
		pledgeInfo.add(pledgeQtyLbl, "gapy 5, wrap para");

		addSeparator(pledgeInfo);

		right.add(createLabel("Объем открытия", false));
		openVolumeLbl = createLabel(
				FormatUtil.format(qty * pledgeInstr.getMarketPrice()), false);
		right.add(openVolumeLbl, "wrap");

		right.add(createLabel("Объем закрытия", false));
		closeVolumeLbl = createLabel("", false);
		right.add(closeVolumeLbl, "wrap");
		
		right.add(createLabel("Дата закрытия репо", true));
		JLabel closeDate = createLabel(FormatUtil.format(repoCloseDate), false, 13f);
		right.add(closeDate, "wrap");

		// добавляем правую часть на общую панель
		add(right, "wrap");

		// event on price or quantity change
		getPriceSpinner().addChangeListener(new ChangeListener() {

			@Override
			public void stateChanged(ChangeEvent e) {
				recalcPositions();
			}
		});
		getQtySpinner().addChangeListener(new ChangeListener() {

			@Override
			public void stateChanged(ChangeEvent e) {
				recalcPositions();
			}
		});

		// adjust frame
		setFrameBounds(625, 475);
		// Fills pledgeQtyLbl and closeVolumeLbl, which start out empty. It also replaces pledge
		// with the item the combo box has selected.
		recalcPositions();
	}
	
	/**
	 * Builds both maps, keyed by instrument symbol, from the instrument's pledgeables and returns
	 * the symbols sorted for the combo box. A symbol that appears twice overwrites the earlier
	 * entry. If no default pledge is found, it shows an error dialog and throws
	 * IllegalStateException, which aborts the constructor.
	 */
	private List<String> preparePledgeMap() {
		List<String> pledges = new ArrayList<String>();

		// заполняем два мап-а с объектами Pledge и Instrument
		// в них ключом является Symbol (string)
		if (instrument.getPledgeablesCount() > 0) {
			for (int i = 0; i < instrument.getPledgeablesCount(); i++) {
				Pledge pledge = instrument.getPledgeables(i);
				Instrument pledgeInstr = service.getObject(Instrument.class,
						pledge.getInstrId());
				// Pledges whose instrument the service cannot resolve are skipped and never
				// offered.
				if (pledgeInstr != null) {
					pledgeMap.put(pledgeInstr.getSymbol(), pledge);
					pledgeInstrMap.put(pledgeInstr.getSymbol(), pledgeInstr);
					// запоминаем первый залоговый инструмент
					if (i == 0) {
						this.pledge = pledge;
						this.pledgeInstr = pledgeInstr;
					}
					pledges.add(pledgeInstr.getSymbol());
				}
			}
			Collections.sort(pledges);
		}

		// проверка на наличие залоговой бумаги
		if (this.pledge == null || this.pledgeInstr == null) {
			MessageBox.viewDialog(
					"Не могу найти залоговый инструмент для данного репо!",
					JOptionPane.ERROR_MESSAGE);
			throw new IllegalStateException(
					"Could not find pledge instrument for "
							+ instrument.getSymbol());

		}

		return pledges;
	}


	@Override
	protected void processSubmit() {
		// The trader type decides the message kind. It is a TransitAutoRepo for one kind of trader
		// and an AutoRepoOrder for the other.
		if(Strade.getInstance().isITrader()) {
			sendAutoRepoTransit();
		} else {
			sendAutoRepoOrder();
		}

		// The frame is closed right after sending, so the form is used for a single submission.
		if (frame != null)
			frame.dispose();
	}

	/**
	 * Recomputes the collateral quantity and both volumes from the current price, quantity,
	 * direction and pledge. It then refreshes every dependent label. The results stay in fields
	 * for the send methods.
	 */
	private void recalcPositions() {
		int dirIdx = getDirectionBox().getSelectedIndex();
		OrderDir dir = dirIdx == 0 ? OrderDir.BUY : OrderDir.SELL;
		
		// проверить смена стороны
		if (currDir != dir) {
			if(dir == OrderDir.BUY) {
				if(pledgeBox != null) {
					pledgeBox.setEnabled(true);
				}
				pledgeInfoContainer.add(pledgeInfo);
			} else {
				if(pledgeBox != null) {
					pledgeBox.setEnabled(false);
				}
				pledgeInfoContainer.removeAll();
			}
			currDir = dir;
		}
		
		double price = (Double) getPriceSpinner().getValue();
		int qty = (Integer) getQtySpinner().getValue();

		// расчитаем кол-во а также объемы:
		// closeVolume - объем закрытия репо, включая проценты
		// openVolume - объем на открытие, то есть qtyбумаг * marketPrice
		int daysInYear = 365;
		if(dir == OrderDir.BUY) {
			// Reads the selection as a symbol and switches pledge and pledgeInstr to the matching
			// map entries. The send methods use the chosen pledge from these fields.
			String selectedItem = (String) pledgeBox.getSelectedItem();
			pledge = pledgeMap.get(selectedItem);
			pledgeInstr = pledgeInstrMap.get(selectedItem);
			
			// Rounds to four decimals, matching the precision shown by getMarketPriceWithDiscount.
			double marketPrice = FormatUtil.round(pledge.getMarketPrice(), 4);
	
			// необходимое кол-во залоговых бумаг
			double requested  = qty * REPO_NOMINAL_TENGE;
			// Example: qty 1 at market price 300 gives 1,000,000 / 300 = 3333.33, which rounds to
			// 3333.
			pledgeQty = (int) Math.round(requested / marketPrice);
			
			// получаем фактический объем
			openVolume = pledgeQty * marketPrice;			
			// Rounding can land below the requested amount. In the example, 3333 × 300 = 999,900
			// is short, so one more bond is added: 3334 bonds and 1,000,200.
			if(openVolume < requested) {
				pledgeQty++;
				openVolume += marketPrice;
			}
	
			// обновляем данные о залоговом инструменте
			pledgeQtyLbl.setText(FormatUtil.format(pledgeQty));
			bondClearLbl.setText(getDateTitle(pledgeInstr.getBondClearDate()));
			bondNextPayLbl.setText(getDateTitle(pledgeInstr.getBondNextPayDate()));
			pledgeLbl.setText(pledgeInstr.getSymbol());
			marketPrc.setText(getMarketPriceWithDiscount(pledge));
			yieldLabel.setText(FormatUtil.format(pledgeInstr.getBondCouponTax()) + "%");
			accIntLbl.setText(FormatUtil.format(pledgeInstr.getBondAccruedInterest()));			
	
			// объем закрытия
			double tax = price * daysToClose / (daysInYear * 100);
			// The per-bond closing price is rounded to four decimals before multiplying. In the
			// example, 300 × 1.0019178 gives 300.5753, times 3334 is about 1,002,118.
			closeVolume = pledgeQty * FormatUtil.round(marketPrice * (1 + tax), 4);
		} else {
			// SELL takes the nominal directly, with no collateral. Qty 1 at rate 10 over 7 days
			// closes at about 1,001,917.8. pledgeQty and pledgeInstr keep whatever an earlier BUY
			// calculation or preparePledgeMap left in them.
			openVolume = qty * REPO_NOMINAL_TENGE;
			
			// объем закрытия
			double tax = price * daysToClose / (daysInYear * 100);
			closeVolume = openVolume * (1 + tax);
		}

		openVolumeLbl.setText(FormatUtil.format(openVolume));
		closeVolumeLbl.setText(FormatUtil.format(closeVolume));

		// Needed because pledgeInfo may have just been added to or removed from its container.
		revalidate();
		repaint();
	}

	/**
	 * Formats the rounded market price with the pledge's discount in parentheses, for example
	 * "918.6503 (-15%)" for a discount of 15.
	 */
	private String getMarketPriceWithDiscount(Pledge pledge) {

		return FormatUtil.format4(FormatUtil.round(pledge.getMarketPrice(), 4))+ " (-" + pledge.getDiscount() + "%)";
	}

	/**
	 * Returns the formatted date for a positive timestamp. It returns an empty string for zero or
	 * negative values, which leaves the label blank.
	 */
	public static String getDateTitle(long time) {
		if (time > 0) {
			Date date = new DateTS(time).getDate();
			int days = getDaysToDate(date) + 1;
			String daysAgoTitle = days > 0 ? "(через " + days + " дней)" : "("
					+ (-days) + " дней назад)";
			return FormatUtil.format(date);
		}

		return "";
	}

	/**
	 * Milliseconds in one day, which is 86,400,000.
	 */
	public static final long MILIS_IN_DAY = 24L * 60L * 60L * 1000L;

	/**
	 * Integer division truncates toward zero, and then 1 is added. A date 36 hours ahead gives 1 +
	 * 1 = 2. A date 12 hours past gives 0 + 1 = 1. A date 36 hours past gives -1 + 1 = 0.
	 */
	public static int getDaysToDate(Date date) {
		long timeDelta = date.getTime() - System.currentTimeMillis();
		return (int) (timeDelta / MILIS_IN_DAY) + 1;
	}

	/**
	 * Combines the form values with openVolume, closeVolume, pledgeQty and pledgeInstr from the
	 * last recalcPositions into an AutoRepoOrder. The closing price is set to the same rate as the
	 * opening price.
	 */
	private void sendAutoRepoOrder() {
		TradeAccount account = getSelectedAccount();
		long accId = account.getId();
		long instrId = instrument.getId();		
		
		// получить данные из формы
		int dirIdx = getDirectionBox().getSelectedIndex();
		OrderDir dir = dirIdx == 0 ? OrderDir.BUY : OrderDir.SELL;
		int qty = (Integer) getQtySpinner().getValue();
		double price = (Double) getPriceSpinner().getValue();

		// генерация ид заявки 
		int orderRef = Strade.getRandomRef();
		
		// дата закрытия репо		
		Date closeDate = new Date(instrument.getRepoCloseDate());
		// The close date goes into the message as the int form produced by DateTS.
		DateTS closeDateTS = new DateTS(closeDate);

		// сборка сообщения
		AutoRepoOrder order = AutoRepoOrder.newBuilder()
				// заполняем пропертис
				.setAccountId(accId).setIdInstr(instrId).setDir(dir)
				.setPrice(price)
				.setQuantity(qty)
				.setVolume(openVolume)
				// дата закрытия репо в инте
				.setCloseDate(closeDateTS.getInt())
				.setClosePrice(price)
				.setClosevol(closeVolume)
				// залоговый инструмент и его кол-во
				.setKredInstr(pledgeInstr.getId())
				.setKredCnt(pledgeQty)				
				.build();

		log.info("Sending auto repo order:\n"
				+ "\taccount id: " + accId + "\n" 
				+ "\tinstrId: " + instrId + "\n"
				+ "\tprice: " + price + "\n"
				+ "\topenVolume: " + openVolume + "\n"
				+ "\tcloseVolume: " + closeVolume + "\n"
				+ "\tdir: " + dir + "\n" 
				+ "\tqty (mlns): " + qty
				+ "\n\tpledge (mlns): " + pledgeInstr.getSymbol() 
				+ "\n\tpledgeQty: " + pledgeQty 
				+ "\n\tcloseDate: " + pledgeInstr.getBondClearDate());

		// send order to server
		service.saveObject(StradeService.SENT_AUTO_REPO_ORDERS_CACHE, orderRef, order);
		// The built message is cached under orderRef before sending, and the same orderRef is sent
		// along with the serialized bytes.
		getSender().send(ClientRequestType.CREATE_AUTO_REPO_ORDER, orderRef, order.toByteString());

	}
	
	/**
	 * Sends the same account, instrument, direction, price, quantity, volume and collateral fields
	 * as sendAutoRepoOrder, as a TransitAutoRepo. It carries no close date, close price or close
	 * volume. It uses its own cache and request type.
	 */
	private void sendAutoRepoTransit() {
		TradeAccount account = getSelectedAccount();
		long accId = account.getId();
		long instrId = instrument.getId();		
		
		// получить данные из формы
		int dirIdx = getDirectionBox().getSelectedIndex();
		OrderDir dir = dirIdx == 0 ? OrderDir.BUY : OrderDir.SELL;
		int qty = (Integer) getQtySpinner().getValue();
		double price = (Double) getPriceSpinner().getValue();

		// генерация ид заявки 
		int orderRef = Strade.getRandomRef();

		// сборка сообщения
		TransitAutoRepo transit = TransitAutoRepo.newBuilder()
				// заполняем пропертис
				.setAccountId(accId)
				.setInstrId(instrId)
				.setDirect(dir)
				.setPrice(price)
				.setQuantity(qty)
				.setVolume(openVolume)
				// залоговый инструмент и его кол-во
				.setKredInstr(pledgeInstr.getId())
				.setKredCnt(pledgeQty)				
				.build();

		log.info("Sending auto repo transit:\n"
				+ "\taccount id: " + accId + "\n" 
				+ "\tinstrId: " + instrId + "\n"
				+ "\tprice: " + price + "\n"
				+ "\topenVolume: " + openVolume + "\n"
				+ "\tcloseVolume: " + closeVolume + "\n"
				+ "\tdir: " + dir + "\n" 
				+ "\tqty (mlns): " + qty
				+ "\n\tpledge (mlns): " + pledgeInstr.getSymbol() 
				+ "\n\tpledgeQty: " + pledgeQty 
				+ "\n\tcloseDate: " + pledgeInstr.getBondClearDate());

		// send order to server
		service.saveObject(StradeService.SENT_AUTO_REPO_TRANSITS_CACHE, orderRef, transit);
		getSender().send(ClientRequestType.CREATE_AUTO_REPO_TRANSIT, orderRef, transit.toByteString());
	}
	
	/**
	 * Prints the value rounded to four decimals by FormatUtil.round.
	 */
	public static void main(String[] args) {
		double val = 918.650251;
		System.out.println("round(val) = " + FormatUtil.round(val, 4));
	}

}
