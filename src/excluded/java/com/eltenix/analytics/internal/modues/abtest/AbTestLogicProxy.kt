/*
 * Forwards A/B-test config calls to an IAbTestLogic supplied by initialize, and logs an error for
 * some calls made before then. The reset, start and stop calls, and the lifecycle listener
 * registered in initialize, are posted through QueueManager.runIncoming. getConfig and
 * invalidateActiveConfig run on the caller's thread.
 */
package com.eltenix.analytics.internal.modues.abtest

import com.eltenix.analytics.internal.lifecycle.ILifecycle
import com.eltenix.analytics.internal.lifecycle.ILifecycleRepository
import com.eltenix.analytics.internal.logger.Logger
import com.eltenix.analytics.internal.queue.QueueManager

internal class AbTestLogicProxy : IAbTestProxy {
    /**
     * Stays null until initialize runs; each forwarder checks it and does nothing useful while it
     * is null.
     */
    private var abTestLogic: IAbTestLogic? = null

    private fun validateInitialization(methodName: String) {
        Logger.error("In the $methodName method error has occurred: The SDK is not initialized yet!", null)
    }

    override fun getConfig(): UserRemoteConfig? {
        // IAbTestLogic.getConfig is non-null, so the elvis branch is reached only while
        // abTestLogic is null; it logs and returns null.
        return abTestLogic?.getConfig() ?: let {
            validateInitialization("getConfig")
            null
        }
    }

    override fun initialize(abTestLogic: IAbTestLogic, lifecycleRepository: ILifecycleRepository) {
        this.abTestLogic = abTestLogic
        lifecycleRepository.addLifeCycleListener(lifecycleListener)
    }

    override fun invalidateActiveConfig() {
        // The forwarded call returns Unit, which is non-null, so the error is logged only when
        // abTestLogic is unset.
        abTestLogic?.invalidateActiveConfig() ?: validateInitialization("invalidateActiveConfig")
    }

    override fun resetActiveConfigData() {
        QueueManager.runIncoming {
            abTestLogic?.resetActiveConfigData() ?: run { validateInitialization("resetActiveConfigData") }
        }
    }

    override fun resetConfig() {
        QueueManager.runIncoming {
            abTestLogic?.resetConfig() ?: run { validateInitialization("resetConfig") }
        }
    }

    override fun startActivity() {
        QueueManager.runIncoming {
            // Unlike the reset calls, start and stop log nothing when abTestLogic is unset; they
            // simply do nothing.
            abTestLogic?.startActivity()
        }
    }

    override fun stopActivity() {
        QueueManager.runIncoming {
            abTestLogic?.stopActivity()
        }
    }

    /**
     * Registered in initialize: going to the background queues stopActivity and returning to the
     * foreground queues startActivity.
     */
    private val lifecycleListener: ILifecycle = object : ILifecycle {
        override fun onEnterBackground() {
            QueueManager.runIncoming {
                abTestLogic?.stopActivity()
            }
        }

        override fun onEnterForeground() {
            QueueManager.runIncoming {
                abTestLogic?.startActivity()
            }
        }
    }
}
