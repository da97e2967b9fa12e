/*
 * Routes every log call through one private writer. The writer builds the final line, prints it to
 * the Android log at the chosen level, and hands the same line to each registered listener. The
 * many public names collapse onto five levels: verbose, debug, info, warn and error. Listeners sit
 * in a copy-on-write list, so they can be added or removed from another thread, or from inside a
 * callback, while a line is being delivered.
 */
package com.braletro.tookkit.log;

import android.util.Log;

import java.util.IllegalFormatException;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Static logger over android.util.Log. The callers use many names for a few levels; each takes a
 * tag, a message that may be a format, and its arguments. Listeners (the on-screen LogUtilView)
 * get every line with its level.
 */
public class Logger {

    public interface LogListener {
        void printLog(int level, String tag, String log);
    }

    /**
     * Copy-on-write lets write iterate without locking. addIfAbsent stops one listener from
     * receiving each line twice.
     */
    private static final CopyOnWriteArrayList<LogListener> listeners = new CopyOnWriteArrayList<>();

    public static void addListener(LogListener listener) {
        listeners.addIfAbsent(listener);
    }

    public static void removeListener(LogListener listener) {
        listeners.remove(listener);
    }

    /**
     * Builds the text in one of three ways. A message containing '%' goes to String.format with
     * all the arguments, and a format error leaves it as written. Otherwise the arguments are
     * appended, space-separated, unless the only argument is a Throwable. A trailing Throwable is
     * rendered as a stack trace after the text. For example, info(tag, "failed %s", name, e)
     * prints "failed x" followed by the trace.
     */
    private static void write(int level, String tag, String msg, Object... args) {
        Throwable thrown = null;
        if (args != null && args.length > 0) {
            if (args[args.length - 1] instanceof Throwable) {
                thrown = (Throwable) args[args.length - 1];
            }
            if (msg != null && msg.contains("%")) {
                try {
                    msg = String.format(msg, args);
                } catch (IllegalFormatException e) {
                    // the message keeps its text as written
                }
            } else if (thrown == null || args.length > 1) {
                // String.valueOf turns a null message into "null" before the join. For example,
                // msg "count" with args 3 and 4 gives "count 3 4".
                StringBuilder sb = new StringBuilder(String.valueOf(msg));
                for (Object a : args) {
                    sb.append(' ').append(a);
                }
                msg = sb.toString();
            }
        }
        String line = thrown == null ? String.valueOf(msg) : msg + "\n" + Log.getStackTraceString(thrown);
        // Listeners run on the calling thread after the platform log, and they receive the same
        // text, including any stack trace.
        Log.println(level, tag, line);
        for (LogListener l : listeners) {
            l.printLog(level, tag, line);
        }
    }

    public static void verbose(String tag, String msg, Object... args) { write(Log.VERBOSE, tag, msg, args); }

    public static void debug(String tag, String msg, Object... args) { write(Log.DEBUG, tag, msg, args); }

    public static void d(String tag, String msg, Object... args) { debug(tag, msg, args); }

    public static void info(String tag, String msg, Object... args) { write(Log.INFO, tag, msg, args); }

    public static void i(String tag, String msg, Object... args) { info(tag, msg, args); }

    public static void log(String tag, String msg, Object... args) { info(tag, msg, args); }

    public static void logf(String tag, String msg, Object... args) { info(tag, msg, args); }

    public static void logFormat(String tag, String msg, Object... args) { info(tag, msg, args); }

    public static void logFormatted(String tag, String msg, Object... args) { info(tag, msg, args); }

    public static void logMessage(String tag, String msg, Object... args) { info(tag, msg, args); }

    public static void infoFormat(String tag, String msg, Object... args) { info(tag, msg, args); }

    public static void infoException(String tag, String msg, Object... args) { info(tag, msg, args); }

    public static void print(String tag, String msg, Object... args) { info(tag, msg, args); }

    public static void printf(String tag, String msg, Object... args) { info(tag, msg, args); }

    public static void warn(String tag, String msg, Object... args) { write(Log.WARN, tag, msg, args); }

    public static void error(String tag, String msg, Object... args) { write(Log.ERROR, tag, msg, args); }

    public static void severe(String tag, String msg, Object... args) { error(tag, msg, args); }

    public static void errorException(String tag, String msg, Object... args) { error(tag, msg, args); }

    public static void exception(String tag, String msg, Object... args) { error(tag, msg, args); }

    public static void logError(String tag, String msg, Object... args) { error(tag, msg, args); }

    public static void logThrowable(String tag, String msg, Object... args) { error(tag, msg, args); }

    public static void printError(String tag, String msg, Object... args) { error(tag, msg, args); }
}
