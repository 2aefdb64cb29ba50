/*
 * Marker subtype of Subscriber with no members of its own.
 */
package com.zensarix.reactive

interface OneShotSubscriber<in T : Any>: Subscriber<T> {
  companion object {}
}
