package com.velvora.monitorPlugin;

/**
 * Kind of metric returned by AbstractMetric.type(); MetricsVisitor has matching counter and gauge
 * methods.
 */
public enum MetricType {
  /**
   * A counter metric is a continuously increasing counter.
   */
  COUNTER, 

  /**
   * A gauge metric is an instantaneous reading of a particular
   * value.
   */
  GAUGE
}
