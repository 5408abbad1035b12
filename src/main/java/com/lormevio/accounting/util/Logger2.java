package com.lormevio.accounting.util;

import android.util.Log;

/**
 * Logger with a tag. A message may carry String.format arguments; a Throwable given as the last
 * argument is logged with its stack trace.
 */
public class Logger2 {
    /**
     * Tag used by the no-argument constructor.
     */
    private static final String DEFAULT_TAG = "JZ";

    private final String tag;

    public Logger2() {
        this(DEFAULT_TAG);
    }

    public Logger2(String tag) {
        this.tag = tag;
    }

    public void d(String msg, Object... args) {
        print(Log.DEBUG, msg, args);
    }

    public void debug(String msg, Object... args) {
        print(Log.DEBUG, msg, args);
    }

    public void log(String msg, Object... args) {
        print(Log.DEBUG, msg, args);
    }

    public void i(String msg, Object... args) {
        print(Log.INFO, msg, args);
    }

    public void info(String msg, Object... args) {
        print(Log.INFO, msg, args);
    }

    public void warn(String msg, Object... args) {
        print(Log.WARN, msg, args);
    }

    public void error(String msg, Object... args) {
        print(Log.ERROR, msg, args);
    }

    public void logError(String msg, Object... args) {
        print(Log.ERROR, msg, args);
    }

    private void print(int priority, String msg, Object[] args) {
        Throwable throwable = null;
        int count = args == null ? 0 : args.length;
        // Only the last argument is taken as a Throwable. One earlier in the list stays a format
        // argument.
        if (count > 0 && args[count - 1] instanceof Throwable) {
            throwable = (Throwable) args[--count];
        }
        // A null msg logs as "null".
        String text = String.valueOf(msg);
        // With no format arguments the message is logged as is, so a '%' in it needs no escaping.
        if (count > 0) {
            Object[] formatArgs = new Object[count];
            System.arraycopy(args, 0, formatArgs, 0, count);
            try {
                // A format that does not fit its arguments throws. The arguments are then appended
                // with spaces, e.g. "saved %d" with "x" logs "saved %d x".
                text = String.format(text, formatArgs);
            } catch (RuntimeException e) {
                StringBuilder sb = new StringBuilder(text);
                for (Object arg : formatArgs) {
                    sb.append(' ').append(arg);
                }
                text = sb.toString();
            }
        }
        if (throwable != null) {
            // The stack trace goes on the lines after the message, in the same log entry.
            text = text + '\n' + Log.getStackTraceString(throwable);
        }
        Log.println(priority, tag, text);
    }
}
