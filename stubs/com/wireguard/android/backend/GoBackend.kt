// Stand-in for the WireGuard library's GoBackend (com.wireguard.android:tunnel), whose native wg-go
// library can't load here. Compiled with the test sources, it shadows the library's class on the test
// class path and keeps the library's Tunnel, Config, Peer, Key and Statistics types. As a device: while
// a tunnel is up, each peer gets a UDP datagram holding this device's public key (WireGuard base64,
// UTF-8) sent to its endpoint at its persistent keepalive (25 s if none); any datagram the endpoint
// answers with is that peer's latest handshake. rx/tx are the datagram bytes really received and sent.
package com.wireguard.android.backend

import android.content.Context
import com.wireguard.config.Config
import com.wireguard.config.Peer
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetSocketAddress
import java.net.SocketTimeoutException

/**
 * The context is ignored here, whereas the library's constructor loads its native wg-go library
 * with it and keeps it for its VpnService.
 */
@Suppress("UNUSED_PARAMETER")
class GoBackend(context: Context) : Backend {

    fun interface AlwaysOnCallback {
        fun alwaysOnTriggered()
    }

    companion object {
        /** Kept by [setAlwaysOnCallback]; a test calls `alwaysOnCallback?.alwaysOnTriggered()` as the host's always-on start does. */
        @Volatile var alwaysOnCallback: AlwaysOnCallback? = null
            private set

        @JvmStatic fun setAlwaysOnCallback(cb: AlwaysOnCallback?) {
            alwaysOnCallback = cb
        }
    }

    /** One peer's exchange over its own socket; closing the socket ends it. */
    private class Link(val peer: Peer) {
        val socket = DatagramSocket()
        @Volatile var rx = 0L
        @Volatile var tx = 0L
        @Volatile var handshake = 0L
    }

    private class Session(val tunnel: Tunnel, val config: Config, val links: List<Link>)

    @Volatile private var session: Session? = null

    override fun getRunningTunnelNames(): Set<String> = session?.let { setOf(it.tunnel.name) } ?: emptySet()

    override fun getState(tunnel: Tunnel): Tunnel.State =
        if (session?.tunnel === tunnel) Tunnel.State.UP else Tunnel.State.DOWN

    override fun getStatistics(tunnel: Tunnel): Statistics {
        val stats = Statistics()
        session?.takeIf { it.tunnel === tunnel }?.links?.forEach { stats.add(it.peer.publicKey, it.rx, it.tx, it.handshake) }
        return stats
    }

    /**
     * A fixed string here, where the library returns the version that its native wg-go library
     * reports.
     */
    override fun getVersion(): String = "stand-in"

    /**
     * Always false here, as is isLockdownEnabled below, whereas the library asks its running
     * VpnService.
     */
    override fun isAlwaysOn(): Boolean = false

    override fun isLockdownEnabled(): Boolean = false

    // As the library: TOGGLE flips; the same state, tunnel and config changes nothing; UP first takes the
    // running tunnel down and, when the new one can't come up (no config), brings the old one back and rethrows.
    override fun setState(tunnel: Tunnel, state: Tunnel.State, config: Config?): Tunnel.State {
        val original = getState(tunnel)
        val target = if (state == Tunnel.State.TOGGLE) Tunnel.State.of(original != Tunnel.State.UP) else state
        val old = session
        if (target == original && tunnel === old?.tunnel && config === old.config) return original
        // Going up never checks VpnService.prepare here, while the library throws
        // VPN_NOT_AUTHORIZED when the app lacks VPN permission.
        if (target == Tunnel.State.UP) {
            if (old != null) down(old)
            try {
                up(tunnel, config)
            } catch (e: Exception) {
                if (old != null) up(old.tunnel, old.config)
                throw e
            }
        } else if (target == Tunnel.State.DOWN && old != null && tunnel === old.tunnel) {
            down(old)
        }
        return getState(tunnel)
    }

    /** The device's own traffic, as its apps send it into the tunnel: [size] bytes to every peer, counted in tx (a node answers only a key). */
    fun carry(size: Int) {
        for (link in session?.links.orEmpty()) {
            val endpoint = link.peer.endpoint.orElse(null) ?: continue
            link.socket.send(DatagramPacket(ByteArray(size), size, InetSocketAddress(endpoint.host, endpoint.port)))
            link.tx += size
        }
    }

    private fun up(tunnel: Tunnel, config: Config?) {
        if (config == null) throw BackendException(BackendException.Reason.TUNNEL_MISSING_CONFIG)
        val key = config.`interface`.keyPair.publicKey.toBase64().toByteArray(Charsets.UTF_8)
        val links = config.peers.map { Link(it) }
        for (link in links) Thread { exchange(link, key) }.apply { isDaemon = true }.start()
        session = Session(tunnel, config, links)
        tunnel.onStateChange(Tunnel.State.UP)
    }

    private fun down(old: Session) {
        old.links.forEach { it.socket.close() }
        session = null
        old.tunnel.onStateChange(Tunnel.State.DOWN)
    }

    /** Sends the key, counts every answer until the next keepalive is due, and again, until the socket closes. */
    private fun exchange(link: Link, key: ByteArray) {
        val endpoint = link.peer.endpoint.orElse(null) ?: return
        val interval = link.peer.persistentKeepalive.orElse(25) * 1000L
        val reply = DatagramPacket(ByteArray(1024), 1024)
        while (!link.socket.isClosed) {
            val next = System.currentTimeMillis() + interval
            try {
                link.socket.send(DatagramPacket(key, key.size, InetSocketAddress(endpoint.host, endpoint.port)))
                link.tx += key.size
                while (true) {
                    link.socket.soTimeout = (next - System.currentTimeMillis()).coerceAtLeast(1).toInt()
                    reply.length = reply.data.size
                    link.socket.receive(reply)
                    link.rx += reply.length
                    link.handshake = System.currentTimeMillis()
                }
            } catch (_: SocketTimeoutException) {
            } catch (_: Exception) {
                // A closed socket ends the loop; an unsendable endpoint is tried again at the next keepalive.
                if (!link.socket.isClosed) Thread.sleep((next - System.currentTimeMillis()).coerceAtLeast(0))
            }
        }
    }
}
