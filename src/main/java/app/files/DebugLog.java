/*
 * Wraps android.util.Log so that every level, errors included, prints only while the static DEBUG
 * flag is true. The long-named methods forward to the one-letter ones and so follow the same flag.
 */
package app.files;

import android.util.Log;

/**
 * <PRE>
 * - ログ出力クラス
 * </PRE>
 */
public class DebugLog {


    //-------------------------------------------------------------------------------
    // static


    public static boolean DEBUG = false;


    //-------------------------------------------------------------------------------
    // log method

    /**
     * DEBUG が有効な場合のみ出力するデバッグログ
     *
     * @param tag
     * @param msg
     * @see {@link Log#d(String, String)}
     */
    public static void d(String tag, String msg) {
        // DEBUG is a mutable static read on every call, so changing it affects all later calls at
        // once.
        if (DEBUG) {
            Log.d(tag, msg);
        }
    }


    /**
     * DEBUG が有効な場合のみ出力するデバッグログ
     *
     * @param tag
     * @param msg
     * @param t   エラーの内容
     * @see {@link Log#d(String, String, Throwable)}
     */
    public static void d(String tag, String msg, Throwable t) {
        if (DEBUG) {
            Log.d(tag, msg, t);
        }
    }


    /**
     * Error logs are gated by DEBUG too. With the default false, errors sent here, such as the
     * permission check failure in FileUtils, are dropped.
     */
    public static void e(String tag, String msg) {
        if (DEBUG) {
            Log.e(tag, msg);
        }
    }


    /**
     * Same gate as the two-argument form; the throwable's stack trace is printed with the message
     * only when DEBUG is on.
     */
    public static void e(String tag, String msg, Throwable t) {
        if (DEBUG) {
            Log.e(tag, msg, t);
        }
    }


    /**
     * DEBUG が有効な場合のみ出力する情報ログ
     *
     * @param tag
     * @param msg
     * @see {@link Log#i(String, String)}
     */
    public static void i(String tag, String msg) {
        if (DEBUG) {
            Log.i(tag, msg);
        }
    }


    /**
     * DEBUG が有効な場合のみ出力する情報ログ
     *
     * @param tag
     * @param msg
     * @param t   エラーの内容
     * @see {@link Log#i(String, String, Throwable)}
     */
    public static void i(String tag, String msg, Throwable t) {
        if (DEBUG) {
            Log.i(tag, msg, t);
        }
    }


    /**
     * Verbose output, printed only with DEBUG on; this level and w have no throwable variant.
     */
    public static void v(String tag, String msg) {
        if (DEBUG) {
            Log.v(tag, msg);
        }
    }

    public static void w(String tag, String msg) {
        if (DEBUG) {
            Log.w(tag, msg);
        }
    }

    // Long-named aliases used by the bridges and the network classes.
    public static void debug(String tag, String msg) {
        // Goes through d, so DEBUG governs these aliases as well; they add no behavior of their
        // own.
        d(tag, msg);
    }

    public static void info(String tag, String msg) {
        i(tag, msg);
    }

    public static void warn(String tag, String msg) {
        w(tag, msg);
    }

    public static void error(String tag, String msg) {
        e(tag, msg);
    }

    /**
     * Keeps the throwable, so its stack trace reaches e(tag, msg, t).
     */
    public static void error(String tag, String msg, Throwable t) {
        e(tag, msg, t);
    }


}
