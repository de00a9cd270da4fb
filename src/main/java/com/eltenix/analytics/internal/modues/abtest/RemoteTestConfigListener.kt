package com.eltenix.analytics.internal.modues.abtest

/**
 * Single callback reporting that an experiment config was deleted.
 */
internal interface RemoteTestConfigListener {
    fun onDeleteExperimentConfig()
}
