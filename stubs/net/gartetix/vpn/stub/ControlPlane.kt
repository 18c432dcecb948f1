// Stand-in for the GarteTix control-plane server (ApiClient's BASE_URL), which can't be had here.
// It answers every /v1 path ApiClient names on 127.0.0.1 with real state: accounts by phrase,
// devices by public key (each with its tunnel address, under the device limit), nodes with their
// keys, endpoints, kinds and claim codes. Each node answers UDP on its loopback endpoint (and hop
// port): a datagram holding the base64 public key of a device that may use the node gets the
// node's own base64 public key back; anything else gets nothing. Billing is a stand-in too: no
// account is paid until a test calls markPaid() or subscribe(); checkout takes no money.
package net.gartetix.vpn.stub

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import com.wireguard.crypto.Key
import com.wireguard.crypto.KeyPair
import org.json.JSONArray
import org.json.JSONObject
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetSocketAddress
import java.security.SecureRandom
import java.time.Instant
import java.time.temporal.ChronoUnit
import kotlin.concurrent.thread

class ControlPlane {
    class Account(val phrase: String, val id: Int) {
        var paidUntil: Instant? = null
        /** The subscription's plan (null: none), whether it renews, and the pence a refund gives back. */
        var plan: String? = null
        var renews = false
        var refund: Int? = null
        val devices = LinkedHashMap<String, Device>()   // by public key
        val paid get() = paidUntil?.isAfter(Instant.now()) == true
    }

    data class Device(val id: Int, val pubkey: String, val name: String, val ip: String, val created: String) {
        var lastSeen: String = created
    }

    inner class Node(
        val code: String, var name: String, val countryCode: String, val kind: String,
        val tier: String, hop: Boolean, val via: String?, val nodeIp: String?,
    ) {
        val keys = KeyPair()
        val publicKey: String = keys.publicKey.toBase64()
        /** The code its installer prints; GarteTix nodes have none. */
        val claimCode: String? = if (kind == KIND_GARTETIX) null else newClaimCode()
        /** Null while unclaimed. */
        var owner: Account? = null
        /** False makes the node silent, as if it were down. */
        @Volatile var up = true
        private val socket = udp()
        private val hopSocket = if (hop) udp() else null
        val port get() = socket.localPort
        val hopPort get() = hopSocket?.localPort
        val endpoint get() = "127.0.0.1:$port"

        private fun udp() = DatagramSocket(InetSocketAddress("127.0.0.1", 0)).also { s ->
            thread(isDaemon = true, name = "node $code :${s.localPort}") {
                val buf = ByteArray(512)
                val reply = publicKey.toByteArray()
                while (!s.isClosed) {
                    val p = DatagramPacket(buf, buf.size)
                    try { s.receive(p) } catch (e: java.io.IOException) { break }
                    val key = String(p.data, 0, p.length, Charsets.UTF_8).trim()
                    // A real WireGuard peer answers only a valid handshake initiation, with a
                    // handshake response. This node instead answers a plain base64 key with its
                    // own key, and only when the account rules let that device use it.
                    if (up && deviceMayUse(key, this)) s.send(DatagramPacket(reply, reply.size, p.socketAddress))
                }
            }
        }

        fun close() { socket.close(); hopSocket?.close() }
    }

    private class Refusal(val http: Int, val body: JSONObject) : Exception()

    val accounts = HashMap<String, Account>()
    /** Phrases abandoned by a burn: they never sign in again. */
    val burned = HashSet<String>()
    val nodes = LinkedHashMap<String, Node>()
    var maxDevices = 5
    private var nextAccountId = 1000
    private var nextDeviceId = 1
    private val random = SecureRandom()
    private var server: HttpServer? = null

    val baseUrl get() = "http://127.0.0.1:${server!!.address.port}"

