/*
 * Caller-facing A/B-test contract. getConfig is nullable so an implementation can answer before
 * initialize has supplied an IAbTestLogic.
 */
package com.eltenix.analytics.internal.modues.abtest

import com.eltenix.analytics.internal.lifecycle.ILifecycleRepository

internal interface IAbTestProxy {
    fun getConfig(): UserRemoteConfig?

    fun initialize(abTestLogic: IAbTestLogic, lifecycleRepository: ILifecycleRepository)
    fun invalidateActiveConfig()
    fun resetActiveConfigData()
    fun resetConfig()
    fun startActivity()
    fun stopActivity()
}
