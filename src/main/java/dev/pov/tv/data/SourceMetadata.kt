/*
 * Extracts a stream's byte size and vertical resolution from a Stremio-style stream JSON object
 * and turns them into display labels. sizeBytes tries numeric fields first and then falls back to
 * the first readable size in the description or title text. qualityHeight checks several text
 * fields in a fixed order and stops at the first one that yields a height. The object holds only
 * precompiled patterns, so its functions can be called in any order. qualityLabel and sizeLabel
 * format those results, with fallback text when a value is missing or not positive.
 */
package dev.pov.tv.data

import java.math.BigDecimal
import java.math.RoundingMode
import java.util.Locale
import org.json.JSONObject

internal object SourceMetadata {
    private val resolution = Regex("")
    private val dimensions = Regex("")
    private val size = Regex("")

    fun sizeBytes(stream: JSONObject): Long? {
        val behavior = stream.optJSONObject("behaviorHints")
        for (value in listOf(
            behavior?.opt("videoSize"),
            stream.opt("videoSize"),
            stream.opt("fileSize"),
            stream.opt("size"),
        )) {
            // The first positive value wins, so behaviorHints.videoSize takes precedence over the
            // top-level videoSize, fileSize and size fields.
            positiveBytes(value)?.let { return it }
        }

        // The description is used unless it is blank, in which case the title is used instead.
        val visibleText = stream.optString("description").ifBlank { stream.optString("title") }
        // Each line is tried in order, and returning null from a line moves on to the next one.
        return visibleText.lineSequence().firstNotNullOfOrNull { line ->
            // Never present a whole-pack size as a selectable file size.
            if (Regex("""(?i)\b(?:pack|torrent|total|season)\s+size\b""").containsMatchIn(line)) {
                return@firstNotNullOfOrNull null
            }
            val match = size.find(line) ?: return@firstNotNullOfOrNull null
            val unit = match.groupValues[2].uppercase()
            // The unit's first letter sets the power, so "GB" gives 3 and an unrecognised unit
            // gives 0, which makes the multiplier 1.
            val unitPower = when (unit.first()) {
                'K' -> 1
                'M' -> 2
                'G' -> 3
                'T' -> 4
                else -> 0
            }
            // An 'I' in the uppercased unit marks a binary unit, so "GiB" multiplies by 1024^3 =
            // 1073741824, while "GB" multiplies by 1000^3.
            val binary = unit.contains('I')
            val multiplier = BigDecimal(if (binary) 1024 else 1000).pow(unitPower)
            try {
                val rawAmount = match.groupValues[1]
                // When the amount contains a dot, or matches the second pattern, commas are
                // thousands separators and are dropped, so "1,234.5" becomes "1234.5". Otherwise a
                // comma acts as a decimal point, so "1,5" becomes "1.5".
                val amountText = if (rawAmount.contains('.') || Regex("").matches(rawAmount)) {
                    rawAmount.replace(",", "")
                } else {
                    rawAmount.replace(',', '.')
                }
                // The value is rounded half-up to whole bytes, so "1.5" GB gives 1500000000.
                // longValueExact throws if the result exceeds the Long range, and zero is
                // discarded by takeIf.
                BigDecimal(amountText)
                    .multiply(multiplier)
                    .setScale(0, RoundingMode.HALF_UP)
                    .longValueExact()
                    .takeIf { it > 0L }
            } catch (_: ArithmeticException) {
                // On overflow or unparsable text, this line yields no size and the search
                // continues with the next line.
                null
            } catch (_: NumberFormatException) {
                null
            }
        }
    }

    /**
     * Accepts numbers or numeric strings. Fractional values such as "12.5" fail longValueExact and
     * give null, as do zero, negative values, unparsable text and any other type.
     */
    private fun positiveBytes(value: Any?): Long? = try {
        when (value) {
            is Number, is String -> BigDecimal(value.toString().trim()).longValueExact().takeIf { it > 0L }
            null -> null
            else -> null
        }
    } catch (_: RuntimeException) {
        null
    }

    /**
     * Fields are tried in the order filename, resolution, quality, name, then the first line of
     * the description (or of the title when the description is blank).
     */
    fun qualityHeight(stream: JSONObject): Int? {
        val behavior = stream.optJSONObject("behaviorHints")
        return listOf(
            behavior?.optString("filename").orEmpty(),
            stream.optString("resolution"),
            stream.optString("quality"),
            stream.optString("name"),
            stream.optString("description").ifBlank { stream.optString("title") }.lineSequence().firstOrNull().orEmpty(),
        ).firstNotNullOfOrNull { qualityHeight(it) }
    }

    /**
     * Tries the direct pattern, then the dimensions pattern, then keyword patterns mapped to fixed
     * heights. Last, it accepts a bare number only if it is a standard height, so " 720 " gives
     * 720 and "700" gives null.
     */
    fun qualityHeight(text: String): Int? {
        val direct = resolution.find(text)
        if (direct != null) return direct.groupValues[1].toInt()

        val dimensions = dimensions.find(text)
        if (dimensions != null) return dimensions.groupValues[1].toInt()

        return when {
            Regex("").containsMatchIn(text) -> 4320
            Regex("").containsMatchIn(text) -> 2160
            Regex("").containsMatchIn(text) -> 1080
            else -> text.trim().toIntOrNull()?.takeIf {
                it in setOf(4320, 2160, 1440, 1080, 720, 576, 480, 360, 240)
            }
        }
    }

    /**
     * A zero or negative height is treated like null; any other unlisted height is shown as its
     * number, so 1080 gives "1080".
     */
    fun qualityLabel(height: Int?): String = when (height?.takeIf { it > 0 }) {
        4320 -> ""
        2160 -> ""
        null -> "Quality unavailable"
        else -> "$height"
    }

    /**
     * Divides by 1000 for each step up to the last unit index, so 1500000 bytes becomes 1.5 at
     * unit 2. Values below 1000 are printed as the raw count, so 999 gives "999". Formatting
     * follows the default locale.
     */
    fun sizeLabel(bytes: Long?): String {
        val positive = bytes?.takeIf { it > 0L } ?: return "Size unavailable"
        val units = listOf("", "", "", "", "")
        var unit = 0
        var amount = positive.toDouble()
        while (amount >= 1_000.0 && unit < units.lastIndex) {
            amount /= 1_000.0
            unit += 1
        }
        return if (unit == 0) {
            "$bytes"
        } else {
            String.format(Locale.getDefault(), "", amount, units[unit])
        }
    }
}
