package net.gartetix.vpn

import java.time.LocalDate
import java.time.OffsetDateTime
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Locale

/**
 * Formatting helpers. Units of 1024, a space between number and unit;
 * speeds displayed with their own unit.
 */
object Formatters {

    fun bytes(b: Long): String {
        // Values below 1024, including negatives, print as whole bytes. For example, 1023 gives
        // "1023 B" and 1536 gives "1.5 KB".
        if (b < 1024) return "$b B"
        val kb = b / 1024.0
        if (kb < 1024) return "%.1f KB".format(Locale.US, kb)
        val mb = kb / 1024.0
        if (mb < 1024) return "%.1f MB".format(Locale.US, mb)
        val gb = mb / 1024.0
        // GB and TB show two decimals. For example, 1610612736 gives "1.50 GB".
        if (gb < 1024) return "%.2f GB".format(Locale.US, gb)
        val tb = gb / 1024.0
        return "%.2f TB".format(Locale.US, tb)
    }

    /** Speed in the most suitable unit: B/s, KB/s, MB/s, GB/s, TB/s. */
    fun speed(bps: Long): String = bytes(bps) + "/s"

    /** Split speed into (number, unit) for large display + small unit. */
    fun speedParts(bps: Long): Pair<String, String> {
        val s = speed(bps)
        // Splits at the first space, so "1.5 KB/s" becomes ("1.5", "KB/s").
        val i = s.indexOf(' ')
        return if (i > 0) s.substring(0, i) to s.substring(i + 1) else s to ""
    }

    /** hh:mm:ss from seconds. */
    fun duration(sec: Long): String {
        // Hours do not wrap at 24, so 90061 gives "25:01:01".
        val h = sec / 3600
        val m = (sec % 3600) / 60
        val s = sec % 60
        return "%02d:%02d:%02d".format(Locale.US, h, m, s)
    }

    /**
     * Short relative day label from a date-ish string: "today", "yesterday",
     * otherwise "5 Jun". Accepts a bare date ("2026-06-05") or an ISO
     * datetime with an offset; null/blank/unparsable input yields null.
     */
    fun day(iso: String?, today: LocalDate, zone: ZoneId): String? {
        if (iso.isNullOrBlank()) return null
        // A bare date is tried first. An offset datetime is converted into the given zone, so the
        // label follows that zone's calendar day.
        val date = runCatching { LocalDate.parse(iso) }.getOrNull()
            ?: runCatching {
                OffsetDateTime.parse(iso).atZoneSameInstant(zone).toLocalDate()
            }.getOrNull()
            ?: return null
        // Branches match on LocalDate equality, so only the calendar day matters.
        return when (date) {
            today -> "today"
            today.minusDays(1) -> "yesterday"
            else -> date.format(DateTimeFormatter.ofPattern("d MMM", Locale.ENGLISH))
        }
    }
}
