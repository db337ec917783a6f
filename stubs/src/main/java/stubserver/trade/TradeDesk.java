/*
 * Stand-in for the trading server's market state (instruments, accounts, orders, deals, repo),
 * loaded from the data files in stubs/data. Part of the stand-in server that replaces the real
 * trading and certificate server, which can't be had.
 *
 * stubs/data/market.txt holds one object a line: its Markets.ObjectType name, then the message in
 * protobuf text format (TRADE_ACCOUNT lines put the owner's login between the two). A date written
 * @D+n or @D-n is today plus or minus n days packed as (year<<16)|(month<<8)|day, and @MS+n the
 * same day in milliseconds. All state is kept in memory and every answer is computed from it.
 */
package stubserver.trade;

import com.google.protobuf.Message;
import com.google.protobuf.TextFormat;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.LocalDate;
import java.time.LocalTime;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kz.peldarix.slim.proto.Markets.AutoRepoDeal;
import kz.peldarix.slim.proto.Markets.AutoRepoInfo;
import kz.peldarix.slim.proto.Markets.AutoRepoOrder;
import kz.peldarix.slim.proto.Markets.Chart;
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
import kz.peldarix.slim.proto.Markets.ObjectType;
import kz.peldarix.slim.proto.Markets.OrderDir;
import kz.peldarix.slim.proto.Markets.Position;
import kz.peldarix.slim.proto.Markets.Quote;
import kz.peldarix.slim.proto.Markets.Sector;
import kz.peldarix.slim.proto.Markets.SubSector;
import kz.peldarix.slim.proto.Markets.TextMessage;
import kz.peldarix.slim.proto.Markets.TradeAccount;
import kz.peldarix.slim.proto.Markets.Transit;

/**
 * Keeps the parsed market state in maps keyed by object id, with limit orders and transits both
 * held as Order rows; load fills them line by line, then stores each instrument's current book in
 * quotes. Free money or securities are the current position less what active orders block: buy
 * volumes or futures margin count against the money line, and sell remainders against the security
 * line. Crossing lists opposite active orders with the best price first, then the lowest id. Book
 * sums remainders at each price under a quote id that stays fixed for each instrument and price.
 */
public class TradeDesk {

    public static final String MONEY_NIN = "KZT";
    public static final int ACC_TYPE_FUTURES = 2;
    /** Order status bits and transit statuses, as the terminal's items read them. */
    public static final int OS_LIMIT = 1, OS_USER_REMOVED = 8, OS_DEAL = 64, OS_REJECTED_CONF = 512;
    public static final int TRS_ACTIVE = 1, TRS_ACT_BAL = 2, TRS_DEAL = 3, TRS_DEL_INV = 6, TRS_DEL_BAL_INV = 8;
    public static final int RS_WAITING = 0, RS_EXECUTED = 1, RS_REJECTED = 2;

    private static final Pattern DATE_TOKEN = Pattern.compile("@(D|MS)([+-]\\d+)");

    final Map<Long, Instrument> instruments = new LinkedHashMap<Long, Instrument>();
    final List<Message> common = new ArrayList<Message>();
    final Map<Long, TradeAccount> accounts = new LinkedHashMap<Long, TradeAccount>();
    final Map<Long, String> accountOwner = new HashMap<Long, String>();
    final Map<Long, Position> positions = new LinkedHashMap<Long, Position>();
    final Map<Long, Order> orders = new LinkedHashMap<Long, Order>();
    final List<Deal> deals = new ArrayList<Deal>();
    final List<Deal> dealHist = new ArrayList<Deal>();
    final Map<Long, AutoRepoOrder> autoRepoOrders = new LinkedHashMap<Long, AutoRepoOrder>();
    final List<AutoRepoDeal> autoRepoDeals = new ArrayList<AutoRepoDeal>();
    final Map<Long, AutoRepoInfo> autoRepoInfos = new LinkedHashMap<Long, AutoRepoInfo>();
    final Map<Long, DirectRepoOrder> directRepoOrders = new LinkedHashMap<Long, DirectRepoOrder>();
    final List<DirectRepoDeal> directRepoDeals = new ArrayList<DirectRepoDeal>();
    final Map<Long, DirectRepoInfo> directRepoInfos = new LinkedHashMap<Long, DirectRepoInfo>();
    /** The seller's account of each repo obligation made here; account_id names the buyer's. */
    final Map<Long, Long> sellAccounts = new HashMap<Long, Long>();
    final List<TextMessage> messages = new ArrayList<TextMessage>();
    final Map<Long, List<Chart>> charts = new HashMap<Long, List<Chart>>();
    /** Today's candle of each instrument that traded since the server started. */
    final Map<Long, Chart> intraday = new HashMap<Long, Chart>();
    /** Quote rows last sent for each instrument, by price, and the id each price level keeps. */
    final Map<Long, Map<Double, Quote>> quotes = new HashMap<Long, Map<Double, Quote>>();
    private final Set<Long> moved = new HashSet<Long>();
    private final Map<String, Long> quoteIds = new HashMap<String, Long>();
    final List<TradeSession> sessions = new CopyOnWriteArrayList<TradeSession>();
    private long nextId = 100000;

