package com.velvora.monitorPlugin;

/** 所有插件的基类
 * The base interface for metrics plugins
 */
public interface MetricsPlugin {

  /**
   * @param confFilePath path of the configuration file
   */
  void init(String confFilePath);
}
