package com.velvovik.mediation.core

interface MediationConfiguration {

    /**
     * Untyped lookup that may return null. The Long overload takes a fallback instead.
     */
    fun getParameter(key: String): Any?

    fun getParameter(key: String, fallback: Long): Long

    fun getParameterKeys(): Set<String>

    /**
     * The name of the unit, e.g., banner_unit_id for banner ads.
     *
     * This need to return unit key by corresponding the key from [getParameterKeys] dictionary
     */
    fun getUnitLabel(): String
}
