/*
 * Adjusts how an AppLovinWrapper built with 0 as its second argument fills ad load requests and
 * reports initialization. fillRequest first lets the base fill the builder, then adds
 * query_info_type, request_agent and placement_req_id, all taken from the server parameters.
 * onInitCompletion folds each reported status into the file-level googleInitStatus, which every
 * instance shares, and passes that folded value to the base.
 */
package com.applovin.mediation.adapters

import com.applovin.impl.sdk.utils.BundleUtils
import com.applovin.mediation.adapter.MaxAdapter
import com.applovin.mediation.adapter.parameters.MaxAdapterParameters
import com.applovin.mediation.adapter.parameters.MaxAdapterResponseParameters
import com.applovin.sdk.AppLovinSdk
import com.applovin.sdk.AppLovinSdkUtils
import com.velvovik.adapters.applovin.wrapper.AppLovinWrapper
import com.velvovik.mediation.api.MediationLoadAdBuilder

/**
 * Shared by every MediationAdapterDev instance; once it holds DOES_NOT_APPLY it keeps that value,
 * because onInitCompletion only overwrites it while it holds something else.
 */
internal var googleInitStatus = MaxAdapter.InitializationStatus.INITIALIZED_UNKNOWN

class MediationAdapterDev(sdk: AppLovinSdk) : AppLovinWrapper(sdk, 0) {
    override fun fillRequest(
        builder: MediationLoadAdBuilder,
        params: MaxAdapterParameters
    ): MediationLoadAdBuilder {
        super.fillRequest(builder, params)

        val extras = params.serverParameters
        // Non-response parameter types always count as present; response parameters count only
        // when isValidString accepts their bid response.
        val contains =
            if (params is MaxAdapterResponseParameters) AppLovinSdkUtils.isValidString(params.bidResponse) else true

        val dv360 =
            if (contains) {
                // The match ignores case, and a missing "bidder" key yields the default "", so it
                // counts as not DV360.
                val isDV360 = "dv360".equals(BundleUtils.getString("bidder", "", extras), true)
                builder.setParameter("query_info_type", if (isDV360) "requester_type_3" else "requester_type_2")
                isDV360
            } else false

        // A missing key defaults to true, so request_agent is set unless the server sends false.
        if (extras.getBoolean("set_mediation_identifier", true)) {
            builder.setParameter("request_agent", if (dv360) "applovin_dv360" else "applovin")
        }

        val eventID = BundleUtils.getString("event_id", extras)
        if (AppLovinSdkUtils.isValidString(eventID)) {
            builder.setParameter("placement_req_id", eventID)
        }
        return builder
    }

    override fun onInitCompletion(status: MaxAdapter.InitializationStatus, error: String?) {
        if (status == MaxAdapter.InitializationStatus.DOES_NOT_APPLY) {
            googleInitStatus = status
        } else if (googleInitStatus != MaxAdapter.InitializationStatus.DOES_NOT_APPLY) {
            // Example: a reported INITIALIZED_FAILURE reaches the base as INITIALIZED_UNKNOWN,
            // with the error text unchanged.
            googleInitStatus =
                if (status == MaxAdapter.InitializationStatus.INITIALIZED_FAILURE)
                    MaxAdapter.InitializationStatus.INITIALIZED_UNKNOWN else status
        }
        super.onInitCompletion(googleInitStatus, error)
    }
}
