package com.ixtenix.funnetworks.util;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.Writer;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.IllegalFormatException;
import java.util.Locale;

/**
 * Logging front for the whole tree. A call gives either a lone message, or a tag, a message in
 * String.format form and its arguments; a Throwable given as the last argument is logged with its stack
 * trace and not used in the format.
 */
public class Logger {
    private static final String DEFAULT_TAG = "TalkingFriends";

    /** Name of the file the writable logger appends to, in the app's files dir. */
    public static final String LOG_FILE_NAME = "log.txt";

    /**
     * volatile because log() reads it without a lock; a disable on one thread stops logging on the
     * others.
     */
    private static volatile boolean enabled = true;

    /**
     * Read and replaced only under the Logger class lock; null while no file is being written.
     */
    private static Writer logWriter;

    public static boolean isDebugEnabled() {
        return enabled;
    }

    /** Turns all logging off (release builds). */
    public static void disableLogging() {
        enabled = false;
        closeWriter();
    }

    /**
     * Turns logging on and, when writable, also appends every line to a log file in the app's files dir
     * (a tester can fetch it from the device).
     */
    public static void toggleWritableLogger(Context context, boolean writable) {
        enabled = true;
        // Same lock as the static synchronized closeWriter and writeToFile, so a line is never
        // written to a writer that is being swapped.
        synchronized (Logger.class) {
            closeWriter();
            if (writable) {
                try {
                    // Opened in append mode, so lines from earlier runs stay. If the open fails,
                    // logWriter stays null and lines go to logcat only.
                    logWriter = new FileWriter(new File(context.getFilesDir(), LOG_FILE_NAME), true);
                } catch (IOException e) {
                    Log.w(DEFAULT_TAG, "Cannot open log file", e);
                }
            }
        }
    }

    /**
     * Locks Logger.class, the lock toggleWritableLogger already holds when it calls this; the lock
     * is reentrant.
     */
    private static synchronized void closeWriter() {
        if (logWriter != null) {
            try {
                logWriter.close();
            } catch (IOException e) {
                // nothing more to write to
            }
            logWriter = null;
        }
    }

    public static void verbose(String msg) {
        log(Log.VERBOSE, DEFAULT_TAG, msg, null);
    }

    public static void verbose(String tag, String msg, Object... args) {
        log(Log.VERBOSE, tag, msg, args);
    }

    public static void debug(String msg) {
        log(Log.DEBUG, DEFAULT_TAG, msg, null);
    }

    /** Untagged form with format arguments, e.g. {@code debug("%s", this)}. */
    public static void debug(String format, Object arg) {
        log(Log.DEBUG, DEFAULT_TAG, format, new Object[] {arg});
    }

    public static void debug(String tag, String msg) {
        log(Log.DEBUG, tag, msg, null);
    }

    public static void debug(String tag, String msg, Object... args) {
        log(Log.DEBUG, tag, msg, args);
    }

    public static void info(String msg) {
        log(Log.INFO, DEFAULT_TAG, msg, null);
    }

    public static void info(String tag, String msg, Object... args) {
        log(Log.INFO, tag, msg, args);
    }

    public static void warning(String msg) {
        log(Log.WARN, DEFAULT_TAG, msg, null);
    }

    public static void warning(String tag, String msg, Object... args) {
        log(Log.WARN, tag, msg, args);
    }

    public static void error(String msg) {
        log(Log.ERROR, DEFAULT_TAG, msg, null);
    }

    public static void error(String tag, String msg, Object... args) {
        log(Log.ERROR, tag, msg, args);
    }

    private static void log(int level, String tag, String msg, Object[] args) {
        if (!enabled) {
            return;
        }
        Throwable t = null;
        int argCount = args == null ? 0 : args.length;
        // Only the last argument is taken as the Throwable; one earlier in the list is formatted
        // like any other value.
        if (argCount > 0 && args[argCount - 1] instanceof Throwable) {
            t = (Throwable) args[argCount - 1];
            argCount--;
        }
        // A null message becomes "null" instead of throwing.
        String text = String.valueOf(msg);
        if (argCount > 0) {
            Object[] formatArgs = new Object[argCount];
            System.arraycopy(args, 0, formatArgs, 0, argCount);
            try {
                // Locale.US keeps numbers formatted the same whatever the device language is.
                text = String.format(Locale.US, text, formatArgs);
            } catch (IllegalFormatException e) {
                // If the format does not match its arguments, the line is still logged: the raw
                // message, then each argument after a space. For example "x=%d" with "a" gives
                // "x=%d a".
                StringBuilder sb = new StringBuilder(text);
                for (Object o : formatArgs) {
                    sb.append(' ').append(o);
                }
                text = sb.toString();
            }
        }
        if (t != null) {
            text = text + '\n' + Log.getStackTraceString(t);
        }
        // A null tag falls back to the default tag for logcat.
        Log.println(level, tag == null ? DEFAULT_TAG : tag, text);
        writeToFile(level, tag, text);
    }

    private static synchronized void writeToFile(int level, String tag, String text) {
        if (logWriter == null) {
            return;
        }
        try {
            String time = new SimpleDateFormat("MM-dd HH:mm:ss.SSS", Locale.US).format(new Date());
            // The level letter is "VDIWE" indexed by level minus VERBOSE, clamped to 0..4. DEBUG
            // gives 'D', and ASSERT, one above ERROR, gives 'E'.
            logWriter.write(time + " " + "VDIWE".charAt(Math.max(0, Math.min(4, level - Log.VERBOSE))) + "/" + tag
                    + ": " + text + "\n");
            // Flushed after every line so the file holds everything up to a crash.
            logWriter.flush();
        } catch (IOException e) {
            // After a write failure only logcat gets lines, until toggleWritableLogger opens a
            // file again.
            closeWriter();
        }
    }
}
