package com.dorralio.livesafesdk.featuretoggle

/**
 * Response of the feature toggle API
 */
data class FeatureResponse private constructor(
        val features: List<Feature> = emptyList())
