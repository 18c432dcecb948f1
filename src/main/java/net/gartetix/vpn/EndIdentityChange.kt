package net.gartetix.vpn

import kotlinx.coroutines.sync.withLock

/** Clears the identity-changing flag under [opMutex]. */
internal suspend fun WireGuardManager.endIdentityChange() {
    // Taken under the mutex so the flag never changes mid-operation.
    opMutex.withLock { identityChanging = false }
}
