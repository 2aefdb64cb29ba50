/*
 * Holds an optional current value, a subscriber list and a lock object, with no methods.
 */
package com.zensarix.reactive

class Subject<T : Any>() {
  var data : T? = null
  val subscribers : ArrayList<Subscriber<T>> = arrayListOf()
  val lock : Any = Object()
}
