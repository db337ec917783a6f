/*
 * Stand-in for the trading server's side of one logged-in terminal: sends the user's objects and
 * answers Markets.ClientRequest frames. Part of the stand-in server in stubs/.
 *
 * After the load (the user's objects, then SYSTEM_MESSAGE STATUS 1 and the exchange's text
 * messages, one an update as the terminal reads them) it reads requests until the terminal goes,
 * and sends a HEARTBEAT every few seconds.
 * Every request is checked against the desk's state and answered with a CLIENT_ACTION_RESPONSE,
 * followed by the object updates that come of it, for this terminal and for the others concerned.
 */
package stubserver.trade;

import com.google.protobuf.ByteString;
import com.google.protobuf.Message;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import kz.peldarix.slim.proto.Markets.AutoRepoDeal;
import kz.peldarix.slim.proto.Markets.AutoRepoInfo;
import kz.peldarix.slim.proto.Markets.AutoRepoOrder;
import kz.peldarix.slim.proto.Markets.Chart;
import kz.peldarix.slim.proto.Markets.Charts;
import kz.peldarix.slim.proto.Markets.ClientRequest;
import kz.peldarix.slim.proto.Markets.ClientResponse;
import kz.peldarix.slim.proto.Markets.ContrAgent;
import kz.peldarix.slim.proto.Markets.Currency;
import kz.peldarix.slim.proto.Markets.Deal;
import kz.peldarix.slim.proto.Markets.DirectRepoDeal;
import kz.peldarix.slim.proto.Markets.DirectRepoInfo;
import kz.peldarix.slim.proto.Markets.DirectRepoOrder;
import kz.peldarix.slim.proto.Markets.InstrType;
import kz.peldarix.slim.proto.Markets.Instrument;
import kz.peldarix.slim.proto.Markets.LimitOrder;
import kz.peldarix.slim.proto.Markets.Market;
import kz.peldarix.slim.proto.Markets.MessageType;
import kz.peldarix.slim.proto.Markets.ObjectAction;
import kz.peldarix.slim.proto.Markets.ObjectType;
import kz.peldarix.slim.proto.Markets.OrderDir;
import kz.peldarix.slim.proto.Markets.Pledge;
import kz.peldarix.slim.proto.Markets.Position;
import kz.peldarix.slim.proto.Markets.Quote;
import kz.peldarix.slim.proto.Markets.Sector;
import kz.peldarix.slim.proto.Markets.StradeMessage;
import kz.peldarix.slim.proto.Markets.StradeObject;
import kz.peldarix.slim.proto.Markets.SubSector;
import kz.peldarix.slim.proto.Markets.Subscription;
import kz.peldarix.slim.proto.Markets.SystemMessage;
import kz.peldarix.slim.proto.Markets.TextMessage;
import kz.peldarix.slim.proto.Markets.TradeAccount;
import kz.peldarix.slim.proto.Markets.Transit;
import kz.peldarix.slim.proto.Markets.UserInfo;
import stubserver.trade.TradeDesk.Order;

import static stubserver.trade.TradeDesk.*;

public class TradeSession implements Runnable {

    public static final long HEARTBEAT_MILLIS = 3000;
    public static final int USER_ITRADER = 2;
    /** er_type codes, as TError names them. */
    public static final int ERR_NO_PERMISSIONS = 1000, ERR_CHANGE_WRONG_ID = 1002, ERR_DELETE_WRONG_ID = 1003,
            ERR_WRONG_TRANSIT = 1006, ERR_ORDER_CHECK_LOT = 1402, ERR_ORDER_CHECK_MAX = 1403,
            ERR_ORDER_PRICE_STEP = 1404, ERR_ORDER_DISP_LAST_DEAL_PRICE = 1406, ERR_TRD_ACC_LIMIT = 1501,
            ERR_CASH_ACC_LIMIT = 1550, ERR_ORDER_WRONG_TRD_ACC = 1700, ERR_CMD_BAD_INSTR = 2000,
            ERR_DIR_QUOT_DISABLED = 2300, ERR_REPO_INFO_REJECTED = 2400, ERR_REPO_INFO_EXECUTED = 2401,
            ERR_REPO_ORDER_PAIR_NOT_FOUND = 2500, ERR_REPO_ORDER_WRONG_PAIR = 2501, ERR_DIR_QUOT_BAD_FIRM = 7009;

    final TradeDesk desk;
    final String login;
    final int userType;
    final int firmId;
    final long sessionId;
    private final InputStream in;
    private final OutputStream out;
    final Set<Long> subscribed = ConcurrentHashMap.newKeySet();
    private volatile boolean closed;

    public TradeSession(TradeDesk desk, String login, int userType, int firmId, long sessionId,
                        InputStream in, OutputStream out) {
        this.desk = desk;
        this.login = login;
        this.userType = userType;
        this.firmId = firmId;
        this.sessionId = sessionId;
        this.in = in;
        this.out = out;
    }

