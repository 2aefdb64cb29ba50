/*
 * Builds a dialable phone string by keeping only the digits of the country part and of the number
 * and joining them after a plus sign; for example "+1" and "(555) 123-4567" give "+15551234567".
 */
package com.dorralio.livesafesdk.base

class FullPhoneNumber(private val isoString: String, private val numberString: String) {
    private val userInputFormattedPhone: String
        get() = isoString + numberString

    private val isoCode: String
        get() = stripNonNumbers(isoString)

    private val numericPhone: String
        get() = stripNonNumbers(numberString)

    private val fullPhone: String
        get() =  isoCode + numericPhone

    private fun stripNonNumbers(input: String): String {
        val stringBuilder = StringBuilder()
        input.toCharArray()
                .filter { Character.isDigit(it) }
                .forEach { stringBuilder.append(it) }
        return stringBuilder.toString()
    }

    override fun toString(): String {
        return "+" + fullPhone
    }
}
