/*
 * Checks the ways the system rather than the user starts the tunnel: the boot broadcast, the
 * home-screen widget and its toggle activity, the always-on callback and the network-check screen.
 * Each test starts a ControlPlane, adds nodes and marks the phrase paid, signs in through
 * SplashActivity with the top-level signIn, and then waits on connected. VPN consent is set
 * through ShadowVpnService.setPrepareResult, where null means VpnService.prepare has nothing left
 * to ask. signIn, connected and PHRASE are top-level so that SystemRulesTest uses them too.
 */
package net.gartetix.vpn

import android.app.Activity
import android.appwidget.AppWidgetManager
import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Looper
import android.widget.TextView
import com.wireguard.android.backend.GoBackend
import java.time.Duration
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
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.shadows.ShadowVpnService

const val PHRASE = "amber-birch-cobalt-delta"

/** Signs in as KeyEntryActivity does (the phrase stored) and lets SplashActivity register and fetch the nodes. */
fun signIn() {
    // Only the phrase is stored; the splash does the rest.
    PrefsUtil.setApiKey(Host.app, PHRASE)
    val splash = Robolectric.buildActivity(SplashActivity::class.java).setup().get()
    // Either outcome ends the wait: the splash has finished, or it has stopped and shown its
    // action row.
    Host.waitFor { splash.isFinishing || splash.rowActions.visibility == android.view.View.VISIBLE }
}

/** Up, confirmed by a handshake, on node [code]. */
fun connected(code: String) = Host.app.wireGuardManager.let {
    // All three must hold: the last snapshot is UP, the manager reports connected, and the exit's
    // code matches, so a tunnel up on another node gives false.
    it.connSnapshot?.state == WireGuardManager.ConnState.UP && it.isConnected && it.connectedServerCode == code
}

/** The jobs the Android host starts: boot, the home-screen widget, always-on, the network check. */
@RunWith(RobolectricTestRunner::class)
class SystemEntryTest {
    private lateinit var plane: ControlPlane

    @Before fun up() { plane = Host.start() }
    @After fun down() { plane.stop() }

    /**
     * The first boot comes with autostart off, so nothing connects and no boot line is logged; the
     * second, after autostart is switched on, connects to the only node.
     */
    @Test fun bootConnectsToTheDefaultServerOnlyWithStartOnBootOn() {
        val node = plane.addNode("de-fra-01", "Frankfurt")
        plane.markPaid(PHRASE)
        signIn()
        ShadowVpnService.setPrepareResult(null) // VPN consent given
        Host.app.sendBroadcast(Intent(Intent.ACTION_BOOT_COMPLETED))
        Host.waitFor { true }
        // A short wall-clock pause gives a background connect time to begin, so that the check
        // below that nothing connected means something.
        Thread.sleep(300)
        assertFalse(Host.app.wireGuardManager.isConnected || "connect on boot" in PrefsUtil.getLogs(Host.app))

        PrefsUtil.setAutostart(Host.app, true)
        Host.app.sendBroadcast(Intent(Intent.ACTION_BOOT_COMPLETED))
        Host.waitFor { connected(node.code) }
    }