    @Override
    public void run() {
        try {
            synchronized (desk) {
                desk.sessions.add(this);
                sendLoad();
            }
            Thread beat = new Thread(this::heartbeats, "heartbeat " + login);
            beat.setDaemon(true);
            beat.start();
            ClientRequest req;
            while ((req = ClientRequest.parseDelimitedFrom(in)) != null) {
                synchronized (desk) {
                    handle(req);
                }
            }
        } catch (IOException e) {
            // the terminal went away
        } finally {
            closed = true;
            desk.sessions.remove(this);
        }
    }

    private void heartbeats() {
        try {
            while (!closed) {
                sendSystem(SystemMessage.Type.HEARTBEAT, 0);
                Thread.sleep(HEARTBEAT_MILLIS);
            }
        } catch (IOException | InterruptedException e) {
            closed = true;
        }
    }

    // ---------------------------------------------------------------- sending

    private void write(MessageType type, ByteString data) throws IOException {
        StradeMessage mes = StradeMessage.newBuilder().setType(type).setTime(System.currentTimeMillis())
                .setData(data).build();
        synchronized (out) {
            mes.writeDelimitedTo(out);
            out.flush();
        }
    }

    private void sendSystem(SystemMessage.Type type, int value) throws IOException {
        write(MessageType.SYSTEM_MESSAGE, SystemMessage.newBuilder().setType(type).setValue(value).build().toByteString());
    }

    /** Sends the objects as one StradeObject; a closed terminal is left to its own thread to notice. */
    void push(ObjectType type, ObjectAction action, List<? extends Message> items) {
        if (items.isEmpty() || closed) {
            return;
        }
        StradeObject.Builder obj = StradeObject.newBuilder().setType(type).setAction(action);
        for (Message m : items) {
            obj.addData(m.toByteString());
        }
        try {
            write(MessageType.OBJECT_UPDATE, obj.build().toByteString());
        } catch (IOException e) {
            closed = true;
        }
    }

    private void answer(ClientRequest req, int error) throws IOException {
        ClientResponse.Builder res = ClientResponse.newBuilder().setType(req.getType())
                .setRefference(req.getRefference())
                .setStatus(error == 0 ? ClientResponse.Status.OK : ClientResponse.Status.ERROR);
        if (error != 0) {
            res.setErType(error);
        }
        write(MessageType.CLIENT_ACTION_RESPONSE, res.build().toByteString());
    }

    private static void pushAll(List<TradeSession> to, ObjectType type, ObjectAction action, List<? extends Message> items) {
        for (TradeSession s : to) {
            s.push(type, action, items);
        }
    }

    private void sendLoad() throws IOException {
        push(ObjectType.USER_INFO, ObjectAction.CREATE, Collections.singletonList(UserInfo.newBuilder().setFirmId(firmId).build()));
        push(ObjectType.MARKET, ObjectAction.CREATE, common(Market.class));
        push(ObjectType.SECTOR, ObjectAction.CREATE, common(Sector.class));
        push(ObjectType.SUBSECTOR, ObjectAction.CREATE, common(SubSector.class));
        push(ObjectType.CURRENCY, ObjectAction.CREATE, common(Currency.class));
        push(ObjectType.CONTR_AGENT, ObjectAction.CREATE, common(ContrAgent.class));
        List<TradeAccount> accounts = new ArrayList<TradeAccount>();
        List<Position> positions = new ArrayList<Position>();
        for (TradeAccount acc : desk.accounts.values()) {
            if (desk.owns(login, acc.getId())) {
                accounts.add(acc);
                desk.recountFree(acc.getId());
            }
        }
        push(ObjectType.TRADE_ACCOUNT, ObjectAction.CREATE, accounts);
        List<Instrument> instruments = new ArrayList<Instrument>();
        for (Instrument instr : desk.instruments.values()) {
            instruments.add(desk.withBest(instr));
        }
        push(ObjectType.INSTRUMENT, ObjectAction.CREATE, instruments);
        for (Position pos : desk.positions.values()) {
            if (mine(pos.getAccountId())) {
                positions.add(pos);
            }
        }
        push(ObjectType.POSITION, ObjectAction.CREATE, positions);
        List<Message> limitOrders = new ArrayList<Message>();
        List<Message> transits = new ArrayList<Message>();
        for (Order o : desk.orders.values()) {
            if (mine(o.accountId)) {
                (o.transit ? transits : limitOrders).add(o.toProto());
            }
        }
        push(ObjectType.LIMIT_ORDER, ObjectAction.CREATE, limitOrders);
        push(ObjectType.TRANSIT, ObjectAction.CREATE, transits);
        push(ObjectType.DEAL, ObjectAction.CREATE, mineOnly(desk.deals));
        push(ObjectType.DEALHIST, ObjectAction.CREATE, mineOnly(desk.dealHist));
        push(ObjectType.AUTO_REPO_ORDER, ObjectAction.CREATE, mineOnly(desk.autoRepoOrders.values()));
        push(ObjectType.AUTO_REPO_DEAL, ObjectAction.CREATE, mineOnly(desk.autoRepoDeals));
        List<AutoRepoInfo> autoRepoInfos = new ArrayList<AutoRepoInfo>();
        for (AutoRepoInfo info : desk.autoRepoInfos.values()) {
            if (party(info)) {
                autoRepoInfos.add(seen(info));
            }
        }
        push(ObjectType.AUTO_REPO_INFO, ObjectAction.CREATE, autoRepoInfos);
        List<DirectRepoOrder> repoOrders = new ArrayList<DirectRepoOrder>();
        for (DirectRepoOrder o : desk.directRepoOrders.values()) {
            if (o.getFromFirmId() == firmId || o.getToFirmId() == firmId) {
                repoOrders.add(seen(o));
            }
        }
        push(ObjectType.DIRECT_REPO_ORDER, ObjectAction.CREATE, repoOrders);
        push(ObjectType.DIRECT_REPO_DEAL, ObjectAction.CREATE, mineOnly(desk.directRepoDeals));
        List<DirectRepoInfo> infos = new ArrayList<DirectRepoInfo>();
        for (DirectRepoInfo info : desk.directRepoInfos.values()) {
            if (info.getBuyFirm() == firmId || info.getSellFirm() == firmId) {
                infos.add(seen(info));
            }
        }
        push(ObjectType.DIRECT_REPO_INFO, ObjectAction.CREATE, infos);
        sendSystem(SystemMessage.Type.STATUS, 1);
        for (TextMessage message : desk.messages) {
            push(ObjectType.MESSAGE, ObjectAction.CREATE, Collections.singletonList(message));
        }
    }

