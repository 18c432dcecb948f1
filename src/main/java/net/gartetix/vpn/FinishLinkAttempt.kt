package net.gartetix.vpn

import kotlin.jvm.internal.Ref
import net.gartetix.vpn.WireGuardManager.Failover
import net.gartetix.vpn.WireGuardManager.Phase
import net.gartetix.vpn.WireGuardManager.Prev

/**
 * Handles a failed link step: when the previous link was never replaced, is confirmed and the backend is still up, it is kept.
 * Otherwise the attempt is torn down and the failover moves on, or the link is reported stuck when the teardown fails.
 */
private suspend fun WireGuardManager.finishLinkAttempt(
    myAttempt: Int,
    phase: Ref.ObjectRef<Phase>,
    prev: Prev,
    label: String,
    e: Exception,
    seq: Failover,
) {
    // A newer attempt owns the state, so a stale failure must not touch it.
    if (myAttempt != attemptId) return
    cancelWatchdog()
    if (phase.element == Phase.UNTOUCHED && prev.confirmed && backendUp()) {
        // Bumping the id makes any late step of this attempt stale.
        attemptId++
        failover = null
        log("!! switch to $label failed (${reason(e)}) - still linked to ${prev.exit?.name ?: context.getString(R.string.reach_only)}")
        keepPrevious(prev)
    } else if (tearDownAttempt()) {
        advanceOrFail(seq, myAttempt, label, "link failed (${reason(e)})")
    } else {
        stuckUp(label)
    }
}
