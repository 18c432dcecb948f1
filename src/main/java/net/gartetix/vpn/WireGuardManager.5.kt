package net.gartetix.vpn

import android.content.Context
import com.wireguard.android.backend.Tunnel
import java.util.concurrent.CancellationException
import kotlin.collections.ArrayDeque
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.withContext
import net.gartetix.vpn.model.ServerConfig

class WireGuardManager(internal val context: Context) {

    @Suppress("EnumEntryName")
    enum class ConnState { CONNECTING, UP, FAILED, DOWN }

    internal var activeFirstHop: ServerConfig? = null
    internal var activeServer: ServerConfig? = null
    @Volatile internal var attemptActive: Boolean = false
    @Volatile private var attemptCode: String? = null
    @Volatile internal var attemptId: Int = 0
    /**
     * Holds the confirmed exit's code, or "reach-only" when no exit is used.
     */
    @Volatile internal var confirmedCode: String? = null
    private var connectStartMs: Long = 0L
    private var desiredGen: Int = 0
    @Volatile internal var identityChanging: Boolean = false
    @Volatile internal var pendingGen: Int? = null
    private var reachOnly: Boolean = false
    private var subnetsDirty: Boolean = false
    private var confirmKeys: Set<String> = emptySet()
    private var confirmNames: Map<String, String> = emptyMap()
    private var attemptTimeoutMs: Long = 0L
    private var installedSubnets: Set<String> = emptySet()

    /** The first hop to try and the egresses still queued behind it. */
    internal class Failover(
        val hop: ServerConfig?,
        val queue: ArrayDeque<ServerConfig>,
    )

    /** How far an attempt got with the live interface: [UNTOUCHED] until the
     *  old tunnel starts being replaced, [REPLACING] from then on. */
    internal enum class Phase { UNTOUCHED, REPLACING }

    /** The tunnel as it was, captured BEFORE the attempt so a failure can put
     *  THIS back. */
    internal class Prev(
        val exit: ServerConfig?,
        val hop: ServerConfig?,
        val reachOnly: Boolean,
        val subnets: Set<String>,
        /** There was a CONFIRMED tunnel to restore, and it is not the one
         *  being dropped. */
        val confirmed: Boolean,
    )