    private <T extends Message> List<T> common(Class<T> type) {
        List<T> list = new ArrayList<T>();
        for (Message m : desk.common) {
            if (type.isInstance(m)) {
                list.add(type.cast(m));
            }
        }
        return list;
    }

    private boolean mine(long accountId) {
        return desk.owns(login, accountId);
    }

    /** The messages whose account_id field names one of this user's accounts. */
    private <T extends Message> List<T> mineOnly(Iterable<T> items) {
        List<T> list = new ArrayList<T>();
        for (T m : items) {
            if (mine((Long) m.getField(m.getDescriptorForType().findFieldByName("account_id")))) {
                list.add(m);
            }
        }
        return list;
    }

    /** Whether one of this user's accounts is a side of the auto repo obligation: account_id names the buyer's. */
    private boolean party(AutoRepoInfo info) {
        return mine(info.getAccountId()) || mine(desk.sellAccounts.getOrDefault(info.getId(), 0L));
    }

    /** An auto repo obligation from this user's side: the seller sees its own account and direction. */
    private AutoRepoInfo seen(AutoRepoInfo info) {
        return mine(info.getAccountId()) ? info
                : info.toBuilder().setAccountId(desk.sellAccounts.get(info.getId())).setDir(OrderDir.SELL).build();
    }

    /** A direct repo order as this firm sees it: another firm's account stays hidden. */
    private DirectRepoOrder seen(DirectRepoOrder o) {
        return o.getFromFirmId() == firmId ? o : o.toBuilder().clearAccountId().build();
    }

    /** A direct repo obligation from this firm's side: its direction, and the seller's own account. */
    private DirectRepoInfo seen(DirectRepoInfo info) {
        DirectRepoInfo.Builder b = info.toBuilder().setDir(info.getSellFirm() == firmId ? OrderDir.SELL : OrderDir.BUY);
        if (info.getSellFirm() == firmId && desk.sellAccounts.containsKey(info.getId())) {
            b.setAccountId(desk.sellAccounts.get(info.getId()));
        }
        return b.build();
    }

    // ---------------------------------------------------------------- requests