    /** Starts serving and points ApiClient here through the [PROPERTY] system property. */
    fun start(): ControlPlane {
        server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
            createContext("/v1/") { handle(it) }
            start()
        }
        System.setProperty(PROPERTY, baseUrl)
        return this
    }

    fun stop() {
        server?.stop(0)
        synchronized(this) { nodes.values.forEach { it.close() } }
        System.clearProperty(PROPERTY)
    }

    // ---- what a test may do that the app can't

    /** The only way an account gets paid time; creates the account if need be. */
    @Synchronized fun markPaid(phrase: String, days: Long = 30) {
        accountOf(phrase).paidUntil = Instant.now().plus(days, ChronoUnit.DAYS)
    }

    /** As markPaid, paid by a renewing [plan] (a key of PRICES) whose payment is refundable in full. */
    @Synchronized fun subscribe(phrase: String, plan: String, days: Long = 30) {
        markPaid(phrase, days)
        accountOf(phrase).apply { this.plan = plan; renews = true; refund = PRICES.getValue(plan) }
    }

    /**
     * Adds a node. A "gartetix" node serves every paid account; any other kind ("personal",
     * "subnet") starts unclaimed with a claim code, or owned by [owner] when given.
     */
    @Synchronized fun addNode(
        code: String, name: String = code, countryCode: String = code.substringBefore("-"),
        kind: String = KIND_GARTETIX, tier: String = "datacenter", hop: Boolean = false,
        via: String? = null, nodeIp: String? = null, owner: String? = null,
    ): Node = Node(code, name, countryCode, kind, tier, hop, via, nodeIp).also { n ->
        owner?.let { n.owner = accountOf(it) }
        nodes[code] = n
    }

    // ---- the rules

    @Synchronized fun deviceMayUse(pubkey: String, node: Node): Boolean {
        val acc = accounts.values.firstOrNull { pubkey in it.devices } ?: return false
        return mayUse(acc, node)
    }

    private fun mayUse(acc: Account, node: Node) =
        acc.paid && (node.kind == KIND_GARTETIX || node.owner === acc)

    private fun handle(ex: HttpExchange) {
        val (http, body) = try {
            val req = JSONObject(ex.requestBody.bufferedReader().readText().ifBlank { "{}" })
            synchronized(this) { 200 to answer(ex.requestURI.path, req) }
        } catch (r: Refusal) {
            r.http to r.body
        }
        val bytes = body.toString().toByteArray()
        ex.responseHeaders.add("Content-Type", "application/json")
        ex.sendResponseHeaders(http, bytes.size.toLong())
        ex.responseBody.use { it.write(bytes) }
    }

    private fun answer(path: String, req: JSONObject): JSONObject = when (path) {
        "/v1/register" -> register(req)
        "/v1/account/new" -> JSONObject().put("account", newPhrase().also { accountOf(it) })
        "/v1/account/status" -> account(req).let { a ->
            ok().put("account_id", a.id).put("paid_until", a.paidUntil?.toString() ?: JSONObject.NULL)
                .put("active", a.paid)
        }
        "/v1/devices" -> device(req).let { (a, me) ->
            ok().put("max_devices", maxDevices).put("devices", JSONArray(a.devices.values.map { d ->
                JSONObject().put("id", d.id).put("name", d.name).put("created_at", d.created)
                    .put("last_seen", d.lastSeen).put("current", d === me)
            }))
        }
        "/v1/devices/revoke" -> device(req).let { (a, me) ->
            val target = if (req.has("device_id")) a.devices.values.firstOrNull { it.id == req.getInt("device_id") } else me
            a.devices.remove((target ?: fail(404, "Device not found")).pubkey)
            ok()
        }
        "/v1/account/burn" -> device(req).let { (a, _) ->
            val phrase = req.need("new_account")
            if (!wellFormed(phrase)) fail(400, "Invalid account phrase")
            if (phrase in accounts || phrase in burned) fail(409, "Account already exists")
            // The paid time and the nodes go to the new account; the devices do not.
            val b = accountOf(phrase).apply { paidUntil = a.paidUntil }
            nodes.values.filter { it.owner === a }.forEach { it.owner = b }
            accounts.remove(a.phrase)
            burned += a.phrase
            ok().put("account", phrase)
        }
        "/v1/nodes/claim" -> device(req).let { (a, _) ->
            val claim = req.need("claim_code")
            val n = nodes.values.firstOrNull { it.claimCode == claim } ?: fail(404, "Unknown claim code")
            if (n.owner != null) fail(409, "Node already claimed")
            n.owner = a
            req.optString("name").takeIf { it.isNotBlank() }?.let { n.name = it }
            ok().put("code", n.code).put("name", n.name)
        }
        "/v1/nodes/rename" -> device(req).let { (a, _) ->
            owned(a, req).name = req.need("name")
            ok()
        }
        "/v1/nodes/remove" -> device(req).let { (a, _) ->
            // The node is unclaimed again; its claim code claims it anew.
            owned(a, req).owner = null
            ok()
        }
        "/v1/billing/status" -> account(req).let { a ->
            JSONObject().put("paid_until", a.paidUntil?.toString() ?: JSONObject.NULL)
                .put("subscription", a.plan?.let { JSONObject().put("plan", it).put("renews", a.renews)
                    .put("period_end", a.paidUntil?.toString() ?: JSONObject.NULL) } ?: JSONObject.NULL)
                .put("refund", a.refund?.let { JSONObject().put("amount", it).put("currency", "gbp").put("full", true) }
                    ?: JSONObject.NULL)
        }
        "/v1/billing/checkout" -> account(req).let { a ->
            // A second renewing plan is refused; otherwise a page that takes no money.
            val plan = req.need("plan")
            if (plan in PRICES && a.renews) fail(409, "Already subscribed", "code" to "already_subscribed")
            JSONObject().put("url", "$baseUrl/checkout/unpaid?plan=$plan")
        }
        "/v1/billing/cancel" -> account(req).let { a ->
            if (!a.renews) fail(409, "No subscription to cancel", "code" to "no_subscription")
            a.renews = false
            ok()
        }
        "/v1/billing/refund" -> account(req).let { a ->
            // The refund takes the time it bought off the key and ends the subscription.
            val pence = a.refund ?: fail(409, "Nothing to refund on this key", "code" to "nothing_to_refund")
            a.paidUntil = null; a.plan = null; a.renews = false; a.refund = null
            ok().put("refunded", pence).put("currency", "gbp")
        }
        else -> throw Refusal(404, JSONObject().put("detail", "Not Found"))
    }

    private fun register(req: JSONObject): JSONObject {
        val phrase = req.need("account")
        val pub = req.need("pubkey")
        if (!wellFormed(phrase) || phrase in burned) fail(401, "Invalid account")
        // A phrase made on the phone becomes an account the first time it registers.
        val a = accountOf(phrase)
        runCatching { Key.fromBase64(pub) }.getOrNull() ?: fail(400, "Invalid public key")
        if (!a.paid) fail(402, "Subscription inactive", "support_id" to a.id)
        var me = a.devices[pub]
        // On key rotation the new key takes over the old key's device: its id, name and address.
        val old = req.optString("replaces").takeIf { it.isNotEmpty() }?.let { a.devices[it] }?.takeIf { it !== me }
        if (me == null) {
            // A key signed in under another phrase (OTHER KEY on the phone) moves to this account.
            accounts.values.forEach { it.devices.remove(pub) }
            if (old == null && a.devices.size >= maxDevices) fail(409, "Device limit reached")
            me = if (old != null) old.copy(pubkey = pub) else {
                val id = nextDeviceId++
                Device(id, pub, "device-$id", "10.64.${id / 250}.${id % 250 + 2}/32", Instant.now().toString())
            }
        }
        if (old != null) a.devices.remove(old.pubkey)
        a.devices[pub] = me
        me.lastSeen = Instant.now().toString()
        return ok().put("account_id", a.id)
            .put("device", JSONObject().put("id", me.id).put("name", me.name).put("ip", me.ip))
            .put("servers", JSONArray(nodes.values.filter { mayUse(a, it) }.map { serverJson(it, me) }))
    }

    /** One entry of the node list, as model/ServerConfig.fromJson reads it, for device [d]. */
    private fun serverJson(n: Node, d: Device) = JSONObject()
        .put("code", n.code).put("name", n.name).put("country_code", n.countryCode)
        .put("endpoint", n.endpoint).put("server_pubkey", n.publicKey).put("client_ip", d.ip)
        .put("tier", n.tier).put("kind", n.kind)
        .apply { n.hopPort?.let { put("hop_port", it) }; n.via?.let { put("via", it) }; n.nodeIp?.let { put("node_ip", it) } }

    // ---- helpers

    private fun accountOf(phrase: String) = accounts.getOrPut(phrase) { Account(phrase, nextAccountId++) }

    /** The account named in the request, or 401. */
    private fun account(req: JSONObject): Account =
        accounts[req.need("account")] ?: fail(401, "Invalid account")

    /** The account and the calling device, which must be registered on it (else 404). */
    private fun device(req: JSONObject): Pair<Account, Device> {
        val a = account(req)
        return a to (a.devices[req.need("pubkey")] ?: fail(404, "Device not found"))
    }

    private fun owned(a: Account, req: JSONObject): Node =
        nodes[req.need("code")]?.takeIf { it.owner === a } ?: fail(404, "Node not found")

    private fun ok() = JSONObject().put("status", "OK")

    private fun fail(http: Int, message: String, vararg extra: Pair<String, Any>): Nothing =
        throw Refusal(http, JSONObject().put("detail", JSONObject().put("status", "ERROR").put("message", message)
            .apply { extra.forEach { (k, v) -> put(k, v) } }))

    /** A missing field is refused as the API's validation does: 422 with a detail array. */
    private fun JSONObject.need(k: String): String = optString(k).ifEmpty {
        throw Refusal(422, JSONObject().put("detail", JSONArray().put(JSONObject().put("loc", JSONArray().put("body").put(k))
            .put("msg", "field required"))))
    }

    private fun wellFormed(phrase: String) = PHRASE.matches(phrase)

    private fun newPhrase(): String =
        List(4) { String(CharArray(6) { 'a' + random.nextInt(26) }) }.joinToString("-")

    private fun newClaimCode(): String =
        String(CharArray(8) { CLAIM_ALPHABET[random.nextInt(CLAIM_ALPHABET.length)] }).let { it.take(4) + "-" + it.drop(4) }

    companion object {
        const val PROPERTY = "gartetix.api"
        const val KIND_GARTETIX = "gartetix"
        /** The renewing plans, as BillingStatus.BUY_OFFERS prices them, in pence. */
        private val PRICES = mapOf("monthly" to 500, "6month" to 2500, "yearly" to 4500)
        private const val CLAIM_ALPHABET = "ABCDEFGHIJKLMNOPQRSTUVWXYZ23456789"
        /** 4 to 8 letters-only words joined by dashes, as PhraseGen and QrUtil make them. */
        private val PHRASE = Regex("""^\p{L}+(-\p{L}+){3,7}$""")
    }
}
