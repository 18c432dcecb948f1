package net.gartetix.vpn

import android.net.Network
import org.json.JSONObject
import java.io.OutputStreamWriter
import java.net.HttpURLConnection
import java.net.URL

/**
 * Small blocking client for the control-plane API. All failures are
 * returned as Result.Error messages for the UI to display; callers must
 * run these off the main thread.
 */
object ApiClient {
    private val BASE_URL: String get() = System.getProperty("gartetix.api", "https://api.control-plane.example")

    sealed class Result<out T> {
        data class Success<T>(val data: T) : Result<T>()
        /** reason is the API error's machine code, when present - null otherwise. */
        data class Error(
            val message: String,
            val code: Int = 0,
            val reason: String? = null,
        ) : Result<Nothing>()
    }

    /** Supplies the network each request's socket is opened on; null means
     *  the default route. */
    fun interface Route { fun bypass(): Network? }
    /**
     * Volatile because it is set on one thread and read by whichever thread runs a request.
     */
    @Volatile var route: Route? = null

    // If the connection over the default route fails, retry once through
    // the bypass network, which may have become available meanwhile.
    private fun open(path: String, readMs: Int): HttpURLConnection {
        val url = URL("$BASE_URL$path")
        val bypass = route?.bypass()
        fun make(net: Network?): HttpURLConnection {
            // A connection opened through a Network has its socket bound to that network; with no
            // network, the default route is used.
            val c = (net?.openConnection(url) ?: url.openConnection()) as HttpURLConnection
            c.requestMethod = "POST"
            c.setRequestProperty("Content-Type", "application/json")
            c.connectTimeout = 10000
            c.readTimeout = readMs
            c.doOutput = true
            return c
        }
        return try {
            make(bypass).also { it.connect() }
        } catch (e: java.io.IOException) {
            // Retry only when the first attempt used the default route; a failure on the bypass
            // network is rethrown as is.
            if (bypass != null) throw e
            // The route is asked again because the bypass network may exist now even though it was
            // absent for the first attempt.
            val fallback = route?.bypass()
            if (fallback != null) make(fallback).also { it.connect() } else throw e
        }
    }

    fun register(
        account: String,
        publicKey: String,
        replaces: String? = null,
    ): Result<String> {
        val body = JSONObject()
            .put("account", account)
            .put("pubkey", publicKey)
        // The key is left out entirely when null rather than sent as JSON null.
        if (replaces != null) body.put("replaces", replaces)
        return post("/v1/register", body)
    }

    /** Device list for this account. */
    fun devices(account: String, publicKey: String): Result<String> =
        post("/v1/devices", JSONObject()
            .put("account", account)
            .put("pubkey", publicKey))

    fun revokeDevice(
        account: String,
        publicKey: String,
        deviceId: Int? = null,
    ): Result<String> {
        val body = JSONObject()
            .put("account", account)
            .put("pubkey", publicKey)
        // device_id is only sent when given.
        if (deviceId != null) body.put("device_id", deviceId)
        return post("/v1/devices/revoke", body)
    }

    /** Abandons this account in favour of newAccount. */
    fun burn(account: String, publicKey: String, newAccount: String): Result<String> =
        post("/v1/account/burn", JSONObject()
            .put("account", account)
            .put("pubkey", publicKey)
            .put("new_account", newAccount))

    /** Returns the account's status (JSON string). */
    fun accountStatus(account: String): Result<String> =
        post("/v1/account/status", JSONObject()
            .put("account", account))

    /** Claim an unowned node by its pairing code, optionally naming it. */
    fun claimNode(
        account: String,
        publicKey: String,
        claimCode: String,
        name: String? = null,
    ): Result<String> {
        val body = JSONObject()
            .put("account", account)
            .put("pubkey", publicKey)
            .put("claim_code", claimCode)
        if (name != null) body.put("name", name)
        return post("/v1/nodes/claim", body)
    }

    /** Rename one of this account's nodes. `code` identifies the node;
     *  `name` is the new label. */
    fun renameNode(account: String, publicKey: String, code: String, name: String): Result<String> =
        post("/v1/nodes/rename", JSONObject()
            .put("account", account)
            .put("pubkey", publicKey)
            .put("code", code)
            .put("name", name))

    /** Remove a linked node from this account. */
    fun removeNode(account: String, publicKey: String, code: String): Result<String> =
        post("/v1/nodes/remove", JSONObject()
            .put("account", account)
            .put("pubkey", publicKey)
            .put("code", code))

    /** Obtain a fresh account number - returns just the number. */
    fun newAccount(): Result<String> {
        // This endpoint takes no fields, so an empty JSON object is sent.
        val r = post("/v1/account/new", JSONObject())
        if (r is Result.Success) {
            return try {
                // A body without a string "account" makes getString throw, which is reported as
                // malformed.
                Result.Success(JSONObject(r.data).getString("account"))
            } catch (e: Exception) {
                Result.Error("Malformed response")
            }
        }
        return r
    }

    /** Billing status (JSON string). */
    fun billingStatus(account: String): Result<String> = billing("/v1/billing/status", account)

    /** Cancel the subscription. */
    fun billingCancel(account: String): Result<String> = billing("/v1/billing/cancel", account)

    /** Request a refund; a refusal carries the server's message in Result.Error. */
    fun billingRefund(account: String): Result<String> = billing("/v1/billing/refund", account)

    /** Start a checkout for `plan`. */
    fun billingCheckout(account: String, plan: String): Result<String> =
        billing("/v1/billing/checkout", account) { it.put("plan", plan) }

