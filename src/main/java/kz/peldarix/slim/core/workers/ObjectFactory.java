/*
 * Decodes a StradeObject, which carries a type tag and a repeated list of serialized payloads,
 * into a list of typed protobuf messages. parse switches on the type and hands parseData a small
 * MessageParser for that type; parseData decodes each payload in turn and collects the results.
 * The caller receives the concrete message type behind a wildcard and must cast according to the
 * object's type. A null object or type, or a type no case covers, gives null rather than an empty
 * list, and a malformed payload throws InvalidProtocolBufferException, so no partly parsed list
 * comes back.
 */
package kz.peldarix.slim.core.workers;

import com.google.protobuf.ByteString;
import com.google.protobuf.GeneratedMessage;
import com.google.protobuf.InvalidProtocolBufferException;
import com.google.protobuf.MessageLite;

import java.util.ArrayList;
import java.util.List;

import kz.peldarix.slim.proto.Markets.AutoRepoDeal;
import kz.peldarix.slim.proto.Markets.AutoRepoInfo;
import kz.peldarix.slim.proto.Markets.AutoRepoOrder;
import kz.peldarix.slim.proto.Markets.Chart;
import kz.peldarix.slim.proto.Markets.Charts;
import kz.peldarix.slim.proto.Markets.ContrAgent;
import kz.peldarix.slim.proto.Markets.Currency;
import kz.peldarix.slim.proto.Markets.Deal;
import kz.peldarix.slim.proto.Markets.DirectRepoDeal;
import kz.peldarix.slim.proto.Markets.DirectRepoInfo;
import kz.peldarix.slim.proto.Markets.DirectRepoOrder;
import kz.peldarix.slim.proto.Markets.Instrument;
import kz.peldarix.slim.proto.Markets.LimitOrder;
import kz.peldarix.slim.proto.Markets.Market;
import kz.peldarix.slim.proto.Markets.Position;
import kz.peldarix.slim.proto.Markets.Quote;
import kz.peldarix.slim.proto.Markets.Sector;
import kz.peldarix.slim.proto.Markets.StradeObject;
import kz.peldarix.slim.proto.Markets.SubSector;
import kz.peldarix.slim.proto.Markets.TextMessage;
import kz.peldarix.slim.proto.Markets.TradeAccount;
import kz.peldarix.slim.proto.Markets.Transit;
import kz.peldarix.slim.proto.Markets.UserInfo;

import org.apache.log4j.Logger;

public class ObjectFactory {

  public static final Logger log = Logger.getLogger(ObjectFactory.class);