    @Test fun widgetShowsStateNodeAndSpeedsAndTogglesTheTunnel() {
        val node = plane.addNode("de-fra-01", "Frankfurt")
        plane.markPaid(PHRASE)
        signIn()
        val widgets = shadowOf(AppWidgetManager.getInstance(Host.app))
        // view reads the widget's views again on every call, so each check sees the latest update.
        val id = widgets.createWidget(StreamWidgetProvider::class.java, R.layout.widget_gartetix)
        fun view(res: Int) = widgets.getViewFor(id).findViewById<TextView>(res)
        fun shown() = listOf(R.id.tvWidgetStatus, R.id.tvWidgetDown, R.id.tvWidgetUp, R.id.tvWidgetToggle).map { view(it).text.toString() }
        assertEquals("STREAM//TUNNEL", view(R.id.tvWidgetBrand).text.toString())
        assertEquals(listOf("OFFLINE", "0 B/s", "0 B/s", "CONNECT"), shown())

        // No consent yet: the toggle's activity asks for it first and connects once it is given.
        view(R.id.tvWidgetToggle).performClick()
        Host.waitFor { true }
        // The toggle opens VpnToggleActivity, which asks for consent with an activity for result;
        // RESULT_OK is fed back after prepare is set to return null.
        val start = shadowOf(Host.app).nextStartedActivity
        assertEquals(VpnToggleActivity::class.java.name, start.component!!.className)
        val toggle = Robolectric.buildActivity(VpnToggleActivity::class.java, start).setup().get()
        val ask = shadowOf(toggle).nextStartedActivityForResult
        ShadowVpnService.setPrepareResult(null)
        shadowOf(toggle).receiveResult(ask.intent, Activity.RESULT_OK, null)
        // A dash in the down speed means no rate has been shown yet, so this waits for the first
        // real one.
        Host.waitFor { connected(node.code) && view(R.id.tvWidgetDown).text.toString() != "-" }
        // Matches rates such as "0 B/s" or "1.2 KB/s".
        val speed = Regex("""[\d.]+ [KMG]?B/s""")
        val s = shown()
        assertEquals(listOf("FRANKFURT", "DISCONNECT"), listOf(s[0], s[3]))
        assertTrue(s.toString(), speed.matches(s[1]) && speed.matches(s[2]))
        // After two seconds of main-looper time the toggle activity has finished itself.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
        assertTrue(toggle.isFinishing)

        // Connected: the toggle disconnects.
        view(R.id.tvWidgetToggle).performClick()
        Host.waitFor { shown() == listOf("OFFLINE", "0 B/s", "0 B/s", "CONNECT") }
        assertFalse(Host.app.wireGuardManager.isConnected)

        // The brand opens the app.
        view(R.id.tvWidgetBrand).performClick()
        Host.waitFor { true }
        // The brand starts the same component as the package's launch intent.
        assertEquals(Host.app.packageManager.getLaunchIntentForPackage(Host.app.packageName)!!.component,
            shadowOf(Host.app).nextStartedActivity.component)
    }

    @Test fun alwaysOnStartConnectsToTheDefaultServer() {
        plane.addNode("nl-ams-01", "Amsterdam")
        plane.addNode("de-fra-01", "Frankfurt")
        plane.markPaid(PHRASE)
        signIn()
        // Calling the callback stands for the system starting always-on; of the two nodes the
        // default chosen is nl-ams-01, as defaultServer confirms.
        GoBackend.alwaysOnCallback!!.alwaysOnTriggered()
        Host.waitFor { connected("nl-ams-01") }
        assertEquals("nl-ams-01", Host.app.wireGuardManager.defaultServer()?.code)
    }

    @Test fun netCheckRunsEachProbeAndPrintsItsResult() {
        // The device's own network, with internet access and no VPN.
        val cm = Host.app.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val caps = ShadowNetworkCapabilities.newInstance()
        shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        // Only the internet capability and no VPN transport, so the first line reads vpn up false
        // and own network true.
        shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, caps)

        val a = Robolectric.buildActivity(NetCheckActivity::class.java).setup().get()
        val out = { Host.texts(a.window.decorView).joinToString("\n").trim() }
        // Up to 60 seconds, since the probes run in turn before the final done.
        Host.waitFor(60_000) { out().endsWith("done") }
        // Only prefixes are compared, because the socket and https lines carry their results after
        // the label; the line count must still match exactly and the full output is the failure
        // message.
        val labels = listOf("vpn up: false  own network: true", "bypass decision now: false", "default socket ",
            "own-network socket ", "own-network https", "default https", "done")
        val lines = out().lines()
        assertEquals(out(), labels.size, lines.size)
        labels.zip(lines).forEach { (label, line) -> assertTrue(out(), line.startsWith(label)) }
    }
}
