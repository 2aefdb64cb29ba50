/*
 * Passes each emitted item, cast to List, to the Result callback; an item that is not a List
 * throws ClassCastException.
 */
package com.dorralio.livesafesdk.base

import com.dorralio.livesafesdk.common.Result

import rx.functions.Action1

class ListResultAction(private val sdk: ZensaRixSDK, private val onSuccess: Result<List<*>>) : Action1<Any> {

    override fun call(o: Any) {
        val list = o as List<*>
        onSuccess.call(list)
    }
}