    void handle(ClientRequest req) throws IOException {
        switch (req.getType()) {
            case SUBSCRIBE:
                subscribe(Subscription.parseFrom(req.getData()).getInstrId());
                break;
            case CREATE_LIMIT_ORDER: {
                LimitOrder o = LimitOrder.parseFrom(req.getData());
                createOrder(req, false, o.getAccountId(), o.getInstrId(), o.getDir(), o.getPrice(),
                        o.getQuantity(), o.getDateExpired());
                break;
            }
            case CREATE_TRANSIT: {
                Transit t = Transit.parseFrom(req.getData());
                createOrder(req, true, t.getAccountId(), t.getInstrId(), t.getDirect(), t.getPrice(),
                        t.getQuantity(), t.getDateExpired());
                break;
            }
            case DELETE_LIMIT_ORDER:
                deleteOrder(req, LimitOrder.parseFrom(req.getData()).getId(), false);
                break;
            case DELETE_TRANSIT:
                deleteOrder(req, Transit.parseFrom(req.getData()).getId(), true);
                break;
            case CREATE_AUTO_REPO_ORDER:
                createAutoRepoOrder(req, AutoRepoOrder.parseFrom(req.getData()));
                break;
            case DELETE_AUTO_REPO_ORDER:
                deleteAutoRepoOrder(req, AutoRepoOrder.parseFrom(req.getData()).getId());
                break;
            case CHANGE_AUTO_REPO_INFO:
                changeAutoRepoInfo(req, AutoRepoInfo.parseFrom(req.getData()));
                break;
            case CREATE_DIRECT_REPO_ORDER:
                createDirectRepoOrder(req, DirectRepoOrder.parseFrom(req.getData()));
                break;
            case DELETE_DIRECT_REPO_ORDER:
                deleteDirectRepoOrder(req, DirectRepoOrder.parseFrom(req.getData()).getId());
                break;
            case CHANGE_DIRECT_REPO_INFO:
                changeDirectRepoInfo(req, DirectRepoInfo.parseFrom(req.getData()));
                break;
            default:
                // heartbeat answers need nothing
                break;
        }
    }

    /** The instrument's candles and quote rows; later deals and book changes follow as they come. */
    private void subscribe(long instrId) {
        if (!desk.instruments.containsKey(instrId)) {
            return;
        }
        subscribed.add(instrId);
        List<Chart> candles = desk.charts.containsKey(instrId) ? desk.charts.get(instrId) : new ArrayList<Chart>();
        push(ObjectType.CHART, ObjectAction.CREATE,
                Collections.singletonList(Charts.newBuilder().setId(instrId).addAllCharts(candles).build()));
        push(ObjectType.QUOTE, ObjectAction.CREATE, list(desk.book(instrId).values()));
        if (desk.intraday.containsKey(instrId)) {
            push(ObjectType.CHART_INTRADAY, ObjectAction.UPDATE, Collections.singletonList(desk.intraday.get(instrId)));
        }
    }

    /** The first rule the order breaks, or 0. */
    int checkOrder(boolean transit, long accId, Instrument instr, OrderDir dir, double price, int qty) {
        if (transit && userType != USER_ITRADER) {
            return ERR_WRONG_TRANSIT;
        }
        if (instr == null || instr.getType() == InstrType.REPO_AUTO || instr.getType() == InstrType.REPO_DIRECT) {
            return ERR_CMD_BAD_INSTR;
        }
        TradeAccount acc = desk.accounts.get(accId);
        if (acc == null || !mine(accId) || (acc.getType() == ACC_TYPE_FUTURES) != isFutures(instr)) {
            return ERR_ORDER_WRONG_TRD_ACC;
        }
        long lot = instr.getLotSize() > 0 ? instr.getLotSize() : 1;
        if (qty <= 0 || qty % lot != 0 || qty < instr.getMinQty()) {
            return ERR_ORDER_CHECK_LOT;
        }
        if (instr.getMaxQty() > 0 && qty > instr.getMaxQty()) {
            return ERR_ORDER_CHECK_MAX;
        }
        if (price <= 0) {
            return ERR_ORDER_PRICE_STEP;
        }
        double last = instr.getLastDealPrice() > 0 ? instr.getLastDealPrice() : instr.getLastDayPrice();
        double disp = instr.getLastDealPriceDispPerc();
        if (last > 0 && disp > 0 && Math.abs(price - last) > last * disp / 100) {
            return ERR_ORDER_DISP_LAST_DEAL_PRICE;
        }
        double money = isFutures(instr) ? margin(instr, qty)
                : dir == OrderDir.BUY ? volume(instr, price, qty) : 0;
        if (money > desk.freePosition(accId, MONEY_NIN)) {
            return ERR_CASH_ACC_LIMIT;
        }
        if (dir == OrderDir.SELL && !isFutures(instr) && qty > desk.freePosition(accId, instr.getNin())) {
            return ERR_TRD_ACC_LIMIT;
        }
        return 0;
    }

    private void createOrder(ClientRequest req, boolean transit, long accId, long instrId, OrderDir dir,
                             double price, int qty, int expire) throws IOException {
        Instrument instr = desk.instruments.get(instrId);
        int error = checkOrder(transit, accId, instr, dir, price, qty);
        answer(req, error);
        if (error != 0) {
            return;
        }
        Order order = desk.addOrder(transit, desk.newId(), accId, instrId, dir, price, qty, qty,
                transit ? TRS_ACTIVE : OS_LIMIT, false, today(), now());
        order.dateExpired = expire;
        push(transit ? ObjectType.TRANSIT : ObjectType.LIMIT_ORDER, ObjectAction.CREATE,
                Collections.singletonList(order.toProto()));
        Set<Long> accounts = new LinkedHashSet<Long>(Collections.singleton(accId));
        for (Order rest : desk.crossing(order)) {
            if (order.remainder == 0) {
                break;
            }
            trade(order, rest, Math.min(order.remainder, rest.remainder), accounts);
        }
        if (order.remainder < qty) {
            sendOrder(order, ObjectAction.UPDATE);
            pushAll(subscribers(instrId), ObjectType.CHART_INTRADAY, ObjectAction.UPDATE,
                    Collections.singletonList(desk.intraday.get(instrId)));
        }
        bookChanged(instrId, accounts);
    }

