package com.zensarix.utils

class RfiLiteHelper(private val message: String) {
  val tipTypesToDisplay: List<RfiLite>
  @JvmField
  val cleanedMessage: String

  init {
    tipTypesToDisplay = processMessage(message)
    // The message is stripped only when at least one numeric tip type was parsed, so a marker with
    // no valid numbers stays in place.
    cleanedMessage = if (tipTypesToDisplay.isNotEmpty()) stripRfi(message) else message
  }

  /**
   * Holds the tip type number parsed out of an RFI marker.
   */
  data class RfiLite(val tipType: Int)

  companion object {
    private fun processMessage(message: String): List<RfiLite> {
      val tipTypesToDisplay = arrayListOf<RfiLite>()
      try {
        // Only the text after the first marker is parsed; later markers add no tip types.
        val codesInRfi = message.split("[[")
        // if there is an RFI
        if (message.length != codesInRfi[0].length) {
          // entries will look like: "2" or "2]]"
          val tipTypesInRfi = codesInRfi[1].split(",").listIterator()
          while (tipTypesInRfi.hasNext()) {
            val startBeforeStripping = tipTypesInRfi.next()
            // "2 ]]" and " 2" both become "2"; an entry like "2]] extra" fails to parse and is
            // dropped silently.
            val stripped = startBeforeStripping.replace("]]", "").replace(" ", "")
            try {
              val intValue = Integer.parseInt(stripped)
              tipTypesToDisplay.add(RfiLite(intValue))
            } catch (ex: Exception) {
            }
          }
        }
      } catch (ex: Exception) {
      }
      return tipTypesToDisplay
    }

    private fun stripRfi(message: String): String {
      var message = message
      var positionStart = message.indexOf("[[")
      while (positionStart != -1) {
        // The first closing marker after the opening one; a stray one before it stays.
        var positionEnd = message.indexOf("]]", positionStart)
        if (positionEnd != -1) {
          // The +2 keeps the closing "]]" inside the removed range.
          positionEnd =
            if (message.length > positionEnd) positionEnd + 2 else message.length
        } else {
          // no closing marker, strip to the end
          positionEnd = message.length
        }
        // Removing then searching again handles repeated markers; "a[[1]]b[[2]]" becomes "ab".
        message = message.removeRange(positionStart, positionEnd)
        positionStart = message.indexOf("[[")
      }
      return message
    }
  }
}