    /** One resting or finished order of the book: a limit order or an ITrader's transit. */
    static class Order {
        boolean transit;
        long id, serial, accountId, instrId;
        OrderDir dir;
        double price, volume;
        int quantity, remainder, status, dateCreated, timeCreated, dateExpired;
        boolean deleted;

        boolean active() {
            return !deleted && remainder > 0;
        }

        Message toProto() {
            if (transit) {
                return Transit.newBuilder().setId(id).setSerial(serial).setOrderSerial(serial)
                        .setAccountId(accountId).setInstrId(instrId).setDirect(dir).setPrice(price)
                        .setVolume(volume).setQuantity(quantity).setRemainder(remainder).setStatus(status)
                        .setDateCreated(dateCreated).setTimeCreated(timeCreated).setDateExpired(dateExpired).build();
            }
            return LimitOrder.newBuilder().setId(id).setSerial(serial).setAccountId(accountId)
                    .setInstrId(instrId).setDir(dir).setPrice(price).setVolume(volume).setQuantity(quantity)
                    .setRemainder(remainder).setStatus(status).setDeleted(deleted)
                    .setDateCreated(dateCreated).setTimeCreated(timeCreated).setDateExpired(dateExpired).build();
        }
    }

    public static TradeDesk load(File dataDir) throws IOException {
        TradeDesk desk = new TradeDesk();
        List<String> lines = Files.readAllLines(new File(dataDir, "market.txt").toPath(), StandardCharsets.UTF_8);
        for (String line : lines) {
            line = line.trim();
            if (line.length() > 0 && !line.startsWith("#")) {
                String[] parts = line.split("\\s+", 2);
                desk.add(ObjectType.valueOf(parts[0]), parts.length > 1 ? expandDates(parts[1]) : "");
            }
        }
        for (long instrId : desk.instruments.keySet()) {
            desk.quotes.put(instrId, desk.book(instrId));
        }
        return desk;
    }