    /** One deal between the new order and a resting one, at the resting order's price. */
    private void trade(Order order, Order rest, int qty, Set<Long> accounts) {
        double price = rest.price;
        Instrument instr = desk.instruments.get(order.instrId);
        for (Order side : Arrays.asList(order, rest)) {
            side.remainder -= qty;
            if (side.transit) {
                side.status = side.remainder == 0 ? TRS_DEAL : TRS_ACT_BAL;
            } else {
                side.status |= OS_DEAL;
                side.deleted = side.remainder == 0;
            }
            double volume = volume(instr, price, qty);
            Deal deal = Deal.newBuilder().setId(desk.newId()).setSerial(side.serial).setAccountId(side.accountId)
                    .setInstrId(side.instrId).setDirect(side.dir).setPrice(price).setQuantity(qty)
                    .setVolume(volume).setStatus(0).setDateCreated(today()).setTimeCreated(now()).build();
            desk.deals.add(deal);
            pushAll(desk.sessionsOfAccount(side.accountId), ObjectType.DEAL, ObjectAction.CREATE,
                    Collections.singletonList(deal));
            int sign = side.dir == OrderDir.BUY ? 1 : -1;
            desk.movePosition(side.accountId, instr.getNin(), sign * qty);
            if (!isFutures(instr)) {
                desk.movePosition(side.accountId, MONEY_NIN, -sign * volume);
            }
            accounts.add(side.accountId);
        }
        sendOrder(rest, ObjectAction.UPDATE);
        instr = instr.toBuilder().setLastDealPrice(price).setLastDealQty(qty).setDealCnt(instr.getDealCnt() + 1).build();
        desk.instruments.put(instr.getId(), instr);
        desk.addToCandle(instr.getId(), price, qty);
    }

    private void sendOrder(Order order, ObjectAction action) {
        pushAll(desk.sessionsOfAccount(order.accountId), order.transit ? ObjectType.TRANSIT : ObjectType.LIMIT_ORDER,
                action, Collections.singletonList(order.toProto()));
    }

    private List<TradeSession> subscribers(long instrId) {
        List<TradeSession> list = new ArrayList<TradeSession>();
        for (TradeSession s : desk.sessions) {
            if (s.subscribed.contains(instrId)) {
                list.add(s);
            }
        }
        return list;
    }

    /** After the book of an instrument changed: its quote rows, best prices and the owners' positions. */
    private void bookChanged(long instrId, Set<Long> accounts) {
        Map<Double, Quote> now = desk.book(instrId);
        Map<Double, Quote> before = desk.quotes.get(instrId);
        List<Quote> changed = new ArrayList<Quote>();
        List<Quote> gone = new ArrayList<Quote>();
        for (Quote q : now.values()) {
            if (!q.equals(before.get(q.getPrice()))) {
                changed.add(q);
            }
        }
        for (Quote q : before.values()) {
            if (!now.containsKey(q.getPrice())) {
                gone.add(q);
            }
        }
        desk.quotes.put(instrId, now);
        List<TradeSession> subscribers = subscribers(instrId);
        pushAll(subscribers, ObjectType.QUOTE, ObjectAction.UPDATE, changed);
        pushAll(subscribers, ObjectType.QUOTE, ObjectAction.DELETE, gone);
        pushAll(desk.sessions, ObjectType.INSTRUMENT, ObjectAction.UPDATE,
                Collections.singletonList(desk.withBest(desk.instruments.get(instrId))));
        for (long acc : accounts) {
            pushAll(desk.sessionsOfAccount(acc), ObjectType.POSITION, ObjectAction.UPDATE, desk.recountFree(acc));
        }
    }

    private void deleteOrder(ClientRequest req, long id, boolean transit) throws IOException {
        Order order = desk.orders.get(id);
        int error = order == null || order.transit != transit || !mine(order.accountId) || !order.active()
                ? ERR_DELETE_WRONG_ID : 0;
        answer(req, error);
        if (error != 0) {
            return;
        }
        order.deleted = true;
        if (transit) {
            order.status = order.status == TRS_ACT_BAL ? TRS_DEL_BAL_INV : TRS_DEL_INV;
            sendOrder(order, ObjectAction.DELETE);
        } else {
            order.status |= OS_USER_REMOVED;
            sendOrder(order, ObjectAction.UPDATE);
        }
        bookChanged(order.instrId, Collections.singleton(order.accountId));
    }

