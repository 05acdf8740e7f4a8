/*
 * Wraps android.util.Log so that long or multi-line messages are written in pieces. Each public
 * level method passes a callback bound to its tag and log level. The shared log routine cuts the
 * text at line breaks and at MAX_LOG_LENGTH characters, and calls the callback once per piece. The
 * Throwable overloads append the stack trace after a newline first, so it is split the same way.
 */
package com.dranotia.kiddo_single.util;

import android.util.Log;

public class LogHelper {

    /**
     * Upper limit on the characters sent in one underlying Log call.
     */
    private static final int MAX_LOG_LENGTH = 4000;

    /**
     * Lets one splitting routine serve every level, with each caller's tag captured in an
     * anonymous instance.
     */
    private interface LogCB {
        void log(String msg);
    }

    public static void v(final String tag, String msg) {
        log(msg, new LogCB() {
            public void log(String msg) {
                Log.v(tag, msg);
            }
        });
    }

    public static void d(final String tag, String msg) {
        log(msg, new LogCB() {
            public void log(String msg) {
                Log.d(tag, msg);
            }
        });
    }

    public static void i(final String tag, String msg) {
        log(msg, new LogCB() {
            public void log(String msg) {
                Log.i(tag, msg);
            }
        });
    }

    public static void w(final String tag, String msg) {
        log(msg, new LogCB() {
            public void log(String msg) {
                Log.w(tag, msg);
            }
        });
    }

    public static void e(final String tag, String msg) {
        log(msg, new LogCB() {
            public void log(String msg) {
                Log.e(tag, msg);
            }
        });
    }

    public static void v(final String tag, String msg, Throwable tr) {
        log(msg, tr, new LogCB() {
            public void log(String msg) {
                Log.v(tag, msg);
            }
        });
    }

    public static void d(final String tag, String msg, Throwable tr) {
        log(msg, tr, new LogCB() {
            public void log(String msg) {
                Log.d(tag, msg);
            }
        });
    }

    public static void i(final String tag, String msg, Throwable tr) {
        log(msg, tr, new LogCB() {
            public void log(String msg) {
                Log.i(tag, msg);
            }
        });
    }

    public static void w(final String tag, String msg, Throwable tr) {
        log(msg, tr, new LogCB() {
            public void log(String msg) {
                Log.w(tag, msg);
            }
        });
    }

    public static void e(final String tag, String msg, Throwable tr) {
        log(msg, tr, new LogCB() {
            public void log(String msg) {
                Log.e(tag, msg);
            }
        });
    }

    private static void log(String msg, LogCB f) {
        // A null message is logged as the text "null" instead of failing on length().
        if (msg == null) {
            f.log("null");
            return;
        }
        // An empty message never enters the loop below, so it produces no log call at all.
        final int msgLength = msg.length();

        // split by line breaks and into chunks of at most MAX_LOG_LENGTH characters
        int offset = 0;
        while (offset < msgLength) {
            // Each pass handles one line. For "ab\ncd", newLine is 2 and "ab" is logged; the next
            // pass finds no newline, uses the length 5, and logs "cd".
            int newLine = msg.indexOf('\n', offset);
            if (newLine == -1) {
                newLine = msgLength;
            }
            do {
                // Splits a long line into pieces. A 9000-character line with no newline is logged
                // as 0–4000, 4000–8000 and 8000–9000.
                int end = Math.min(newLine, offset + MAX_LOG_LENGTH);
                f.log(msg.substring(offset, end));
                offset = end;
            } while (offset < newLine);
            // Steps past the newline so it is never included in a piece. A trailing newline ends
            // the loop without an extra empty piece.
            offset++;
        }
    }

    private static void log(String msg, Throwable tr, LogCB f) {
        // Without a throwable this is the same as the plain overload.
        if (tr == null) {
            log(msg, f);
        } else {
            if (msg != null) {
                log(msg + "\n" + Log.getStackTraceString(tr), f);
            } else {
                // With a null message, only the stack trace is logged.
                log(Log.getStackTraceString(tr), f);
            }
        }
    }
}
