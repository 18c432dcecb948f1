package net.gartetix.vpn

import android.content.Context
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.sync.withLock

/**
 * Refresh the node list by registering the current identity again and storing the answer.
 *
 * Runs under the app's nodeOpMutex so that two cycles do not write the same prefs at once.
 */
object NodeList {

    /**
     * The whole cycle, once the mutex is held - which is the caller's job.
     *
     * The identity check has to come before the store: a response for an identity that is no
     * longer current is dropped.
     */
    fun reregisterLocked(ctx: Context, account: String, pub: String): Outcome {
        // A stale identity returns before any network call is made.
        if (!PrefsUtil.isCurrentIdentity(ctx, account, pub)) return Outcome.Stale

        // This call blocks, so callers must run off the main thread, as refresh() does.
        val reg = ApiClient.register(account, pub)

        // Re-read, not trust the value before the request: the account may have switched
        // while it was in flight.
        if (!PrefsUtil.isCurrentIdentity(ctx, account, pub)) return Outcome.Stale

        // The outcome is recorded for success and error alike, but never for a stale response.
        PrefsUtil.noteRegisterOutcome(ctx, reg)
        return when (reg) {
            is ApiClient.Result.Success -> {
                val body = reg.data
                // An unparseable body is not stored, so the previously stored JSON stays in place.
                val parsed = RegisterResponse.parse(body) ?: return Outcome.Unreadable
                // This compares the raw text, so any change in the body counts as changed, even if
                // the parsed list is the same.
                val changed = PrefsUtil.getServerJson(ctx) != body
                PrefsUtil.setServerJson(ctx, body)
                // Keep the stored device name in step with what the server reports.
                parsed.deviceName?.let { PrefsUtil.setDeviceName(ctx, it) }
                Outcome.Stored(changed)
            }
            is ApiClient.Result.Error -> Outcome.Failed(reg.message)
        }
    }

    /**
     * What a re-register cycle ended in, so "no response" and "a response we could not use"
     * can be told apart.
     */
    sealed class Outcome {
        data class Stored(val changed: Boolean) : Outcome()
        data class Failed(val message: String) : Outcome()
        /** The server answered, and we could not read the answer. */
        object Unreadable : Outcome()
        /** The account or device changed under the request; the response was dropped. */
        object Stale : Outcome()
    }

    /** Takes the lock, then runs the cycle on the IO dispatcher; true if the stored list changed. */
    suspend fun refresh(app: GarteTixApp): Boolean = app.nodeOpMutex.withLock {
        withContext(Dispatchers.IO) {
            val ctx = app.applicationContext
            // Without a key pair nothing is sent and the result is false.
            val account = PrefsUtil.getApiKey(ctx) ?: return@withContext false
            val pub = PrefsUtil.getPublicKey(ctx) ?: return@withContext false
            (reregisterLocked(ctx, account, pub) as? Outcome.Stored)?.changed ?: false
        }
    }
}
