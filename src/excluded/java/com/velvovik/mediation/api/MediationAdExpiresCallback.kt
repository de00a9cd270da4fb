package com.velvovik.mediation.api

import com.velvovik.mediation.core.MediationAd

/**
 * Used to handle expiration events for cached ads or ad objects.
 */
interface MediationAdExpiresCallback {

    /**
     * The ad has expired.
     */
    fun onAdExpired(ad: MediationAd)
}
