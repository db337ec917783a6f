/*
 * Turns chart data into rows whose values are stored through FixField's addField. A public
 * instance acts as a container: SetRespons splits a text response into lines, builds one row per
 * line through the private String constructor, and getData returns the collected rows. A private
 * ResultSet constructor builds a row from a database result, reading candle columns first and
 * falling back to trade columns. The typed getters read fields back, logging and returning null,
 * or false for direct, when the read throws.
 */
package kz.peldarix.slim.items;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import kz.peldarix.slim.utils.system.DateTS;

import org.apache.log4j.Logger;

/**
 * Holds one chart row as named fields. An instance built with the public constructor instead
 * collects parsed rows in bars through SetRespons.
 */
public class ChartItem extends FixField {

    private static final Logger log = Logger.getLogger(ChartItem.class);

    public static final String IDTRDACC  = "idtrdacc";
    public static final String PRICE     = "price";
    public static final String VOLUME    = "volume";
    public static final String DATE      = "date0";
    public static final String TIME      = "time";
    public static final String DIRECT    = "direct";
    public static final String HIGH      = "high";
    public static final String LOW       = "low";
    public static final String OPEN      = "open";
    public static final String CLOSE     = "close";

    /**
     * Rows added by SetRespons. Nothing in this class clears the list, so repeated calls append,
     * and getData returns this same list object.
     */
    List<ChartItem> bars = new ArrayList<ChartItem>();

    public ChartItem() {
    }

    private ChartItem(ResultSet rset) {
      try {
        try {
          // Rounds to four decimals through text. String.format uses the default locale, which may
          // write a comma separator, so the comma is turned back into a dot before parsing; for
          // example 12.345678 becomes "12.3457" and then 12.3457.
          addField("high",Double.valueOf(Double.parseDouble(String.format("%.4f", rset.getDouble("high")).replace(",", "."))));
          addField("low",Double.valueOf(Double.parseDouble(String.format("%.4f", rset.getDouble("low")).replace(",", "."))));
          addField("open",Double.valueOf(Double.parseDouble(String.format("%.4f", rset.getDouble("open")).replace(",", "."))));
          addField("close",Double.valueOf(Double.parseDouble(String.format("%.4f", rset.getDouble("close")).replace(",", "."))));
          addField("volume", Long.valueOf(rset.getLong("volume")));
          addField("date0", Long.valueOf(rset.getLong("date0")));
        } catch (Exception e) {
          addField("idtrdacc", Long.valueOf(rset.getLong("idtrdacc")));
          addField("price",Double.valueOf(Double.parseDouble(String.format("%.4f", rset.getDouble("price")).replace(",", "."))));
          addField("volume", Long.valueOf(rset.getLong("volume")));
          addField("date0", Long.valueOf(rset.getLong("date0")));
          addField("time", Long.valueOf(rset.getLong("time")));
          // The flag is true when the first character of the column has a code above zero.
          addField("direct", Boolean.valueOf(rset.getString("direct").charAt(0) > 0));
        }
      } catch (SQLException e) {
        // An SQLException from either block is logged here, and the row keeps whatever fields were
        // already added. Other exceptions from the fallback block propagate to the caller.
        log.error(e.getMessage(), e);
      }
    }

    /**
     * A response containing '<' is ignored. Otherwise the first line is skipped as a header and
     * every later line becomes one entry in bars.
     */
    public void SetRespons(String response) {
      if (response.contains("<")) return;
      String[] line = response.split("\n");
      // Starting at index 1 skips the header. A trailing newline adds no entry, because split
      // drops trailing empty strings, but a blank line in the middle throws in the row
      // constructor.
      for (int i = 1; i < line.length; i++)
        bars.add(new ChartItem(line[i]));
    }

    private ChartItem(String line) {
      String[] str = line.split(",");
      String[] date = str[0].split("-");
      // The first column is split on '-', and its parts are reversed and joined with ':', so
      // "a-b-c" reaches DateTS as "c:b:a". Fewer than three parts throws
      // ArrayIndexOutOfBoundsException.
      addField("date0", Long.valueOf(new DateTS(date[2] + ":" + date[1] + ":" +date[0]).getInt().intValue()));
      // Columns 1 to 5 are open, high, low, close and volume, so each line needs at least six
      // comma-separated values.
      addField("open", Double.valueOf(Double.parseDouble(str[1])));
      addField("high", Double.valueOf(Double.parseDouble(str[2])));
      addField("low", Double.valueOf(Double.parseDouble(str[3])));
      addField("close", Double.valueOf(Double.parseDouble(str[4])));
      addField("volume", Long.valueOf(Long.parseLong(str[5])));
    }

    public Boolean direct() {
      try {
        return getBoolean("direct");
      } catch (Exception e) {
        log.error(e.getMessage(), e);
        // Unlike the other getters, a failed read yields false rather than null.
        return false;
      }
    }
    public Double getPrice() {
      try {
        return GetDouble("price");
      } catch (Exception e) {
        log.error(e.getMessage(), e);
        return null;
      }
    }

    public Long getVolume() {
      try {
        return GetLong("volume");
      } catch (Exception e) {
        log.error(e.getMessage(), e);
        return null;
      }
    }

    public Long getDate() {
      try {
        return GetLong("date0");
      } catch (Exception e) {
        log.error(e.getMessage(), e);
        return null;
      }
    }

    public Long getTime() {
      try {
        return GetLong("time");
      } catch (Exception e) {
        log.error(e.getMessage(), e);
        return null;
      }
    }

    public List<ChartItem> getData() {
      return bars;
    }
}
