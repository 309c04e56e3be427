package com.velvora.monitorPlugin;

/**
 * Wraps a MetricsInfo and delegates name and description to it. Subclasses supply the value, the
 * type and the visitor dispatch.
 */
public abstract class AbstractMetric implements MetricsInfo {
  private final MetricsInfo info;

  protected AbstractMetric(MetricsInfo info) {
    this.info = info;
  }

  /**
   * 获取监控项目名称
   * @return the name of the metric
   */
  public String name() {
    return info.name();
  }

  @Override public String description() {
    return info.description();
  }

  protected MetricsInfo info() {
    return info;
  }

  /**
   * 监控项的值的类型: Long, Integer, Double, Float.
   * @return the value of the metric
   */
  public abstract Number value();

  /**
   * 监控类型分为Counter和Gauge两类
   * @return the value type of the metric
   */
  public abstract MetricType type();

  /**
   * 访问该项目通过MetricVisitor
   * @param visitor the visitor for the metric
   */
  public abstract void visit(MetricsVisitor visitor);

  @Override
  public boolean equals(Object obj) {
    return this == obj;
  }

  @Override
  public int hashCode() {
    return super.hashCode();
  }

  @Override
  public String toString() {
    // Info text and value are joined with no separator, and value() must not return null here.
    return info.toString() + value().toString();
  }
}
