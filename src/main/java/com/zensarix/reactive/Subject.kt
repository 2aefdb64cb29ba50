package com.zensarix.reactive

/**
 * Private constructor, so instances come only from code inside this class or its companion.
 */
class Subject<T : Any> private constructor() {
  var data : T? = null
  val subscribers : ArrayList<Subscriber<T>> = arrayListOf()
  val lock : Any = Object()
}
