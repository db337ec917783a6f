/*
 * Wraps one auto-repo info message as a table row that carries separate buy-side and sell-side
 * statuses. update resolves the instrument symbol, account name, pledge symbol and both RepoStatus
 * values through the shared StradeService. The getActual* methods answer by column index through
 * the Column enum's ordinal. The can* methods turn the two statuses into permissions for buying,
 * selling and rejecting each side. Rows are not recoloured, and a lazily built prototype without a
 * message serves as the shared template.
 */
package kz.peldarix.slim.items;

import java.awt.Color;
import java.util.HashMap;
import java.util.Map;

import javax.swing.table.DefaultTableCellRenderer;

import kz.peldarix.slim.core.service.StradeService;
import kz.peldarix.slim.core.service.StradeServiceFactory;
import kz.peldarix.slim.proto.Markets.AutoRepoInfo;
import kz.peldarix.slim.proto.Markets.Instrument;
import kz.peldarix.slim.proto.Markets.OrderDir;
import kz.peldarix.slim.proto.Markets.TradeAccount;
import kz.peldarix.slim.utils.FormatUtil;
import kz.peldarix.slim.utils.Lang;
import kz.peldarix.slim.utils.system.DateTS;

public class AutoRepoInfoItem extends ConfigurableItem<AutoRepoInfo>{
    public static final String PREFIX = "auto_repo_";

    /**
     * Each constant's ordinal is the column index: 14 columns, indices 0..13, with CLOSE_DATE
     * first.
     */
    protected enum Column {
        CLOSE_DATE, SYMBOL, DIRECT, BUY_STATUS, SELL_STATUS, QUANTITY, PRICE, VOLUME,
        CLOSE_VOLUME, PLEDGE_INSTR, PLEDGE_QTY, PLEDGE_PRICE,
        OPEN_DATE, TRADEACCOUNT;

        /**
         * Returns null for any index outside 0..13.
         */
        public static Column valueOf(int colNum) {
            if (colNum >= 0 && colNum < Column.values().length)
                return values()[colNum];
            else return null;
        }
    }

    private static Map<Column, String> titles = new HashMap<Column, String>();
    static {
        Lang lang = Lang.getInstance();
        // Языкозависимая инициализация статического массива заголовков колонок
        if (titles.size() == 0) {
            // проверка, просто на всякий случай
            for (Column key : Column.values()) {
                // Keys share the auto_repo_ prefix with the deal item, so OPEN_DATE reads
                // auto_repo_open_date.
                titles.put(key, lang.getString(PREFIX + key.toString().toLowerCase()));
            }
        }
    }

    private StradeService service = StradeServiceFactory.getService();
    private String symbol;
    private OrderDir dir;
    private RepoStatus buyStatus;
    private RepoStatus sellStatus;
    private String  account;
    private String pledge;
    private Double pledgePrice;
    public static final Color BLUE = new Color(0,178,238);

    private AutoRepoInfoItem() {}

    public AutoRepoInfoItem(AutoRepoInfo info) {
        update(info);
    }

    /**
     * Recomputes all cached display values from the new message and returns this for chaining.
     */
    public AutoRepoInfoItem update(AutoRepoInfo info) {
        super.update(info);
        // The instrument id is narrowed to int before the lookup; an unknown id shows as N/A.
        int instrId = (int)info.getInstrId();
        Instrument instr =  service.getObject(Instrument.class, instrId);
        symbol = (instr != null) ? instr.getSymbol() : "N/A";
        // The last account with a matching id wins.
        for (TradeAccount acc : service.getAll(TradeAccount.class)) {
            if (acc.getId() == message.getAccountId()) account = acc.getName();
        }
        // The fallback applies only while account is still null. After an earlier match, a later
        // update with no match keeps the earlier name.
        if (account == null) account = "Не известен";
        Instrument pledgeInstr =  service.getObject(Instrument.class, (int)message.getKredInstr());
        pledge = (pledgeInstr != null) ? pledgeInstr.getSymbol() : "";
        // Falls back to 0.0 when the pledge instrument is unknown.
        pledgePrice = (pledgeInstr != null) ? pledgeInstr.getMarketPrice() : 0.0;
        buyStatus = RepoStatus.getByValue(message.getBuyStatus());
        sellStatus = RepoStatus.getByValue(message.getSellStatus());
        return this;
    }

