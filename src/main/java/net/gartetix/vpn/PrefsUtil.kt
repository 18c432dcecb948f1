package net.gartetix.vpn

import android.content.Context
import android.content.SharedPreferences
import androidx.security.crypto.EncryptedSharedPreferences
import androidx.security.crypto.MasterKey
import java.io.File
import org.json.JSONArray
import org.json.JSONObject

/**
 * All state lives in two stores: the plain PREFS store and the encrypted SECURE_PREFS store. Most
 * setters use apply(), so their disk write happens later. Only the wipe and pending-burn paths use
 * commit() and report whether it worked.
 */
object PrefsUtil {
    private const val PREFS = "gartetix"

    // Encrypted store for secrets; non-secret values stay in the plain PREFS store.
    private const val SECURE_PREFS = "gartetix_secure"
    private const val KEY_API_KEY = "api_key"
    private const val KEY_PRIVATE_KEY = "wg_private_key"
    private const val KEY_PUBLIC_KEY = "wg_public_key"
    private const val KEY_SERVER_JSON = "server_json"
    private const val KEY_SELECTED_SERVER = "selected_server_index"
    // Connection log text, restarted by appendLog once it grows past 8000 chars.
    private const val KEY_LOGS = "connection_logs"
    private const val KEY_AUTOSTART = "autostart"
    private val KEY_PREFERRED_NODE = "preferred_node"
    private val KEY_EXCLUDED_APPS = "excluded_apps"
    private val KEY_CUSTOM_DNS = "custom_dns"
    private val KEY_MULTIHOP = "multihop_enabled"
    private val KEY_FIRST_HOP = "first_hop"
    private val KEY_LIFETIME_RX = "lifetime_rx"
    private val KEY_LIFETIME_TX = "lifetime_tx"
    private val KEY_ACCOUNT_ID = "account_id"
    private val KEY_DEVICE_NAME = "device_name"
    private val KEY_ENABLED_SUBNETS = "enabled_subnets"
    private val KEY_ACTIVE_REACH_ONLY = "active_reach_only"
    private val KEY_INSTALLED_SUBNETS = "installed_subnets"
    private val KEY_INSTALLED_EXIT = "installed_exit"
    // Live peer map, stored as a JSON object of strings.
    private val KEY_LIVE_PEERS = "live_peers"
    // Host -> resolved addresses, stored as a JSON object of string arrays.
    private val KEY_LIVE_RESOLVED = "live_resolved"
    // Active first-hop code, kept separate from the first_hop preference.
    private val KEY_ACTIVE_FIRST_HOP = "active_first_hop"
    // Set on a 402 register outcome, cleared on a successful one.
    private val KEY_SUBSCRIPTION_INACTIVE = "subscription_inactive"
    // Pending burn markers, written to SECURE_PREFS; wipeEverything keeps them.
    private val KEY_PENDING_BURN_PHRASE = "pending_burn_phrase"
    private val KEY_PENDING_BURN_STAGE = "pending_burn_stage"
    private val KEY_PENDING_BURN_AT = "pending_burn_at"
    // The only SECURE_PREFS keys that survive wipeEverything.
    private val PENDING_BURN_KEYS = setOf(
        KEY_PENDING_BURN_PHRASE,
        KEY_PENDING_BURN_STAGE,
        KEY_PENDING_BURN_AT,
    )
    // Directory (under cacheDir) holding sent log payloads; removed by deleteSentLog.
    const val SENT_LOG_DIR = "logs"
    private val KEY_KEY_ROTATED_AT = "key_rotated_at"
    private val KEY_SELECTED_NODE = "selected_node"
    // Whether the Always-on VPN prompt has been shown.
    private val KEY_ALWAYS_ON_PROMPTED = "always_on_prompted"
    private val KEY_CONSENT_ACCEPTED = "consent_accepted"
    private val KEY_EXPANDED_SECTIONS = "expanded_sections"

