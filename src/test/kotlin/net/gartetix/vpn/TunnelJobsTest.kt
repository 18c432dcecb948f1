/*
 * Exercises WireGuardManager's tunnel work end to end: connect with a hop and backups, failover,
 * disconnect, a tunnel the backend drops, multi-hop, subnet nodes, stats polling, stall recovery,
 * the refusal of default connects and sign-out. Each test starts a ControlPlane, records every
 * ConnEvent in events, signs in by registering directly through ApiClient, then launches manager
 * calls on the app scope and waits for the events to settle. Reflection reaches the manager's
 * private GoBackend and tunnel so that tests can move traffic or drop the tunnel themselves. After
 * each test the tunnel is disconnected before the plane stops.
 */
package net.gartetix.vpn

import com.wireguard.android.backend.GoBackend
import com.wireguard.android.backend.Tunnel
import com.wireguard.crypto.KeyPair
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import net.gartetix.vpn.WireGuardManager.ConnState.CONNECTING
import net.gartetix.vpn.WireGuardManager.ConnState.DOWN
import net.gartetix.vpn.WireGuardManager.ConnState.UP
import net.gartetix.vpn.model.ServerConfig
import net.gartetix.vpn.stub.ControlPlane
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The tunnel jobs, through the WireGuardManager GarteTixApp makes, on the stand-in device. */
@RunWith(RobolectricTestRunner::class)
class TunnelJobsTest {
    private lateinit var plane: ControlPlane
    private val app get() = Host.app
    private val wg get() = app.wireGuardManager
    private val phrase = "amber-basin-cobalt-drift"
    /**
     * Filled in order by onConnState, so tests can compare the whole sequence of states and codes.
     */
    private val events = mutableListOf<WireGuardManager.ConnEvent>()

    /**
     * The handler is set before any connect, so no event is missed.
     */
    @Before fun start() { plane = Host.start(); wg.onConnState = { events += it } }
    /**
     * Disconnects first and blocks until done, so each test starts with the tunnel down.
     */
    @After fun stop() { runBlocking { wg.disconnect() }; plane.stop() }

    /** Signed in as SplashActivity leaves it: phrase, key pair, and the register answer as the node list. */
    private fun signIn(paid: Boolean = true): List<ServerConfig> {
        if (paid) plane.markPaid(phrase)
        // A fresh key pair on each sign-in; its public half is sent to register.
        val keys = KeyPair()
        PrefsUtil.setApiKey(app, phrase)
        PrefsUtil.setKeyPair(app, keys.privateKey.toBase64(), keys.publicKey.toBase64())
        val r = ApiClient.register(phrase, keys.publicKey.toBase64())
        // The outcome is noted whether or not register succeeded, but only a success stores its
        // body as the server list.
        PrefsUtil.noteRegisterOutcome(app, r)
        if (r is ApiClient.Result.Success) PrefsUtil.setServerJson(app, r.data)
        return Routing.parseServers(PrefsUtil.getServerJson(app))
    }

    /** As ServersFragment.connectTo does, then waits for the settled state. */
    private fun connect(s: ServerConfig, hop: ServerConfig? = null, backups: List<ServerConfig> = emptyList(), ms: Long = 15_000) {
        app.appScope.launch { wg.connect(s, hop, backups) }
        // lastOrNull is null until the first event, and the wait is on the last event being UP, so
        // it ends only once the manager settles.
        Host.waitFor(ms) { events.lastOrNull()?.state == UP }
    }

    /**
     * The manager keeps its GoBackend in a lazy delegate whose backing field Kotlin names
     * backend$delegate; reading value makes the backend if it does not exist yet.
     */
    private val device: GoBackend get() = (WireGuardManager::class.java.getDeclaredField("backend\$delegate")
        .apply { isAccessible = true }.get(wg) as Lazy<*>).value as GoBackend

    @Test fun connectGoesUpAfterTheHandshakeWithNameCodeViaAndRoute() {
        // London is relayed through fr-par-01, so with no first hop its via label is France and
        // its route runs FR to GB.
        plane.addNode("gb-lon-01", "London", via = "fr-par-01")
        connect(signIn().single())
        // Exactly two events: CONNECTING, then UP once the handshake is in.
        assertEquals(listOf(CONNECTING, UP), events.map { it.state })
        assertEquals(WireGuardManager.ConnEvent(UP, "London", "gb-lon-01", "France"), events.last())
        assertTrue(PrefsUtil.getLogs(app).contains("handshake confirmed: London"))
        assertEquals("London" to "gb-lon-01", wg.connectedServerName to wg.connectedServerCode)
        assertEquals("France", wg.connectedVia)
        assertEquals(listOf("FR" to "GB"), wg.connectedRoute.map { it.hop to it.end })
        assertEquals("you → France → London", wg.connectedPath)
    }

