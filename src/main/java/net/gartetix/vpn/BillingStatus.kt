/*
 * Turns the billing JSON into display text for the account screen. parse reads paid_until plus
 * optional subscription and refund objects, and the instance methods format those fields. Dates
 * shown through day use the device's own time zone, and refund amounts are formatted by money.
 */
package net.gartetix.vpn

import java.time.OffsetDateTime
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Locale
import org.json.JSONObject

// Parses the billing JSON into a display model.
data class BillingStatus(
    val paidUntil: OffsetDateTime?,
    val plan: String?,
    val renews: Boolean,
    val periodEnd: OffsetDateTime?,
    val refundPence: Int?,
    val refundCurrency: String,
    val refundFull: Boolean,
) {
    /**
     * A subscription counts when either field is present, so a period end with no usable plan
     * still shows as subscribed.
     */
    val subscribed: Boolean get() = plan != null || periodEnd != null

    fun paidLine(now: OffsetDateTime = OffsetDateTime.now()): String = when {
        paidUntil == null -> "No time on this key yet"
        // A paidUntil exactly equal to now is not before now, so it still reads as paid.
        paidUntil.isBefore(now) -> "Expired ${day(paidUntil)}"
        else -> "Paid until ${day(paidUntil)}"
    }

    fun planLine(): String {
        if (!subscribed) return "No subscription"
        // A null or unlisted plan key, such as "30days", falls back to the generic name.
        val name = PLAN_NAMES[plan] ?: "Subscription"
        val end = periodEnd?.let { day(it) } ?: "-"
        return if (renews) "$name, renews $end" else "$name, ends $end (will not renew)"
    }

    /**
     * Returns null when there is no positive refund amount, so callers can hide the label.
     */
    fun refundLabel(): String? = refundPence?.let { "[ REFUND ${money(it, refundCurrency)} ]" }

    companion object {
        val PLAN_NAMES = mapOf(
            "monthly" to "Monthly",
            "6month" to "6 months",
            "yearly" to "Yearly",
        )

        data class Offer(
            val plan: String,
            val name: String,
            val price: String,
            val sub: String,
            val tag: String? = null,
            val renews: Boolean = true,
        )

        // The buy screen: renewing subscriptions plus a one-time pass that
        // adds 30 days once and never renews.
        val BUY_OFFERS = listOf(
            Offer("monthly", "Monthly", "£5", "Renews every month"),
            Offer("6month", "6 months", "£25", "£4.17 a month, renews every 6 months"),
            Offer("yearly", "Yearly", "£45", "£3.75 a month, renews every year", tag = "BEST VALUE"),
            Offer("30days", "30 days", "£5", "Adds 30 days once, no renewal", renews = false),
        )

        private val DAY = DateTimeFormatter.ofPattern("d MMM yyyy", Locale.ENGLISH)

        fun day(t: OffsetDateTime): String =
            t.atZoneSameInstant(ZoneId.systemDefault()).format(DAY)

        fun money(pence: Int, currency: String): String {
            val sign = when (currency.lowercase()) {
                "gbp" -> "£"
                "eur" -> "€"
                "usd" -> "$"
                else -> "${currency.uppercase()} "
            }
            // Splits the minor units into whole and two-digit parts, so 1250 with "gbp" gives
            // "£12.50" and 5 gives "£0.05".
            return sign + "%d.%02d".format(pence / 100, pence % 100)
        }

        // A literal "null" string is treated the same as an absent value.
        private fun time(s: String?): OffsetDateTime? =
            if (s.isNullOrBlank() || s == "null") null else runCatching { OffsetDateTime.parse(s) }.getOrNull()

        fun parse(json: String): BillingStatus {
            val o = JSONObject(json)
            val sub = o.optJSONObject("subscription")
            val refund = o.optJSONObject("refund")
            return BillingStatus(
                paidUntil = time(o.optString("paid_until")),
                plan = sub?.optString("plan")?.takeIf { it.isNotBlank() && it != "null" },
                renews = sub?.optBoolean("renews") ?: false,
                periodEnd = time(sub?.optString("period_end")),
                refundPence = refund?.optInt("amount")?.takeIf { it > 0 },
                refundCurrency = refund?.optString("currency") ?: "gbp",
                refundFull = refund?.optBoolean("full") ?: false,
            )
        }
    }
}
