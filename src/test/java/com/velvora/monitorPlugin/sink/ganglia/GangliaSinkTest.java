/*
 * Checks the bytes GangliaSink31 sends over UDP. Each test binds loopback listeners, writes a
 * properties file that points the sink at them, then decodes each received datagram field by
 * field. Every test rewrites the config with writeConf before it creates and initializes a sink,
 * so the sink reads the new file. Packets are read in arrival order, so any packet a test does not
 * check must be drained before a later one is asserted. Listeners go into a shared list and are
 * closed after each test.
 */
package com.velvora.monitorPlugin.sink.ganglia;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.velvora.monitorPlugin.AbstractMetric;
import com.velvora.monitorPlugin.MetricType;
import com.velvora.monitorPlugin.MetricsInfo;
import com.velvora.monitorPlugin.MetricsRecord;
import com.velvora.monitorPlugin.MetricsVisitor;
import com.velvora.monitorPlugin.sink.ganglia.AbstractGangliaSink.GangliaOp;
import com.velvora.monitorPlugin.sink.ganglia.AbstractGangliaSink.GangliaSlope;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.MulticastSocket;
import java.net.SocketTimeoutException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class GangliaSinkTest {
  @Rule public TemporaryFolder tmp = new TemporaryFolder();

  /**
   * Holds every socket made by listen, and tearDown closes them; listener is the default target,
   * bound to a free loopback port in setUp.
   */
  private final List<DatagramSocket> listeners = new ArrayList<>();
  private DatagramSocket listener;
  private File conf;

  @Before public void setUp() throws IOException {
    listener = listen("127.0.0.1", 0);
    conf = tmp.newFile("sink.properties");
  }

  @After public void tearDown() {
    for (DatagramSocket socket : listeners) {
      socket.close();
    }
  }

  /**
   * With keepAlive=true the host field ends in the TMAX value (30); without keepAlive the same
   * config ends in -1, and each colon in hostName, type and key becomes a dash.
   */
  @Test public void hostFieldJoinsHostTypeKeyAndTmaxFromConfig() throws Exception {
    writeConf(listener, "hostName=web:01", "keepAlive=true", "TMAX=30");
    GangliaSink31 sink = new GangliaSink31();
    sink.init(conf.getPath(), "consumer:a", "k:1");
    emit(sink, "start-a", "1", 1);
    ByteBuffer meta = receive(listener);
    assertEquals(128, meta.getInt());
    assertEquals("web-01:consumer-a:k-1:30", string(meta));
    // Drained so that the second sink's metadata packet is the next one read.
    receive(listener); // start-a's value packet

    writeConf(listener, "hostName=web:01", "TMAX=30");
    sink = new GangliaSink31();
    sink.init(conf.getPath(), "consumer:a", "k:1");
    emit(sink, "start-b", "1", 1);
    meta = receive(listener);
    assertEquals(128, meta.getInt());
    assertEquals("web-01:consumer-a:k-1:-1", string(meta));
  }

  @Test public void emitMetricWritesMetadataThenValueAtItsRate() throws Exception {
    writeConf(listener, "hostName=h1");
    GangliaSink31 sink = new GangliaSink31();
    sink.init(conf.getPath(), "t", "k");
    // Each argument lands in a fixed slot of the metadata packet traced below, and the title
    // appears only as the TITLE extra; "größe" is 7 UTF-8 bytes, since ö and ß take two each, so
    // string() must skip one pad byte.
    sink.emitMetric("grp", "größe", "int32", "42", new GangliaConf("Größe", "bytes", 30, 5, 7),
        GangliaSlope.positive, GangliaOp.GT, "80", "95", 1);

    ByteBuffer meta = receive(listener);
    assertHead(meta, 128, "h1:t:k:-1", "größe");
    assertEquals("int32", string(meta));
    assertEquals("größe", string(meta));
    assertEquals("bytes", string(meta));
    assertEquals("80", string(meta));
    assertEquals("95", string(meta));
    assertEquals("GT", string(meta));
    assertEquals(GangliaSlope.positive.ordinal(), meta.getInt());
    assertEquals(30, meta.getInt());
    assertEquals(5, meta.getInt());
    assertEquals(7, meta.getInt());
    assertEquals(2, meta.getInt());
    assertEquals("GROUP", string(meta));
    assertEquals("grp", string(meta));
    assertEquals("TITLE", string(meta));
    assertEquals("Größe", string(meta));
    assertEquals(0, meta.remaining());

    ByteBuffer value = receive(listener);
    assertHead(value, 133, "h1:t:k:-1", "größe");
    assertEquals("%s", string(value));
    assertEquals("42", string(value));
    assertEquals(0, value.remaining());

    List<Integer> ids = new ArrayList<>();
    // At rate 3, metadata goes out only on calls 1, 4 and 7, so seven calls give seven value
    // packets plus three metadata packets, ten in all, in the order asserted below.
    for (int call = 1; call <= 7; call++) {
      emit(sink, "rated", String.valueOf(call), 3);
    }
    for (int i = 0; i < 10; i++) {
      ids.add(receive(listener).getInt());
    }
    assertEquals(Arrays.asList(128, 133, 133, 133, 128, 133, 133, 133, 128, 133), ids);

    // A null value sends no packet for that metric. The next packet read already names marker: its
    // first packet is metadata, whose name sits at the same offset as in a value packet.
    emit(sink, "nothing", null, 1);
    emit(sink, "marker", "1", 1);
    ByteBuffer next = receive(listener);
    next.getInt();
    string(next);
    assertEquals("marker", string(next));
  }

  /**
   * Each emit at rate 1 sends two packets, so five emits send ten. The config is switched to the
   * second port after init, and only the tenth packet, reload5's value, arrives there; the nine
   * before it all reach the first port.
   */
  @Test public void reloadOnTenthSendSwitchesPort() throws Exception {
    DatagramSocket second = listen("127.0.0.1", 0);
    writeConf(listener);
    GangliaSink31 sink = new GangliaSink31();
    sink.init(conf.getPath(), "t", "k");
    writeConf(second);
    for (int i = 1; i <= 5; i++) {
      emit(sink, "reload" + i, "1", 1);
    }
    for (int i = 0; i < 9; i++) {
      receive(listener);
    }
    ByteBuffer tenth = receive(second);
    assertEquals(133, tenth.getInt());
    string(tenth);
    assertEquals("reload5", string(tenth));
    assertNothing(listener);
  }

  /**
   * A server list of only a comma. The test has no assertions and passes when all 30 emits (60
   * sends at rate 1) return without throwing.
   */
  @Test public void noServerDropsEachMessageInsteadOfFillingTheBuffer() throws Exception {
    writeConf(listener, "sendServer=,");
    GangliaSink31 sink = new GangliaSink31();
    sink.init(conf.getPath(), "t", "k");
    for (int i = 1; i <= 30; i++) {
      emit(sink, "dropped" + i, "1", 1);
    }
  }

  @Test public void sendsToEveryServerAndSetsMulticastTtl() throws Exception {
    // Same port on a second loopback address, so one sendPort reaches both.
    DatagramSocket other = listen("127.0.0.2", listener.getLocalPort());
    writeConf(listener, "sendServer=127.0.0.1, 127.0.0.2");
    GangliaSink31 sink = new GangliaSink31();
    sink.init(conf.getPath(), "t", "k");
    emit(sink, "both", "1", 1);
    for (DatagramSocket socket : Arrays.asList(listener, other)) {
      assertEquals(128, receive(socket).getInt());
      assertEquals(133, receive(socket).getInt());
    }

    // With multicast enabled, the sink's socket is a MulticastSocket that uses the configured TTL.
    writeConf(listener, "isMulticastEnable=true", "multicastTtl=3");
    sink = new GangliaSink31();
    sink.init(conf.getPath(), "t", "k");
    assertTrue(sink.getDatagramSocket() instanceof MulticastSocket);
    assertEquals(3, ((MulticastSocket) sink.getDatagramSocket()).getTimeToLive());
  }

  @Test public void putMetricsSendsEachMetricWithVisitedTypeAndSlope() throws Exception {
    writeConf(listener, "hostName=h2");
    GangliaSink31 sink = new GangliaSink31();
    // The one-argument init leaves type and key empty, so the host field is h2:::-1.
    sink.init(conf.getPath());
    final List<AbstractMetric> metrics = Arrays.asList(metric("threads", 12, MetricType.GAUGE),
        metric("bytesIn", 5000000000L, MetricType.COUNTER), metric("loadAvg", 0.5, MetricType.GAUGE));
    sink.putMetrics(new MetricsRecord() {
      public String name() { return "jvm"; }
      public Iterable<AbstractMetric> metrics() { return metrics; }
    });

    // Per metric: name, XDR type, slope, value text. The int gauge goes as int32 with slope both,
    // the long counter as double with slope positive yet printed as 5000000000, and the double
    // gauge as double.
    String[][] expected = {{"threads", "int32", "both", "12"}, {"bytesIn", "double", "positive", "5000000000"},
        {"loadAvg", "double", "both", "0.5"}};
    for (String[] e : expected) {
      ByteBuffer meta = receive(listener);
      assertHead(meta, 128, "h2:::-1", e[0]);
      assertEquals(e[1], string(meta));
      String[] rest = new String[5];
      for (int i = 0; i < 5; i++) {
        rest[i] = string(meta);
      }
      // The name again, then empty units, warn and crit, then op NA.
      assertArrayEquals(new String[] {e[0], "", "", "", "NA"}, rest);
      assertEquals(e[2], GangliaSlope.values()[meta.getInt()].name());
      assertEquals(60, meta.getInt());
      assertEquals(0, meta.getInt());
      assertEquals(0, meta.getInt());
      assertEquals(2, meta.getInt());
      assertEquals("GROUP", string(meta));
      assertEquals("jvm", string(meta));
      assertEquals("TITLE", string(meta));
      assertEquals("about " + e[0], string(meta));

      ByteBuffer value = receive(listener);
      assertHead(value, 133, "h2:::-1", e[0]);
      string(value);
      assertEquals(e[3], string(value));
    }
  }

  /**
   * visit picks the visitor call from the value: an Integer goes to the int gauge, any other value
   * of a COUNTER to the long counter, and the rest to the double gauge.
   */
  private static AbstractMetric metric(final String name, final Number value, final MetricType type) {
    MetricsInfo info = new MetricsInfo() {
      public String name() { return name; }
      public String description() { return "about " + name; }
    };
    return new AbstractMetric(info) {
      public Number value() { return value; }
      public MetricType type() { return type; }
      public void visit(MetricsVisitor visitor) {
        if (value instanceof Integer) {
          visitor.gauge(this, value.intValue());
        } else if (type == MetricType.COUNTER) {
          visitor.counter(this, value.longValue());
        } else {
          visitor.gauge(this, value.doubleValue());
        }
      }
    };
  }

  private static void emit(GangliaSink31 sink, String name, String value, int rate) throws IOException {
    sink.emitMetric("g", name, "int32", value, new GangliaConf("", "", 60, 0, 0), GangliaSlope.both,
        GangliaOp.NA, "", "", rate);
  }

  private DatagramSocket listen(String address, int port) throws IOException {
    DatagramSocket socket = new DatagramSocket(new InetSocketAddress(address, port));
    // A receive fails after five seconds, instead of blocking, when an expected packet never
    // comes.
    socket.setSoTimeout(5000);
    listeners.add(socket);
    return socket;
  }

  /** Writes the config: loopback server, the listener's port, a temporary log dir, then extra keys. */
  private void writeConf(DatagramSocket target, String... extra) throws IOException {
    // Backslashes in the log path become slashes because backslash is an escape in properties-file
    // text.
    StringBuilder text = new StringBuilder("sendServer=127.0.0.1\nsendPort=" + target.getLocalPort()
        + "\nlogDir=" + new File(tmp.getRoot(), "log").getPath().replace('\\', '/') + "\n");
    for (String line : extra) {
      text.append(line).append('\n');
    }
    try (Writer out = new OutputStreamWriter(new FileOutputStream(conf), StandardCharsets.ISO_8859_1)) {
      // Puts the property prefix at the start of every non-empty line; the lookahead skips the
      // empty position after the final newline.
      out.write(text.toString().replaceAll("(?m)^(?=.)", AbstractGangliaSink.GANGLIA_PROPERTY_PREFIX));
    }
  }

  private static ByteBuffer receive(DatagramSocket socket) throws IOException {
    // The returned view ends at the datagram's length, so remaining() reaches 0 exactly at its
    // end.
    DatagramPacket packet = new DatagramPacket(new byte[AbstractGangliaSink.BUFFER_SIZE], AbstractGangliaSink.BUFFER_SIZE);
    socket.receive(packet);
    return ByteBuffer.wrap(packet.getData(), 0, packet.getLength());
  }

  private static void assertNothing(DatagramSocket socket) throws IOException {
    socket.setSoTimeout(300);
    try {
      receive(socket);
      throw new AssertionError("unexpected packet");
    } catch (SocketTimeoutException expected) {
      // nothing more was sent here
    }
  }

  /** Checks the fields both packets start with: id, host field, metric name and spoof (0). */
  private static void assertHead(ByteBuffer packet, int id, String host, String name) {
    assertEquals(id, packet.getInt());
    assertEquals(host, string(packet));
    assertEquals(name, string(packet));
    assertEquals(0, packet.getInt());
  }

  /** Reads an XDR string: a byte length, the UTF-8 bytes, zero padding to a multiple of 4. */
  private static String string(ByteBuffer in) {
    byte[] bytes = new byte[in.getInt()];
    in.get(bytes);
    // The pad is (4 - n % 4) % 4, so 7 bytes need 1 pad byte and 8 need 0; each pad byte must be
    // zero.
    for (int pad = (4 - bytes.length % 4) % 4; pad > 0; pad--) {
      assertEquals(0, in.get());
    }
    return new String(bytes, StandardCharsets.UTF_8);
  }
}
