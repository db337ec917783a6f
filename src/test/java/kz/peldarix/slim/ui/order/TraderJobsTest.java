package kz.peldarix.slim.ui.order;

import static kz.peldarix.slim.StradeFixture.await;
import static kz.peldarix.slim.StradeFixture.nextDialog;
import static kz.peldarix.slim.StradeFixture.service;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.google.common.collect.Iterables;

import java.lang.reflect.Field;

import javax.swing.JComboBox;
import javax.swing.JFrame;

import kz.peldarix.slim.Strade;
import kz.peldarix.slim.StradeFixture;
import kz.peldarix.slim.items.AutoRepoOrderItem;
import kz.peldarix.slim.core.service.StradeService;
import kz.peldarix.slim.proto.Markets;
import kz.peldarix.slim.proto.Markets.AutoRepoDeal;
import kz.peldarix.slim.proto.Markets.AutoRepoInfo;
import kz.peldarix.slim.proto.Markets.AutoRepoOrder;
import kz.peldarix.slim.proto.Markets.Chart;
import kz.peldarix.slim.proto.Markets.Charts;
import kz.peldarix.slim.proto.Markets.ClientRequestType;
import kz.peldarix.slim.proto.Markets.Deal;
import kz.peldarix.slim.proto.Markets.DirectRepoDeal;
import kz.peldarix.slim.proto.Markets.DirectRepoInfo;
import kz.peldarix.slim.proto.Markets.DirectRepoOrder;
import kz.peldarix.slim.proto.Markets.Instrument;
import kz.peldarix.slim.proto.Markets.LimitOrder;
import kz.peldarix.slim.proto.Markets.OrderDir;
import kz.peldarix.slim.proto.Markets.Position;
import kz.peldarix.slim.proto.Markets.Quote;
import kz.peldarix.slim.proto.Markets.TradeAccount;
import kz.peldarix.slim.utils.Lang;

import org.junit.BeforeClass;
import org.junit.Test;

/** The trader's jobs (terminal jobs 3, 6, 7, 9, 10) and the rules they rest on, against the stand-in server. */
public class TraderJobsTest {

    @BeforeClass
    public static void logIn() throws Exception {
        StradeFixture.login("trader", "Trader1");
    }

    private static Instrument instrument(long id) {
        return service().getObject(Instrument.class, id);
    }

    private static <T extends AbstractOrder> T fill(T panel, int qty, double price) {
        panel.getQtySpinner().setValue(qty);
        panel.getPriceSpinner().setValue(price);
        return panel;
    }

    private static LimitOrder order(double price, long instrId) {
        return Iterables.find(service().getAll(LimitOrder.class), o -> o.getPrice() == price && o.getInstrId() == instrId);
    }

    @Test
    public void theLoadBringsAccountsMarketPositionsOrdersAndDeals() {
        StradeService service = service();
        assertEquals(1, service.getFirst(Markets.UserInfo.class).getFirmId());
        assertEquals(2, Iterables.size(service.getAll(TradeAccount.class)));
        assertEquals(7, Iterables.size(service.getAll(Instrument.class)));
        assertEquals(5000000, service.getObject(Position.class, 5001).getInPos());
        assertTrue(service.getObject(LimitOrder.class, 7039).getDeleted());
        assertTrue(Iterables.size(service.getAll(Deal.class)) >= 7);
        assertEquals(3, Iterables.size(service.getAll(DirectRepoOrder.class)));
    }

    @Test
    public void aSubscriptionBringsTheChartAndTheBookWithTransits() throws Exception {
        Strade.getInstance().getMessageSender().sendChartSubscription(3);
        await(() -> service().getObject(Charts.class, 3) != null);
        assertEquals(60, service().getObject(Charts.class, 3).getChartsCount());
        await(() -> Iterables.size(Iterables.filter(service().getAll(Quote.class), q -> q.getInstrId() == 3)) == 7);
    }

    @Test
    public void aStockOrderThatCrossesTradesAtTheRestingPrices() throws Exception {
        Strade.getInstance().getMessageSender().sendChartSubscription(1);
        fill(new StockOrderPanel(new JFrame(), instrument(1), 35200, 12, OrderDir.BUY), 12, 35200d).processSubmit();
        assertTrue(nextDialog().contains("KZTK"));
        await(() -> order(35200, 1).getDeleted());
        assertEquals(65, order(35200, 1).getStatus());
        await(() -> service().getObject(Position.class, 5002).getCurrPos() == 52);
        assertEquals(2, Iterables.size(Iterables.filter(service().getAll(Deal.class),
                d -> d.getSerial() == order(35200, 1).getId() && (d.getPrice() == 35100 || d.getPrice() == 35200))));
        assertEquals(35200, instrument(1).getLastDealPrice(), 0);
        await(() -> service().getObject(Chart.class, 1) != null);
        assertEquals(35200, service().getObject(Chart.class, 1).getClose(), 0);
    }