    // Plain store for non-secret values.
    private fun prefs(ctx: Context): SharedPreferences =
        ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    // ----- encrypted secret backing -----
    // Holds the API key, the WireGuard keys and the pending-burn markers. Created lazily
    // with a Keystore-backed AES256-GCM master key.
    @Volatile
    private var secureInstance: SharedPreferences? = null

    private fun securePrefs(ctx: Context): SharedPreferences {
        // This lock-free fast path relies on @Volatile. After the first creation, no caller takes
        // the lock.
        secureInstance?.let { return it }
        // Synchronized so concurrent first callers never build two
        // EncryptedSharedPreferences over the same on-disk file.
        return synchronized(this) {
            secureInstance ?: run {
                // The application context is used so that the cached instance never holds on to an
                // Activity.
                val appCtx = ctx.applicationContext
                val masterKey = MasterKey.Builder(appCtx)
                    .setKeyScheme(MasterKey.KeyScheme.AES256_GCM)
                    .build()
                EncryptedSharedPreferences.create(
                    appCtx,
                    SECURE_PREFS,
                    masterKey,
                    EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
                    EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM
                ).also { secureInstance = it }
            }
        }
    }

    // ----- API key -----

    fun getApiKey(ctx: Context): String? = securePrefs(ctx).getString(KEY_API_KEY, null)

    fun setApiKey(ctx: Context, key: String) {
        securePrefs(ctx).edit().putString(KEY_API_KEY, key).apply()
    }

    fun clearApiKey(ctx: Context) {
        securePrefs(ctx).edit().remove(KEY_API_KEY).apply()
    }

    // Removes the identity keys and identity-bound state. Consent, user preferences
    // and the pending-burn markers stay.
    fun clearIdentity(ctx: Context) {
        // The secure and plain edits are two separate apply() calls, not one atomic change across
        // both stores.
        securePrefs(ctx).edit().remove(KEY_API_KEY).remove(KEY_PRIVATE_KEY).remove(KEY_PUBLIC_KEY).apply()
        prefs(ctx).edit()
            .remove(KEY_SERVER_JSON)
            .remove(KEY_SELECTED_SERVER)
            .remove(KEY_SELECTED_NODE)
            .remove(KEY_KEY_ROTATED_AT)
            .remove(KEY_ACCOUNT_ID)
            .remove(KEY_DEVICE_NAME)
            .remove(KEY_ENABLED_SUBNETS)
            .remove(KEY_ACTIVE_REACH_ONLY)
            .remove(KEY_INSTALLED_SUBNETS)
            .remove(KEY_SUBSCRIPTION_INACTIVE)
            .remove(KEY_LIVE_PEERS)
            .remove(KEY_LIVE_RESOLVED)
            .remove(KEY_INSTALLED_EXIT)
            .apply()
    }

    // Removes every key in both stores and the sent-log cache, except the
    // pending-burn markers in the secure store and consent in the plain store.
    // Returns true only if every step succeeded and nothing else remains.
    fun wipeEverything(ctx: Context): Boolean {
        // Each step is run into its own val before the &&. So the plain store and the cache are
        // still wiped even when the secure wipe fails.
        val secureOk = removeAllExcept(securePrefs(ctx), PENDING_BURN_KEYS)
        val plainOk = removeAllExcept(prefs(ctx), setOf(KEY_CONSENT_ACCEPTED))
        val payloadOk = deleteSentLog(ctx)
        return secureOk && plainOk && payloadOk
    }

    // Deletes the sent-log cache directory; true if it is gone afterwards.
    fun deleteSentLog(ctx: Context): Boolean {
        val dir = File(ctx.cacheDir, SENT_LOG_DIR)
        // The Boolean from deleteRecursively is ignored and only the exists() check decides the
        // result. A directory that never existed also counts as success.
        return runCatching { dir.deleteRecursively(); !dir.exists() }.getOrDefault(false)
    }

