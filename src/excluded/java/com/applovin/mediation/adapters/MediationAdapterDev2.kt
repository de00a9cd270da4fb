/*
 * Fills ad load requests for an AppLovinWrapper built with 30 as its second argument. After the
 * base fills the builder, it adds request_agent from MediationAdapterBase.mediationTag() and
 * placement_req_id from event_id. Whatever status the SDK reports, initialization completion is
 * always forwarded as DOES_NOT_APPLY.
 */
package com.applovin.mediation.adapters

import com.applovin.impl.sdk.utils.BundleUtils
import com.applovin.mediation.adapter.MaxAdapter
import com.applovin.mediation.adapter.parameters.MaxAdapterParameters
import com.applovin.sdk.AppLovinSdk
import com.applovin.sdk.AppLovinSdkUtils
import com.velvovik.adapters.applovin.wrapper.AppLovinWrapper
import com.velvovik.mediation.api.MediationLoadAdBuilder

class MediationAdapterDev2(sdk: AppLovinSdk) : AppLovinWrapper(sdk, 30) {
    override fun fillRequest(
        builder: MediationLoadAdBuilder,
        params: MaxAdapterParameters
    ): MediationLoadAdBuilder {
        super.fillRequest(builder, params)
        val extras = params.serverParameters
        // A missing key defaults to true, so only an explicit false skips request_agent.
        if (extras.getBoolean("set_mediation_identifier", true)) {
            builder.setParameter("request_agent", MediationAdapterBase.mediationTag())
        }
        val eventID = BundleUtils.getString("event_id", extras)
        if (AppLovinSdkUtils.isValidString(eventID)) {
            builder.setParameter("placement_req_id", eventID)
        }
        return builder
    }

    override fun onInitCompletion(status: MaxAdapter.InitializationStatus, error: String?) {
        // The reported status is discarded; only the error text passes through.
        super.onInitCompletion(MaxAdapter.InitializationStatus.DOES_NOT_APPLY, error)
    }
}
