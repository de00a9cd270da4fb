package com.velvovik.sdk

/**
 * Information interface about loaded and showed ads.
 */
interface AdContent {

    /**
     * An internal IDENTIFIER for the ad provider (agent).
     *
     * To get the name of the network, call [sourceName].
     */
    val sourceId: Int

    /**
     * Source name where the ad was downloaded from.
     */
    val sourceName: String

    /**
     * The ID of an ad unit from the source.
     */
    val sourceUnitId: String

    /**
     * The IDENTIFIER for a specific creative ID that will be rendered.
     */
    val creativeId: String?

    /**
     * Reported [AdFormat].
     */
    val format: AdFormat

    /**
     * Returns impression level ad revenue in USD.
     */
    val revenue: Double

    /**
     * Returns total ad revenue in USD.
     */
    val revenueTotal: Double

    /**
     * How the revenue was determined.
     */
    val revenuePrecision: Int

    /**
     * How many times has this creative been impressed recursively.
     */
    val impressionDepth: Int

}
