package com.eltenix.analytics.internal.logger

import android.util.Log

/**
 * The SDK's log, written through android.util.Log under one tag.
 */
internal object Logger {
    /**
     * Every SDK message shares this tag, so one logcat filter shows them all.
     */
    private const val TAG = "Eltenix"

    fun debug(message: String, throwable: Throwable? = null) {
        Log.d(TAG, message, throwable)
    }
}
