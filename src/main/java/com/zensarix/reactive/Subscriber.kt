/*
 * Subscriber interface with no members, contravariant in its value type T.
 */
package com.zensarix.reactive

interface Subscriber<in T: Any> {
  companion object {}
}
