/*
 * Holds one server's connection settings and builds them from a JSON object, where required keys
 * throw if absent and optional keys fall back to defaults or null. Derived helpers give the host
 * part of the endpoint and a flag emoji.
 */
package net.gartetix.vpn.model

import org.json.JSONObject

data class ServerConfig(
    val code: String,
    val name: String,
    val countryCode: String,
    val endpoint: String,
    val serverPublicKey: String,
    val clientIp: String,
    val dns: String,
    val tier: String,          // defaults to "datacenter" when parsed from JSON
    val kind: String,          // defaults to "gartetix" when parsed from JSON
    val hopPort: Int?,
    val via: String? = null,
    val nodeIp: String? = null
) {
    val host: String get() = endpoint.substringBeforeLast(':')

    /** Flag emoji derived from country code (fallback-safe). */
    fun countryEmoji(): String =
        when (countryCode.lowercase()) {
            "us" -> "🇺🇸"
            "uk", "gb" -> "🇬🇧"
            "uk-tv" -> "🇬🇧"
            "de" -> "🇩🇪"
            "nl" -> "🇳🇱"
            "fr" -> "🇫🇷"
            "ca" -> "🇨🇦"
            "au" -> "🇦🇺"
            "jp" -> "🇯🇵"
            "sg" -> "🇸🇬"
            "tr" -> "🇹🇷"
            "pl" -> "🇵🇱"
            "es" -> "🇪🇸"
            "it" -> "🇮🇹"
            "p2p" -> "⬇️"
            "adult" -> "🔞"
            else -> "🌐"
        }

    companion object {
        /**
         * Keys read with getString must be present or JSONException is thrown; code falls back to
         * country_code.
         */
        fun fromJson(json: JSONObject): ServerConfig {
            // A zero, negative or missing hop_port yields null, as does a via or node_ip that is
            // blank, missing or the text "null".
            return ServerConfig(
                code = json.optString("code", json.getString("country_code")),
                name = json.getString("name"),
                countryCode = json.getString("country_code"),
                endpoint = json.getString("endpoint"),
                serverPublicKey = json.getString("server_pubkey"),
                clientIp = json.getString("client_ip"),
                dns = json.optString("dns", "1.1.1.1"),
                tier = json.optString("tier", "datacenter"),
                kind = json.optString("kind", "gartetix"),
                hopPort = json.optInt("hop_port", 0).takeIf { it > 0 },
                via = json.optString("via").takeIf { it.isNotBlank() && it != "null" },
                nodeIp = json.optString("node_ip").takeIf { it.isNotBlank() && it != "null" }
            )
        }
    }
}