    @Test
    public void aSellThatCrossesTwoLevelsLeavesTheRestOfTheSecond() throws Exception {
        Strade.getInstance().getMessageSender().sendChartSubscription(2);
        fill(new StockOrderPanel(new JFrame(), instrument(2), 149.5, 150, OrderDir.SELL), 150, 149.5).processSubmit();
        assertTrue(nextDialog().contains("HSBK"));
        await(() -> order(149.5, 2).getDeleted());
        await(() -> Iterables.any(service().getAll(Quote.class),
                q -> q.getInstrId() == 2 && q.getPrice() == 149.5 && q.getVolumeBuy() == 150));
        assertTrue(Iterables.any(service().getAll(Deal.class), d -> d.getPrice() == 150 && d.getQuantity() == 100));
    }

    @Test
    public void theServerRefusesAnOrderWithTheRuleItBreaks() throws Exception {
        StockOrderPanel hsbk = new StockOrderPanel(new JFrame(), instrument(2), 150, 10, OrderDir.BUY);
        fill(hsbk, 90000, 150d).processSubmit();
        assertEquals(Lang.getStr("err_CashAccLimit"), nextDialog());
        hsbk.sendLimitOrder(101, 2, OrderDir.BUY, 150, 15, 2250, null);
        assertEquals(Lang.getStr("err_OrderCheckLot"), nextDialog());
        hsbk.sendLimitOrder(101, 1, OrderDir.BUY, 35000, 20000, 7e8, null);
        assertEquals(Lang.getStr("err_OrderCheckMax"), nextDialog());
        hsbk.sendLimitOrder(101, 3, OrderDir.SELL, 1500, 10, 15000, null);
        assertEquals(Lang.getStr("err_TrdAccLimit"), nextDialog());
        hsbk.sendLimitOrder(101, 1, OrderDir.BUY, 50000, 1, 50000, null);
        assertEquals(Lang.getStr("err_OrderDispLastDealPrice"), nextDialog());
        hsbk.sendLimitOrder(101, 6, OrderDir.BUY, 35500, 1, 35500, null);
        assertEquals(Lang.getStr("err_OrderWrongTrdAccID"), nextDialog());
        hsbk.sendTransit(101, 3, OrderDir.BUY, 1500, 1, 1500, null);
        assertEquals(Lang.getStr("err_WrongTransit"), nextDialog());
    }

    @Test
    public void aDeletedOrderLeavesTheBookAndIsAnswered() throws Exception {
        Strade.getInstance().getMessageSender().sendDeleteOrder(LimitOrder.newBuilder().setId(7038).setInstrId(1).build());
        assertTrue(nextDialog().contains("'KZTK'"));
        await(() -> service().getObject(LimitOrder.class, 7038).getDeleted());
        assertEquals(9, service().getObject(LimitOrder.class, 7038).getStatus());
    }

    @Test
    public void aBondOrderRestsBelowTheBestSell() throws Exception {
        fill(new BondOrderPanel(new JFrame(), instrument(4), 98.3, 10, OrderDir.BUY), 10, 98.3).processSubmit();
        assertTrue(nextDialog().contains("KZMF001"));
        await(() -> order(98.3, 4).getRemainder() == 10 && !order(98.3, 4).getDeleted());
        assertEquals(9830, order(98.3, 4).getVolume(), 0.001);
    }

    @Test
    public void aFuturesOrderConfirmsItsOwnDirectionAndTrades() throws Exception {
        FuturesOrder sell = fill(new FuturesOrder(new JFrame(), instrument(6), 35450, 1, OrderDir.SELL), 1, 35450d);
        assertTrue(sell.getMessagePane().getText().contains("продажу FKZTK"));
        sell.processSubmit();
        assertTrue(nextDialog().contains("FKZTK"));
        await(() -> service().getObject(Position.class, 5006).getCurrPos() == 1);
    }

    private static AutoRepoOrder autoRepoOrder(double rate) {
        return Iterables.find(service().getAll(AutoRepoOrder.class), o -> o.getPrice() == rate && o.getId() != 9001);
    }

    @Test
    public void anAutoRepoOrderIsPlacedAndDeleted() throws Exception {
        new AutoRepoOrderPanel(new JFrame(), instrument(7), 10, 1, OrderDir.SELL).processSubmit();
        assertTrue(nextDialog().contains("KZTK_AR7"));
        await(() -> autoRepoOrder(10) != null);
        assertTrue("the orders table offers its delete", new AutoRepoOrderItem(autoRepoOrder(10)).canDelete());
        Strade.getInstance().getMessageSender().sendDeleteAutoRepoOrder(
                AutoRepoOrder.newBuilder().setId(autoRepoOrder(10).getId()).setIdInstr(7).build());
        await(() -> autoRepoOrder(10).getDeleted());
    }