    // commit() not apply(): callers use the result, and apply()'s disk flush
    // is async.
    private fun removeAllExcept(p: SharedPreferences, keep: Set<String>): Boolean {
        val editor = p.edit()
        // The key set is read once, before any removal. All removals go into one editor, so they
        // land in a single commit.
        for (key in p.all.keys) {
            if (key !in keep) editor.remove(key)
        }
        // A throwing commit() counts as a failed wipe rather than a crash.
        val committed = runCatching { editor.commit() }.getOrDefault(false)
        // Checked against the live store after the commit.
        return committed && p.all.keys.all { it in keep }
    }

    // The stored pending burn, or null if none is stored.
    fun getPendingBurn(ctx: Context): BurnFlow.Pending? {
        val sp = securePrefs(ctx)
        // A pending burn needs both phrase and stage. Either one missing reads as no pending burn.
        // A missing timestamp reads as 0.
        val phrase = sp.getString(KEY_PENDING_BURN_PHRASE, null) ?: return null
        val stage = sp.getString(KEY_PENDING_BURN_STAGE, null) ?: return null
        return BurnFlow.Pending(
            phrase, stage, sp.getLong(KEY_PENDING_BURN_AT, 0L))
    }

    // commit() plus a read-back: true only if the stored values match.
    fun setPendingBurn(ctx: Context, phrase: String, stage: String,
                       requestedAt: Long = System.currentTimeMillis()): Boolean {
        val committed = securePrefs(ctx).edit()
            .putString(KEY_PENDING_BURN_PHRASE, phrase)
            .putString(KEY_PENDING_BURN_STAGE, stage)
            .putLong(KEY_PENDING_BURN_AT, requestedAt)
            .commit()
        // The read-back goes through getPendingBurn. If phrase or stage did not persist, live is
        // null and the result is false.
        val live = getPendingBurn(ctx)
        return committed &&
            live?.phrase == phrase && live?.stage == stage && live?.requestedAt == requestedAt
    }

    // Removes the pending-burn markers. Returns true only if the commit succeeded
    // and no marker key remains in the live store.
    fun clearPendingBurn(ctx: Context): Boolean {
        val sp = securePrefs(ctx)
        val committed = runCatching {
            val editor = sp.edit()
            for (key in PENDING_BURN_KEYS) editor.remove(key)
            editor.commit()
        }.getOrDefault(false)
        // Both the commit result and contains() on the live store are checked, so a failed removal
        // gives false.
        return committed && PENDING_BURN_KEYS.none { sp.contains(it) }
    }

    // ----- subnets -----

    // Stored as a comma-separated list.
    fun getEnabledSubnets(ctx: Context): Set<String> {
        val raw = prefs(ctx).getString(KEY_ENABLED_SUBNETS, "")!!
        // An empty string splits to [""], which the blank filter drops, so an empty set
        // round-trips. Example: "a,,b" reads as {a, b}. A code containing a comma reads back as
        // two codes.
        return raw.split(",").filter { it.isNotBlank() }.toSet()
    }

    fun setEnabledSubnets(ctx: Context, codes: Set<String>) {
        prefs(ctx).edit().putString(KEY_ENABLED_SUBNETS, codes.joinToString(",")).apply()
    }

    fun getActiveReachOnly(ctx: Context): Boolean =
        prefs(ctx).getBoolean(KEY_ACTIVE_REACH_ONLY, false)

    fun setActiveReachOnly(ctx: Context, on: Boolean) {
        prefs(ctx).edit().putBoolean(KEY_ACTIVE_REACH_ONLY, on).apply()
    }

    // Same comma-separated shape as enabledSubnets.
    fun getInstalledSubnets(ctx: Context): Set<String> {
        val raw = prefs(ctx).getString(KEY_INSTALLED_SUBNETS, "")!!
        return raw.split(",").filter { it.isNotBlank() }.toSet()
    }

    fun setInstalledSubnets(ctx: Context, codes: Set<String>) {
        prefs(ctx).edit().putString(KEY_INSTALLED_SUBNETS, codes.joinToString(",")).apply()
    }

    fun getInstalledExit(ctx: Context): String? = prefs(ctx).getString(KEY_INSTALLED_EXIT, null)