  /**
   * Example: an INSTRUMENT object with three data entries returns three Instrument messages in
   * data order; one with no data entries returns an empty list, not null.
   */
  public static List<? extends GeneratedMessage> parse(StradeObject obj) throws InvalidProtocolBufferException {
    if (obj == null || obj.getType() == null) {
      return null;
    }

    switch (obj.getType()) {
      // Each case creates a new anonymous parser on every call; the parsers hold no state and only
      // forward to the generated static parseFrom of their type.
      case USER_INFO:
        return parseData(obj, new MessageParser<UserInfo>() {

          @Override
          public UserInfo parse(ByteString data) throws InvalidProtocolBufferException {
            return UserInfo.parseFrom(data);
          }
        });
      case MARKET:
        return parseData(obj, new MessageParser<Market>() {

          @Override
          public Market parse(ByteString data) throws InvalidProtocolBufferException {
            return Market.parseFrom(data);
          }
        });

      case SECTOR:
        return parseData(obj, new MessageParser<Sector>() {
          @Override
          public Sector parse(ByteString data) throws InvalidProtocolBufferException {
            return Sector.parseFrom(data);
          }
        });

      case SUBSECTOR:
        return parseData(obj, new MessageParser<SubSector>() {
          @Override
          public SubSector parse(ByteString data) throws InvalidProtocolBufferException {
            return SubSector.parseFrom(data);
          }
        });

      case INSTRUMENT:
        return parseData(obj, new MessageParser<Instrument>() {
          @Override
          public Instrument parse(ByteString data) throws InvalidProtocolBufferException {
            return Instrument.parseFrom(data);
          }
        });

      case LIMIT_ORDER:
        return parseData(obj, new MessageParser<LimitOrder>() {
          @Override
          public LimitOrder parse(ByteString data) throws InvalidProtocolBufferException {
            return LimitOrder.parseFrom(data);
          }
        });
      case AUTO_REPO_ORDER:
        return parseData(obj, new MessageParser<AutoRepoOrder>() {
          @Override
          public AutoRepoOrder parse(ByteString data) throws InvalidProtocolBufferException {
            return AutoRepoOrder.parseFrom(data);
          }
        });
      case DIRECT_REPO_ORDER:
        return parseData(obj, new MessageParser<DirectRepoOrder>() {
          @Override
          public DirectRepoOrder parse(ByteString data) throws InvalidProtocolBufferException {
            return DirectRepoOrder.parseFrom(data);
          }
        });
      case DEAL:
        return parseData(obj, new MessageParser<Deal>() {
          @Override
          public Deal parse(ByteString data) throws InvalidProtocolBufferException {
            return Deal.parseFrom(data);
          }
        });
      // DEALHIST payloads decode into the same Deal message as DEAL, so a caller cannot tell
      // history from current deals by element class, only by the object's type.
      case DEALHIST:
        return parseData(obj, new MessageParser<Deal>() {
          @Override
          public Deal parse(ByteString data) throws InvalidProtocolBufferException {
            return Deal.parseFrom(data);
          }
        });
      case AUTO_REPO_DEAL:
        return parseData(obj, new MessageParser<AutoRepoDeal>() {
          @Override
          public AutoRepoDeal parse(ByteString data) throws InvalidProtocolBufferException {
            return AutoRepoDeal.parseFrom(data);
          }
        });
      case DIRECT_REPO_DEAL:
        return parseData(obj, new MessageParser<DirectRepoDeal>() {
          @Override
          public DirectRepoDeal parse(ByteString data) throws InvalidProtocolBufferException {
            return DirectRepoDeal.parseFrom(data);
          }
        });
      case AUTO_REPO_INFO:
        return parseData(obj, new MessageParser<AutoRepoInfo>() {
          @Override
          public AutoRepoInfo parse(ByteString data) throws InvalidProtocolBufferException {
            return AutoRepoInfo.parseFrom(data);
          }
        });
      case DIRECT_REPO_INFO:
        return parseData(obj, new MessageParser<DirectRepoInfo>() {
          @Override
          public DirectRepoInfo parse(ByteString data) throws InvalidProtocolBufferException {
            return DirectRepoInfo.parseFrom(data);
          }
        });
      case TRANSIT:
        return parseData(obj, new MessageParser<Transit>() {
          @Override
          public Transit parse(ByteString data) throws InvalidProtocolBufferException {
            return Transit.parseFrom(data);
          }
        });
      case TRADE_ACCOUNT:
        return parseData(obj, new MessageParser<TradeAccount>() {
          @Override
          public TradeAccount parse(ByteString data) throws InvalidProtocolBufferException {
            return TradeAccount.parseFrom(data);
          }
        });
      case POSITION:
        return parseData(obj, new MessageParser<Position>() {
          @Override
          public Position parse(ByteString data) throws InvalidProtocolBufferException {
            return Position.parseFrom(data);
          }
        });

      // CHART payloads decode as Charts, while CHART_INTRADAY payloads below decode as single
      // Chart messages, so the two chart types give lists of different element classes.
      case CHART:
        return parseData(obj, new MessageParser<Charts>() {
          @Override
          public Charts parse(ByteString data) throws InvalidProtocolBufferException {
            return Charts.parseFrom(data);
          }
        });
      case CHART_INTRADAY:
        return parseData(obj, new MessageParser<Chart>() {
          @Override
          public Chart parse(ByteString data) throws InvalidProtocolBufferException {
            return Chart.parseFrom(data);
          }
        });
      case QUOTE:
        return parseData(obj, new MessageParser<Quote>() {
          @Override
          public Quote parse(ByteString data) throws InvalidProtocolBufferException {
            return Quote.parseFrom(data);
          }
        });

      case CONTR_AGENT:
        return parseData(obj, new MessageParser<ContrAgent>() {
          @Override
          public ContrAgent parse(ByteString data) throws InvalidProtocolBufferException {
            return ContrAgent.parseFrom(data);
          }
        });
      case CURRENCY:
        return parseData(obj, new MessageParser<Currency>() {
          @Override
          public Currency parse(ByteString data) throws InvalidProtocolBufferException {
            return Currency.parseFrom(data);
          }
        });
      case MESSAGE:
        return parseData(obj, new MessageParser<TextMessage>() {
          @Override
          public TextMessage parse(ByteString data) throws InvalidProtocolBufferException {
            return TextMessage.parseFrom(data);
          }
        });
    }

    // Reached only for types the switch does not list, since every case returns; the type is
    // logged as a warning instead of thrown, so callers must handle the null.
    log.warn("Unknown object: " + obj.getType());
    return null;
  }

  /**
   * Parses eagerly; the exception from the first bad payload leaves this method at once, and the
   * entries decoded before it are discarded.
   */
  private static <K extends GeneratedMessage> List<K> parseData(StradeObject from, MessageParser<K> parser) throws InvalidProtocolBufferException {
    // A new list on every call, so the caller owns the result and may change it.
    List<K> result = new ArrayList<K>();
    // The count is read on each pass, but a generated protobuf message cannot change, so it stays
    // the same for the whole loop.
    for (int i = 0; i < from.getDataCount(); i++) {
      ByteString bytes = from.getData(i);
      K parsed = parser.parse(bytes);
      result.add(parsed);
    }
    return result;
  }

  /**
   * The bound here is MessageLite, but parseData accepts only parsers whose type is a
   * GeneratedMessage, so only generated message classes can go through parseData.
   */
  public static abstract class MessageParser<T extends MessageLite> {
    public abstract T parse(ByteString data) throws InvalidProtocolBufferException;
  }

}