    // ---------------------------------------------------------------- auto repo

    /** The repo instrument's pledge entry for the pledged instrument, or null when it takes none such. */
    private static Pledge pledge(Instrument instr, long kredInstr) {
        Pledge pledge = null;
        for (Pledge p : instr.getPledgeablesList()) {
            if (p.getInstrId() == kredInstr) {
                pledge = p;
            }
        }
        return pledge;
    }

    private void createAutoRepoOrder(ClientRequest req, AutoRepoOrder o) throws IOException {
        Instrument instr = desk.instruments.get(o.getIdInstr());
        Pledge pledge = instr != null ? pledge(instr, o.getKredInstr()) : null;
        Instrument pledgeInstr = pledge != null ? desk.instruments.get(pledge.getInstrId()) : null;
        int error = 0;
        if (instr == null || instr.getType() != InstrType.REPO_AUTO || pledgeInstr == null) {
            error = ERR_CMD_BAD_INSTR;
        } else if (!desk.accounts.containsKey(o.getAccountId()) || !mine(o.getAccountId())) {
            error = ERR_ORDER_WRONG_TRD_ACC;
        } else if (o.getQuantity() <= 0 || (o.getDir() == OrderDir.BUY && o.getKredCnt() <= 0)) {
            error = ERR_ORDER_CHECK_LOT;
        } else if (o.getDir() == OrderDir.BUY && o.getKredCnt() > desk.freePosition(o.getAccountId(), pledgeInstr.getNin())) {
            error = ERR_TRD_ACC_LIMIT;
        } else if (o.getDir() == OrderDir.SELL && o.getVolume() > desk.freePosition(o.getAccountId(), MONEY_NIN)) {
            error = ERR_CASH_ACC_LIMIT;
        }
        answer(req, error);
        if (error != 0) {
            return;
        }
        long id = desk.newId();
        AutoRepoOrder order = o.toBuilder().setId(id).setSerial(id).setStatus(0).setDeleted(false)
                .setRemainder(o.getQuantity()).setDateCreated(today()).setTimeCreated(now()).build();
        desk.autoRepoOrders.put(id, order);
        pushAll(desk.sessionsOf(login), ObjectType.AUTO_REPO_ORDER, ObjectAction.CREATE, Collections.singletonList(order));
        for (AutoRepoOrder rest : desk.crossing(order)) {
            if (order.getRemainder() == 0) {
                break;
            }
            order = tradeAutoRepo(order, rest);
        }
    }

    /**
     * One auto repo deal between the new order and a resting one, at the resting order's rate, close
     * date and volumes for the quantity traded; the buyer's order names the pledge. Both orders,
     * each side's deal and the obligation go to their owners. Returns the new order as it now is.
     */
    private AutoRepoOrder tradeAutoRepo(AutoRepoOrder order, AutoRepoOrder rest) {
        int qty = Math.min(order.getRemainder(), rest.getRemainder());
        AutoRepoOrder buy = order.getDir() == OrderDir.BUY ? order : rest;
        long sellAccount = (buy == order ? rest : order).getAccountId();
        Pledge pledge = pledge(desk.instruments.get(rest.getIdInstr()), buy.getKredInstr());
        double pledgePrice = pledge != null ? pledge.getMarketPrice() : 0;
        int pledgeQty = (int) Math.round((double) buy.getKredCnt() * qty / buy.getQuantity());
        double volume = rest.getVolume() * qty / rest.getQuantity();
        double closeVolume = rest.getClosevol() * qty / rest.getQuantity();
        AutoRepoOrder current = order;
        for (AutoRepoOrder side : Arrays.asList(order, rest)) {
            AutoRepoOrder traded = side.toBuilder().setRemainder(side.getRemainder() - qty)
                    .setStatus(side.getStatus() | OS_DEAL).setDeleted(side.getRemainder() == qty).build();
            desk.autoRepoOrders.put(traded.getId(), traded);
            current = side == order ? traded : current;
            AutoRepoDeal deal = AutoRepoDeal.newBuilder().setId(desk.newId()).setSerial(side.getSerial())
                    .setAccountId(side.getAccountId()).setInstrId(side.getIdInstr()).setDirect(side.getDir())
                    .setPrice(rest.getPrice()).setQuantity(qty).setVolume(volume).setCloseVolume(closeVolume)
                    .setCloseDate(rest.getCloseDate()).setPledgeInstr(buy.getKredInstr()).setPledgePrice(pledgePrice)
                    .setPledgeQty(pledgeQty).setStatus(0).setDateCreated(today()).setTimeCreated(now()).build();
            desk.autoRepoDeals.add(deal);
            List<TradeSession> owners = desk.sessionsOfAccount(side.getAccountId());
            pushAll(owners, ObjectType.AUTO_REPO_ORDER, ObjectAction.UPDATE, Collections.singletonList(traded));
            pushAll(owners, ObjectType.AUTO_REPO_DEAL, ObjectAction.CREATE, Collections.singletonList(deal));
        }
        AutoRepoInfo info = AutoRepoInfo.newBuilder().setId(desk.newId()).setAccountId(buy.getAccountId())
                .setInstrId(rest.getIdInstr()).setDir(OrderDir.BUY).setPrice(rest.getPrice()).setQuantity(qty)
                .setOpenVolume(volume).setCloseVolume(closeVolume).setOpenDate(today()).setCloseDate(rest.getCloseDate())
                .setKredInstr(buy.getKredInstr()).setKredPrice(pledgePrice).setKredCnt(pledgeQty)
                .setBuyStatus(RS_WAITING).setSellStatus(RS_WAITING).build();
        desk.autoRepoInfos.put(info.getId(), info);
        desk.sellAccounts.put(info.getId(), sellAccount);
        sendAutoRepoInfo(info);
        return current;
    }

