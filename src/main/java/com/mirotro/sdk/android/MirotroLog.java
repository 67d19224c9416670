/*
 * Sends tagged debug and error lines to Logcat, and can also show them in an on-screen TextView.
 * Every call does nothing unless showLog is true. Once a TextView and a StringBuilder are
 * registered and MirotroLogic has an Activity, each message gets a timestamp and separators and is
 * put at the top of the builder on the UI thread, then the whole builder is shown again.
 */
package com.mirotro.sdk.android;

import android.util.Log;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class MirotroLog {
    /**
     * Off by default, so nothing is logged anywhere until a caller sets it to true.
     */
    public static boolean showLog = false;
    static private final String TAG = "[mirotro]";
    static private final String SEPARATOR = "------------------------------";

    static private TextView mTextView = null;
    static private StringBuilder mLogBuilder = null;

    /**
     * Both must be non-null for on-screen output; the builder belongs to the caller and keeps
     * every message, growing with no limit.
     */
    static public void setTextViewAndBuilder(TextView textView, StringBuilder stringBuilder) {
        mTextView = textView;
        mLogBuilder = stringBuilder;
    }

    static public void logD(String message, String prefix) {
        if (!showLog) {
            return;
        }
        // The prefix is joined directly with no space; e.g. prefix "A:" and message "x" give
        // "A:x".
        String msg = prefix != null ? prefix + message : message;
        Log.d(TAG, msg);
        // The on-screen copy keeps the tag, e.g. "[mirotro]activity is null!".
        updateLogger(TAG + msg);
    }

    static public void logD(String message) {
        logD(message, null);
    }

    static public void logE(String message, String prefix) {
        if (!showLog) {
            return;
        }
        String msg = prefix != null ? prefix + message : message;
        Log.e(TAG, msg);
        updateLogger(TAG + msg);
    }

    static public void logE(String message) {
        logE(message, null);
    }

    static public void logSeparator() {
        logD(SEPARATOR, null);
    }

    static public void updateLogger(String message) {
        if (!showLog) {
            return;
        }
        // If any of the three is missing, the message reaches Logcat only and is not kept for the
        // TextView.
        if (mTextView != null && mLogBuilder != null && MirotroLogic.getInstance().getContext() != null) {
            MirotroLogic.getInstance().getContext().runOnUiThread(() -> {
                // Date and time format
                Date currentDate = new Date();
                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.getDefault());
                String formattedTime = sdf.format(currentDate);
                String formattedMessage = SEPARATOR + "\n[" + formattedTime + "]: " + message + "\n" + SEPARATOR;

                // Prepend the formatted message to the builder
                if (mLogBuilder.length() > 0) {
                    // Only added when earlier entries exist, so the first entry does not start
                    // with blank lines.
                    mLogBuilder.insert(0, "\n\n"); // Add spacing between the new and previous logs
                }
                // Added at the start so the newest entry is on top, and the whole builder is set
                // on the TextView again each time.
                mLogBuilder.insert(0, formattedMessage);

                // Update the TextView with the new log
                mTextView.setText(mLogBuilder);
            });
        }
    }
}