    @Test
    public void anAutoRepoOrderThatMeetsARestingOneTradesAtItsRateIntoAnObligation() throws Exception {
        new AutoRepoOrderPanel(new JFrame(), instrument(7), 9.5, 1, OrderDir.SELL).processSubmit();
        assertTrue(nextDialog().contains("KZTK_AR7"));
        await(() -> autoRepoOrder(9.5).getDeleted());
        long serial = autoRepoOrder(9.5).getSerial();
        await(() -> Iterables.any(service().getAll(AutoRepoDeal.class), d -> d.getSerial() == serial));
        AutoRepoDeal deal = Iterables.find(service().getAll(AutoRepoDeal.class), d -> d.getSerial() == serial);
        assertEquals(9.6, deal.getPrice(), 0);
        assertEquals(1129, deal.getPledgeQty());
        await(() -> Iterables.any(service().getAll(AutoRepoInfo.class), i -> i.getId() > 9203));
        AutoRepoInfo info = Iterables.find(service().getAll(AutoRepoInfo.class), i -> i.getId() > 9203);
        assertEquals(OrderDir.SELL, info.getDir());
        assertEquals(101, info.getAccountId());
        assertEquals(4, info.getKredInstr());
    }

    private static void changeStatus(String cache, ClientRequestType type, com.google.protobuf.Message current,
                                      com.google.protobuf.Message change) {
        int ref = Strade.getRandomRef();
        service().saveObject(cache, ref, current);
        Strade.getInstance().getMessageSender().send(type, ref, change.toByteString());
    }

    @Test
    public void aRepoObligationIsExecutedOnceAndThenRefused() throws Exception {
        AutoRepoInfo auto = service().getObject(AutoRepoInfo.class, 9202);
        AutoRepoInfo execute = AutoRepoInfo.newBuilder().setId(9202).setBuyStatus(1).build();
        changeStatus(StradeService.SENT_AUTO_REPO_INFOS_CACHE, ClientRequestType.CHANGE_AUTO_REPO_INFO, auto, execute);
        assertTrue(nextDialog().contains("успешно"));
        await(() -> service().getObject(AutoRepoInfo.class, 9202).getBuyStatus() == 1);
        changeStatus(StradeService.SENT_AUTO_REPO_INFOS_CACHE, ClientRequestType.CHANGE_AUTO_REPO_INFO, auto,
                AutoRepoInfo.newBuilder().setId(9202).setBuyStatus(2).build());
        assertEquals(Lang.getStr("err_RepoInfoExecuted"), nextDialog());

        DirectRepoInfo direct = service().getObject(DirectRepoInfo.class, 9502);
        changeStatus(StradeService.SENT_DIRECT_REPO_INFOS_CACHE, ClientRequestType.CHANGE_DIRECT_REPO_INFO, direct,
                DirectRepoInfo.newBuilder().setId(9502).setSellStatus(2).build());
        assertTrue(nextDialog().contains("успешно"));
        await(() -> service().getObject(DirectRepoInfo.class, 9502).getSellStatus() == 2);
        changeStatus(StradeService.SENT_DIRECT_REPO_INFOS_CACHE, ClientRequestType.CHANGE_DIRECT_REPO_INFO, direct,
                DirectRepoInfo.newBuilder().setId(9502).setBuyStatus(1).build());
        assertEquals(Lang.getStr("err_NoPermissions"), nextDialog());
    }

    @Test
    public void aDirectRepoOrderIsSatisfiedDeclinedAndPlaced() throws Exception {
        DirectRepoOrder incoming = service().getObject(DirectRepoOrder.class, 9301);
        new DirectRepoOrderPanel(new JFrame(), instrument(1), incoming).processSubmit();
        assertTrue(nextDialog().contains("KZTK"));
        await(() -> service().getObject(DirectRepoOrder.class, 9301).getStatus() == 64);
        await(() -> Iterables.any(service().getAll(DirectRepoInfo.class), i -> i.getId() > 9503 && i.getSellFirm() == 3));
        assertTrue(Iterables.any(service().getAll(DirectRepoDeal.class), d -> d.getQuantity() == 10 && d.getVolume() == 350000));

        Strade.getInstance().getMessageSender().sendDeleteDirectRepoOrder(
                DirectRepoOrder.newBuilder().setId(9302).setInstrId(4).build());
        await(() -> service().getObject(DirectRepoOrder.class, 9302).getStatus() == 512);

        DirectRepoOrderPanel panel = fill(new DirectRepoOrderPanel(new JFrame(), instrument(2)), 100, 11d);
        panel.processSubmit();
        assertEquals("the own firm comes first", Lang.getStr("err_DirQuotBadFirmID"), nextDialog());
        Field agents = DirectRepoOrderPanel.class.getDeclaredField("contrAgentBox");
        agents.setAccessible(true);
        ((JComboBox) agents.get(panel)).setSelectedIndex(1);
        panel.processSubmit();
        assertTrue(nextDialog().contains("HSBK"));
        await(() -> Iterables.any(service().getAll(DirectRepoOrder.class), o -> o.getRepoTax() == 11 && o.getFromFirmId() == 1));
    }
}
