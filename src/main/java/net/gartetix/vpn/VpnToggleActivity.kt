package net.gartetix.vpn

import android.app.Activity
import android.content.Intent
import android.net.VpnService
import android.os.Bundle
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Activity, которая подключает VPN и сразу закрывается.
 *
 * Если системное согласие на VPN ещё не выдано (VpnService.prepare() != null),
 * сначала показывается системный диалог; при отказе Activity просто закрывается.
 */
class VpnToggleActivity : AppCompatActivity() {

    /**
     * This is registered as a field initializer so it exists before the activity starts, as the
     * Activity Result API requires.
     */
    private val consentLauncher = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) { result ->
        if (result.resultCode == Activity.RESULT_OK) {
            connectAndClose()
        } else {
            // юзер отказался от VPN-consent — просто закрываем
            finish()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val prep = VpnService.prepare(this)
        // prepare returns null when consent already exists. Otherwise its intent shows the system
        // dialog, and connection waits for RESULT_OK.
        if (prep == null) connectAndClose() else consentLauncher.launch(prep)
    }

    private fun connectAndClose() {
        manager().connectFromWidget()
        // Закрываемся через 2 с после запуска подключения.
        lifecycleScope.launch {
            delay(2_000)
            finish()
        }
    }

    private fun manager() = (application as GarteTixApp).wireGuardManager
}
