package com.youdao.sdk.other;

import android.util.Log;

import java.util.HashMap;
import java.util.Map;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogManager;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

/**
 * This class supplies logging methods.
 */
public class SdkLog {

  /**
   * All SDK output goes through this one logger. FINE and above reach the handler, whose default
   * level accepts everything.
   */
  private static final Logger logger = Logger.getLogger("com.youdao");

  private static final LogHandler logHandler = new LogHandler();

  static {
    LogManager.getLogManager().addLogger(logger);
    logger.addHandler(logHandler);
    logger.setLevel(Level.FINE);
  }

  /**
   * Debug messages are discarded.
   *
   * @param message Log message
   */
  public static void logDebug(String message) {
      logDebug(message, null);
  }

  /**
   * Logs the supplied message at level INFO
   *
   * @param message Log message
   */
  public static void logInfo(String message) {
      logInfo(message, null);
  }

  /**
   * Logs the supplied message at level WARNING
   *
   * @param message Log message
   */
  public static void logWarning(String message) {
    logWarning(message,null);
  }

  /**
   * Logs the supplied message at level ERROR
   *
   * @param message Log message
   */
  public static void logError(String message) {
      logError(message, null);
  }

  /**
   * Logs the supplied throwable information at level INFO
   *
   * @param message Log message
   * @param t Throwable that caused the exception
   */
  public static void logInfo(String message, Throwable t) {
    logger.log(Level.INFO, message, t);
  }

  /**
   * Logs the supplied throwable information at level WARNING
   *
   * @param message Log message
   * @param t Throwable that caused the exception
   */
  public static void logWarning(String message, Throwable t) {
    logger.log(Level.WARNING, message, t);
  }

  /**
   * Logs the supplied throwable information at level ERROR
   *
   * @param message Log message
   * @param t Throwable that caused the exception
   */
  public static void logError(String message, Throwable t) {
    logger.log(Level.SEVERE, message, t);
  }

  /**
   * Debug messages are discarded.
   *
   * @param message Log message
   * @param t Throwable that caused the exception
   */
  public static void logDebug(String message, Throwable t) {

  }

  /**
   * Handler that forwards java.util.logging records to the Android log.
   */
  static final class LogHandler extends Handler {
    /**
     * Levels missing from this map, such as custom levels, are printed as VERBOSE.
     */
    private static final Map<Level, Integer> priorityMap = new HashMap<>(7);

    static {
      priorityMap.put(Level.FINEST, Log.VERBOSE);
      priorityMap.put(Level.FINER, Log.VERBOSE);
      priorityMap.put(Level.FINE, Log.VERBOSE);
      priorityMap.put(Level.CONFIG, Log.DEBUG);
      priorityMap.put(Level.INFO, Log.INFO);
      priorityMap.put(Level.WARNING, Log.WARN);
      priorityMap.put(Level.SEVERE, Log.ERROR);
    }

    private LogHandler() {
    }

    /**
     * Logs the supplied record if it is loggable.
     *
     * @param record the record to log
     */
    @Override
    public void publish(final LogRecord record) {
      if (isLoggable(record)) {
        int priority = priorityMap.containsKey(record.getLevel()) ? priorityMap.get(record
                .getLevel()) : Log.VERBOSE;
        // The raw message is used, with no parameter substitution. A stack trace, if any, follows
        // after a newline, all under the tag "AdSdk".
        String message = record.getMessage() + "\n";
        Throwable throwable = record.getThrown();
        if (throwable != null) {
          message += Log.getStackTraceString(throwable);
        }
        Log.println(priority, "AdSdk", message);
      }
    }

    @Override
    public void close() {
      // noop
    }

    @Override
    public void flush() {
      // noop
    }
  }
}
