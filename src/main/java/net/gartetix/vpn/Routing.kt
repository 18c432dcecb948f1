package net.gartetix.vpn

import net.gartetix.vpn.model.ServerConfig

import org.json.JSONObject

/**
 * Pure routing decisions for the client: which servers exist, which endpoint to
 * dial, which peer to fail over to, which server to default-select, and how a
 * tunnel is labelled.
 */
object Routing {

    /** Panel tier for home-ISP exits. */
    const val TIER_RESIDENTIAL = "residential"

    /**
     * A concrete route: every peer to install on one device.
     *
     * [reachOnly] is the subnet-only mode: no internet exit, just the switched-on
     * subnet nodes.
     */
    data class PeerPlan(
        val address: String,
        val dns: Boolean,
        val peers: List<PeerSpec>,
        val exit: ServerConfig?,
        val subnets: List<ServerConfig>,
    ) {
        val reachOnly: Boolean get() = exit == null
    }

    data class PeerSpec(
        val publicKey: String,
        val endpoint: String,
        val allowedIps: List<String>,
        val keepalive: Int = 25,
    )

    /**
     * One row of the route strip: a destination, optionally with the hop it is
     * reached through.
     */
    data class RouteBranch(
        val hop: String?,
        val end: String,
        val name: String = end,
        /** Label of what the destination is reached through. */
        val viaName: String? = null,
        /** Server code of the destination. */
        val code: String? = null,
        /** The subnet node's tunnel address. */
        val address: String? = null,
        /** True for the internet exit. */
        val exit: Boolean = false,
        /** Code of the hop this destination is reached through; groups branches sharing a hop. */
        val hopKey: String? = null,
    ) {
        /**
         * Null for a direct branch even when hopKey is set. Otherwise hopKey groups branches,
         * falling back to the displayed hop label.
         */
        val hopId: String? get() = if (hop == null) null else hopKey ?: hop
    }

    /**
     * Order the branches so a group reads as a group: the exit first, then
     * branches with a hop (those sharing the exit's hop ahead of the rest),
     * then direct ones in their given order.
     */
    fun starOrder(all: List<RouteBranch>): List<RouteBranch> {
        // The hop group of the first exit branch, or null when there is no exit or it is direct.
        val exitHop = all.firstOrNull { it.exit }?.hopId
        // compareBy puts false before true, and sortedWith is stable. Direct branches all share
        // the empty hopId key, so they keep their given order.
        return all.sortedWith(
            compareBy(
                { !it.exit },                                   // the exit first
                { it.hopId == null },                           // branches with a hop before direct ones
                { exitHop == null || it.hopId != exitHop },     // branches sharing the exit's hop next
                { it.hopId.orEmpty() },
            ),
        )
    }

    /** How many branches get their own tile before everything else collapses into a "+N" count. */
    const val INLINE_BRANCHES = 3

    /**
     * Caps the branch list: beyond [INLINE_BRANCHES], the first two are kept and
     * the rest are replaced by a single "+N" overflow tile.
     */
    fun inlineBranches(all: List<RouteBranch>): List<RouteBranch> =
        if (all.size <= INLINE_BRANCHES) {
            all
        } else {
            // e.g. five branches become the first two plus a "+3" tile, so the strip never exceeds
            // INLINE_BRANCHES tiles.
            all.take(INLINE_BRANCHES - 1) + RouteBranch(hop = null, end = "+${all.size - (INLINE_BRANCHES - 1)}")
        }

    /** The tunnel as branches: the exit, if any, then one branch per subnet node. */
    fun routeBranches(
        exit: ServerConfig?,
        firstHop: ServerConfig?,
        subnets: List<ServerConfig>,
    ): List<RouteBranch> =
        listOfNotNull(exit?.let { e ->
            RouteBranch(
                hop = viaTag(e, firstHop), end = e.countryCode.uppercase(), name = e.name,
                viaName = viaLabel(e, firstHop),
                code = e.code, exit = true,
                hopKey = if (isMultiHop(e, firstHop)) firstHop!!.code else e.via,
            )
        }) + subnets.map { s ->
            RouteBranch(
                hop = s.via?.substringBefore("-")?.uppercase(), end = routeTag(s.name),
                name = s.name, viaName = viaLabel(s, null),
                code = s.code, address = s.nodeIp,
                hopKey = s.via,
            )
        }

