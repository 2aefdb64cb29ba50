/*
 * Prints the stack trace of each item, which must be a Throwable.
 */
package com.dorralio.livesafesdk.base

import rx.functions.Action1

class PrintErrorAction(private val sdk: ZensaRixSDK) : Action1<Any> {

    override fun call(o: Any) {
        (o as Throwable).printStackTrace()
    }
}
