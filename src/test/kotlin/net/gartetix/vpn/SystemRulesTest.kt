/*
 * Checks the refusals and choices behind the system entry points: when a boot broadcast must not
 * connect, what the widget toggle does when consent is refused, and how an always-on start picks a
 * node by preferred country, fails over within that country, chains through a first hop and leaves
 * a running tunnel alone. Each test starts a ControlPlane, signs in with the shared signIn and
 * PHRASE, and watches the app's single WireGuardManager through its snapshot, its flags and the
 * stored log.
 */
package net.gartetix.vpn

import android.app.Activity
import android.appwidget.AppWidgetManager
import android.content.Intent
import android.widget.TextView
import com.wireguard.android.backend.GoBackend
import kotlinx.coroutines.runBlocking
import net.gartetix.vpn.stub.ControlPlane
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowVpnService

/** The gates and choices the system entry points rest on. */
@RunWith(RobolectricTestRunner::class)
class SystemRulesTest {
    private lateinit var plane: ControlPlane

    @Before fun up() { plane = Host.start() }
    @After fun down() { plane.stop() }

    /**
     * Sends the boot broadcast and lets Host.waitFor return before the caller checks.
     */
    private fun boot() {
        Host.app.sendBroadcast(Intent(Intent.ACTION_BOOT_COMPLETED))
        Host.waitFor { true }
    }

    @Test fun bootStaysDownWithoutAKeyWithoutConsentOrWithAnInactiveSubscription() {
        plane.addNode("de-fra-01", "Frankfurt")
        PrefsUtil.setAutostart(Host.app, true)
        val m = Host.app.wireGuardManager
        // No key stored yet.
        ShadowVpnService.setPrepareResult(null)
        // Without a stored key the boot never starts a connect, so the manager has no snapshot at
        // all.
        boot()
        Thread.sleep(300)
        assertEquals(null, m.connSnapshot)

        // Signed in, but VPN consent was never given: a boot broadcast cannot ask for it.
        plane.markPaid(PHRASE)
        signIn()
        // A non-null prepare result means the consent prompt would still be needed.
        ShadowVpnService.setPrepareResult(Intent())
        boot()
        Thread.sleep(300)
        assertFalse(m.isConnected || "connect on boot" in PrefsUtil.getLogs(Host.app))

        // The paid time ran out and the splash saw it: the key stays, the subscription is inactive.
        plane.markPaid(PHRASE, days = -1)
        signIn()
        // The subscription is flagged inactive while the private key is kept.
        assertTrue(PrefsUtil.isSubscriptionInactive(Host.app) && PrefsUtil.getPrivateKey(Host.app) != null)
        ShadowVpnService.setPrepareResult(null)
        boot()
        // This time the boot gets as far as logging its refusal, so the wait is on that line
        // rather than a fixed pause.
        Host.waitFor { "connect on boot: not connecting - no key, or the key is not active" in PrefsUtil.getLogs(Host.app) }
        assertFalse(m.isConnected)
    }

    @Test fun widgetToggleWithConsentRefusedClosesWithoutConnecting() {
        plane.addNode("de-fra-01", "Frankfurt")
        plane.markPaid(PHRASE)
        signIn()
        val widgets = shadowOf(AppWidgetManager.getInstance(Host.app))
        val id = widgets.createWidget(StreamWidgetProvider::class.java, R.layout.widget_gartetix)
        widgets.getViewFor(id).findViewById<TextView>(R.id.tvWidgetToggle).performClick()
        Host.waitFor { true }
        val toggle = Robolectric.buildActivity(VpnToggleActivity::class.java, shadowOf(Host.app).nextStartedActivity).setup().get()
        // The consent request is answered with RESULT_CANCELED.
        shadowOf(toggle).receiveResult(shadowOf(toggle).nextStartedActivityForResult.intent, Activity.RESULT_CANCELED, null)
        Host.waitFor { true }
        Thread.sleep(300)
        assertTrue(toggle.isFinishing)
        // Nothing containing widget is logged, so the toggle never started a connect.
        assertFalse(Host.app.wireGuardManager.isConnected || "widget" in PrefsUtil.getLogs(Host.app))
    }

    @Test fun autoConnectTakesThePreferredCountryAndFailsOverWithinItsGroup() {
        plane.addNode("nl-ams-01", "Amsterdam")
        // Frankfurt 1 is silent, Frankfurt 2 answers, and Amsterdam is in another country.
        plane.addNode("de-fra-01", "Frankfurt").up = false
        plane.addNode("de-fra-02", "Frankfurt 2")
        plane.markPaid(PHRASE)
        signIn()
        // With de preferred, Amsterdam is passed over; de-fra-01 times out without a handshake and
        // its backup de-fra-02 is tried, hence the 40-second wait.
        PrefsUtil.setPreferredNode(Host.app, "de")
        GoBackend.alwaysOnCallback!!.alwaysOnTriggered()
        Host.waitFor(40_000) { connected("de-fra-02") }
        assertTrue(PrefsUtil.getLogs(Host.app).contains("link timed out (no handshake): Frankfurt - trying backup Frankfurt 2"))
    }

    @Test fun autoConnectChainsThroughTheFirstHopAndLeavesAnUpTunnelAlone() {
        plane.addNode("de-fra-01", "Frankfurt", hop = true)
        plane.addNode("nl-ams-01", "Amsterdam")
        plane.markPaid(PHRASE)
        signIn()
        PrefsUtil.setMultiHop(Host.app, true)
        // Multi-hop with first-hop country nl: Frankfurt is the exit and Amsterdam the hop, as the
        // snapshot's via field shows.
        PrefsUtil.setFirstHop(Host.app, "nl")
        GoBackend.alwaysOnCallback!!.alwaysOnTriggered()
        Host.waitFor { connected("de-fra-01") }
        val m = Host.app.wireGuardManager
        assertEquals(WireGuardManager.ConnEvent(WireGuardManager.ConnState.UP, "Frankfurt", "de-fra-01", "Amsterdam"), m.connSnapshot)

        // A second default connect while up returns false and leaves linkSerial unchanged, so the
        // link was not rebuilt.
        val serial = m.linkSerial
        assertFalse(runBlocking { m.connectDefault(WireGuardManager.ALWAYS_ON) })
        assertEquals(serial, m.linkSerial)
        assertTrue(connected("de-fra-01"))
    }
}
