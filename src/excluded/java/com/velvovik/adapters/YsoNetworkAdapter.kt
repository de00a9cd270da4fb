/*
 * Registers YsoNetwork with the mediation base, reporting its activity class and versions. initAds
 * reports success immediately, without touching the SDK or checking the request.
 */
package com.velvovik.adapters

import com.velvovik.mediation.core.MediationAdapterBase
import com.velvovik.mediation.core.MediationInitAdRequest
import com.ysocorp.ysonetwork.YsoNetwork
import com.ysocorp.ysonetwork.webview.YNWebViewActivity

class YsoNetworkAdapter : MediationAdapterBase() {
    private val adapterVersion = "0.4.0-beta5"

    override fun getNetworkClass() = YNWebViewActivity::class
    override fun getAdapterVersion() = adapterVersion
    override fun getSDKVersion(): String = YsoNetwork.getSdkVersion()

    override fun initAds(request: MediationInitAdRequest) {
        request.onSuccess()
    }

}
