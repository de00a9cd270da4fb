/*
 * Relays events from an ILogicBroadcaster to listeners registered by the caller, and delivers an
 * initialization-complete callback on the Android main thread. The broadcaster callbacks read the
 * listener fields when each event arrives, so a listener added after addLogicReceiver still
 * receives events. The completion callback fires whether it is set before or after
 * finishInitialization.
 */
package com.eltenix.analytics.internal.modues.observers

import android.os.Handler
import android.os.Looper
import com.eltenix.analytics.external.analytics.DTDIdentifiersListener
import com.eltenix.analytics.internal.queue.QueueManager

internal class AnalyticsObserver : IAnalyticsObserver {
    /**
     * Remembers that initialization finished, so a callback set later is still invoked.
     */
    private var isInitializationFinished: Boolean = false
    private var initializationCompleteCallback: (() -> Unit)? = null
    private var identifiersListener: DTDIdentifiersListener? = null
    private var logicBroadcaster: ILogicBroadcaster? = null
    private var userCountingListener: IUserCountingListener? = null

    private fun notifyFinishInitialization() {
        // Posting to the main looper runs the callback later on the UI thread, whichever thread
        // called finishInitialization.
        Handler(Looper.getMainLooper()).post {
            initializationCompleteCallback?.invoke()
        }
    }


    private fun prepareCallback() {
        logicBroadcaster?.setOnBackendIdentifiersUpdate { value ->
            if (value != 0L && value != null) {
                identifiersListener?.didReceiveEltenixId(value)
            }
        }
    }

    private fun prepareUserCountingCallback() {
        logicBroadcaster?.setUserCounting { value ->
            userCountingListener?.onChanged(if (value) 1 else 0)
        }
    }

    // ---------- IAnalyticsObserver methods ----------
    override fun addIdentifiersListener(identifiersListener: DTDIdentifiersListener?) {
        this.identifiersListener = identifiersListener
        // Runs on the queue and does nothing if addLogicReceiver has not yet set a broadcaster.
        QueueManager.runIncoming {
            logicBroadcaster?.forceUpdate()
        }
    }

    override fun addLogicReceiver(logicBroadcaster: ILogicBroadcaster) {
        this.logicBroadcaster = logicBroadcaster
        // These must run after the field is set, because both install callbacks through
        // logicBroadcaster.
        prepareCallback()
        prepareUserCountingCallback()
    }

    override fun addUserCountingListener(userCountingListener: IUserCountingListener) {
        this.userCountingListener = userCountingListener
    }

    override fun finishInitialization() {
        isInitializationFinished = true
        notifyFinishInitialization()
    }

    override fun setInitializationCallBack(callback: (() -> Unit)?) {
        this.initializationCompleteCallback = callback
        // Each call made after finishing triggers a fresh post, so setting a callback twice
        // invokes each one.
        if (isInitializationFinished) {
            notifyFinishInitialization()
        }
    }
}
