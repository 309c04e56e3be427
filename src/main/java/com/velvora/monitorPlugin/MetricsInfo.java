package com.velvora.monitorPlugin;

/**
 * Name and description of one metric; AbstractMetric delegates both to an instance of this.
 */
public interface MetricsInfo {

  /** @return the sanitized name of the metric */
  String name();

  /** @return the description of the metric */
  String description();
}
