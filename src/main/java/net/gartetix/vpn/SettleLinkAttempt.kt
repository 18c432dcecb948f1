package net.gartetix.vpn

import kotlin.jvm.internal.Ref
import net.gartetix.vpn.WireGuardManager.ConnState
import net.gartetix.vpn.WireGuardManager.Phase
import net.gartetix.vpn.WireGuardManager.Prev

/**
 * Settles a cancelled switch/connect: once the watchdog is disarmed the attempt is final. The previous link is kept when it was
 * never replaced, is confirmed and the backend is up; otherwise the attempt is torn down, or left up as stuck when that fails.
 */
private suspend fun WireGuardManager.settleLinkAttempt(myAttempt: Int, phase: Ref.ObjectRef<Phase>, prev: Prev, label: String) {
    // Only the current attempt settles; a stale cancel is dropped.
    if (myAttempt != attemptId) return
    cancelWatchdog()
    // Advanced first, so any step still running for this attempt sees itself stale and stops.
    attemptId++
    failover = null
    if (phase.element != Phase.UNTOUCHED || !prev.confirmed || !backendUp()) {
        // The previous link was replaced, unconfirmed or is down: tear the attempt down, or report it stuck when that fails.
        if (tearDownAttempt()) { attemptActive = false; emitConn(ConnState.DOWN, null, null) } else stuckUp(label)
    } else {
        keepPrevious(prev)
    }
}
