package net.gartetix.vpn

import android.content.Context
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlin.collections.ArrayDeque
import net.gartetix.vpn.model.ServerConfig

class WireGuardManager
internal constructor(internal val context: Context, private val statsScope: CoroutineScope) {
  enum class ConnState {
    CONNECTING,
    UP,
    FAILED,
    DOWN
  }

  // The first hop to use and the queue of servers still to try.
  internal class Failover(val hop: ServerConfig?, val queue: ArrayDeque<ServerConfig>)

  internal var activeServer: ServerConfig? = null
  @Volatile internal var attemptActive = false
  @Volatile internal var attemptId = 0
  @Volatile internal var failover: Failover? = null
  @Volatile internal var identityChanging = false
  private var subnetsDirty = false

  // Serialises the public entry points.
  internal val opMutex = Mutex()
  // Generation counter, bumped by the public disconnect entry points.
  private var desiredGen = 0

  // Watchdog job, cancelled by cancelWatchdog.
  private var watchdogJob: Job? = null

  // Does nothing when no watchdog is running; clearing the reference makes repeated calls no-ops.
  internal fun cancelWatchdog() {
    watchdogJob?.cancel()
    watchdogJob = null
  }

  // ── connection ───────────────────────────────────────────────────────────────────────────────

  /**
   * If subnets are enabled and the backend is up, reconnects through connectOneLocked with an
   * empty failover instead of tearing the tunnel down. Otherwise behaves like disconnect.
   */
  suspend fun disconnectExit(): Boolean =
    opMutex.withLock {
      startupCheckLocked()
      // With subnets enabled and the backend up, this forces a reconnect with no server and an
      // empty queue instead of a teardown; desiredGen is left unchanged on this branch.
      if (enabledSubnets().first.isNotEmpty() && backendUp()) {
        failover = null
        connectOneLocked(null, Failover(null, ArrayDeque()), force = true, notify = true)
        true
      } else {
        desiredGen++
        disconnectLocked()
      }
    }

  // Public disconnect entry.
  suspend fun disconnect(): Boolean =
    opMutex.withLock {
      desiredGen++
      disconnectLocked()
    }

  private suspend fun disconnectLocked(): Boolean {
    // attemptId changes before teardown, so an id captured by any earlier attempt no longer
    // matches.
    attemptId++
    failover = null
    subnetsDirty = false
    cancelWatchdog()
    log("> tearing down link…")
    val called = tearDownAttempt()
    // If teardown was not carried out, attemptActive keeps its value, DOWN is not emitted, and the
    // caller gets false.
    return if (called) {
      attemptActive = false
      emitConn(ConnState.DOWN, null, null)
      true
    } else {
      // "?" is reported when no server is recorded as active.
      stuckUp(activeServer?.name ?: "?")
      false
    }
  }

  /** The node auto-connect targets, chosen from the saved server list and node preferences. */
  fun defaultServer(): ServerConfig? {
    val servers = Routing.parseServers(PrefsUtil.getServerJson(context))
    return Routing.defaultServer(
      servers,
      PrefsUtil.getPreferredNode(context),
      PrefsUtil.getSelectedCode(context),
      PrefsUtil.getSelectedNode(context),
    )
  }

  /**
   * All auto-connect paths (widget, always-on) connect to a single default node. Returns false
   * without connecting while identity is changing, an attempt is active, the backend is up, there
   * is no key or the subscription is inactive, or no node is known yet.
   */
  suspend fun connectDefault(reason: String): Boolean =
    opMutex.withLock {
      startupCheckLocked()
      // These three checks return false without logging; only a missing key or node is logged.
      if (identityChanging || attemptActive || backendUp()) return@withLock false
      if (PrefsUtil.getPrivateKey(context) == null || PrefsUtil.isSubscriptionInactive(context)) {
        log("> $reason: not connecting - no key, or the key is not active")
        return@withLock false
      }
      val server = defaultServer()
      if (server == null) {
        log("> $reason: not connecting - no node yet")
        return@withLock false
      }
      val servers = Routing.parseServers(PrefsUtil.getServerJson(context))
      val hop =
        Routing.pickFirstHop(
          servers,
          PrefsUtil.getMultiHop(context),
          PrefsUtil.getFirstHop(context),
          server.code,
        ) { 0 }
      log("> $reason: ${server.name}")
      val seq = Failover(hop, ArrayDeque(Routing.failoverFor(servers, server) { 0 }))
      // failover already refers to this sequence when connectOneLocked runs.
      failover = seq
      connectOneLocked(server, seq, force = true)
      true
    }

  /** Home-screen widget connect: one default node. Failures are ignored. */
  fun connectFromWidget() {
    // Returns at once; the result of connectDefault and any Exception it throws are dropped.
    statsScope.launch {
      try {
        connectDefault("widget")
      } catch (e: Exception) {
      }
    }
  }

  /** Always-on VPN connect: one default node. Failures are ignored. */
  fun connectForAlwaysOn() {
    // Returns at once; the result of connectDefault and any Exception it throws are dropped.
    statsScope.launch {
      try {
        connectDefault("always-on VPN")
      } catch (e: Exception) {
      }
    }
  }
}
