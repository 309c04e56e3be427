package com.velvora.monitorPlugin;

/**
 * Visitor interface for {@link com.velvora.monitorPlugin.MetricsRecord}. The
 * methods are called once for each metric of the
 * corresponding type.
 */
public interface MetricsVisitor {

  /** Visit an integer gauge
   * @param info the metric name/description
   * @param value of the metric
   */
  void gauge(MetricsInfo info, int value);

  /** Visit a long gauge
   * @param info the metric name/description
   * @param value of the metric
   */
  void gauge(MetricsInfo info, long value);

  /** Visit a float gauge
   * @param info the metric name/description
   * @param value of the metric
   */
  void gauge(MetricsInfo info, float value);

  /** Visit a double gauge
   * @param info the metric name/description
   * @param value of the metric
   */
  void gauge(MetricsInfo info, double value);

  /** Visit an int counter
   * @param info the metric name/description
   * @param value of the metric
   */
  void counter(MetricsInfo info, int value);

  /** Visit a long counter
   * @param info the metric name/description
   * @param value of the metric
   */
  void counter(MetricsInfo info, long value);
}