    @Test fun silentFirstExitFailsOverToTheNextInTheList() {
        plane.addNode("de-fra-01", "Frankfurt 1").up = false
        plane.addNode("de-fra-02", "Frankfurt 2")
        val all = signIn()
        // failoverFor with every ping 0 gives [de-fra-02] as backups; the wait is longer because
        // de-fra-01 must first time out.
        connect(all[0], backups = Routing.failoverFor(all, all[0]) { 0 }, ms = 25_000)
        // One event for the silent first node, then two for the backup, the last of them UP.
        assertEquals(listOf("de-fra-01", "de-fra-02", "de-fra-02"), events.map { it.code })
        assertEquals("de-fra-02", wg.connectedServerCode)
    }

    @Test fun disconnectBringsTheTunnelDown() {
        plane.addNode("nl-ams-01", "Amsterdam")
        connect(signIn().single())
        app.appScope.launch { DisconnectAction(wg).run() }
        Host.waitFor { events.last().state == DOWN }
        assertFalse(wg.isConnected)
        assertEquals(null, wg.connectedServerName)
        // No tunnel is left running on the backend and the live peers are cleared.
        assertEquals(emptySet<String>(), device.runningTunnelNames)
        assertTrue(PrefsUtil.getLivePeers(app).isEmpty())
    }

    @Test fun aTunnelTheDeviceTakesDownIsTornDownAndReported() {
        plane.addNode("nl-ams-01", "Amsterdam")
        connect(signIn().single())
        // The backend's tunnel is set DOWN directly, and the manager must notice, report DOWN and
        // clear its name and live peers.
        device.setState(WireGuardManager::class.java.getDeclaredField("tunnel").apply { isAccessible = true }.get(wg) as Tunnel, Tunnel.State.DOWN, null)
        Host.waitFor { events.last().state == DOWN }
        assertEquals(null, wg.connectedServerName)
        assertTrue(PrefsUtil.getLivePeers(app).isEmpty())
    }

    @Test fun multiHopDialsTheExitThroughTheFirstHop() {
        plane.addNode("fr-par-01", "Paris")
        val lon = plane.addNode("gb-lon-01", "London", hop = true)
        val all = signIn()
        PrefsUtil.setMultiHop(app, true); PrefsUtil.setFirstHop(app, "fr")
        val exit = all.first { it.code == "gb-lon-01" }
        // With multi-hop on and first-hop country fr, the pick with every ping 0 is Paris.
        val hop = Routing.pickFirstHop(all, PrefsUtil.getMultiHop(app), PrefsUtil.getFirstHop(app), exit.code) { 0 }
        connect(exit, hop)
        assertEquals(WireGuardManager.ConnEvent(UP, "London", "gb-lon-01", "Paris"), events.last())
        // The only live peer is London's key, dialled at the first hop's host on London's own
        // hopPort.
        assertEquals(mapOf(lon.publicKey to "127.0.0.1:${lon.hopPort}"), PrefsUtil.getLivePeers(app))
        assertEquals("FR", wg.connectedRoute.single().hop)
    }

    @Test fun subnetSwitchedOnAndOffRidesWithTheExitOrAloneAsReachOnly() {
        plane.addNode("gb-lon-01", "London")
        plane.addNode("home-nas", "NAS", kind = "subnet", nodeIp = "10.70.0.5", owner = phrase)
        val lon = signIn().first { it.code == "gb-lon-01" }
        // The event count is taken first, so the wait needs a new event rather than an old one
        // with the same state.
        fun switch(on: Boolean, settles: WireGuardManager.ConnState) {
            val n = events.size
            app.appScope.launch { wg.setSubnetEnabled("home-nas", on) }
            Host.waitFor { events.size > n && events.last().state == settles }
        }
        // With no exit up, switching the subnet on brings up a reach-only tunnel named by the
        // reach_only string.
        switch(true, UP)
        assertTrue(wg.isReachOnly())
        assertEquals(app.getString(R.string.reach_only), wg.connectedServerName)
        Host.waitFor { wg.subnetReachable == mapOf("home-nas" to true) }
        assertEquals("you → NAS", wg.connectedPath)
        // Switching the only subnet off takes the reach-only tunnel down.
        switch(false, DOWN)
        assertFalse(wg.isConnected)
        connect(lon)
        // With London up, the subnet joins the same tunnel and its name is added to the path.
        switch(true, UP)
        assertEquals(setOf("home-nas"), wg.installedSubnetCodes)
        assertEquals("you → London, NAS", wg.connectedPath)
        // Switching it off again leaves London up with a single live peer.
        switch(false, UP)
        assertEquals("gb-lon-01" to emptySet<String>(), wg.connectedServerCode to wg.installedSubnetCodes)
        assertEquals(1, PrefsUtil.getLivePeers(app).size)
    }