    public Long getId() {
        return (message != null) ? Long.valueOf(message.getId()) : null;
    }

    @Override
    public int getActualColumns() {
        return AutoRepoInfoItem.Column.values().length;
    }

    @Override
    public String getActualTitle(int colNum) {
        Column col = Column.valueOf(colNum);
        return titles.get(col);
    }

    /**
     * Buying is allowed while the buy side is waiting, or while neither side is rejected,
     * investor-confirmed or executed. For example, a buy side that is executed with a sell side
     * that is waiting makes canBuy false and canSell true.
     */
    public boolean canBuy() {
        return buyStatus == RepoStatus.rsWaiting || !rejectedOrConfirmed();
    }

    public boolean canSell() {
        return sellStatus == RepoStatus.rsWaiting || !rejectedOrConfirmed();
    }

    /**
     * True once either side has reached rejected, investor-confirmed or executed.
     */
    private boolean rejectedOrConfirmed() {
        return buyStatus == RepoStatus.rsRejected || sellStatus == RepoStatus.rsRejected ||
               buyStatus == RepoStatus.rpInvestorConfirmed || sellStatus == RepoStatus.rpInvestorConfirmed ||
               buyStatus == RepoStatus.rsExecuted || sellStatus == RepoStatus.rsExecuted;
    }

    /**
     * Only a waiting side can be rejected.
     */
    public boolean canRejectBuy() {
        return buyStatus == RepoStatus.rsWaiting;
    }

    public boolean canRejectSell() {
        return sellStatus == RepoStatus.rsWaiting;
    }

    /**
     * Must agree with getActualValue; both status columns are shown as strings.
     */
    public Class<?> getActualColumnClass(int colNum) {
        Column col = Column.valueOf(colNum);
        if (col != null) {
            switch (col) {
                case SYMBOL:
                case BUY_STATUS:
                case SELL_STATUS:    return String.class;
                case DIRECT:         return String.class;
                case PRICE:          return Double.class;
                case QUANTITY:       return Integer.class;
                case VOLUME:         return Double.class;
                case OPEN_DATE:           return DateTS.class;
                case TRADEACCOUNT:   return String.class;
                case CLOSE_DATE:     return DateTS.class;
                case CLOSE_VOLUME:   return Double.class;
                case PLEDGE_INSTR:   return String.class;
                case PLEDGE_PRICE:   return Double.class;
                case PLEDGE_QTY:     return Integer.class;
            }
        }
        return null;
    }

    public Object getActualValue(int colNum) {
        Column col = Column.valueOf(colNum);
        if ((col != null) && (message != null)) {
            switch (col) {
                case SYMBOL:       return symbol;
                // Status columns show the enum's toString text, not a localized title.
                case BUY_STATUS:   return buyStatus.toString();
                case SELL_STATUS:  return sellStatus.toString();
                // Direction is shown inverted: a BUY message shows the SELL title, and any other
                // direction shows BUY.
                case DIRECT:       return FormatUtil.getDirectionTitle(message.getDir() == OrderDir.BUY ? OrderDir.SELL : OrderDir.BUY);
                case PRICE:        return message.getPrice();
                case QUANTITY:     return message.getQuantity();
                // VOLUME shows the opening volume.
                case VOLUME:       return message.getOpenVolume();
                case OPEN_DATE:        return new DateTS(message.getOpenDate());
                case TRADEACCOUNT: return account;
                case CLOSE_DATE:   return new DateTS(message.getCloseDate());
                case CLOSE_VOLUME: return message.getCloseVolume();
                case PLEDGE_INSTR: return pledge;
                // Pledge columns read the message's kred fields directly.
                case PLEDGE_PRICE: return message.getKredPrice();
                case PLEDGE_QTY:   return message.getKredCnt();
            }
        }
        return null;
    }

    /**
     * Leaves the renderer unchanged, so rows keep the table's default colours.
     */
    public void configureView(int colNum, DefaultTableCellRenderer renderer, boolean selected) {}

    // Единый на всю жисть прототип для хранилища объектов
    private static AutoRepoInfoItem prototype;

    /**
     * Created on the first call and reused. Without a message, its getId and getActualValue return
     * null.
     */
    public static AutoRepoInfoItem getPrototype() {
        if (prototype == null) prototype = new AutoRepoInfoItem();
        return prototype;
    }
}
