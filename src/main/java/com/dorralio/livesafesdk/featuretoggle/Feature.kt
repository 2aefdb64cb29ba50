package com.dorralio.livesafesdk.featuretoggle

/**
 * Feature entry of the feature toggle API response
 */
data class Feature private constructor(val id:String = "",
                   private val name:String = "")
