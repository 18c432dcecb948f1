/*
 * Reconnects the VPN after the device boots, but only when autostart is on, VPN consent was
 * already granted and a private key is stored.
 */
package net.gartetix.vpn

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.net.VpnService
import kotlinx.coroutines.runBlocking

class BootReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        if (intent.action != Intent.ACTION_BOOT_COMPLETED) return
        if (!PrefsUtil.getAutostart(context)) return
        // A non-null result means user consent is still needed, and a receiver cannot show that
        // dialog.
        if (VpnService.prepare(context) != null) return
        if (PrefsUtil.getPrivateKey(context) == null) return

        // goAsync keeps the broadcast alive while the thread runs, and the finally block must call
        // finish.
        val pendingResult = goAsync()
        Thread {
            try {
                val app = context.applicationContext as GarteTixApp
                runBlocking { app.wireGuardManager.connectDefault("connect on boot") }
            } catch (e: Exception) {
                PrefsUtil.appendLog(context, "!! connect on boot failed: $e")
            } finally {
                pendingResult.finish()
            }
        }.start()
    }
}
