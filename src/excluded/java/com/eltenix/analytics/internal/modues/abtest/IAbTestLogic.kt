/*
 * Operations the proxy forwards to, plus startAbTestLogic and prepareCallbacks, which the proxy
 * never calls; getConfig here is non-null.
 */
package com.eltenix.analytics.internal.modues.abtest

import com.eltenix.analytics.external.analytics.DTDAnalyticsConfiguration

internal interface IAbTestLogic {
    fun getConfig(): UserRemoteConfig

    fun startAbTestLogic(analyticsConfig: DTDAnalyticsConfiguration)
    fun prepareCallbacks()
    fun invalidateActiveConfig()
    fun resetActiveConfigData()
    fun resetConfig()
    fun startActivity()
    fun stopActivity()
}