    private void add(ObjectType type, String text) throws TextFormat.ParseException {
        switch (type) {
            case INSTRUMENT: {
                Instrument instr = parse(text, Instrument.newBuilder());
                instruments.put(instr.getId(), instr);
                break;
            }
            case MARKET: common.add(parse(text, Market.newBuilder())); break;
            case SECTOR: common.add(parse(text, Sector.newBuilder())); break;
            case SUBSECTOR: common.add(parse(text, SubSector.newBuilder())); break;
            case CURRENCY: common.add(parse(text, Currency.newBuilder())); break;
            case CONTR_AGENT: common.add(parse(text, ContrAgent.newBuilder())); break;
            case TRADE_ACCOUNT: {
                String[] parts = text.split("\\s+", 2);
                TradeAccount acc = parse(parts[1], TradeAccount.newBuilder());
                accounts.put(acc.getId(), acc);
                accountOwner.put(acc.getId(), parts[0]);
                break;
            }
            case POSITION: {
                Position pos = parse(text, Position.newBuilder());
                positions.put(pos.getId(), pos);
                break;
            }
            case LIMIT_ORDER: {
                LimitOrder o = parse(text, LimitOrder.newBuilder());
                addOrder(false, o.getId(), o.getAccountId(), o.getInstrId(), o.getDir(), o.getPrice(),
                        o.getQuantity(), o.getRemainder(), o.getStatus(), o.getDeleted(), o.getDateCreated(), o.getTimeCreated());
                break;
            }
            case TRANSIT: {
                Transit t = parse(text, Transit.newBuilder());
                boolean over = t.getStatus() != TRS_ACTIVE && t.getStatus() != TRS_ACT_BAL;
                addOrder(true, t.getId(), t.getAccountId(), t.getInstrId(), t.getDirect(), t.getPrice(),
                        t.getQuantity(), t.getRemainder(), t.getStatus(), over, t.getDateCreated(), t.getTimeCreated());
                break;
            }
            case DEAL: deals.add(parse(text, Deal.newBuilder())); break;
            case DEALHIST: dealHist.add(parse(text, Deal.newBuilder())); break;
            case AUTO_REPO_ORDER: {
                AutoRepoOrder o = parse(text, AutoRepoOrder.newBuilder());
                autoRepoOrders.put(o.getId(), o);
                break;
            }
            case AUTO_REPO_DEAL: autoRepoDeals.add(parse(text, AutoRepoDeal.newBuilder())); break;
            case AUTO_REPO_INFO: {
                AutoRepoInfo info = parse(text, AutoRepoInfo.newBuilder());
                autoRepoInfos.put(info.getId(), info);
                break;
            }
            case DIRECT_REPO_ORDER: {
                DirectRepoOrder o = parse(text, DirectRepoOrder.newBuilder());
                directRepoOrders.put(o.getId(), o);
                break;
            }
            case DIRECT_REPO_DEAL: directRepoDeals.add(parse(text, DirectRepoDeal.newBuilder())); break;
            case DIRECT_REPO_INFO: {
                DirectRepoInfo info = parse(text, DirectRepoInfo.newBuilder());
                directRepoInfos.put(info.getId(), info);
                break;
            }
            case MESSAGE: messages.add(parse(text, TextMessage.newBuilder())); break;
            case CHART: {
                Chart candle = parse(text, Chart.newBuilder());
                List<Chart> list = charts.get(candle.getInstrId());
                if (list == null) {
                    list = new ArrayList<Chart>();
                    charts.put(candle.getInstrId(), list);
                }
                list.add(candle);
                break;
            }
            default:
                throw new IllegalArgumentException("No data lines of type " + type);
        }
    }

    @SuppressWarnings("unchecked")
    private static <T extends Message> T parse(String text, Message.Builder builder) throws TextFormat.ParseException {
        TextFormat.merge(text, builder);
        return (T) builder.build();
    }

    Order addOrder(boolean transit, long id, long accountId, long instrId, OrderDir dir, double price,
                   int quantity, int remainder, int status, boolean deleted, int date, int time) {
        Order o = new Order();
        o.transit = transit;
        o.id = id;
        o.serial = id;
        o.accountId = accountId;
        o.instrId = instrId;
        o.dir = dir;
        o.price = price;
        o.quantity = quantity;
        o.remainder = remainder;
        o.status = status;
        o.deleted = deleted;
        o.dateCreated = date;
        o.timeCreated = time;
        o.volume = volume(instruments.get(instrId), price, quantity);
        orders.put(id, o);
        return o;
    }

    static String expandDates(String text) {
        Matcher m = DATE_TOKEN.matcher(text);
        StringBuffer sb = new StringBuffer();
        while (m.find()) {
            LocalDate day = LocalDate.now().plusDays(Long.parseLong(m.group(2)));
            long value = m.group(1).equals("D") ? packDate(day)
                    : day.atStartOfDay(ZoneId.systemDefault()).toInstant().toEpochMilli();
            m.appendReplacement(sb, Long.toString(value));
        }
        m.appendTail(sb);
        return sb.toString();
    }

    static int packDate(LocalDate day) {
        return (day.getYear() << 16) | (day.getMonthValue() << 8) | day.getDayOfMonth();
    }

    static int today() {
        return packDate(LocalDate.now());
    }

    static int now() {
        LocalTime t = LocalTime.now();
        return (t.getHour() << 16) | (t.getMinute() << 8) | t.getSecond();
    }