    /**
     * Links to [exitServer], or to the reach subnets only when it is null.
     * [bump] advances desiredGen; steps that pass false keep the current
     * generation. A failure rolls back to, or falls back from, the tunnel
     * captured before the attempt.
     */
    private suspend fun connectOneLocked(
        exitServer: ServerConfig?,
        seq: Failover?,
        expectAttempt: Int? = null,
        bump: Boolean = false,
        expectGen: Int? = null,
        dropping: Boolean = false,
    ) {
        startupCheckLocked()
        // A watchdog/failover that has been superseded must stop before it
        // takes a generation or an attempt id.
        if (expectAttempt != null && expectAttempt != attemptId) return
        // Superseded before it could take a generation: no tunnel is built.
        // pendingGen is cleared so what waits behind it is not blocked.
        if (expectGen != null && expectGen != desiredGen) {
            log("> queued reconciliation skipped - superseded by a newer action")
            // pendingGen is cleared only while it still names this generation, so a newer pending
            // one is left in place.
            if (pendingGen == expectGen) pendingGen = null
            return
        }
        // No link may come UP while the account identity is being changed.
        if (identityChanging) {
            log("!! link refused: the account is changing")
            // Only a queued call, one that passed expectGen, releases pendingGen here.
            if (expectGen != null && pendingGen == expectGen) pendingGen = null
            return
        }
        /**
         * This comes after every guard, so a refused or superseded call never advances desiredGen.
         */
        if (bump) desiredGen++
        // From here this attempt's watchdog/failover are live.
        val myAttempt = ++attemptId
        val name = exitServer?.name ?: context.getString(R.string.reach_only)
        attemptCode = exitServer?.code
        attemptActive = true

        // The tunnel we came up as, for a failure to restore. [dropping] marks
        // it as not worth restoring.
        val prev = Prev(
            hop = activeFirstHop, exit = activeServer, reachOnly = reachOnly,
            subnets = installedSubnets,
            confirmed = confirmedCode != null && confirmedCode ==
                (activeServer?.code ?: "reach-only") && !dropping,
        )
        // Shared with the IO block and the rollback/fallback paths.
        var phase = Phase.UNTOUCHED
        try {
            // Only persist a real selection; REACH ONLY keeps the last one.
            if (expectAttempt != null) {
                exitServer?.code?.let { PrefsUtil.setSelectedNode(context, it) }
            }
            // error() throws IllegalStateException. The generic catch handles it as a failure with
            // phase still UNTOUCHED.
            val privateKey = PrefsUtil.getPrivateKey(context)
                ?: error("No private key stored - call generateAndSaveKeyPair() first")
            exitServer?.hopPort

            // Reach subnets ride in this SAME config as extra peers.
            val (reach, needsSetup) = enabledSubnets()
            // A reach server with no tunnel address yet is left out, and the
            // user is told why.
            for (s in needsSetup) log("!! ${s.name}: no tunnel address yet - left out (re-run its installer)")

            // ONE planner decides the egress, the peer's endpoint and the routes.
            val plan = Routing.peerPlan(exitServer, seq?.hop, reach)
            val config = buildConfig(privateKey, plan)
            // REACH ONLY: confirm on ANY reach server. Otherwise confirm on the
            // egress by PUBLIC KEY.
            confirmKeys = if (exitServer == null) reach.map { it.serverPublicKey }.toSet()
                          else setOf(exitServer.serverPublicKey)
            // Keys are public keys. If two servers share one, associate keeps the later name.
            confirmNames = (listOfNotNull(exitServer) + reach)
                .associate { it.serverPublicKey to it.name }
            // A relayed reach server gets a wider window to come up.
            attemptTimeoutMs = if (exitServer == null) (if (reach.any { it.via != null }) 35_000L else 12_000L)
                               else 12_000L
            // The active fields change before the tunnel is up. prev was captured earlier, so a
            // failure can restore them.
            activeServer = exitServer
            // The hop is remembered as active only when it is really part of
            // the egress's chain. See [Routing.isMultiHop].
            val usedHop = if (seq?.hop != null && exitServer != null && Routing.isMultiHop(exitServer, seq.hop)) seq.hop else null
            activeFirstHop = usedHop
            setReachOnly(exitServer == null)
            // The set is computed here but stored only once the tunnel is up.
            val installed = reach.map { it.code }.toSet()
            subnetsDirty = false
            PrefsUtil.setActiveFirstHop(context, activeFirstHop?.code)
            // The endpoint the plan decided on.
            val endpoint = exitServer?.let { Routing.endpointFor(it, seq?.hop) }
            if (exitServer == null) {
                log("> reach only: ${reach.joinToString { "${it.name} @ ${it.nodeIp}" }}")
            } else {
                if (usedHop != null) {
                    log("> multi-hop: you -> ${usedHop.name} -> ${exitServer.name} (egress) via $endpoint")
                } else if (seq?.hop?.code == exitServer.code) {
                    log("> ${exitServer.name} is the first hop itself - direct link")
                } else if (seq?.hop != null) {
                    log("!! multi-hop unavailable for ${exitServer.name} (no hop port) - direct link instead")
                } else if (exitServer.via != null) {
                    log("> relay: you -> ${Routing.countryLabel(exitServer.via)} -> ${exitServer.name} via $endpoint")
                } else {
                    log("> link request: ${exitServer.name} @ ${exitServer.endpoint}")
                }
            }
            if (exitServer != null && reach.isNotEmpty()) {
                log("> with: ${reach.joinToString { "${it.name} @ ${it.nodeIp}" }}")
            }

            // The attempt's start time is taken just before CONNECTING is emitted.
            connectStartMs = System.currentTimeMillis()
            // Both CONNECTING and the watchdog are tied to myAttempt.
            emitConn(ConnState.CONNECTING, name, exitServer?.code)
            startWatchdog(name, myAttempt, seq)

            // phase flips inside the IO block, just before setState. A failure before this point,
            // such as a missing private key, still reports UNTOUCHED.
            withContext(Dispatchers.IO) {
                // From here the old tunnel is being replaced.
                phase = Phase.REPLACING
                tunnelApi.setState(
                    TUNNEL_NAME,
                    Tunnel.State.UP,
                    config,
                )
                // This runs only after setState returns, so a failed setState leaves
                // installedSubnets as captured in prev.
                setInstalledSubnets(installed)
            }
        } catch (e: CancellationException) {
            // Cancelled: put the previous tunnel back before rethrowing.
            withContext(NonCancellable) { rollBackLocked(myAttempt, phase, prev, name) }
            throw e
        } catch (e: Exception) {
            // The failure is not rethrown. The fallback decides from phase whether the live
            // interface was touched.
            withContext(NonCancellable) { fallBackLocked(myAttempt, phase, prev, name, e, seq) }
        }
    }

    /** A readable reason for [e]: its message, else its cause's, else its type. */
    internal fun reason(e: Exception): String =
        e.message?.takeIf { it.isNotBlank() }
            ?: e.cause?.message?.takeIf { it.isNotBlank() }
            ?: e.javaClass.simpleName

    /** Restores [prev] as the current, confirmed tunnel and reports it UP. */
    internal fun keepPrevious(prev: Prev) {
        activeServer = prev.exit
        activeFirstHop = prev.hop
        setReachOnly(prev.reachOnly)
        setInstalledSubnets(prev.subnets)
        // "reach-only" must match the sentinel compared when prev.confirmed is computed, or a
        // restored reach-only tunnel would not count as confirmed next time.
        confirmedCode = prev.exit?.code ?: "reach-only"
        attemptCode = prev.exit?.code
        // This ends the attempt, so nothing keeps treating it as in progress.
        attemptActive = false
        PrefsUtil.setActiveFirstHop(context, prev.hop?.code)
        val exit = prev.exit
        if (exit != null) {
            // Only a restored exit rewrites the saved selection. A reach-only restore keeps the
            // last one.
            PrefsUtil.setSelectedNode(context, exit.code)
            PrefsUtil.setSelectedCode(context, exit.countryCode)
            emitConn(ConnState.UP, exit.name, exit.code, Routing.viaLabel(exit, prev.hop))
        } else {
            emitConn(ConnState.UP, context.getString(R.string.reach_only), null)
        }
    }

}
