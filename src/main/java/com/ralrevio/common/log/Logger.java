/*
 * Each call builds one message and passes it to Log.println with the chosen priority; the ve, de
 * and ie variants use a flag to choose between their level and error. The prefix is volatile and
 * read once per message, so a concurrent setPrefix never mixes two prefixes within one message.
 */
package com.ralrevio.common.log;

import android.util.Log;

import java.lang.reflect.Array;

/**
 * Writes to android.util.Log under a fixed tag: the class's simple name or the given string. The
 * arguments of a call are joined with spaces; arrays are printed element by element. A prefix set
 * with setPrefix goes in front of every later message of this instance.
 */
public final class Logger {

    private final String tag;

    private volatile String prefix = null;

    public Logger(Class<?> clazz) {
        this(clazz.getSimpleName());
    }

    public Logger(String tag) {
        this.tag = tag;
    }

    public void setPrefix(String prefix) {
        this.prefix = prefix;
    }

    public void v(Object... args) {
        log(Log.VERBOSE, args);
    }

    public void d(Object... args) {
        log(Log.DEBUG, args);
    }

    public void i(Object... args) {
        log(Log.INFO, args);
    }

    public void w(Object... args) {
        log(Log.WARN, args);
    }

    public void e(Object... args) {
        log(Log.ERROR, args);
    }

    /** Logs at verbose level when ok, else at error level. */
    public void ve(boolean ok, Object... args) {
        log(ok ? Log.VERBOSE : Log.ERROR, args);
    }

    /** Logs at debug level when ok, else at error level. */
    public void de(boolean ok, Object... args) {
        log(ok ? Log.DEBUG : Log.ERROR, args);
    }

    /** Logs at info level when ok, else at error level. */
    public void ie(boolean ok, Object... args) {
        log(ok ? Log.INFO : Log.ERROR, args);
    }

    private void log(int priority, Object... args) {
        StringBuilder sb = new StringBuilder();
        // Example: with prefix dev1, d("read", new int[] {1, 2}) logs "[dev1] read [1, 2]".
        String p = prefix;
        if (p != null) {
            sb.append('[').append(p).append("] ");
        }
        // A null argument array gives a message that holds only the prefix, or an empty message
        // when there is no prefix.
        if (args != null) {
            for (int i = 0; i < args.length; i++) {
                if (i > 0) {
                    sb.append(' ');
                }
                append(sb, args[i]);
            }
        }
        Log.println(priority, tag, sb.toString());
    }

    private static void append(StringBuilder sb, Object arg) {
        // Arrays of any component type, primitives included, are read through reflection, and
        // nested arrays recurse. Null and every other object go through
        // StringBuilder.append(Object), so null prints as null.
        if (arg != null && arg.getClass().isArray()) {
            sb.append('[');
            int n = Array.getLength(arg);
            for (int i = 0; i < n; i++) {
                if (i > 0) {
                    sb.append(", ");
                }
                append(sb, Array.get(arg, i));
            }
            sb.append(']');
        } else {
            sb.append(arg);
        }
    }
}
