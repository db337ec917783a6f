/*
 * Checks two core workers: ObjectFactory.parse, which turns a StradeObject's data entries into
 * typed protobuf messages, and WorkerUtil, which runs queued tasks on a background thread. For the
 * parser, one sample message per ObjectType is encoded twice into one object and parsed back, and
 * the result's count, order and classes are compared. Null, empty and malformed objects cover the
 * edge cases. For the worker, 100 tasks are queued and must run in sending order on a single
 * thread, and a stop followed by a start must give a queue that runs tasks again.
 */
package kz.peldarix.slim.core.workers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.google.protobuf.ByteString;
import com.google.protobuf.GeneratedMessage;
import com.google.protobuf.InvalidProtocolBufferException;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import kz.peldarix.slim.proto.Markets;
import kz.peldarix.slim.proto.Markets.ObjectType;
import kz.peldarix.slim.proto.Markets.StradeObject;

import org.junit.Test;

public class ObjectFactoryTest {

  /**
   * Maps each ObjectType to a message of the class the parser must produce for it. EnumMap
   * iterates in enum declaration order, so failures always come in the same order. DEAL and
   * DEALHIST both expect Deal, while CHART expects the Charts wrapper and CHART_INTRADAY a single
   * Chart. Sector and SubSector use default instances, which encode to zero bytes, so those
   * entries also check that an empty payload parses back to a message equal to the default.
   */
  private static final Map<ObjectType, GeneratedMessage> SAMPLES = new EnumMap<>(ObjectType.class);

  static {
    SAMPLES.put(ObjectType.USER_INFO, Markets.UserInfo.newBuilder().setFirmId(7).build());
    SAMPLES.put(ObjectType.MARKET, Markets.Market.newBuilder().setId(1).setSymbol("KASE").build());
    SAMPLES.put(ObjectType.SECTOR, Markets.Sector.getDefaultInstance());
    SAMPLES.put(ObjectType.SUBSECTOR, Markets.SubSector.getDefaultInstance());
    SAMPLES.put(ObjectType.INSTRUMENT, Markets.Instrument.newBuilder().setId(5).setSymbol("KZTK").build());
    SAMPLES.put(ObjectType.LIMIT_ORDER, Markets.LimitOrder.newBuilder().setId(2).setQuantity(10).build());
    SAMPLES.put(ObjectType.AUTO_REPO_ORDER, Markets.AutoRepoOrder.newBuilder().setId(3).build());
    SAMPLES.put(ObjectType.DIRECT_REPO_ORDER, Markets.DirectRepoOrder.newBuilder().setId(4).build());
    SAMPLES.put(ObjectType.DEAL, Markets.Deal.newBuilder().setId(8).setPrice(1.5).build());
    SAMPLES.put(ObjectType.DEALHIST, Markets.Deal.newBuilder().setId(9).build());
    SAMPLES.put(ObjectType.AUTO_REPO_DEAL, Markets.AutoRepoDeal.newBuilder().setId(10).build());
    SAMPLES.put(ObjectType.DIRECT_REPO_DEAL, Markets.DirectRepoDeal.newBuilder().setId(11).build());
    SAMPLES.put(ObjectType.AUTO_REPO_INFO, Markets.AutoRepoInfo.newBuilder().setId(12).build());
    SAMPLES.put(ObjectType.DIRECT_REPO_INFO, Markets.DirectRepoInfo.newBuilder().setId(13).build());
    SAMPLES.put(ObjectType.TRANSIT, Markets.Transit.newBuilder().setId(14).build());
    SAMPLES.put(ObjectType.TRADE_ACCOUNT, Markets.TradeAccount.newBuilder().setId(15).setName("acc").build());
    SAMPLES.put(ObjectType.POSITION, Markets.Position.newBuilder().setId(16).setInstrNin("KZT").build());
    SAMPLES.put(ObjectType.CHART, Markets.Charts.newBuilder().setId(5)
        .addCharts(Markets.Chart.newBuilder().setOpen(1).setClose(2)).build());
    SAMPLES.put(ObjectType.CHART_INTRADAY, Markets.Chart.newBuilder().setInstrId(5).setClose(2).build());
    SAMPLES.put(ObjectType.QUOTE, Markets.Quote.newBuilder().setId(17).setPrice(3).build());
    SAMPLES.put(ObjectType.CONTR_AGENT, Markets.ContrAgent.newBuilder().setId(18).setUsername("firm").build());
    SAMPLES.put(ObjectType.CURRENCY, Markets.Currency.newBuilder().setRate(1).setShortName("KZT").build());
    SAMPLES.put(ObjectType.MESSAGE, Markets.TextMessage.newBuilder().setFrom("KASE").setBody("hi").build());
  }

