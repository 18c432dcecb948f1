package net.gartetix.vpn

import net.gartetix.vpn.model.ServerConfig
import org.json.JSONObject

/** Decoded register/login reply: {"servers": [...]}. An "ERROR" status, an empty "servers"
 *  list or malformed JSON parses to null, so servers is non-empty by construction. */
data class RegisterResponse(
    val accountId: Int?, val deviceName: String?, val servers: List<ServerConfig>
) {
    companion object {
        fun parse(json: String): RegisterResponse? = try {
            val obj = JSONObject(json)
            // optString returns "" when status is absent, so a missing status is not treated as an
            // error.
            if (obj.optString("status") == "ERROR") null
            else {
                // getJSONArray throws when "servers" is missing or not an array. The catch below
                // turns that into null.
                val arr = obj.getJSONArray("servers")
                val servers = (0 until arr.length()).map { ServerConfig.fromJson(arr.getJSONObject(it)) }
                // An empty servers list counts as a failure.
                if (servers.isEmpty()) null
                else {
                    // A missing, non-numeric, zero or negative account_id becomes null. The -1
                    // default falls below the threshold.
                    val accountId = obj.optInt("account_id", -1).takeIf { it > 0 }
                    // Device name from {"device": {"name": ...}}; blank means none.
                    val deviceName = obj.optJSONObject("device")?.optString("name")?.takeIf { it.isNotBlank() }
                    RegisterResponse(accountId, deviceName, servers)
                }
            }
        } catch (_: Exception) { null }
    }
}
