package net.gartetix.vpn

import android.content.Context
import android.net.Network
import com.wireguard.crypto.Key
import java.util.concurrent.CancellationException
import kotlin.collections.ArrayDeque
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import net.gartetix.vpn.model.ServerConfig

class WireGuardManager(private val context: Context) {

    enum class ConnState { CONNECTING, UP, FAILED, DOWN }

    @Volatile var attemptId = 0
        private set
    @Volatile private var attemptCode: String? = null
    @Volatile var attemptActive = false
        private set
    private var desiredGen = 0

    private val tunnel = GarteTix()
    private val opMutex = Mutex()

    /** A fall-back plan: the first hop to ride (if any) and the exits still left to try, in order. */
    class Failover(val hop: ServerConfig?, val queue: ArrayDeque<ServerConfig>)

    /**
     * Closes the tunnel of an exit that stopped answering and redials a replacement,
     * reporting the attempt as failed if the redial throws.
     */
    private suspend fun recoverDeadExit(
        gen: Int, attempt: Int, shape: Shape, old: InstalledExit
    ) {
        val app = context.applicationContext as? GarteTixApp ?: return
        val myAttempt = opMutex.withLock {
            // A poll still in flight when this attempt was already superseded,
            // or already recovering one node, must not kick off another rescue.
            if (gen != desiredGen || attempt != attemptId || identityChanging ||
                attemptActive || !backendUp() || installedExit()?.key != old.key
            ) return
            // Bumping the id makes every older attempt fail its own id check and drop its result,
            // and attemptActive blocks a second rescue until this one ends.
            attemptId++; val mine = attemptId; attemptActive = true
            // Dropping the old plan keeps its remaining exits from being tried for this new
            // attempt.
            attemptCode = old.code; failover = null
            cancelWatchdog()

            val servers = Routing.parseServers(PrefsUtil.getServerJson(context))
            // If no listed server has the code, the code itself is shown.
            val whoIs = servers.firstOrNull { it.code == old.code }?.name ?: old.code
            log("> $whoIs stopped answering - closing the tunnel to look for it")
            emitConn(ConnState.CONNECTING, whoIs, old.code)
            if (!tearDownAttempt()) {
                // The teardown failed, so report the stuck tunnel instead of redialling.
                stuckUp(whoIs)
                return
            }
            mine
        }

        // The redial runs outside opMutex. Only the attempt id is carried out of the lock, and
        // later steps recheck it before touching shared state.
        try { rescueRedial(app, myAttempt, shape, old) }
        catch (e: Exception) {
            // Cancellation is rethrown so the coroutine still cancels, instead of being reported
            // as a failed rescue.
            if (e is CancellationException) throw e
            opMutex.withLock {
                // Failure is reported only if no newer attempt has started since, so a stale
                // rescue cannot overwrite a newer connection's state.
                if (myAttempt == attemptId) {
                    log("!! rescue failed (${reason(e)})")
                    attemptActive = false
                    switchesOff()
                    emitConn(ConnState.FAILED, old.code, old.code)
                }
            }
        }
    }

    /**
     * Redials after a dead exit: the old exit first, then the other nodes of its group.
     * When the tunnel rode a first hop, only exits reachable through a first hop are kept;
     * if none is left the attempt is reported as failed.
     */
    private suspend fun rescueRedial(
        app: GarteTixApp, myAttempt: Int, shape: Shape, old: InstalledExit
    ) {
        NodeList.refresh(app)
        val servers = Routing.parseServers(PrefsUtil.getServerJson(context))
        val exit = servers.firstOrNull { it.code == old.code }
        // Every candidate's latency is taken as 0.
        val candidates =
            listOfNotNull(exit) +
                Routing.groupFor(servers, old.kind, old.countryCode) { 0 }
                    .filter { it.code != old.code }

        // Keep the previous first hop if it is still listed, otherwise pick a new one.
        val hop = if (shape.hop != null) {
            servers.firstOrNull { it.code == shape.hop } ?: Routing.pickFirstHop(
                servers, true, PrefsUtil.getFirstHop(context),
                candidates.firstOrNull()?.code ?: old.code
            ) { 0 }
        } else null
        var order = candidates
        var stopping: String? = null
        if (shape.hop != null && hop == null) {
            stopping = "no first hop is left - not connecting direct instead"
        } else if (hop != null) {
            order = candidates.filter {
                it.code != hop.code && Routing.isMultiHop(it, hop)
            }
        }
        val target = order.firstOrNull()
        if (stopping == null && target == null) {
            stopping = "no node in its country is left to reach" +
                (hop?.let { " through ${it.name}" } ?: "")
        }
        if (stopping != null) {
            opMutex.withLock {
                if (myAttempt != attemptId) return
                log("!! ${old.code}: $stopping")
                attemptActive = false
                switchesOff()
                emitConn(ConnState.FAILED, old.code, old.code)
            }
            return
        }

        // The target is dialled first and only the rest go in the queue, so it is not tried twice.
        // For example, order [A, B, C] dials A and queues [B, C].
        val plan = Failover(hop, ArrayDeque(order.drop(1)))
        // The target is non-null here, because a null target always sets stopping, which returns
        // above.
        connectOne(target!!, plan, myAttempt)
    }

    /** The network API requests should use instead of the tunnel, or null to stay on the tunnel. */
    fun apiBypassNetwork(): Network? {
        val ours = if (backendUp() && !isReachOnly) {
            val installed = installedExit() ?: return null
            val handshake = try {
                getBackend().getStatistics(tunnel).peer(Key.fromBase64(installed.key))
                    ?.latestHandshakeEpochMillis() ?: 0L
            } catch (e: Exception) {
                // A failed statistics read counts as no handshake, so the tunnel is treated as
                // dead.
                0L
            }
            // Without a handshake in the last three minutes the tunnel is taken as dead,
            // so requests go out on the underlying network instead.
            val alive = handshake > 0 &&
                System.currentTimeMillis() - handshake <= 180_000L
            if (!alive) ownNetwork() else null
        } else null
        return ours
    }

    @Volatile private var failover: Failover? = null
    @Volatile var identityChanging = false
}
