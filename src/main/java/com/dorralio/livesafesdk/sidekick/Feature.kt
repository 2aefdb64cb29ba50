/*
 * Lists the features a deeplink can target; toString gives the name sent as lsfeature.
 */
package com.dorralio.livesafesdk.sidekick

enum class Feature(val str: String) {
    ORG_RESOURCES("resources"),
    SAFE_WALK("safewalk"),
    PROFILE("profile"),
    INBOX("inbox");

    override fun toString(): String {
        return str
    }

    companion object
}