    private fun billing(path: String, account: String, extra: (JSONObject) -> Unit = {}): Result<String> {
        return try {
            // Billing calls get a 20 s read timeout, against 15 s for the other endpoints.
            val conn = open(path, 20000)
            val body = JSONObject().put("account", account)
            extra(body)
            // The body is written and the writer closed before responseCode is read, since the
            // request is only sent then.
            OutputStreamWriter(conn.outputStream).use { it.write(body.toString()) }
            val code = conn.responseCode
            when (code) {
                HttpURLConnection.HTTP_OK ->
                    Result.Success(conn.inputStream.bufferedReader().readText())
                else -> {
                    // A failed or missing error-stream read becomes null, which ends as
                    // notFromApi.
                    val d = apiErrorBody(code, runCatching {
                        conn.errorStream?.bufferedReader()?.readText()
                    }.getOrNull())
                        ?: return notFromApi(code)
                    // A 401 only counts as ours when it is the invalid-account
                    // verdict; anything else may come from an intermediary.
                    if (code == HttpURLConnection.HTTP_UNAUTHORIZED && !isInvalidAccount(code, d)) {
                        return notFromApi(code)
                    }
                    // The server's own message wins; the fixed texts only fill in when it is
                    // blank.
                    val msg = d.optString("message").ifBlank {
                        when (code) {
                            HttpURLConnection.HTTP_UNAUTHORIZED -> "Invalid account"
                            429 -> "Too many requests - try again shortly"
                            else -> "Server error ($code)"
                        }
                    }
                    // A blank or absent "code" becomes a null reason, never an empty one.
                    Result.Error(msg, code, d.optString("code").ifBlank { null })
                }
            }
        } catch (e: Exception) {
            // Any failure, including JSON or I/O errors, becomes an Error with code 0.
            Result.Error(e.message ?: "Network error")
        }
    }

    /** The API's own error envelope, unwrapped: either nested as
     *  "detail": {status, message, ...}, or flat for 429 "rate_limited" and
     *  503 "busy". A 422 whose detail is an array maps to a bare ERROR status.
     *  Anything else is null, so no foreign body is mistaken for an answer
     *  from the API. */
    fun apiErrorBody(http: Int, body: String?): JSONObject? {
        // A null or unparsable body yields null, which callers treat as a foreign answer.
        val v = runCatching { JSONObject(body ?: "") }.getOrNull() ?: return null
        // A detail object that is not our envelope rejects the whole body; the flat forms below
        // are not tried.
        v.optJSONObject("detail")?.let { return if (it.isApiError()) it else null }
        if (v.isApiError() &&
            ((http == 429 && v.optString("code") == "rate_limited") ||
                (http == 503 && v.optString("code") == "busy"))) return v
        // A 422 with an array detail gets a bare ERROR object with no message, so billing shows
        // "Server error (422)" and postError falls through to its catch-all.
        if (http == 422 && v.optJSONArray("detail") != null)
            return JSONObject().put("status", "ERROR")
        return null
    }

    private fun JSONObject.isApiError() =
        optString("status") == "ERROR" && optString("message").isNotBlank()

    /** True when a 401 carries the invalid-account verdict. */
    fun isInvalidAccount(http: Int, detail: JSONObject?) =
        http == HttpURLConnection.HTTP_UNAUTHORIZED &&
            detail != null && detail.optString("message") == "Invalid account"

    /** An answer that didn't come from our API's typed errors. */
    private fun notFromApi(http: Int) = Result.Error(
        "No usable answer from the server (HTTP $http) - check the network")

    /** Map an error response from our API to a Result.Error: specific
     *  messages for the statuses that mean something to the user, a
     *  catch-all for the rest, and notFromApi when the body isn't our
     *  error envelope. */
    fun postError(http: Int, body: String?): Result.Error {
        val d = apiErrorBody(http, body) ?: return notFromApi(http)
        return when (http) {
            // A 401 is only reported as an invalid account when its message says so; any other 401
            // is treated as not coming from the API.
            HttpURLConnection.HTTP_UNAUTHORIZED -> if (isInvalidAccount(http, d))
                Result.Error("Invalid account", 401) else notFromApi(http)
            HttpURLConnection.HTTP_PAYMENT_REQUIRED -> {
                // A non-blank support_id is appended as a "#id" reference.
                val id = d.optString("support_id").takeIf { it.isNotBlank() }
                Result.Error("Subscription inactive" + (if (id != null) " #$id" else ""), 402)
            }
            HttpURLConnection.HTTP_NOT_FOUND -> Result.Error("Not found", 404)
            HttpURLConnection.HTTP_CONFLICT -> Result.Error("Conflict - try again", 409)
            429 -> Result.Error("Too many requests - try again shortly", 429)
            else -> Result.Error("Server error ($http)", http)
        }
    }

    private fun post(path: String, body: JSONObject): Result<String> {
        return try {
            val conn = open(path, 15000)
            OutputStreamWriter(conn.outputStream).use { it.write(body.toString()) }
            val code = conn.responseCode
            if (code == HttpURLConnection.HTTP_OK) {
                Result.Success(conn.inputStream.bufferedReader().readText())
            } else {
                // Only 200 counts as success; every other status goes through postError.
                postError(code, runCatching { conn.errorStream?.bufferedReader()?.readText() }.getOrNull())
            }
        } catch (e: Exception) {
            Result.Error(e.message ?: "Network error")
        }
    }
}
