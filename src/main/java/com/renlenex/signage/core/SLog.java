/*
 * A static one-line logger that sends every call to the replaceable sink field, together with a
 * level letter (D, I, W or E) and an optional exception. The field is volatile, so a sink set by
 * the app is seen by all threads; until one is set, lines go to standard output.
 */
package com.renlenex.signage.core;

/** One-line log. The app chooses where the lines go. */

public final class SLog {

    /** Where the lines go. Must be safe to call from any thread. */
    public interface Sink { void write(char level, String message, Throwable error); }

    /** default: straight to stdout, fine for tests and console runs */
    public static volatile Sink sink = new Sink() {
        @Override
        public void write(char level, String msg, Throwable error) {
            // The exception goes in through its toString, with no stack trace.
            System.out.println(level + " " + msg + (error == null ? "" : " : " + error));
        }
    };

    private SLog() {}

    public static void d(String m) { sink.write('D', m, null); }

    public static void i(String m) { sink.write('I', m, null); }

    public static void w(String m) { sink.write('W', m, null); }

    public static void w(String m, Throwable t) { sink.write('W', m, t); }

    public static void e(String m, Throwable t) { sink.write('E', m, t); }
}