    synchronized long newId() {
        return nextId++;
    }

    /** Volume as the order forms count it: quantity x quantity coefficient x price x price coefficient. */
    static double volume(Instrument instr, double price, long qty) {
        if (instr == null) {
            return 0;
        }
        double qtyCor = instr.getKorrSwiftQty() != 0 ? instr.getKorrSwiftQty() : 1;
        double prcCor = instr.getKorrSwiftPrc() != 0 ? instr.getKorrSwiftPrc() : 1;
        return qty * qtyCor * price * prcCor;
    }

    /** A futures order's margin as the futures form counts it: settlement price x atom x first margin % per contract. */
    static double margin(Instrument instr, long qty) {
        return qty * instr.getFutSettlePrice() * instr.getAtomQty() * instr.getFutFirstMargin() / 100;
    }

    static boolean isFutures(Instrument instr) {
        return instr.getType() == InstrType.FUTURES;
    }

    // ---------------------------------------------------------------- positions

    Position findPosition(long accountId, String nin) {
        for (Position p : positions.values()) {
            if (p.getAccountId() == accountId && p.getInstrNin().equals(nin)) {
                return p;
            }
        }
        return null;
    }

    /** Money or securities free for a new order: the current position less what active orders hold. */
    double freePosition(long accountId, String nin) {
        Position pos = findPosition(accountId, nin);
        return (pos != null ? pos.getCurrPos() : 0) - blocked(accountId, nin);
    }

    private double blocked(long accountId, String nin) {
        double sum = 0;
        for (Order o : orders.values()) {
            if (o.accountId == accountId && o.active()) {
                Instrument instr = instruments.get(o.instrId);
                if (MONEY_NIN.equals(nin)) {
                    if (isFutures(instr)) {
                        sum += margin(instr, o.remainder);
                    } else if (o.dir == OrderDir.BUY) {
                        sum += volume(instr, o.price, o.remainder);
                    }
                } else if (o.dir == OrderDir.SELL && !isFutures(instr) && instr.getNin().equals(nin)) {
                    sum += o.remainder;
                }
            }
        }
        return sum;
    }

    /** Adds to the current position; recountFree then reports it. */
    void movePosition(long accountId, String nin, double delta) {
        Position pos = findPosition(accountId, nin);
        if (pos == null) {
            pos = Position.newBuilder().setId(newId()).setAccountId(accountId).setInstrNin(nin).build();
        }
        positions.put(pos.getId(), pos.toBuilder().setCurrPos(pos.getCurrPos() + delta).build());
        moved.add(pos.getId());
    }

    /** Positions of the account that moved or whose free part changed, with the new values. */
    List<Position> recountFree(long accountId) {
        List<Position> changed = new ArrayList<Position>();
        for (Position pos : new ArrayList<Position>(positions.values())) {
            if (pos.getAccountId() == accountId) {
                double rest = pos.getCurrPos() - blocked(accountId, pos.getInstrNin());
                if (moved.remove(pos.getId()) | !pos.hasRestPos() | pos.getRestPos() != rest) {
                    pos = pos.toBuilder().setRestPos(rest).build();
                    positions.put(pos.getId(), pos);
                    changed.add(pos);
                }
            }
        }
        return changed;
    }

    // ---------------------------------------------------------------- order book

    /** Opposite active orders that the order crosses, best price first, then oldest first. */
    List<Order> crossing(Order order) {
        List<Order> list = new ArrayList<Order>();
        for (Order o : orders.values()) {
            if (o.active() && o.instrId == order.instrId && o.dir != order.dir && o != order
                    && (order.dir == OrderDir.BUY ? o.price <= order.price : o.price >= order.price)) {
                list.add(o);
            }
        }
        list.sort((a, b) -> a.price != b.price
                ? (order.dir == OrderDir.BUY ? Double.compare(a.price, b.price) : Double.compare(b.price, a.price))
                : Long.compare(a.id, b.id));
        return list;
    }

