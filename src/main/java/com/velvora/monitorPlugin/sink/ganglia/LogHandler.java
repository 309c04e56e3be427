/*
 * Writes the tool's own log messages to one file per level and per day, dropping messages below a
 * configured minimum level. Each public level method compares the configured level with the
 * message's level and hands passing messages to doLog. doLog picks that level's stream map, opens
 * today's file in append mode when the date key is missing, and writes a header with the time,
 * level and calling method before the message. init closes every open stream, then resets the
 * directory, prefix and level, so messages written afterwards go to files under the new settings.
 */
package com.velvora.monitorPlugin.sink.ganglia;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;

/*
 * 自定义用于工具内部日志记录的类，可自定义最低记录级别
 */
public class LogHandler {

	/**
	 * Property keys that init reads; main also uses them to build its sample configuration.
	 */
	private final String logDirPropertyName = "com.velvora.monitorPlugin.logDir";
	private final String logLevPropertyName = "com.velvora.monitorPlugin.logLevel";
	private final String logPrefixPropertyName = "com.velvora.monitorPlugin.logPrefix";

	/**
	 * Defaults used until init supplies other values: files go under ./log/ and only warn and
	 * error messages are written.
	 */
	private String logPrefix = "javaAgent";
	private String logDir = "./log/";
	private LogLevel logLevel = LogLevel.warn;

	/**
	 * One map per level, keyed by the date string. doLog clears a map before adding to it, so each
	 * map holds at most one open stream: the one for the current day.
	 */
	Map<String, FileOutputStream> infoFileStreamMap = new HashMap<String, FileOutputStream>();
	Map<String, FileOutputStream> debugFileStreamMap = new HashMap<String, FileOutputStream>();
	Map<String, FileOutputStream> warnFileStreamMap = new HashMap<String, FileOutputStream>();
	Map<String, FileOutputStream> errorFileStreamMap = new HashMap<String, FileOutputStream>();

	private void doLog(LogLevel level, String message) {
		try {
			String today = getCurDate("yyyy-MM-dd");
			Map<String, FileOutputStream> targetStreamMap = null;
			if (level.equals(LogLevel.warn)) {
				targetStreamMap = warnFileStreamMap;
			} else if (level.equals(LogLevel.debug)) {
				targetStreamMap = debugFileStreamMap;
			} else if (level.equals(LogLevel.error)) {
				targetStreamMap = errorFileStreamMap;
			} else if (level.equals(LogLevel.info)) {
				targetStreamMap = infoFileStreamMap;
			}
			// When the day changes, the new date misses the map, so the previous day's stream for
			// this level is closed and a new file is opened.
			FileOutputStream curLog = targetStreamMap.get(today);
			if (curLog == null) {
				if (level.equals(LogLevel.warn)) {
					closeAllWarnStream();
					curLog = new FileOutputStream(getWarnLogFilePath(today), true);
				} else if (level.equals(LogLevel.debug)) {
					closeAllDebugStream();
					curLog = new FileOutputStream(getDebugLogFilePath(today), true);
				} else if (level.equals(LogLevel.error)) {
					closeAllErrorStream();
					curLog = new FileOutputStream(getErrorLogFilePath(today), true);
				} else if (level.equals(LogLevel.info)) {
					closeAllInfoStream();
					curLog = new FileOutputStream(getInfoLogFilePath(today), true);
				}
				targetStreamMap.put(today, curLog);
			}
			String caller = null;
			StackTraceElement[] trace = Thread.currentThread().getStackTrace();
			
			// Frame 0 is normally getStackTrace, 1 is doLog and 2 is the public level method, so
			// frame 3 is the code that asked for the log. If there are fewer frames, caller stays
			// null and the header shows "(null)".
			if (trace.length > 3) {
				caller = new StringBuilder(trace[3].getClassName()).append("::").append(trace[3].getMethodName()).append(":")
						.append(trace[3].getLineNumber()).toString();
			}
			// The header follows the pattern <yyyy-MM-dd:HH:mm:ss:SS>[LEVEL](class::method:line),
			// for example [WARN](com.x.Foo::run:42). The message text follows it on the same line.
			String logHeader = new StringBuilder(getCurDate("<yyyy-MM-dd:HH:mm:ss:SS>")).append("[").append(level.name().toUpperCase())
					.append("]").append("(").append(caller).append(")").toString();

			curLog.write(logHeader.getBytes());
			// String.valueOf writes a null message as the text "null" rather than throwing.
			curLog.write(String.valueOf(message).getBytes());
			curLog.write("\n".getBytes());
			curLog.flush();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}

	}

