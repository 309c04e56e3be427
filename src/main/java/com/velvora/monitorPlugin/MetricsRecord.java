package com.velvora.monitorPlugin;

/**
 * One record of metrics, handed to a sink by the host through MetricsSink.putMetrics.
 */
public interface MetricsRecord {

  /** @return the name of the record, sent to Ganglia as the group */
  String name();

  /** @return the metrics of the record */
  Iterable<AbstractMetric> metrics();
}