    /** Upper-cased name, cut to eight characters plus "." when longer than nine. */
    fun routeTag(name: String): String =
        name.trim().uppercase().let { if (it.length <= 9) it else it.take(8) + "." }

    fun pathLabel(exit: ServerConfig, firstHop: ServerConfig?): String =
        listOfNotNull("you", viaLabel(exit, firstHop), exit.name).joinToString(" → ")

    /** e.g. "you → London via France" for one destination, or a comma-separated list for several. Null when empty. */
    fun routeLabel(exit: ServerConfig?, firstHop: ServerConfig?, subnets: List<ServerConfig>): String? {
        val dests = listOfNotNull(exit?.let { it.name to viaLabel(it, firstHop) }) +
            subnets.map { it.name to viaLabel(it, null) }
        if (dests.isEmpty()) return null
        if (dests.size == 1) {
            // A single destination reads as a chain, e.g. "you → France → London"; several use
            // "name via hop" instead.
            return listOfNotNull("you", dests[0].second, dests[0].first).joinToString(" → ")
        }
        return "you → " + dests.joinToString(", ") { (name, via) -> if (via != null) "$name via $via" else name }
    }

    /** True when [firstHop] is a different server and [exit] accepts forwarded traffic on a hop port. */
    fun isMultiHop(exit: ServerConfig, firstHop: ServerConfig?): Boolean =
        firstHop != null && exit.hopPort != null && firstHop.code != exit.code

    /**
     * The endpoint to actually dial. Multi-hop dials [firstHop]'s host on
     * [exit]'s [ServerConfig.hopPort]; single-hop dials [exit]'s own
     * [ServerConfig.endpoint].
     */
    fun endpointFor(exit: ServerConfig, firstHop: ServerConfig?): String =
        if (isMultiHop(exit, firstHop)) "${firstHop!!.host}:${exit.hopPort}" else exit.endpoint

    /** All servers of [kind] matching [countryCode], ordered by last-known latency. */
    fun groupFor(
        all: List<ServerConfig>,
        kind: String,
        countryCode: String,
        rtt: (String) -> Int,
    ): List<ServerConfig> =
        all.filter { it.kind == kind && it.countryCode == countryCode }.sortedBy { rtt(it.code) }

    /** The other peers in [server]'s group, fastest first. */
    fun failoverFor(all: List<ServerConfig>, server: ServerConfig, rtt: (String) -> Int): List<ServerConfig> =
        groupFor(all, server.kind, server.countryCode, rtt).filterNot { it.code == server.code }

    /** A server can be an entry hop only if it is a `gartetix` node that is not residential. */
    fun canBeEntry(s: ServerConfig): Boolean =
        s.kind == KIND_GARTETIX && !isResidential(s)

    /**
     * The tier comparison ignores case, so "Residential" also matches.
     */
    fun isResidential(s: ServerConfig): Boolean = s.tier.equals(TIER_RESIDENTIAL, ignoreCase = true)

    /**
     * Chooses the entry node for a chained route: the fastest entry-capable
     * server in [firstHopCode]'s group that is not the exit itself. Null when
     * multi-hop is off or no hop country is chosen.
     */
    fun pickFirstHop(
        all: List<ServerConfig>,
        multiHop: Boolean,
        firstHopCode: String?,
        exitCode: String,
        rtt: (String) -> Int,
    ): ServerConfig? {
        if (!multiHop || firstHopCode == null) return null
        // Only gartetix nodes are candidates. The exit is skipped so a route never chains a
        // server to itself; null when no candidate remains.
        return groupFor(all, KIND_GARTETIX, firstHopCode, rtt)
            .firstOrNull { canBeEntry(it) && it.code != exitCode }
    }