	private void closeAllErrorStream() {
		try {
			closeAllLevelStream(LogLevel.error);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	private void closeAllDebugStream() {
		try {
			closeAllLevelStream(LogLevel.debug);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	private void closeAllWarnStream() {
		try {
			closeAllLevelStream(LogLevel.warn);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	private void closeAllInfoStream() {
		try {
			closeAllLevelStream(LogLevel.info);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * If one close throws, the loop stops and the map is not cleared, so the remaining entries
	 * stay in the map.
	 */
	private void closeAllLevelStream(LogLevel level) throws IOException {
		Map<String, FileOutputStream> targetStreamMap = null;
		if (level.equals(LogLevel.warn)) {
			targetStreamMap = warnFileStreamMap;
		} else if (level.equals(LogLevel.debug)) {
			targetStreamMap = debugFileStreamMap;
		} else if (level.equals(LogLevel.error)) {
			targetStreamMap = errorFileStreamMap;
		} else if (level.equals(LogLevel.info)) {
			targetStreamMap = infoFileStreamMap;
		}
		Iterator<Map.Entry<String, FileOutputStream>> entries = targetStreamMap.entrySet().iterator();
		while (entries.hasNext()) {
			Map.Entry<String, FileOutputStream> entry = entries.next();
			entry.getValue().close();
		}
		targetStreamMap.clear();
	}

	private String getLogFilePath(LogLevel lev, String today) {

		// With the defaults and level warn, this gives "./log/javaAgentWARN" followed by the date
		// and ".log". Nothing is inserted between the parts, which is why init makes sure logDir
		// ends in a separator.
		return new StringBuilder(logDir).append(logPrefix).append(lev.name().toUpperCase()).append(today).append(".log")
				.toString();
	}

	private String getInfoLogFilePath(String today) {
		return getLogFilePath(LogLevel.info, today);
	}

	private String getDebugLogFilePath(String today) {
		return getLogFilePath(LogLevel.debug, today);
	}

	private String getWarnLogFilePath(String today) {
		return getLogFilePath(LogLevel.warn, today);
	}

	private String getErrorLogFilePath(String today) {
		return getLogFilePath(LogLevel.error, today);
	}

	/**
	 * 记录警告级别的日志
	 * 
	 * @param message
	 *            日志
	 */
	public void warn(String message) {
		// compareTo follows the declaration order info < debug < warn < error. With logLevel warn,
		// a debug call gives warn.compareTo(debug) = 2 - 1 = 1, so the message is skipped.
		if (logLevel.compareTo(LogLevel.warn) <= 0)
			doLog(LogLevel.warn, message);
	}

	/**
	 * 记录debug 级日志
	 * 
	 * @param message
	 *            日志
	 */
	public void debug(String message) {
		if (logLevel.compareTo(LogLevel.debug) <= 0)
			doLog(LogLevel.debug, message);
	}

	/**
	 * Only the exception's message is logged, not its stack trace. A null message is written as
	 * "null".
	 */
	public void error(IOException e) {
		if (logLevel.compareTo(LogLevel.error) <= 0)
			doLog(LogLevel.error, e.getMessage());
	}

	/**
	 * 记录error级日志
	 * 
	 * @param message
	 *            日志
	 */
	public void error(String message) {
		if (logLevel.compareTo(LogLevel.error) <= 0)
			doLog(LogLevel.error, message);
	}

	/**
	 * 记录info级日志
	 * 
	 * @param message
	 *            日志
	 */
	public void info(String message) {
		if (logLevel.compareTo(LogLevel.info) <= 0)
			doLog(LogLevel.info, message);
	}

	/**
	 * 判断是否允许输出debug信息
	 * 
	 * @return 是否
	 */
	public boolean isDebugEnabled() {
		if (logLevel.compareTo(LogLevel.debug) <= 0) {
			return true;
		}
		return false;
	}

	/**
	 * A null or empty Properties leaves the directory, prefix, level and open streams unchanged.
	 */
	public void init(Properties confProperty) {
		if (confProperty != null && !confProperty.isEmpty()) {
			//重置文件流map
			try {
				// The streams are closed before the paths change, so the next write to each level
				// reopens under the new directory and prefix.
				closeAllLevelStream(LogLevel.info);
				closeAllLevelStream(LogLevel.debug);
				closeAllLevelStream(LogLevel.warn);
				closeAllLevelStream(LogLevel.error);
			} catch (IOException e) {

				e.printStackTrace();
			}
			//初始化日志路径
			this.logDir = confProperty.getProperty(logDirPropertyName, logDir);
			logPrefix =confProperty.getProperty(logPrefixPropertyName, logPrefix);
			// Turning both kinds of slash into dashes keeps the prefix from creating
			// subdirectories. For example, "Java/Agent\Log\" becomes "Java-Agent-Log-".
			logPrefix=logPrefix.replaceAll("/", "-").replaceAll("\\\\", "-");
			//初始化日志等级
			String logLevelStr = confProperty.getProperty(logLevPropertyName, "warn");
			// The value is matched without regard to case. "all" maps to info, the lowest level,
			// so every message is written. A missing key sets warn, and an unrecognized value
			// keeps the current level.
			if ("all".equalsIgnoreCase(logLevelStr)) {
				logLevel = LogLevel.info;
			} else if ("warn".equalsIgnoreCase(logLevelStr) || "info".equalsIgnoreCase(logLevelStr) || "debug".equalsIgnoreCase(logLevelStr)
					|| "error".equalsIgnoreCase(logLevelStr)) {
				logLevel = LogLevel.valueOf(logLevelStr.toLowerCase());
			}
			//判断日志路径,格式化日志路径
			if (('\\' == logDir.toCharArray()[logDir.length() - 1]) || ('/' == logDir.toCharArray()[logDir.length() - 1])) {

			} else {
				logDir = logDir.concat("/");
			}
			// If the path already exists as a file, only a message is printed. Later opens then
			// fail inside doLog, which prints the stack trace and drops the message.
			File dir = new File(logDir);
			if (dir.exists()) {
				if (dir.isDirectory()) {
				} else if (dir.isFile()) {
					System.out.println("Wrong log dir config");
				}
			} else {
				dir.mkdirs();
			}
			dir.setWritable(true);

		} else {
			return;
		}

	}

	private String getCurDate(String format) {
		return new SimpleDateFormat(format).format(new Date());
	}

	/**
	 * Sample run: the level "aLL" matches "all" and so enables every level, and the prefix
	 * contains both kinds of slash. Each of the four level methods is called once.
	 */
	public static void main(String[] argv) {
		LogHandler log = new LogHandler();
		Properties confProperty = new Properties();
		confProperty.setProperty(log.logDirPropertyName, "/home/agentuser/tmplog");
		confProperty.setProperty(log.logLevPropertyName, "aLL");
		confProperty.setProperty(log.logPrefixPropertyName, "Java/Agent\\Log\\");
		log.init(confProperty);
		for (int i = 0; i < 1; i++) {
			log.info("nioooooooooooooooooooooooooooooooooooooooooooooooooooooooonjmoiiiiiiiiiiiiiiiiiiiiiiiiiiiiiiiiiiiiiiiiiiiiiiiiiiiiilnmoijnnnnnnnnnnnnnnnnnnnnnnnnnnnnnnnnnnnnnnnnnnnnnnnnnnnnnnnnnnnnnnoinnnnnnnnnnnnnnnnnnnnnnnnnnnnnnnnnnnnnnnnnnnnnk"
					+ log.toString());
			log.debug("nioooooooooooooooooooooooooooooooooooooooooooooooooooooooonjmoiiiiiiiiiiiiiiiiiiiiiiiiiiiiiiiiiiiiiiiiiiiiiiiiiiiiilnmoijnnnnnnnnnnnnnnnnnnnnnnnnnnnnnnnnnnnnnnnnnnnnnnnnnnnnnnnnnnnnnnoinnnnnnnnnnnnnnnnnnnnnnnnnnnnnnnnnnnnnnnnnnnnk"
					+ log.toString());
			log.warn("nioooooooooooooooooooooooooooooooooooooooooooooooooooooooonjmoiiiiiiiiiiiiiiiiiiiiiiiiiiiiiiiiiiiiiiiiiiiiiiiiiiiiilnmoijnnnnnnnnnnnnnnnnnnnnnnnnnnnnnnnnnnnnnnnnnnnnnnnnnnnnnnnnnnnnnnoinnnnnnnnnnnnnnnnnnnnnnnnnnnnnnnnnnnnnnnnnnnnk"
					+ log.toString());
			log.error("nioooooooooooooooooooooooooooooooooooooooooooooooooooooooonjmoiiiiiiiiiiiiiiiiiiiiiiiiiiiiiiiiiiiiiiiiiiiiiiiiiiiiilnmoijnnnnnnnnnnnnnnnnnnnnnnnnnnnnnnnnnnnnnnnnnnnnnnnnnnnnnnnnnnnnnnoinnnnnnnnnnnnnnnnnnnnnnnnnnnnnnnnnnnnnnnnnnnnk"
					+ log.toString());

		}
	}
}
