package net.gartetix.vpn

import kotlinx.coroutines.sync.withLock

/**
 * The backend reports the tunnel down but a session was left registered: a dropped link or a backend-down. Confirmed only here,
 * under [opMutex] and past the `attemptActive` guard, so it can never pre-empt an in-progress attempt.
 */
private suspend fun WireGuardManager.teardownIfDown() {
    opMutex.withLock {
        // Bail while an attempt is active or the interface is not down. Clearing state then would
        // wipe a link that is still being set up.
        if (attemptActive || ifaceState() != WireGuardManager.Iface.DOWN) return
        activeServer = null
        activeFirstHop = null
        confirmedCode = null
        reachOnly = false
        installedSubnets = emptySet()
        installedExit = null
        untrackPeers()
        PrefsUtil.setActiveFirstHop(context, null)
        // With a pending change the switches stay on and no teardown is announced.
        if (pendingGen != null) return@withLock
        switchesOff()
        val st = connSnapshot?.state
        // Skip when already DOWN or FAILED, so a failure is not overwritten.
        if (st != WireGuardManager.ConnState.DOWN && st != WireGuardManager.ConnState.FAILED)
            emitConn(WireGuardManager.ConnState.DOWN, null, null)
    }
}
