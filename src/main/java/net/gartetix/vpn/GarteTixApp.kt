package net.gartetix.vpn

import android.app.Application
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import com.wireguard.android.backend.GoBackend
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.sync.Mutex

class GarteTixApp : Application() {

    lateinit var wireGuardManager: WireGuardManager
        private set

    val nodeOpMutex: Mutex = Mutex()
    /** App-lifetime scope for ops that must outlive the activity (e.g. sign-out). */
    val appScope = CoroutineScope(SupervisorJob() + Dispatchers.Main)

    /**
     * Account de-link: revoke this device's key on the server, switch to a
     * cleared identity through [WireGuardManager.changeIdentity], and return
     * to key entry.
     *
     * A 404 from the revoke counts as revoked. With `strict`, a revoke that
     * is not confirmed (or a missing sign-in) refuses the sign-out and the
     * reason is passed to [onFailed].
     */
    fun signOut(strict: Boolean, deviceId: Int? = null, onFailed: (String) -> Unit = {}) {
        // Runs on the main dispatcher, so onFailed and the activity start below run on the main
        // thread. Only the key lookups and the revoke request move to IO.
        appScope.launch {
            val ctx = applicationContext
            var revokedOnServer = false
            // A null result means the sign-out goes ahead. A non-null result is the lowercased
            // reason passed to onFailed.
            val refused: String? = withContext(Dispatchers.IO) {
                val account = PrefsUtil.getApiKey(ctx)
                val pub = PrefsUtil.getPublicKey(ctx)
                if (account != null && pub != null) {
                    // Mark the key as retiring before the revoke request goes out.
                    PrefsUtil.retiringPub = pub
                    // An exception here leaves r null. That counts as not revoked, and under
                    // strict it is reported as "network error".
                    val r = runCatching { ApiClient.revokeDevice(account, pub, deviceId) }.getOrNull()
                    revokedOnServer = r is ApiClient.Result.Success ||
                        (r is ApiClient.Result.Error && r.code == 404)
                    if (strict && !revokedOnServer) {
                        PrefsUtil.retiringPub = null // sign-out refused: keys still valid
                        val msg = (r as? ApiClient.Result.Error)?.message ?: "network error"
                        return@withContext msg.lowercase()
                    }
                    null
                } else if (strict) {
                    "not signed in"
                } else {
                    // When not strict and no keys are stored, nothing is revoked, but the identity
                    // is still cleared below.
                    null
                }
            }
            if (refused != null) {
                onFailed(refused)
                return@launch
            }
            val ok = wireGuardManager.changeIdentity {
                PrefsUtil.clearIdentity(ctx)
            }
            // A confirmed revoke keeps the key marked as retiring even when the tunnel change
            // fails, because the server no longer accepts that key.
            if (!ok) {
                if (!revokedOnServer) PrefsUtil.retiringPub = null // revoke was not confirmed
                onFailed("could not bring the tunnel down - try again")
                return@launch
            }
            // NEW_TASK is needed to start an activity from the application context. CLEAR_TASK
            // drops the existing back stack, so Back cannot return to signed-in screens.
            startActivity(Intent(ctx, KeyEntryActivity::class.java).apply {
                flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
            })
        }
    }

    override fun onCreate() {
        super.onCreate()
        // Must be assigned before the callbacks below, since both read this lateinit property.
        wireGuardManager = WireGuardManager(this)
        // Always-on starts from the WireGuard library go through the manager's always-on entry point.
        GoBackend.setAlwaysOnCallback { wireGuardManager.connectForAlwaysOn() }
        // API calls use the network chosen by the manager.
        ApiClient.route = ApiClient.Route { wireGuardManager.apiBypassNetwork() }
        createNotificationChannel()
    }

    private fun createNotificationChannel() {
        val channel = NotificationChannel(
            NOTIFY_CHANNEL,
            "GarteTix VPN",
            NotificationManager.IMPORTANCE_LOW
        ).apply { description = "GarteTix VPN connection status" }

        getSystemService(NotificationManager::class.java).createNotificationChannel(channel)
    }

    companion object {
        const val NOTIFY_CHANNEL = "gartetix_vpn"
    }
}