    fun setInstalledExit(ctx: Context, v: String?) {
        // A null argument removes the key, so the getter reads null again.
        prefs(ctx).edit().apply { if (v == null) remove(KEY_INSTALLED_EXIT) else putString(KEY_INSTALLED_EXIT, v) }.apply()
    }

    // An unreadable stored value yields an empty map.
    fun getLivePeers(ctx: Context): Map<String, String> {
        return try {
            val raw = prefs(ctx).getString(KEY_LIVE_PEERS, "{}")!!
            val o = JSONObject(raw)
            // Any parse failure or non-string value fails the whole read, not just that entry.
            o.keys().asSequence().associateWith { o.getString(it) }
        } catch (_: Exception) { emptyMap() }
    }

    fun setLivePeers(ctx: Context, peers: Map<String, String>) {
        prefs(ctx).edit().putString(KEY_LIVE_PEERS, JSONObject(peers).toString()).apply()
    }

    // An unreadable stored value yields an empty map.
    fun getLiveResolved(ctx: Context): Map<String, Set<String>> {
        return try {
            val raw = prefs(ctx).getString(KEY_LIVE_RESOLVED, "{}")!!
            val o = JSONObject(raw)
            o.keys().asSequence().associateWith { host ->
                val a = o.getJSONArray(host); (0 until a.length()).map { a.getString(it) }.toSet()
            }
        } catch (_: Exception) { emptyMap() }
    }

    fun setLiveResolved(ctx: Context, resolved: Map<String, Set<String>>) {
        // Each Set is written as a JSON array, which getLiveResolved reads back into a Set.
        prefs(ctx).edit().putString(KEY_LIVE_RESOLVED, JSONObject(resolved.mapValues { JSONArray(it.value.toList()) }).toString()).apply()
    }

    // Set by a 402 register outcome, cleared by a successful one.
    fun isSubscriptionInactive(ctx: Context): Boolean =
        prefs(ctx).getBoolean(KEY_SUBSCRIPTION_INACTIVE, false)

    fun setSubscriptionInactive(ctx: Context, inactive: Boolean) {
        prefs(ctx).edit().putBoolean(KEY_SUBSCRIPTION_INACTIVE, inactive).apply()
    }

    // Public key being retired; an identity using it is never current.
    @Volatile
    var retiringPub: String? = null

    // True only for the stored API key and public key, and never for the
    // public key being retired.
    fun isCurrentIdentity(ctx: Context, account: String, pub: String): Boolean =
        pub != retiringPub && getApiKey(ctx) == account && getPublicKey(ctx) == pub

    // Success clears the inactive flag, a 402 error sets it; every other
    // outcome leaves it untouched.
    fun noteRegisterOutcome(ctx: Context, r: ApiClient.Result<String>) {
        // The else branch covers every other Result subtype, which leaves the flag as it is.
        when (r) {
            is ApiClient.Result.Success -> setSubscriptionInactive(ctx, false)
            is ApiClient.Result.Error ->
                if (r.code == 402) setSubscriptionInactive(ctx, true)
            else -> {}
        }
    }

    fun getActiveFirstHop(ctx: Context): String? =
        prefs(ctx).getString(KEY_ACTIVE_FIRST_HOP, null)

    fun setActiveFirstHop(ctx: Context, code: String?) {
        prefs(ctx).edit().apply {
            if (code == null) remove(KEY_ACTIVE_FIRST_HOP) else putString(KEY_ACTIVE_FIRST_HOP, code)
        }.apply()
    }

    // ----- WireGuard keys -----

    fun getPrivateKey(ctx: Context): String? =
        securePrefs(ctx).getString(KEY_PRIVATE_KEY, null)

    fun getPublicKey(ctx: Context): String? =
        securePrefs(ctx).getString(KEY_PUBLIC_KEY, null)

    fun setKeyPair(ctx: Context, privateKey: String, publicKey: String) {
        securePrefs(ctx).edit()
            .putString(KEY_PRIVATE_KEY, privateKey)
            .putString(KEY_PUBLIC_KEY, publicKey)
            .apply()
    }