  /**
   * Builds a CREATE object whose data entries keep the order of the arguments; with no arguments
   * the data list is empty.
   */
  private static StradeObject object(ObjectType type, ByteString... data) {
    StradeObject.Builder b = StradeObject.newBuilder().setType(type).setAction(Markets.ObjectAction.CREATE);
    for (ByteString d : data) {
      b.addData(d);
    }
    return b.build();
  }

  @Test
  public void everyReceivedTypeParsesToItsMessagesInOrder() throws Exception {
    for (Map.Entry<ObjectType, GeneratedMessage> e : SAMPLES.entrySet()) {
      GeneratedMessage sample = e.getValue();
      // Each sample is encoded twice, so the parser must return one message per entry and keep
      // their order.
      List<? extends GeneratedMessage> parsed = ObjectFactory.parse(
          object(e.getKey(), sample.toByteString(), sample.toByteString()));
      // The type name is the assertion message, so a failure names the ObjectType that broke.
      assertEquals(e.getKey().toString(), 2, parsed.size());
      assertEquals(e.getKey().toString(), sample, parsed.get(0));
      // The second entry is only checked for its class, which catches a parser that picks the
      // class from the first entry alone.
      assertEquals(e.getKey().toString(), sample.getClass(), parsed.get(1).getClass());
    }
  }

  @Test
  public void nullEmptyAndMalformedObjects() throws Exception {
    // A null object yields null rather than an exception or an empty list.
    assertNull(ObjectFactory.parse(null));
    // An object without data entries yields an empty list, not null.
    assertTrue(ObjectFactory.parse(object(ObjectType.INSTRUMENT)).isEmpty());
    try {
      // A lone 0xFF byte starts a field tag and then ends, so protobuf cannot decode it and throws
      // InvalidProtocolBufferException.
      ObjectFactory.parse(object(ObjectType.INSTRUMENT, ByteString.copyFrom(new byte[] {(byte) 0xFF})));
      fail("a malformed entry must throw");
    } catch (InvalidProtocolBufferException expected) {
      // the whole object is refused
    }
  }

  @Test
  public void theWorkerRunsTasksOnOneThreadInOrderAndAgainAfterARestart() throws Exception {
    // Starting twice must not create a second worker thread; if it did, the single-thread
    // assertion below would fail.
    WorkerUtil.startWorker();
    WorkerUtil.startWorker();
    List<Integer> ran = new CopyOnWriteArrayList<Integer>();
    // A concurrent set is used because the worker thread adds to it while the test thread later
    // reads it.
    Set<Thread> threads = ConcurrentHashMap.newKeySet();
    List<Integer> sent = new ArrayList<Integer>();
    CountDownLatch all = new CountDownLatch(100);
    for (int i = 0; i < 100; i++) {
      // A copy of the loop counter that the lambda can capture, since i itself changes.
      int n = i;
      sent.add(n);
      WorkerUtil.invokeLater(() -> {
        threads.add(Thread.currentThread());
        ran.add(n);
        all.countDown();
      });
    }
    // The latch times out after 10 seconds, and await then returns false instead of blocking
    // forever.
    assertTrue(all.await(10, TimeUnit.SECONDS));
    assertEquals("one worker thread", 1, threads.size());
    // Equal lists prove first-in, first-out order: task n must be the n-th to run.
    assertEquals(sent, ran);

    // After stopWorker, startWorker must give a queue that runs tasks again; the three latch
    // counts show that all three tasks ran.
    WorkerUtil.stopWorker();
    WorkerUtil.startWorker();
    CountDownLatch after = new CountDownLatch(3);
    for (int i = 0; i < 3; i++) {
      WorkerUtil.invokeLater(after::countDown);
    }
    assertTrue("the restarted worker runs every task", after.await(5, TimeUnit.SECONDS));
  }
}
