/*
 * Turns raw input into canonical plus-prefixed numbers, prefixes and dial strings, and returns
 * null whenever the input is rejected; display then shows a fixed label for a null number.
 */
package com.fenleren.callgate.domain

/**
 * Conservative local phone number normalizer.
 *
 * Strips visual separators, turns a leading 00 into +, and maps national
 * numbers with a leading 0 to the +40 country code. Dial strings keep their
 * control characters such as * and #.
 */
object PhoneNumberNormalizer {
    private val visualSeparators = setOf(' ', '-', '(', ')', '.')
    private val dialControlCharacters = setOf('*', '#', ',', ';')

    fun normalize(input: String?): String? {
        val trimmed = input?.trim()?.takeIf { it.isNotEmpty() } ?: return null
        // Any character other than digits, '+' and separators rejects the whole number, so dial
        // control characters such as * are refused here.
        if (trimmed.any { !it.isAsciiDigit() && it != '+' && it !in visualSeparators }) {
            return null
        }
        val compact = trimmed.filterNot { it in visualSeparators }
        // A '+' is accepted only once, and only as the first non-separator character.
        if (compact.count { it == '+' } > 1 || ('+' in compact && !compact.startsWith('+'))) {
            return null
        }
        var digits = trimmed.filter { it.isAsciiDigit() || it == '+' }
        if (digits.isBlank()) return null
        // An international 00 prefix becomes +, so "0040721123456" gives "+40721123456".
        if (digits.startsWith("00")) digits = "+" + digits.drop(2)
        val source = if (digits.startsWith("+")) { "+" + digits.drop(1).filter { it.isAsciiDigit() } } else digits.filter { it.isAsciiDigit() }
        val number = source.filter { it.isAsciiDigit() }
        if (number.length < 3) return null
        return when {
            source.startsWith("+") -> "+$number"
            // Only ten-digit national numbers get +40, so "0721 123 456" becomes "+40721123456";
            // other unprefixed numbers just gain "+".
            number.length == 10 && number.startsWith("0") -> "+40${number.drop(1)}"
            else -> "+$number"
        }
    }

    fun normalizePrefix(input: String?): String? {
        // Unlike normalize, other characters are dropped rather than rejected, so "07-21x" keeps
        // the digits "0721".
        val trimmed = input?.trim()?.takeIf { it.isNotEmpty() } ?: return null
        var digits = trimmed.filter { it.isAsciiDigit() || it == '+' }
        if (digits.isBlank()) return null
        if (digits.startsWith("00")) digits = "+" + digits.drop(2)
        val source = if (digits.startsWith("+")) { "+" + digits.drop(1).filter { it.isAsciiDigit() } } else digits.filter { it.isAsciiDigit() }
        val number = source.filter { it.isAsciiDigit() }
        if (number.length !in 2..15) return null
        return when {
            source.startsWith("+") -> "+$number"
            // Any leading 0 maps to +40 whatever the length, so the prefix "072" becomes "+4072".
            number.startsWith("0") -> "+40${number.drop(1)}"
            else -> "+$number"
        }
    }

    fun sanitizeDialString(input: String?): String? {
        val trimmed = input?.trim()?.takeIf { it.isNotEmpty() } ?: return null
        val out = buildString(trimmed.length) {
            trimmed.forEach { ch ->
                when {
                    ch.isAsciiDigit() || ch in dialControlCharacters -> append(ch)
                    // A '+' is kept only as the first character; any other stray character,
                    // including a later '+', makes the whole function return null.
                    ch == '+' && (isEmpty()) -> append(ch)
                    ch in visualSeparators -> Unit
                    else -> return null
                }
            }
        }
        // The result must contain at least one digit, so "*#" alone is rejected.
        return if (out.any { it.isAsciiDigit() } && out.count { it == '+' } <= 1) out else null
    }

    fun display(normalized: String?): String = normalized ?: "Private / hidden number"

    private fun Char.isAsciiDigit(): Boolean = this in '0'..'9'
}
