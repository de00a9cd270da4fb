/*
 * Declares the events an ad reports while it is shown, each passing the affected MediationAd; only
 * the failure-to-show event also carries an AdError.
 */
package com.velvovik.mediation.api

import com.velvovik.mediation.DebugUnit
import com.velvovik.mediation.core.MediationAd
import com.cleversolutions.ads.AdError

interface MediationAdCallback : DebugUnit {

    fun onAdShowed(ad: MediationAd)

    fun onAdFailedToShow(ad: MediationAd, error: AdError)

    fun onAdImpression(ad: MediationAd)

    fun onAdClicked(ad: MediationAd)

    fun onAdDismissed(ad: MediationAd)

    fun onUserEarnedReward(ad: MediationAd)

}
