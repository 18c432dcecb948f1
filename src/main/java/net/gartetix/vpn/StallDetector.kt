package net.gartetix.vpn

import java.util.HashMap

/**
 * Decides whether the peer has gone silent while we keep poking it — the signature of a
 * WireGuard session stuck on a stale endpoint after an underlying-network change. Pure and
 * clock-free (the caller passes `now`): fed periodic (rx, tx, handshake time, now) samples,
 * it says "stalled now" only when inbound bytes have been flat for [quietMs] while we kept
 * sending — either at least [minSentBytes], or any amount once the last handshake is older
 * than [staleHandshakeMs]. Bytes-sent is the guard — with nothing flowing (idle) tx stays
 * flat and we never fire, so an idle tunnel isn't churned. Only [quietMs] of *fresh*
 * silence fires, and a changed inbound counter resets it.
 */
class StallDetector(
    private val quietMs: Long = 20_000,
    private val minSentBytes: Long = 2_048,
    /** Even a tiny trickle we've been unable to match is evidence enough if the WireGuard
     *  session hasn't completed a handshake in this long — on a live tunnel WireGuard
     *  rekeys roughly every 2 minutes, so this leaves some slack beyond one rekey. */
    private val staleHandshakeMs: Long = 150_000,
) {
    /**
     * Per-key baseline: the last counters seen, when inbound last changed, and tx at that moment,
     * so tx sent since then can be measured.
     */
    private class Peer(var rx: Long, var tx: Long, var lastRxAt: Long, var txAtLastRx: Long)

    private val peers = HashMap<String, Peer>()

    /**
     * Feed one sample for [key]. Returns true when that peer is currently stalled.
     *
     * After [quietMs] without any change in [rx] since sending began, sending at least
     * [minSentBytes] in that window counts as a stall. When less was sent, the stall is only
     * reported if [handshakeAtMs] is known and staler than [staleHandshakeMs]. Both require a
     * sustained quiet window, so a single dip never fires.
     */
    fun sample(key: String, rx: Long, tx: Long, handshakeAtMs: Long, now: Long): Boolean {
        /**
         * A new key starts its quiet window at `now`, so its first sample never reports a stall.
         */
        val p = peers.getOrPut(key) { Peer(rx, tx, now, tx) }
        /**
         * A tx counter that went backwards is treated like fresh inbound; without this, txSince
         * could go negative against a stale baseline. While nothing has been sent since the window
         * began, the window restarts too, so an idle spell never counts as silence.
         */
        if (rx != p.rx || tx < p.tx || tx == p.txAtLastRx) {  // inbound moved, counters went back, or idle
            p.lastRxAt = now
            p.txAtLastRx = tx
        }
        p.rx = rx
        p.tx = tx
        /**
         * E.g. txAtLastRx 10_000 and tx 12_500 give 2_500 bytes sent, which reaches minSentBytes
         * once quiet is at least 20_000 ms.
         */
        val txSince = tx - p.txAtLastRx
        val quiet = now - p.lastRxAt
        /**
         * txSince <= 0 is the idle guard: nothing was sent during the silence, so the silence
         * isn't evidence.
         */
        if (quiet < quietMs || txSince <= 0) return false
        return if (txSince >= minSentBytes) {
            true
        } else {
            // A handshakeAtMs of zero or less counts as unknown. E.g. now 200_000 and handshake
            // 40_000 give 160_000, which is at least 150_000.
            handshakeAtMs > 0 && now - handshakeAtMs >= staleHandshakeMs
        }
    }

    /** Drop all accumulated samples — call after we deliberately rebuild, so the gap
     *  we just caused can't be read as a fresh stall against the stale baseline. */
    fun reset() = peers.clear()

    companion object {
        private val ipv4 = Regex("""^\d{1,3}(\.\d{1,3}){3}$""")

        /** A dialable endpoint is `host:port`; the host part is what can re-resolve. */
        fun hostOf(endpoint: String): String = endpoint.substringBeforeLast(':')

        /** True when the endpoint's host is not a literal IPv4 address, i.e. it may
         *  resolve to a *different* address later. */
        fun isHostname(endpoint: String): Boolean = !ipv4.matches(hostOf(endpoint))

        /**
         * True when the locally-stored endpoint no longer reaches this tunnel.
         *
         * A [served] endpoint that differs from [dialled] is conclusive. Otherwise, for a
         * hostname only, the endpoint counts as moved when the addresses it resolves to now
         * share none with those it resolved to at connect time.
         *
         * @param resolvedAtConnect addresses the hostname resolved to when the tunnel was
         *   built, or null when that was never captured; without it (or without
         *   [resolvedNow]) the signal stays silent.
         */
        fun moved(
            dialled: String,
            served: String?,
            resolvedAtConnect: Set<String>?,
            resolvedNow: Set<String>?,
        ): Boolean {
            // With no served endpoint to compare against, this signal stays silent.
            if (served == null) return false
            if (served != dialled) return true
            if (!isHostname(dialled)) return false
            // An empty set counts like null, so a lookup that returned nothing can't look like a
            // move.
            if (resolvedAtConnect.isNullOrEmpty() || resolvedNow.isNullOrEmpty()) return false
            // E.g. {a, b} then {b, c} share b, so the endpoint has not moved.
            return resolvedAtConnect.intersect(resolvedNow).isEmpty()
        }
    }
}
