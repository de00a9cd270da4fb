package com.eltenix.analytics.internal.modues.abtest

import com.eltenix.analytics.internal.domain.events.abTests.ConfigValue

/**
 * A class that is passed to the caller.
 */
data class UserRemoteConfig(
    val config: Map<String, ConfigValue>,
    val testExperimentConfig: Map<String, ConfigValue>,
    val userId: String,
    val isDefault: Boolean
)
