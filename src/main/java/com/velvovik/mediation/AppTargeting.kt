package com.velvovik.mediation

/**
 * Read-only device and app values used for targeting. Every property is non-null, so a missing
 * value still has to be given as some non-null default.
 */
interface AppTargeting {

    /**
     * Unique device ID.
     */
    val advertId: String

    val advertLimitTracking: Int

    /**
     * Device type parameter.
     */
    val deviceType: Int

    /**
     * Device IP address in IPv4 form, the counterpart of [ipV6].
     */
    val ipV4: String

    /**
     * Device IP Address (IPv6)
     */
    val ipV6: String

    val appVersion: String

    val appVersionCode: Long

    val secureRequest: Int

    /**
     * Operator Name
     */
    val carrierName: String

    /**
     * Country Code
     *
     * Country code using ISO-3166-1-alpha-3 format.
     */
    val countryIso3: String

    val deviceUserAgent: String

    val deviceIdMD5: String

    val appSetId: String

    /**
     * Application store URL
     */
    val appStoreUrl: String

    /**
     * Application package name in the store.
     */
    val appStorePackage: String

    val appStoreCategory: String

    val appName: String

    /**
     * Blocked categories, domains and apps are sets, so a repeated entry counts once.
     */
    val blockedIABCategory: Set<String>

    /**
     * Set of blocked ad domains.
     */
    val blockedAdDomain: Set<String>

    val blockedAdApps: Set<String>

}