    private void sendAutoRepoInfo(AutoRepoInfo info) {
        for (TradeSession s : desk.sessions) {
            if (s.party(info)) {
                s.push(ObjectType.AUTO_REPO_INFO, ObjectAction.UPDATE, Collections.singletonList(s.seen(info)));
            }
        }
    }

    private void deleteAutoRepoOrder(ClientRequest req, long id) throws IOException {
        AutoRepoOrder order = desk.autoRepoOrders.get(id);
        int error = order == null || !mine(order.getAccountId()) || order.getDeleted() ? ERR_DELETE_WRONG_ID : 0;
        answer(req, error);
        if (error != 0) {
            return;
        }
        order = order.toBuilder().setDeleted(true).setStatus(order.getStatus() | OS_USER_REMOVED).build();
        desk.autoRepoOrders.put(id, order);
        pushAll(desk.sessionsOf(login), ObjectType.AUTO_REPO_ORDER, ObjectAction.UPDATE, Collections.singletonList(order));
    }

    /** The error for changing a side whose status is already final, or 0. */
    static int checkRepoStatus(int current) {
        return current == RS_EXECUTED ? ERR_REPO_INFO_EXECUTED : current == RS_REJECTED ? ERR_REPO_INFO_REJECTED : 0;
    }

    private void changeAutoRepoInfo(ClientRequest req, AutoRepoInfo change) throws IOException {
        AutoRepoInfo info = desk.autoRepoInfos.get(change.getId());
        int error = info == null || !party(info) ? ERR_CHANGE_WRONG_ID
                : checkRepoStatus(change.hasBuyStatus() ? info.getBuyStatus() : info.getSellStatus());
        answer(req, error);
        if (error != 0) {
            return;
        }
        AutoRepoInfo.Builder b = info.toBuilder();
        if (change.hasBuyStatus()) {
            b.setBuyStatus(change.getBuyStatus());
        } else {
            b.setSellStatus(change.getSellStatus());
        }
        info = b.build();
        desk.autoRepoInfos.put(info.getId(), info);
        sendAutoRepoInfo(info);
    }

    // ---------------------------------------------------------------- direct repo

