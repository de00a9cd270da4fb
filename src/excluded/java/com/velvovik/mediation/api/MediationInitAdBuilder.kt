/*
 * Collects initialization settings; every setter returns the builder so calls chain, and
 * buildAndInit ends the chain without returning anything.
 */
package com.velvovik.mediation.api

interface MediationInitAdBuilder {

    fun setAppId(value: String): MediationInitAdBuilder

    fun addParameter(key: String, value: Any): MediationInitAdBuilder

    fun addCallback(callback: MediationInitAdCallback): MediationInitAdBuilder

    fun migrateMediation(sourceId: Int): MediationInitAdBuilder

    fun buildAndInit()

}