    /** Opposite active auto repo orders that the order crosses, best rate first, then oldest first. */
    List<AutoRepoOrder> crossing(AutoRepoOrder order) {
        boolean buy = order.getDir() == OrderDir.BUY;
        List<AutoRepoOrder> list = new ArrayList<AutoRepoOrder>();
        for (AutoRepoOrder o : autoRepoOrders.values()) {
            if (!o.getDeleted() && o.getRemainder() > 0 && o.getIdInstr() == order.getIdInstr() && o.getDir() != order.getDir()
                    && (buy ? o.getPrice() <= order.getPrice() : o.getPrice() >= order.getPrice())) {
                list.add(o);
            }
        }
        list.sort(Comparator.comparingDouble((AutoRepoOrder o) -> buy ? o.getPrice() : -o.getPrice())
                .thenComparingLong(AutoRepoOrder::getId));
        return list;
    }

    /** The quote rows of the instrument's book now: one a price, buy and sell volumes summed. */
    Map<Double, Quote> book(long instrId) {
        Map<Double, long[]> levels = new HashMap<Double, long[]>();
        for (Order o : orders.values()) {
            if (o.active() && o.instrId == instrId) {
                long[] vol = levels.computeIfAbsent(o.price, p -> new long[2]);
                vol[o.dir == OrderDir.BUY ? 0 : 1] += o.remainder;
            }
        }
        Map<Double, Quote> rows = new HashMap<Double, Quote>();
        for (Map.Entry<Double, long[]> e : levels.entrySet()) {
            String key = instrId + "/" + e.getKey();
            Long id = quoteIds.get(key);
            if (id == null) {
                id = (long) quoteIds.size() + 1;
                quoteIds.put(key, id);
            }
            rows.put(e.getKey(), Quote.newBuilder().setId(id).setInstrId(instrId).setPrice(e.getKey())
                    .setVolumeBuy(e.getValue()[0]).setVolumeSell(e.getValue()[1]).build());
        }
        return rows;
    }

    /** The instrument with its best buy and sell prices and quantities taken from the book. */
    Instrument withBest(Instrument instr) {
        Instrument.Builder b = instr.toBuilder().setBestBuyPrice(0).setBestBuyQuantity(0)
                .setBestSellPrice(0).setBestSellQuantity(0);
        for (Quote q : book(instr.getId()).values()) {
            if (q.getVolumeBuy() > 0 && q.getPrice() > b.getBestBuyPrice()) {
                b.setBestBuyPrice(q.getPrice()).setBestBuyQuantity(q.getVolumeBuy());
            }
            if (q.getVolumeSell() > 0 && (b.getBestSellPrice() == 0 || q.getPrice() < b.getBestSellPrice())) {
                b.setBestSellPrice(q.getPrice()).setBestSellQuantity(q.getVolumeSell());
            }
        }
        return b.build();
    }

    /** Adds a deal to today's candle of the instrument. */
    Chart addToCandle(long instrId, double price, long qty) {
        Chart c = intraday.get(instrId);
        Chart.Builder b = c == null
                ? Chart.newBuilder().setId(instrId).setInstrId(instrId).setTime(today())
                        .setOpen(price).setHigh(price).setLow(price)
                : c.toBuilder().setHigh(Math.max(c.getHigh(), price)).setLow(Math.min(c.getLow(), price));
        c = b.setClose(price).setVolume(b.getVolume() + qty).build();
        intraday.put(instrId, c);
        return c;
    }

    // ---------------------------------------------------------------- who sees what

    boolean owns(String login, long accountId) {
        return login.equals(accountOwner.get(accountId));
    }

    List<TradeSession> sessionsOf(String login) {
        List<TradeSession> list = new ArrayList<TradeSession>();
        for (TradeSession s : sessions) {
            if (s.login.equals(login)) {
                list.add(s);
            }
        }
        return list;
    }

    List<TradeSession> sessionsOfAccount(long accountId) {
        String owner = accountOwner.get(accountId);
        return owner != null ? sessionsOf(owner) : new ArrayList<TradeSession>();
    }

    List<TradeSession> sessionsOfFirms(int... firms) {
        List<TradeSession> list = new ArrayList<TradeSession>();
        for (TradeSession s : sessions) {
            for (int firm : firms) {
                if (s.firmId == firm && !list.contains(s)) {
                    list.add(s);
                }
            }
        }
        return list;
    }

    static <T> List<T> list(Collection<T> items) {
        return new ArrayList<T>(items);
    }
}
