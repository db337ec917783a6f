/*
 * Wraps a direct repo info message as a table row of twelve columns. update compares the current
 * user's firm with the buy and sell firms to set the direction. It also looks up the instrument
 * symbol and account name through the shared service and converts the numeric buy and sell
 * statuses into RepoStatus values. getActualValue returns those cached fields, or reads the
 * message, for each column index. The can methods decide from the two statuses whether buying,
 * selling or rejecting is allowed. Column titles are localized once per class load, and cells get
 * no status coloring.
 */
package kz.peldarix.slim.items;

import java.awt.Color;
import java.util.HashMap;
import java.util.Map;

import javax.swing.table.DefaultTableCellRenderer;

import kz.peldarix.slim.core.service.StradeService;
import kz.peldarix.slim.core.service.StradeServiceFactory;
import kz.peldarix.slim.proto.Markets;
import kz.peldarix.slim.utils.FormatUtil;
import kz.peldarix.slim.utils.Lang;
import kz.peldarix.slim.utils.system.DateTS;
import kz.peldarix.slim.utils.system.TimeTS;

/**
 * Обертка сообщения {@link Markets.DirectRepoInfo} для использования в таблицах
 */
public class DirectRepoInfoItem extends ConfigurableItem<Markets.DirectRepoInfo> {

    /**
     * Joined with the lowercase column name, giving keys such as "direct_repo_open_price".
     */
    public static final String PREFIX = "direct_repo_";

    /**
     * Перечисление колонок таблицы 'Дословные сделки'
     */
    protected static enum Column {
        CLOSE_DATE, SYMBOL, DIRECT, BUY_STATUS, SELL_STATUS, OPEN_PRICE, CLOSE_PRICE,
        OPEN_VOLUME, CLOSE_VOLUME, OPEN_DATE, OPEN_TIME, TRADEACCOUNT;

        /**
         * Index 0 is CLOSE_DATE and 11 is TRADEACCOUNT; indexes outside 0..11 give null.
         */
        public static Column valueOf(int colNum) {
            if (colNum >= 0 && colNum < values().length)
                return values()[colNum];
            return null;
        }
    }

    private static Map<Column, String> titles = new HashMap<Column, String>();
    private StradeService service = StradeServiceFactory.getService();
    private String symbol;
    private RepoStatus buyStatus;
    private RepoStatus sellStatus;
    private String account;
    /**
     * Stays null unless the user info lookup finds the user's firm on the buy or sell side.
     */
    private Markets.OrderDir dir;

    public static final Color BLUE = new Color(0, 178, 238);

    private DirectRepoInfoItem() {
    }

    static {
        Lang lang = Lang.getInstance();
        if (titles.size() == 0) {
            for (Column key : Column.values())
                titles.put(key, lang.getString(PREFIX + key.toString().toLowerCase()));
        }
    }

    public DirectRepoInfoItem(Markets.DirectRepoInfo info) {
        update(info);
    }

    @Override
    public DirectRepoInfoItem update(Markets.DirectRepoInfo info) {
        super.update(info);
        // The instrument id is cast to int before the lookup.
        int instrId = (int) info.getInstrId();
        // If the user's firm is on both sides, the second check wins and dir becomes SELL; with no
        // user info, dir keeps its earlier value.
        Markets.UserInfo userInfo = service.getFirst(Markets.UserInfo.class);
        if (userInfo != null) {
            if (message.getBuyFirm() == userInfo.getFirmId())
                dir = Markets.OrderDir.BUY;
            if (message.getSellFirm() == userInfo.getFirmId())
                dir = Markets.OrderDir.SELL;
        }

        Markets.Instrument instr = service.getObject(Markets.Instrument.class, instrId);
        symbol = instr != null ? instr.getSymbol() : "N/A";
        for (Markets.TradeAccount acc : service.getAll(Markets.TradeAccount.class)) {
            if (acc.getId() == message.getAccountId())
                account = acc.getName();
        }
        // On the first update an unmatched account shows this fixed label; on later updates a name
        // found earlier is kept.
        if (account == null) {
            account = "Не известен";
        }
        buyStatus = RepoStatus.getByValue(message.getBuyStatus());
        sellStatus = RepoStatus.getByValue(message.getSellStatus());
        return this;
    }

    @Override
    public Long getId() {
        return message != null ? message.getId() : null;
    }
    