    private void createDirectRepoOrder(ClientRequest req, DirectRepoOrder o) throws IOException {
        Instrument instr = desk.instruments.get(o.getInstrId());
        DirectRepoOrder pair = o.getPairId() != 0 ? desk.directRepoOrders.get(o.getPairId()) : null;
        int error = 0;
        if (instr == null) {
            error = ERR_CMD_BAD_INSTR;
        } else if (!instr.getDirectRepoEnabled()) {
            error = ERR_DIR_QUOT_DISABLED;
        } else if (!desk.accounts.containsKey(o.getAccountId()) || !mine(o.getAccountId())) {
            error = ERR_ORDER_WRONG_TRD_ACC;
        } else if (o.getPairId() == 0 && (o.getToFirmId() == firmId || !isAgent(o.getToFirmId()))) {
            error = ERR_DIR_QUOT_BAD_FIRM;
        } else if (o.getPairId() != 0 && (pair == null || pair.getToFirmId() != firmId || pair.getStatus() != 0)) {
            error = ERR_REPO_ORDER_PAIR_NOT_FOUND;
        } else if (pair != null && (pair.getDir() == o.getDir() || pair.getInstrId() != o.getInstrId()
                || pair.getQuantity() != o.getQuantity())) {
            error = ERR_REPO_ORDER_WRONG_PAIR;
        } else if (o.getQuantity() <= 0) {
            error = ERR_ORDER_CHECK_LOT;
        }
        answer(req, error);
        if (error != 0) {
            return;
        }
        long id = desk.newId();
        DirectRepoOrder order = o.toBuilder().setId(id).setSerial(id).setFromFirmId(firmId)
                .setToFirmId(pair != null ? pair.getFromFirmId() : o.getToFirmId())
                .setStatus(pair != null ? OS_DEAL : 0).setDateCreated(today()).setTimeCreated(now()).build();
        desk.directRepoOrders.put(id, order);
        sendDirectRepoOrder(order);
        if (pair == null) {
            return;
        }
        pair = pair.toBuilder().setStatus(OS_DEAL).build();
        desk.directRepoOrders.put(pair.getId(), pair);
        sendDirectRepoOrder(pair);
        DirectRepoOrder buy = order.getDir() == OrderDir.BUY ? order : pair;
        DirectRepoOrder sell = buy == order ? pair : order;
        for (DirectRepoOrder side : Arrays.asList(order, pair)) {
            DirectRepoDeal deal = DirectRepoDeal.newBuilder().setId(desk.newId()).setSerial(side.getSerial())
                    .setAccountId(side.getAccountId()).setInstrId(pair.getInstrId()).setDirect(side.getDir())
                    .setPrice(pair.getOpenPrice()).setQuantity(pair.getQuantity()).setVolume(pair.getOpenVolume())
                    .setCloseDate(pair.getCloseDate()).setCloseVolume(pair.getCloseVolume()).setStatus(0)
                    .setDate(today()).setTime(now()).build();
            desk.directRepoDeals.add(deal);
            pushAll(desk.sessionsOfAccount(side.getAccountId()), ObjectType.DIRECT_REPO_DEAL, ObjectAction.CREATE,
                    Collections.singletonList(deal));
        }
        DirectRepoInfo info = DirectRepoInfo.newBuilder().setId(desk.newId()).setAccountId(buy.getAccountId())
                .setInstrId(pair.getInstrId()).setBuyFirm(buy.getFromFirmId()).setSellFirm(sell.getFromFirmId())
                .setBuyStatus(RS_WAITING).setSellStatus(RS_WAITING)
                .setOpenDate(today()).setOpenTime(now()).setOpenPrice(pair.getOpenPrice())
                .setOpenVolume(pair.getOpenVolume()).setClosePrice(pair.getClosePrice())
                .setCloseVolume(pair.getCloseVolume()).setCloseDate(pair.getCloseDate()).build();
        desk.directRepoInfos.put(info.getId(), info);
        desk.sellAccounts.put(info.getId(), sell.getAccountId());
        sendDirectRepoInfo(info);
    }

    private boolean isAgent(int firm) {
        for (ContrAgent agent : common(ContrAgent.class)) {
            if (agent.getId() == firm) {
                return true;
            }
        }
        return false;
    }

    private void sendDirectRepoOrder(DirectRepoOrder order) {
        for (TradeSession s : desk.sessionsOfFirms(order.getFromFirmId(), order.getToFirmId())) {
            s.push(ObjectType.DIRECT_REPO_ORDER, ObjectAction.UPDATE, Collections.singletonList(s.seen(order)));
        }
    }

    private void sendDirectRepoInfo(DirectRepoInfo info) {
        for (TradeSession s : desk.sessionsOfFirms(info.getBuyFirm(), info.getSellFirm())) {
            s.push(ObjectType.DIRECT_REPO_INFO, ObjectAction.UPDATE, Collections.singletonList(s.seen(info)));
        }
    }

    /** The own firm deletes its order; the firm it was sent to declines it. */
    private void deleteDirectRepoOrder(ClientRequest req, long id) throws IOException {
        DirectRepoOrder order = desk.directRepoOrders.get(id);
        int error = order == null || order.getStatus() != 0
                || (order.getFromFirmId() != firmId && order.getToFirmId() != firmId) ? ERR_DELETE_WRONG_ID : 0;
        answer(req, error);
        if (error != 0) {
            return;
        }
        order = order.toBuilder().setStatus(order.getFromFirmId() == firmId ? OS_USER_REMOVED : OS_REJECTED_CONF).build();
        desk.directRepoOrders.put(id, order);
        sendDirectRepoOrder(order);
    }

    private void changeDirectRepoInfo(ClientRequest req, DirectRepoInfo change) throws IOException {
        DirectRepoInfo info = desk.directRepoInfos.get(change.getId());
        int error;
        if (info == null || (info.getBuyFirm() != firmId && info.getSellFirm() != firmId)) {
            error = ERR_CHANGE_WRONG_ID;
        } else if (change.hasBuyStatus() ? info.getBuyFirm() != firmId : info.getSellFirm() != firmId) {
            error = ERR_NO_PERMISSIONS;
        } else {
            error = checkRepoStatus(change.hasBuyStatus() ? info.getBuyStatus() : info.getSellStatus());
        }
        answer(req, error);
        if (error != 0) {
            return;
        }
        DirectRepoInfo.Builder b = info.toBuilder();
        if (change.hasBuyStatus()) {
            b.setBuyStatus(change.getBuyStatus());
        } else {
            b.setSellStatus(change.getSellStatus());
        }
        info = b.build();
        desk.directRepoInfos.put(info.getId(), info);
        sendDirectRepoInfo(info);
    }
}