    /**
     * Only the private key is checked. A stored public key alone does not count as a key pair.
     */
    fun hasKeyPair(ctx: Context): Boolean = getPrivateKey(ctx) != null

    // ----- server metadata -----

    fun getServerJson(ctx: Context): String? =
        prefs(ctx).getString(KEY_SERVER_JSON, null)

    fun setServerJson(ctx: Context, json: String) {
        prefs(ctx).edit().putString(KEY_SERVER_JSON, json).apply()
    }

    /**
     * -1 means no account id is stored.
     */
    fun getAccountId(ctx: Context): Int =
        prefs(ctx).getInt(KEY_ACCOUNT_ID, -1)

    fun getDeviceName(ctx: Context): String? =
        prefs(ctx).getString(KEY_DEVICE_NAME, null)

    fun setDeviceName(ctx: Context, name: String?) {
        // Passing null to putString removes the key, so a null name reads back as null.
        prefs(ctx).edit().putString(KEY_DEVICE_NAME, name).apply()
    }

    fun setAccountId(ctx: Context, id: Int) {
        prefs(ctx).edit().putInt(KEY_ACCOUNT_ID, id).apply()
    }

    fun getKeyRotatedAt(ctx: Context): Long = prefs(ctx).getLong(KEY_KEY_ROTATED_AT, 0L)

    fun setKeyRotatedAt(ctx: Context, t: Long) {
        prefs(ctx).edit().putLong(KEY_KEY_ROTATED_AT, t).apply()
    }

    fun getSelectedCode(ctx: Context): String? =
        prefs(ctx).getString(KEY_SELECTED_SERVER, null)

    fun setSelectedCode(ctx: Context, code: String) {
        prefs(ctx).edit().putString(KEY_SELECTED_SERVER, code).apply()
    }

    fun getSelectedNode(ctx: Context): String? =
        prefs(ctx).getString(KEY_SELECTED_NODE, null)

    fun setSelectedNode(ctx: Context, code: String?) {
        // A null code removes the key, as with setDeviceName.
        prefs(ctx).edit().putString(KEY_SELECTED_NODE, code).apply()
    }

    // True once the one-time Always-on VPN prompt has been shown. Not cleared
    // by clearApiKey or clearIdentity.
    fun getAlwaysOnPrompted(ctx: Context): Boolean =
        prefs(ctx).getBoolean(KEY_ALWAYS_ON_PROMPTED, false)

    fun setAlwaysOnPrompted(ctx: Context) {
        prefs(ctx).edit().putBoolean(KEY_ALWAYS_ON_PROMPTED, true).apply()
    }

    fun getAutostart(ctx: Context): Boolean =
        prefs(ctx).getBoolean(KEY_AUTOSTART, false)

    fun setAutostart(ctx: Context, value: Boolean) {
        prefs(ctx).edit().putBoolean(KEY_AUTOSTART, value).apply()
    }

    // First-run consent. Survives both clearIdentity and wipeEverything.
    fun getConsentAccepted(ctx: Context): Boolean =
        prefs(ctx).getBoolean(KEY_CONSENT_ACCEPTED, false)

    fun setConsentAccepted(ctx: Context) {
        prefs(ctx).edit().putBoolean(KEY_CONSENT_ACCEPTED, true).apply()
    }

    // Home-screen sections the user has expanded, stored comma-separated.
    // Absent means only the "gartetix" section is expanded.
    fun getExpandedSections(ctx: Context): Set<String> =
        prefs(ctx).getString(KEY_EXPANDED_SECTIONS, null)
            ?.split(",")?.filter { it.isNotBlank() }?.toSet()
            ?: setOf(NodeSection.GARTETIX.key)

    fun setExpandedSections(ctx: Context, open: Set<String>) {
        prefs(ctx).edit().putString(KEY_EXPANDED_SECTIONS, open.joinToString(",")).apply()
    }

