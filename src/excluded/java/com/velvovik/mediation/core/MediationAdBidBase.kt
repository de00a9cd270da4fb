/*
 * Adds bid fields to MediationAdBase: adFormat starts as APP_OPEN and adMarkup as null, and
 * subclasses cannot override either.
 */
package com.velvovik.mediation.core

import com.velvovik.sdk.AdFormat

abstract class MediationAdBidBase(
    sourceId: Int,
    placementId: String
) : MediationAdBase(sourceId, placementId), MediationAdBid {

    final override var adFormat: AdFormat = AdFormat.APP_OPEN
    final override var adMarkup: String? = null
}