    @Test fun statsArePolledWhileUpIntoSamplesHistoryAndLifetimeTotals() {
        plane.addNode("pl-waw-01", "Warsaw")
        val seen = mutableListOf<TrafficStats>()
        // Set before connect, so the first sample is caught.
        wg.onStats = { seen += it }
        connect(signIn().single())
        Host.waitFor { seen.isNotEmpty() }
        // Read after the first sample, so the check below counts only the 3000 bytes carried.
        val before = PrefsUtil.getLifetimeTx(app)
        device.carry(3000)
        Host.waitFor { seen.last().txBytes >= 3000 }
        assertEquals(before + 3000, PrefsUtil.getLifetimeTx(app))
        assertTrue(seen.last().peakUpBps > 0 && seen.last().durationSec >= 1)
        // History keeps at least as many samples as onStats reported.
        assertTrue(wg.history.size >= seen.size && wg.latestStats != null)
        runBlocking { wg.disconnect() }
        // After disconnect both the latest sample and the history are cleared.
        Host.waitFor { wg.latestStats == null && wg.history.isEmpty() }
    }

    @Test fun stalledExitIsClosedAndRedialled() {
        val node = plane.addNode("us-lax-01", "Los Angeles")
        connect(signIn().single())
        val polls = wg.history.size
        // Two more polls after connect give the stall detector a baseline to compare against.
        Host.waitFor { wg.history.size > polls + 1 }   // the stall detector has its baseline
        node.up = false
        // The node comes back by the time the tunnel has been closed to look for it.
        wg.onStateChanged = { if (it == Tunnel.State.DOWN) node.up = true }
        // Bytes go out while the silent node sends nothing back, which the stall detector treats
        // as a stall.
        device.carry(4096)
        Host.waitFor(40_000) { events.size > 2 && events.last().state == UP }
        assertTrue(PrefsUtil.getLogs(app).contains("Los Angeles stopped answering"))
        // CONNECTING and UP for the first connect, then two CONNECTING events while the stalled
        // link is closed and redialled, then UP.
        assertEquals(listOf(CONNECTING, UP, CONNECTING, CONNECTING, UP), events.map { it.state })
        assertEquals("us-lax-01", wg.connectedServerCode)
    }

    @Test fun defaultConnectRefusesWithAnInactiveSubscriptionOrWithoutAKey() {
        plane.addNode("se-sto-01", "Stockholm")
        signIn()
        plane.markPaid(phrase, 0)   // the paid time runs out; the app learns it on re-register
        // Registers again, which records the now inactive subscription.
        runBlocking { NodeList.refresh(app) }
        val refusal = "not connecting - no key, or the key is not active"
        GoBackend.alwaysOnCallback!!.alwaysOnTriggered()
        // The refusal is logged after the label given to connectDefault, here the always-on one.
        Host.waitFor { PrefsUtil.getLogs(app).contains("always-on VPN: $refusal") }
        PrefsUtil.clearIdentity(app)
        // With no identity at all, connectDefault returns false and logs the same refusal after
        // its own label.
        assertFalse(runBlocking { wg.connectDefault("connect on boot") })
        assertTrue(PrefsUtil.getLogs(app).contains("connect on boot: $refusal"))
        // No event was ever reported, so neither attempt got as far as connecting.
        assertTrue(events.isEmpty() && !wg.isConnected)
    }

    @Test fun signOutBringsTheTunnelDownBeforeTheIdentityGoes() {
        plane.addNode("ca-bhs-01", "Beauharnois")
        connect(signIn().single())
        // The wait ends once sign-out starts an activity; by then the key is gone, the tunnel is
        // down with DOWN as its last event, the plane lists no devices for the account, and the
        // activity is KeyEntryActivity.
        app.signOut(strict = true)
        Host.waitFor { shadowOf(app).peekNextStartedActivity() != null }
        assertEquals(null, PrefsUtil.getApiKey(app))
        assertFalse(wg.isConnected)
        assertEquals(DOWN, events.last().state)
        assertTrue(plane.accounts.getValue(phrase).devices.isEmpty())
        assertEquals(KeyEntryActivity::class.java.name, shadowOf(app).nextStartedActivity.component!!.className)
    }
}