    fun handshakeIsFresh(handshakeEpochMs: Long, attemptStartMs: Long): Boolean {
        // Zero means no handshake has happened yet. The slack admits a handshake up to 1.5 s
        // before the attempt started: with an attempt at 10_000, a handshake at 8_600 is fresh and
        // one at 8_400 is not.
        return handshakeEpochMs > 0 && handshakeEpochMs >= attemptStartMs - HANDSHAKE_SLACK_MS
    }

    /**
     * Which server to show as selected: without a preferred country, the server
     * matching [selectedNode]; otherwise the first server of the preferred (or
     * selected) country, else the first server at all.
     */
    fun defaultServer(
        all: List<ServerConfig>,
        preferredCode: String?,
        selectedCode: String?,
        selectedNode: String? = null,
    ): ServerConfig? {
        // selectedNode is honoured only when there is no preferred country.
        all.firstOrNull { preferredCode == null && it.code == selectedNode }?.let { return it }
        val wanted = preferredCode ?: selectedCode
        // Null only when the list is empty.
        return all.firstOrNull { it.countryCode == wanted } ?: all.firstOrNull()
    }

    const val HANDSHAKE_SLACK_MS = 1_500L
    const val KIND_SUBNET = "subnet"
    const val KIND_GARTETIX = "gartetix"

    // Tunnel addresses must be literal IPv4 addresses.
    private val ipv4 = Regex("""^(25[0-5]|2[0-4]\d|1?\d?\d)(\.(25[0-5]|2[0-4]\d|1?\d?\d)){3}$""")

    private val cityNames = mapOf(
        "lon" to "London",
        "gra" to "Gravelines",
        "fra" to "Frankfurt",
        "waw" to "Warsaw",
        "lax" to "Los Angeles",
        "bhs" to "Beauharnois",
        "syd" to "Sydney",
        "sin" to "Singapore",
        "ist" to "Istanbul",
        "mkn" to "Milton Keynes",
        "bed" to "Bedford",
    )

    private val countryNames = mapOf(
        "uk" to "United Kingdom",
        "gb" to "United Kingdom",
        "fr" to "France",
        "de" to "Germany",
        "pl" to "Poland",
        "us" to "United States",
        "ca" to "Canada",
        "au" to "Australia",
        "sg" to "Singapore",
        "tr" to "Turkey",
    )

    fun isSubnet(s: ServerConfig): Boolean = s.kind == KIND_SUBNET

    /** A subnet node is reachable only once it holds its tunnel address. */
    fun subnetUsable(s: ServerConfig): Boolean = isSubnet(s) && s.nodeIp?.let(ipv4::matches) == true

    /**
     * The subnet nodes the user has switched on, split into those that hold a
     * tunnel address and those that do not yet.
     */
    fun usableSubnets(all: List<ServerConfig>, enabledCodes: Set<String>): Pair<List<ServerConfig>, List<ServerConfig>> {
        val on = all.filter { isSubnet(it) && it.code in enabledCodes }
        // A null nodeIp fails the match, so such nodes land in the second list.
        return on.filter { it.nodeIp?.let(ipv4::matches) == true } to on.filter { it.nodeIp?.let(ipv4::matches) != true }
    }

