package net.gartetix.vpn

import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import net.gartetix.vpn.model.ServerConfig

class WireGuardManager {
    /**
     * Volatile so that reads made without opMutex still see the latest failover reference.
     */
    @Volatile private var failover: Failover? = null
    private val opMutex = Mutex()

    /**
     * Failover state: the current [hop] and the [queue] of servers to try.
     */
    private class Failover(
        val hop: ServerConfig?,
        val queue: ArrayDeque<ServerConfig>
    )

    /** Connects to [exitServer] while holding [opMutex]. See [connectOneLocked]. */
    private suspend fun connectOne(
        exitServer: ServerConfig,
        seq: Failover,
        expectAttempt: Int? = null,
        bump: Boolean = false,
        expectGen: Int? = null
    ) {
        // Kotlin's Mutex is not reentrant, so code running under this lock must not call
        // connectOne again, or it suspends forever.
        opMutex.withLock {
            connectOneLocked(exitServer, seq, expectAttempt, bump, expectGen)
        }
    }

}
