package com.dorralio.livesafesdk.utils

/**
 * Open so that Configs can extend it.
 */
open class Constants {
    /**
     * The empty companion lets members be added as Constants.Companion extensions.
     */
    companion object
}
