/*
 * Singleton that writes log lines under one fixed tag and prefixes each message with the calling
 * thread and the caller's file and line. Each level method does nothing unless the static enabled
 * flag is true. Otherwise it formats the message and sends it to the matching Log level.
 */
package com.evrirel.store.util;

import android.util.Log;

public class Logger {

    private static Logger instance = new Logger();
    private String tag = "IPlay-Launcher";
    /**
     * Starts false. All four level methods check it before doing any work, including the stack
     * walk.
     */
    private static boolean enabled;

    private Logger() {
    }

    public static Logger getInstance() {
        return Logger.instance;
    }

    public void verbose(String message) {
        if (enabled) {
            message = this.formatMessage(message);
            Log.v(this.tag, message);
        }
    }

    public void error(String message) {
        if (enabled) {
            message = this.formatMessage(message);
            Log.e(this.tag, message);
        }
    }

    public void debug(String message) {
        if (enabled) {
            message = this.formatMessage(message);
            Log.d(this.tag, message);
        }
    }

    public void info(String message) {
        if (enabled) {
            message = this.formatMessage(message);
            Log.i(this.tag, message);
        }
    }

    private String formatMessage(String message) {
        // If no caller frame is found, the message is logged without a prefix.
        String location = getCallerLocation();
        if (location != null) {
            return location + " - " + message;
        } else {
            return message;
        }
    }

    // Returns the thread and source position of the first caller outside Thread and Logger
    private String getCallerLocation() {
        StackTraceElement[] elems = Thread.currentThread().getStackTrace();
        if (elems == null) {
            return null;
        }

        for (StackTraceElement elem : elems) {
            // Skips native frames, then frames of Thread (including getStackTrace itself) and of
            // Logger, so the first remaining frame is the code that called a level method. An
            // example result is "[main(1): MainActivity.java:42]".
            if (elem.isNativeMethod()) {
            } else if (elem.getClassName().equals(Thread.class.getName())) {
            } else if (elem.getClassName().equals(Logger.class.getName())) {
            } else {
                return "[" + Thread.currentThread().getName() + "(" + Thread.currentThread().getId() + "): " +
                        elem.getFileName() + ":" + elem.getLineNumber() + "]";
            }
        }

        return null;
    }
}
