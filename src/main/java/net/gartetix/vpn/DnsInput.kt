package net.gartetix.vpn

import java.net.URI

/**
 * Parses loosely-formatted text (multi-line, comma-, semicolon- or
 * space-separated) into a DNS server list. Only tokens that parse as an
 * IP literal are kept; everything else is flagged as rejected.
 */
object DnsInput {

    data class Parsed(val servers: List<String>, val rejected: List<String>)

    fun parse(raw: String?): Parsed {
        val ok = mutableListOf<String>()
        val bad = mutableListOf<String>()
        /**
         * Null input is treated as empty text, so both lists come back empty.
         */
        for (token in (raw ?: "").split(SEPARATORS).filter { it.isNotBlank() }) {
            if (isIp(token)) {
                // Duplicate servers are kept once, in first-seen order. Rejected tokens are not
                // deduplicated.
                if (token !in ok) ok += token
            } else {
                bad += token
            }
        }
        return Parsed(ok, bad)
    }

    private val SEPARATORS = Regex("[\\s,;]+")

    // Strict-enough validation: dotted-decimal IPv4, or an IPv6 literal
    // (contains ':' and only hex/':'/'.' characters — e.g. ::1, 2606::1111).
    private val IPV4 = Regex("^(25[0-5]|2[0-4]\\d|1\\d\\d|[1-9]?\\d)(\\.(25[0-5]|2[0-4]\\d|1\\d\\d|[1-9]?\\d)){3}$")
    private val IPV6_CHARS = Regex("^[0-9A-Fa-f:.]+$")

    /**
     * IPv6 candidates must also parse as a bracketed URI host. Any parse exception counts as not
     * an IP.
     */
    private fun isIp(s: String): Boolean =
        IPV4.matches(s) || (s.contains(':') && IPV6_CHARS.matches(s) &&
            runCatching { URI("http://[$s]/").host != null }.getOrDefault(false))
}