    fun getPreferredNode(ctx: Context): String? =
        prefs(ctx).getString(KEY_PREFERRED_NODE, null)

    fun setPreferredNode(ctx: Context, code: String?) {
        prefs(ctx).edit().apply { if (code == null) remove(KEY_PREFERRED_NODE) else putString(KEY_PREFERRED_NODE, code) }.apply()
    }

    // Packages excluded from the tunnel, stored comma-separated.
    fun getExcludedApps(ctx: Context): Set<String> {
        val raw = prefs(ctx).getString(KEY_EXCLUDED_APPS, "") ?: ""
        return raw.split(",").filter { it.isNotBlank() }.toSet()
    }

    fun setExcludedApps(ctx: Context, packages: Set<String>) {
        prefs(ctx).edit().putString(KEY_EXCLUDED_APPS, packages.joinToString(",")).apply()
    }

    // Optional custom DNS server; blank or absent reads as null.
    fun getCustomDns(ctx: Context): String? =
        prefs(ctx).getString(KEY_CUSTOM_DNS, null)?.takeIf { it.isNotBlank() }

    fun setCustomDns(ctx: Context, dns: String?) {
        // Blank input removes the key. Other input is stored trimmed, so " x " is stored as "x".
        prefs(ctx).edit().apply { if (dns.isNullOrBlank()) remove(KEY_CUSTOM_DNS) else putString(KEY_CUSTOM_DNS, dns.trim()) }.apply()
    }

    // ----- multi-hop -----
    fun getMultiHop(ctx: Context): Boolean = prefs(ctx).getBoolean(KEY_MULTIHOP, false)

    fun setMultiHop(ctx: Context, value: Boolean) {
        prefs(ctx).edit().putBoolean(KEY_MULTIHOP, value).apply()
    }

    fun getFirstHop(ctx: Context): String? = prefs(ctx).getString(KEY_FIRST_HOP, null)

    fun setFirstHop(ctx: Context, code: String?) {
        prefs(ctx).edit().apply { if (code == null) remove(KEY_FIRST_HOP) else putString(KEY_FIRST_HOP, code) }.apply()
    }

    // Persisted lifetime traffic totals; absent reads as 0.
    fun getLifetimeRx(ctx: Context): Long = prefs(ctx).getLong(KEY_LIFETIME_RX, 0L)
    fun getLifetimeTx(ctx: Context): Long = prefs(ctx).getLong(KEY_LIFETIME_TX, 0L)

    fun addLifetime(ctx: Context, rx: Long, tx: Long) {
        // This is a read-modify-write. Overlapping calls each read the old totals, so callers must
        // not run it concurrently if the sums are to stay exact. Example: totals 100 and 50, then
        // add(10, 5), gives 110 and 55.
        prefs(ctx).edit()
            .putLong(KEY_LIFETIME_RX, getLifetimeRx(ctx) + rx)
            .putLong(KEY_LIFETIME_TX, getLifetimeTx(ctx) + tx)
            .apply()
    }

    fun getLogs(ctx: Context): String = prefs(ctx).getString(KEY_LOGS, "") ?: ""

    // Append a line to the stored log; once the log is longer than 8000 chars
    // it restarts with just the new line.
    fun appendLog(ctx: Context, line: String) {
        var logs = getLogs(ctx)
        // The length check happens before the append. So an 8000-char log still grows, to 8000 + 1
        // + line.length. An 8001-char log is replaced by the new line alone.
        logs = if (logs.length > 8000) line else "$logs\n$line"
        // With an empty log, "$logs\n$line" starts with "\n", and trimStart drops it. Leading
        // newlines in the line itself are dropped too.
        prefs(ctx).edit().putString(KEY_LOGS, logs.trimStart('\n')).apply()
    }

    // Clears the stored log and the sent-log cache.
    fun clearLogs(ctx: Context) {
        prefs(ctx).edit().remove(KEY_LOGS).apply()
        // The Boolean from deleteSentLog is ignored here. The log key is removed either way.
        deleteSentLog(ctx)
    }
}