    /**
     * Null when the user's firm was on neither side or user info was missing on every update.
     */
    public Markets.OrderDir getDir() {
        return this.dir;
    }
    

    @Override
    public int getActualColumns() {
        return Column.values().length;
    }

    @Override
    public String getActualTitle(int colNum) {
        Column col = Column.valueOf(colNum);
        return titles.get(col);
    }

    @Override
    public Class<?> getActualColumnClass(int colNum) {
        Column col = Column.valueOf(colNum);
        if (col != null) {
            switch (col) {
                case SYMBOL:
                    return String.class;
                case DIRECT:
                case BUY_STATUS:
                case SELL_STATUS:
                    return String.class;
                case OPEN_PRICE:
                case CLOSE_PRICE:
                    return Double.class;
                case OPEN_VOLUME:
                case CLOSE_VOLUME:
                    return Double.class;
                case OPEN_DATE:
                    return DateTS.class;
                case OPEN_TIME:
                    return TimeTS.class;
                case TRADEACCOUNT:
                    return String.class;
                case CLOSE_DATE:
                    return DateTS.class;

                default:
                    break;
            }
        }
        return null;
    }

    @Override
    public Object getActualValue(int colNum) {
        Column col = Column.valueOf(colNum);
        if (col != null && message != null) {
            switch (col) {
                case SYMBOL:
                    return symbol;
                case DIRECT:
                    // Shows the direction opposite to the message: BUY displays as sell, and any
                    // other value, SELL included, displays as buy.
                    return FormatUtil.getDirectionTitle(message.getDir() == Markets.OrderDir.BUY ? Markets.OrderDir.SELL : Markets.OrderDir.BUY);
                case BUY_STATUS:
                    // BUY_STATUS shows sellStatus and SELL_STATUS shows buyStatus; the status read
                    // must be non-null here, or toString throws NullPointerException.
                    return sellStatus.toString();
                case SELL_STATUS:
                    return buyStatus.toString();
                case OPEN_PRICE:
                    return message.getOpenPrice();
                case CLOSE_PRICE:
                    return message.getClosePrice();
                case OPEN_VOLUME:
                    return message.getOpenVolume();
                case CLOSE_VOLUME:
                    return message.getCloseVolume();
                case OPEN_DATE:
                    return new DateTS(message.getOpenDate());
                case OPEN_TIME:
                    return new TimeTS(message.getOpenTime());
                case TRADEACCOUNT:
                    return account;
                case CLOSE_DATE:
                    return new DateTS(message.getCloseDate());

                default:
                    break;
            }
        }
        return null;
    }
    
    /**
     * True when the buy side is waiting, or when neither side is rejected or investor-confirmed;
     * e.g. buy rsWaiting with sell rsRejected still gives true.
     */
    public boolean canBuy() {
        return buyStatus == RepoStatus.rsWaiting || !rejectedOrConfirmed();
    }
    
    /**
     * Mirror of canBuy: true when the sell side is waiting, or when no side is rejected or
     * investor-confirmed.
     */
    public boolean canSell() {
        return sellStatus == RepoStatus.rsWaiting || !rejectedOrConfirmed();
    }

    /**
     * True if either side is rsRejected or rpInvestorConfirmed.
     */
    private boolean rejectedOrConfirmed() {
        return buyStatus == RepoStatus.rsRejected || sellStatus == RepoStatus.rsRejected 
                || buyStatus == RepoStatus.rpInvestorConfirmed || sellStatus == RepoStatus.rpInvestorConfirmed;
    }
    
    /**
     * Rejecting a side is allowed only while that side is rsWaiting.
     */
    public boolean canRejectBuy() {
        return buyStatus == RepoStatus.rsWaiting;
    }

    public boolean canRejectSell() {
        return sellStatus == RepoStatus.rsWaiting;
    }

    /**
     * Leaves the renderer unchanged, so cells keep its current colors.
     */
    @Override
    public void configureView(int colNum, DefaultTableCellRenderer renderer, boolean selected) {
    }

    /** Прототип элемента прямого репо */
    private static DirectRepoInfoItem prototype;

    /**
     * @return Прототип элемента прямого репо
     */
    public static DirectRepoInfoItem getPrototype() {
        // Created on first call through the private constructor and reused afterwards; with no
        // message, getId and every cell value return null.
        if (prototype == null)
            prototype = new DirectRepoInfoItem();
        return prototype;
    }

}
