/*
 * Null-safe emptiness check, true for null or zero-length text, and callable statically from Java.
 */
package com.zensarix.reactive

class TextUtils {
  companion object {
    @JvmStatic
    fun isEmpty(str: CharSequence?): Boolean {
      return str == null || str.isEmpty()
    }
  }
}
