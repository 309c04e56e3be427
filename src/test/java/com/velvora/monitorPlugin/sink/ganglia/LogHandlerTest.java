/*
 * Checks that LogHandler writes each level to its own file, named prefix plus level plus today's
 * date, and which levels a configured logLevel lets through. It covers a handler configured
 * directly and the handler a GangliaSink31 builds from its config file. read strips each line's
 * header, so the tests compare message text only.
 */
package com.velvora.monitorPlugin.sink.ganglia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Properties;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class LogHandlerTest {
  @Rule public TemporaryFolder tmp = new TemporaryFolder();

  /**
   * Computed once per test instance to match the date part of each log file name.
   */
  private final String today = new SimpleDateFormat("yyyy-MM-dd").format(new Date());

  @Test public void levelFiltersLinesIntoOneFilePerLevel() throws IOException {
    String dir = new File(tmp.getRoot(), "warnlogs").getPath();
    // Slash and backslash in the prefix each become a dash, giving a-b-c.
    LogHandler log = handler(dir, "a/b\\c", "warn");
    writeAll(log);
    log.error(new IOException()); // no message: still a line, no NullPointerException
    // At level warn only the warn and error files get lines; the info and debug files are never
    // created.
    assertEquals(message("warn"), read(dir, "a-b-cWARN"));
    // The exception with no message shows up as a line reading null.
    assertEquals(message("error") + "\nnull", read(dir, "a-b-cERROR"));
    assertFalse(new File(dir, "a-b-cINFO" + today + ".log").exists());
    assertFalse(new File(dir, "a-b-cDEBUG" + today + ".log").exists());

    dir = new File(tmp.getRoot(), "alllogs").getPath();
    // A trailing slash on the dir and level all still give one file per level.
    writeAll(handler(dir + "/", "p", "all"));
    for (String level : new String[] {"info", "debug", "warn", "error"}) {
      assertEquals(message(level), read(dir, "p" + level.toUpperCase()));
    }
  }

  @Test public void sinkWithCapitalDebugLevelWritesItsDebugLog() throws IOException {
    File dir = new File(tmp.getRoot(), "sinklogs");
    Properties conf = new Properties();
    conf.setProperty(AbstractGangliaSink.SERVERS_PROPERTY, "127.0.0.1");
    conf.setProperty("com.velvora.monitorPlugin.logDir", dir.getPath());
    // Upper-case DEBUG is accepted. With no logPrefix set, file names start with javaAgent, and at
    // this level an info line creates no INFO file.
    conf.setProperty("com.velvora.monitorPlugin.logLevel", "DEBUG");
    File confFile = tmp.newFile("sink.properties");
    try (OutputStream out = new FileOutputStream(confFile)) {
      conf.store(out, null);
    }
    GangliaSink31 sink = new GangliaSink31();
    sink.init(confFile.getPath(), "t", "k");
    assertTrue(sink.LOG.isDebugEnabled());
    sink.LOG.info("not written");
    assertTrue(read(dir.getPath(), "javaAgentDEBUG").contains("Initializing the GangliaSink"));
    assertFalse(new File(dir, "javaAgentINFO" + today + ".log").exists());
  }

  private static LogHandler handler(String dir, String prefix, String level) {
    Properties conf = new Properties();
    conf.setProperty("com.velvora.monitorPlugin.logDir", dir);
    conf.setProperty("com.velvora.monitorPlugin.logPrefix", prefix);
    conf.setProperty("com.velvora.monitorPlugin.logLevel", level);
    LogHandler log = new LogHandler();
    log.init(conf);
    return log;
  }

  private static void writeAll(LogHandler log) {
    log.info(message("info"));
    log.debug(message("debug"));
    log.warn(message("warn"));
    log.error(message("error"));
  }

  private static String message(String level) {
    return level + " line";
  }

  /** The file's text with each line's header cut off. */
  private String read(String dir, String prefixAndLevel) throws IOException {
    String text = new String(Files.readAllBytes(new File(dir, prefixAndLevel + today + ".log").toPath()),
        StandardCharsets.UTF_8);
    // Removes a header of the form <...>[LEVEL](...) from the start of each line, then trims.
    return text.replaceAll("(?m)^<[^>]*>\\[[A-Z]+\\]\\([^)]*\\)", "").trim();
  }
}
