import com.velvora.monitorPlugin.AbstractMetric;
import com.velvora.monitorPlugin.MetricType;
import com.velvora.monitorPlugin.MetricsInfo;
import com.velvora.monitorPlugin.MetricsRecord;
import com.velvora.monitorPlugin.MetricsVisitor;
import com.velvora.monitorPlugin.sink.ganglia.GangliaSink31;

import java.util.ArrayList;
import java.util.List;

/**
 * The host's part: loads the sink, hands it one record named "example" holding a gauge for each
 * name=value (long when the value is whole, double otherwise), then flushes.
 * Run: java -cp target/classes examples/SinkExample.java CONF TYPE KEY name=value...
 */
public class SinkExample {

  public static void main(String[] args) {
    GangliaSink31 sink = new GangliaSink31();
    sink.init(args[0], args[1], args[2]);
    List<AbstractMetric> metrics = new ArrayList<>();
    for (int i = 3; i < args.length; i++) {
      String[] pair = args[i].split("=", 2);
      metrics.add(gauge(pair[0], pair[1]));
    }
    sink.putMetrics(new MetricsRecord() {
      public String name() { return "example"; }
      public Iterable<AbstractMetric> metrics() { return metrics; }
    });
    sink.flush();
  }

  static AbstractMetric gauge(String name, String text) {
    Number value = text.matches("-?\\d+") ? (Number) Long.valueOf(text) : Double.valueOf(text);
    MetricsInfo info = new MetricsInfo() {
      public String name() { return name; }
      public String description() { return "example gauge " + name; }
    };
    return new AbstractMetric(info) {
      public Number value() { return value; }
      public MetricType type() { return MetricType.GAUGE; }
      public void visit(MetricsVisitor visitor) {
        if (value instanceof Long) {
          visitor.gauge(this, value.longValue());
        } else {
          visitor.gauge(this, value.doubleValue());
        }
      }
    };
  }
}