    /**
     * The device's whole route: the exit peer, if any, plus one peer per subnet
     * node routing only that node's tunnel address.
     *
     * Throws [IllegalArgumentException] when there is nothing to reach, a node
     * is of the wrong kind or has no tunnel address, two nodes share an address,
     * or the nodes disagree about this device's address.
     */
    fun peerPlan(exit: ServerConfig?, firstHop: ServerConfig?, subnets: List<ServerConfig>): PeerPlan {
        require(exit == null || !isSubnet(exit)) { "${exit?.name} is a subnet node, not an exit" }
        require(exit != null || subnets.isNotEmpty()) { "nothing to reach: no exit and no subnet node switched on" }
        val peers = ArrayList<PeerSpec>()
        if (exit != null) {
            peers += PeerSpec(
                publicKey = exit.serverPublicKey,
                endpoint = endpointFor(exit, firstHop),
                allowedIps = listOf("0.0.0.0/0", "::/0"),
            )
        }
        val seen = HashSet<String>()
        subnets.forEach { s ->
            require(isSubnet(s)) { "${s.name} is not a subnet node" }
            // A nodeIp that is present but not a literal IPv4 address is treated the same as a
            // missing one.
            val ip = s.nodeIp?.takeIf(ipv4::matches)
                ?: throw IllegalArgumentException("${s.name} has no tunnel address yet - re-run its installer")
            // HashSet.add returns false for an address already seen, so a second node with the
            // same /32 is rejected rather than silently shadowing the first.
            require(seen.add(ip)) { "two subnet nodes share the address $ip" }
            peers += PeerSpec(publicKey = s.serverPublicKey, endpoint = s.endpoint, allowedIps = listOf("$ip/32"))
        }
        // The tunnel has one device address, so every node must have issued the same one.
        val address = (exit ?: subnets.first()).clientIp
        // Every node's issued clientIp must be identical. A single mismatch leaves a set of two or
        // more values, which fails the check below.
        val issuedTo = (listOfNotNull(exit) + subnets).map { it.clientIp }.toSet()
        require(issuedTo == setOf(address)) { "the node list disagrees about this device's address - refresh the list" }
        return PeerPlan(address = address, dns = exit != null, peers = peers, exit = exit, subnets = subnets)
    }

    /** City name from a "country-city-nn" code, e.g. "London"; the code itself when it has fewer parts. */
    fun cityLabel(code: String): String {
        val parts = code.split("-")
        if (parts.size < 3) return code
        // An unknown city part is shown upper-cased, e.g. "uk-abc-01" gives "ABC".
        return cityNames[parts[1]] ?: parts[1].uppercase()
    }

    /** Country name from a "country-city-nn" code; the code itself when it has fewer parts. */
    fun countryLabel(code: String): String {
        val parts = code.split("-")
        if (parts.size < 3) return code
        return countryNames[parts[0]] ?: parts[0].uppercase()
    }

    /** e.g. "London · 2" for "uk-lon-02"; a number of all zeros shows as 1. */
    fun nodeLabel(code: String): String {
        val parts = code.split("-")
        if (parts.size < 3) return code
        // e.g. "uk-lon-02" shows "2"; "uk-lon-00" trims to empty and shows "1".
        val n = parts.last().trimStart('0').ifEmpty { "1" }
        return "${cityLabel(code)} · $n"
    }

    /** e.g. "France" for an exit served via France. Null for any direct exit. */
    fun viaLabel(exit: ServerConfig, firstHop: ServerConfig?): String? = when {
        isMultiHop(exit, firstHop) -> firstHop!!.name
        else -> exit.via?.let(::countryLabel)
    }

    /** Short form for chips/compact readouts, e.g. "FR" for a GB exit served via France. */
    fun viaTag(exit: ServerConfig, firstHop: ServerConfig?): String? = when {
        isMultiHop(exit, firstHop) -> firstHop!!.countryCode.uppercase()
        else -> exit.via?.substringBefore("-")?.uppercase()
    }

    /** The "servers" array of a server list document; empty when missing or malformed. */
    fun parseServers(json: String?): List<ServerConfig> {
        if (json == null) return emptyList()
        return try {
            // Any failure, whether bad JSON, a missing "servers" key or one entry fromJson
            // rejects, discards the whole list rather than returning the entries parsed so far.
            val arr = JSONObject(json).getJSONArray("servers")
            (0 until arr.length()).map { ServerConfig.fromJson(arr.getJSONObject(it)) }
        } catch (e: Exception) {
            emptyList()
        }
    }

}
