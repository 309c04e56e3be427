package com.velvora.monitorPlugin;

/**
 * The interface that all actual "sink" plugins extend<br>
 * 所有Sink插件的基类
 */
public interface MetricsSink extends MetricsPlugin {//继承抽象插件接口
  /**
   * 将所有记录发送到接收器。
   * 必须是多线程安全的。
   * 应该是非阻塞的或者尽可能快的。
   * @param record 要处理的记录
   */
  void putMetrics(MetricsRecord record);

  /**
   * Flush any buffered metrics
   */
  void flush();
}
