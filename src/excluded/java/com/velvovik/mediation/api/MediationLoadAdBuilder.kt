package com.velvovik.mediation.api

import android.content.Context

import com.velvovik.mediation.core.MediationAdUnitRequest
import com.cleversolutions.ads.AdSize

/**
 * Provides an interface for creating an ad load request
 * with multiple optional parameters to configure the request.
 */
interface MediationLoadAdBuilder {

    /**
     * Selects the ad source by its integer ID.
     */
    fun setSourceId(sourceId: Int): MediationLoadAdBuilder

    /**
     * Sets the unit ID of the ad unit to be used for loading ads.
     *
     * @param value The unit ID of the ad unit to be used for ad loading operations.
     */
    fun setUnitId(value: String): MediationLoadAdBuilder

    /**
     * Sets the specific unit ID of the ad unit to be used for loading ads.
     *
     * @param key The name of the unit.
     * @param value The unit ID for the specified ad unit to be used for ad loading operations.
     */
    fun setUnitId(key: String, value: String): MediationLoadAdBuilder

    fun setFloor(value: Double): MediationLoadAdBuilder

    /**
     * Load callback for the built request. The two-argument [buildAndLoadAd] takes a callback
     * directly instead.
     */
    fun setCallback(callback: MediationAdLoadCallback): MediationLoadAdBuilder

    /**
     * The value is a non-null [Any], so null cannot be passed as a parameter value.
     */
    fun setParameter(key: String, value: Any): MediationLoadAdBuilder

    /**
     * Builds the request without loading it. [buildAndLoadAd] builds and loads in one call.
     */
    fun build(): MediationAdUnitRequest


    /**
     * The string containing the ad markup.
     */
    fun setAdMarkup(value: String): MediationLoadAdBuilder

    /**
     * Sets the size of the ad.
     */
    fun setAdSize(value: AdSize): MediationLoadAdBuilder

    /**
     * Builds the request and loads the ad.
     *
     * @param context `Context` for loading the ad.
     */
    fun buildAndLoadAd(context: Context): MediationAdUnitRequest

    /**
     * Builds the request and loads the ad.
     *
     * @param context `Context` for loading the ad.
     * @param callback Load callback for the ad.
     */
    fun buildAndLoadAd(context: Context, callback: MediationAdLoadCallback): MediationAdUnitRequest

    /**
     * Builds the request and collects bidding signals.
     */
    fun buildAndCollectSignals(callback: MediationAdSignalCallback)

    /**
     * Video sound and AdChoices position options, matching the settings that [CASNativeLoader]
     * exposes on its request.
     */
    fun setVideoMuted(value: Boolean): MediationLoadAdBuilder

    fun setAdChoicesPlacement(value: Int): MediationLoadAdBuilder

}
