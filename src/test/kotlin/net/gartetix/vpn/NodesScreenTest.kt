/*
 * Drives MainActivity's Nodes tab the way a user would, against a ControlPlane seeded with company
 * nodes, one owned exit node and two owned subnets. setUp signs in by storing the phrase and
 * running SplashActivity until it starts MainActivity, then waits for the list to fill. Helpers
 * find rows by visible text and tap the nearest clickable ancestor. They answer the activity's
 * for-result starts (VPN consent, QR scan) as the system would, and record the status line as it
 * changes. Each helper idles the main looper after acting, so the next read sees the outcome.
 * tearDown disconnects the tunnel before stopping the plane.
 */
package net.gartetix.vpn

import android.app.Activity.RESULT_CANCELED
import android.app.Activity.RESULT_OK
import android.content.ClipboardManager
import android.content.DialogInterface.BUTTON_NEGATIVE
import android.content.DialogInterface.BUTTON_NEUTRAL
import android.content.DialogInterface.BUTTON_POSITIVE
import android.content.Intent
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.SwitchCompat
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager2.widget.ViewPager2
import net.gartetix.vpn.stub.ControlPlane
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.ShadowVpnService

/** The Nodes tab as a new, paid user meets it: signed in through the splash, on the stand-ins. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h868dp-420dpi")
class NodesScreenTest {
    private val phrase = "apple-berry-cider-dune"
    private lateinit var plane: ControlPlane
    private lateinit var a: MainActivity
    /**
     * Read through Host.app on every use, so each test sees the current application's objects.
     */
    private val m get() = Host.app.wireGuardManager
    private val cm get() = Host.app.getSystemService(ConnectivityManager::class.java)

    @Before fun setUp() {
        plane = Host.start()
        plane.markPaid(phrase)
        // Two Frankfurt nodes form one country group of two; Amsterdam stands alone.
        plane.addNode("de-fra-01", "Frankfurt", "de")
        plane.addNode("de-fra-02", "Frankfurt", "de")
        plane.addNode("nl-ams-01", "Amsterdam", "nl")
        plane.addNode("home-1", "Home box", "de", kind = "personal", owner = phrase)
        plane.addNode("nas-1", "NAS", "de", kind = "subnet", nodeIp = "10.99.0.7", owner = phrase)
        plane.addNode("cam-1", "Camera", "de", kind = "subnet", owner = phrase) // its installer gave no address yet
        PingCache.put(emptyMap()) // a fresh process has measured nothing
        // Marks the active network as having internet, which the connect path checks before
        // trying.
        online(true)
        // Signed in as KeyEntryActivity leaves it; the splash registers and stores the node list.
        PrefsUtil.setApiKey(Host.app, phrase)
        val splash = Robolectric.buildActivity(SplashActivity::class.java).setup().get()
        // The splash finishes registration and storing in the background, so the test waits until
        // it has asked to start the next activity.
        Host.waitFor { shadowOf(splash).peekNextStartedActivity() != null }
        assertEquals(MainActivity::class.java.name, shadowOf(splash).nextStartedActivity.component!!.className)
        a = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // Each read pops one queued for-result start, so the loop empties the queue and answer
        // later sees only new requests.
        while (shadowOf(a).nextStartedActivityForResult != null) Unit // the host's record of that start
        Host.waitFor { "Frankfurt" in list() }
    }

    @After fun tearDown() {
        kotlinx.coroutines.runBlocking { kotlinx.coroutines.withTimeoutOrNull(5_000) { m.disconnect() } }
        plane.stop()
    }

    // ---- the screen as a user sees and touches it

    private fun online(on: Boolean) = shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, ShadowNetworkCapabilities.newInstance()
        .apply { if (on) addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) })
    private fun rv() = a.findViewById<RecyclerView>(R.id.rvServers)
    private fun list() = Host.texts(rv())
    private fun status() = a.findViewById<TextView>(R.id.tvConnectionStatus).text.toString()
    private fun row(text: String): View {
        Host.waitFor { text in list() }
        // Only children that exist in the RecyclerView are searched, so the row must already be
        // laid out on screen.
        return (0 until rv().childCount).map { rv().getChildAt(it) }.first { text in Host.texts(it) }
    }
    /** Taps what shows [text]: the nearest view around it that takes a tap. */
    private fun tap(text: String) {
        // Depth-first search for a shown TextView whose text matches exactly, so "Frankfurt" does
        // not match "Frankfurt · 2".
        fun find(v: View): View? = if (v is TextView && v.text.toString() == text && v.isShown) v
            else (v as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { find(g.getChildAt(it)) } }
        var v: View = find(row(text))!!
        // Climbs to the first ancestor with a click listener, so tapping a label inside a row
        // clicks the row or band that handles it.
        while (!v.hasOnClickListeners()) v = v.parent as View
        v.performClick()
        Host.waitFor { true }
    }
    private fun flip(text: String) { row(text).findViewById<SwitchCompat>(R.id.swSubnet).performClick(); Host.waitFor { true } }
    private fun dialog() = ShadowDialog.getLatestDialog() as AlertDialog
    private fun type(field: Int, text: String) = dialog().findViewById<EditText>(field)!!.setText(text)
    /**
     * Clicks the menu entry whose adapter item equals item. first() throws if no entry matches.
     */
    private fun pick(item: String) = dialog().listView.let { lv ->
        lv.performItemClick(null, (0 until lv.adapter.count).first { lv.adapter.getItem(it) == item }, 0)
        Host.waitFor { true }
    }
    private fun press(button: Int) { dialog().getButton(button).performClick(); Host.waitFor { true } }
    /** What the activity asked the host to start, answered as the host does. */
    private fun answer(code: Int, data: Intent? = null): Intent {
        // The request is popped before the result is delivered, so the next answer waits for a
        // fresh start.
        Host.waitFor { shadowOf(a).peekNextStartedActivityForResult() != null }
        val asked = shadowOf(a).nextStartedActivityForResult.intent
        shadowOf(a).receiveResult(asked, code, data)
        Host.waitFor { true }
        return asked
    }
    /** The system's VPN consent, accepted; from then on the host asks no more. */
    private fun consent() { ShadowVpnService.setPrepareResult(null); answer(RESULT_OK) }
    /** Waits for a status line starting with [prefix]; returns every line shown on the way. */
    private fun statusUntil(prefix: String) = mutableListOf<String>().also { seen ->
        Host.waitFor(30_000) { status().also { if (seen.lastOrNull() != it) seen += it }.startsWith(prefix) }
    }
    private fun suggestion() = a.supportFragmentManager.findFragmentByTag(AlwaysOn.Suggestion.TAG)
    private fun claimCode(code: String) = plane.nodes.getValue(code).claimCode!!
    private fun owner(code: String) = plane.nodes.getValue(code).owner

    // ---- one test a job

    @Test fun tabsSwitchPagesAndMarkTheCurrentTab() {
        val pager = a.findViewById<ViewPager2>(R.id.pager)
        // Tab views in pager order: Nodes 0, Stats 1, Activity 2, Config 3.
        val tabs = listOf(R.id.tabNodes, R.id.tabStats, R.id.tabActivity, R.id.tabConfig).map { a.findViewById<LinearLayout>(it) }
        // Visits every tab, each time moving to a page that is not current.
        for (i in listOf(1, 3, 2, 0)) {
            tabs[i].performClick()
            Host.waitFor { true }
            assertEquals(i, pager.currentItem)
            tabs.forEachIndexed { j, t ->
                assertEquals(if (i == j) View.VISIBLE else View.INVISIBLE, t.getChildAt(0).visibility)
                assertEquals(a.getColor(if (i == j) R.color.paper else R.color.mid_grey), (t.getChildAt(2) as TextView).currentTextColor)
            }
        }
        // Back on page 0, the node list has to fill again.
        Host.waitFor { "Frankfurt" in list() }
    }

    @Test fun nodeListShowsItsSectionsAndKeepsWhatIsOpen() {
        // Latency labels are dropped because their numbers vary from run to run.
        fun shown() = list().filterNot { it.endsWith("ms") }
        // Only the GarteTix section starts open. The numbers are section sizes: 3 nodes, 1 exit
        // node, 2 subnets. The two Frankfurt nodes share one row.
        assertEquals(listOf("GARTETIX NODES", "3", "FASTEST NODE", "Picks a node for you", "Frankfurt", "Amsterdam",
            "MY EXIT NODES", "1", "MY SUBNETS", "2", "SHARED WITH ME", "SOON"), shown())
        // Each tap toggles a band: the three closed sections open and GarteTix closes.
        listOf("MY EXIT NODES", "MY SUBNETS", "SHARED WITH ME", "GARTETIX NODES").forEach { tap(it) }
        val open = listOf("GARTETIX NODES", "3", "MY EXIT NODES", "1", "Home box", "+ ADD EXIT NODE", "MY SUBNETS", "2",
            "NAS", "10.99.0.7", "Camera", "no address yet - re-run the installer", "+ ADD SUBNET NODE", "SHARED WITH ME", "SOON",
            "Nodes other accounts share with you will show up here.")
        assertEquals(open, shown())
        // A new activity shows the same open sections, so their state outlives the activity.
        a = Robolectric.buildActivity(MainActivity::class.java).setup().get() // opened again: as it was left
        Host.waitFor { "Home box" in list() }
        assertEquals(open, shown())
    }

    @Test fun latencyIsMeasuredByPingAndTheListSortedByIt() {
        // Subnet and personal nodes are measured too, not just the company ones.
        Host.waitFor { PingCache.pings.keys == setOf("de-fra-01", "de-fra-02", "nl-ams-01", "home-1", "nas-1", "cam-1") }
        assertTrue(PingCache.pings.values.all { it >= 1 })
        // Measured labels reach the list once the pings land, two of them in the opening layout.
        Host.waitFor { list().count { it.matches(Regex("\\d+ms")) } == 2 }
        // The stand-ins all sit on 127.0.0.1; with numbers that differ, the nearest comes first.
        PingCache.put(mapOf("de-fra-01" to 90, "de-fra-02" to 70, "nl-ams-01" to 20, "home-1" to 5, "nas-1" to 5, "cam-1" to 5))
        a = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        Host.waitFor { "20ms" in list() }
        val l = list()
        assertTrue(l.indexOf("Amsterdam") < l.indexOf("Frankfurt"))
        assertEquals("70ms", l[l.indexOf("Frankfurt") + 1]) // a country shows its nearest node
    }

    @Test fun fastestConnectsWithStatusAndASecondTapDisconnects() {
        // Waits until all six nodes are measured, so the fastest pick has data.
        Host.waitFor { PingCache.pings.size == 6 }
        tap("FASTEST NODE")
        consent()
        // The status runs from CONNECTING · FRANKFURT to CONNECTED · FRANKFURT with a latency in
        // MS.
        assertTrue("CONNECTING · FRANKFURT" in statusUntil("CONNECTED"))
        assertTrue(status(), status().matches(Regex("CONNECTED · FRANKFURT · \\d+MS")))
        assertEquals("de-fra-01", m.connectedServerCode)
        // The row shows either a connected label or a traffic line starting with ↓.
        assertTrue(list().contains("connected") || list().any { it.startsWith("↓") })
        // Tapping the connected row again disconnects.
        tap("FASTEST NODE")
        statusUntil("OFFLINE · PICK A NODE")
        assertFalse(m.isConnected)
    }

    @Test fun connectsToACountryAndToOneNodeOfAnExpandedCountry() {
        tap("Amsterdam")
        consent()
        statusUntil("CONNECTED · AMSTERDAM")
        row("Frankfurt").findViewById<ImageView>(R.id.ivChevron).performClick()
        // "Frankfurt · 2" is the second node row of the expanded group, de-fra-02, and tapping it
        // moves the tunnel there.
        tap("Frankfurt · 2")
        statusUntil("CONNECTED · FRANKFURT")
        assertEquals("de-fra-02", m.connectedServerCode)
        tap("MY EXIT NODES")
        tap("MY SUBNETS")
        // Opening both owned sections first puts every kind of row into target/nodes.png.
        println("drawn to " + Host.png(a, "nodes").absolutePath)
        // Tapping the connected node again ends the link.
        tap("Frankfurt · 2")
        statusUntil("OFFLINE")
    }

    @Test fun aConnectThatCannotHappenSaysWhy() {
        tap("Amsterdam")
        answer(RESULT_CANCELED) // consent declined: nothing is tried
        assertEquals("OFFLINE · PICK A NODE", status())
        assertFalse(m.isAttempting || m.isConnected)
        // Without internet, the connect reports NO INTERNET and marks the row, once consent is
        // given.
        online(false)
        tap("Amsterdam")
        // Consent was declined before, so it is asked again here.
        consent()
        assertEquals("NOT CONNECTED · NO INTERNET", status())
        assertTrue("not connected · see Activity" in Host.texts(row("Amsterdam")))
        online(true)
        plane.nodes.getValue("nl-ams-01").up = false // a node that never answers
        tap("Amsterdam")
        statusUntil("NOT CONNECTED · AMSTERDAM · SEE ACTIVITY")
        assertFalse(m.isConnected)
        assertTrue("not connected · see Activity" in Host.texts(row("Amsterdam")))
    }

    @Test fun addsAnExitNodeByATypedClaimCodeAndRefusesBadCodes() {
        // An unowned personal node whose claim code the test can read back.
        plane.addNode("vps-1", "vps-1", "nl", kind = "personal")
        tap("MY EXIT NODES")
        tap("+ ADD EXIT NODE")
        // Malformed input is refused in the dialog with a field error, and nothing reaches the
        // server.
        for (bad in listOf("", "K7QX-M2Z0", "gartetix://link/abc")) {
            type(R.id.etNodeClaimCode, bad)
            press(BUTTON_POSITIVE)
            assertEquals("that's not a claim code", dialog().findViewById<EditText>(R.id.etNodeClaimCode)!!.error?.toString())
            assertTrue(dialog().isShowing)
        }
        // The code is well formed, so it is sent. The server's answer appears on the status line.
        type(R.id.etNodeClaimCode, "K7QX-M2ZT") // well formed, but no node has it
        press(BUTTON_POSITIVE)
        statusUntil("NOT CLAIMED · NOT FOUND")
        tap("+ ADD EXIT NODE")
        // Lower case with a space for the dash is still accepted, as decodeClaim reads it.
        type(R.id.etNodeClaimCode, claimCode("vps-1").lowercase().replace("-", " "))
        // The name is cleaned to "Attic box" before it is sent.
        type(R.id.etNodeName, "  Attic   box ")
        press(BUTTON_POSITIVE)
        Host.waitFor { "Attic box" in list() }
        // The claim's status message has cleared back to the idle line.
        assertEquals("OFFLINE · PICK A NODE", status())
        assertEquals("Attic box", plane.nodes.getValue("vps-1").name)
        assertEquals(plane.accounts.getValue(phrase), owner("vps-1"))
        assertEquals("> node added", ShadowToast.getTextOfLatestToast())
    }

    @Test fun addsAnExitNodeByAScannedQrThenNamesIt() {
        plane.addNode("vps-2", "vps-2", "nl", kind = "personal")
        tap("MY EXIT NODES")
        tap("+ ADD EXIT NODE")
        // The neutral button starts PortraitCaptureActivity for a result. The scan text comes back
        // in the SCAN_RESULT extra.
        press(BUTTON_NEUTRAL) // SCAN QR; the capture activity answers as the scanner does
        val asked = answer(RESULT_OK, Intent().putExtra("SCAN_RESULT", "https://example.com/not-a-claim"))
        assertEquals(PortraitCaptureActivity::class.java.name, asked.component!!.className)
        // A scan that is not a claim link is refused with a toast.
        assertEquals("not a GarteTix claim code", ShadowToast.getTextOfLatestToast())
        tap("+ ADD EXIT NODE")
        press(BUTTON_NEUTRAL)
        // A valid scan fills the code. The name is then typed and saved as with a typed code.
        answer(RESULT_OK, Intent().putExtra("SCAN_RESULT", "gartetix://claim/" + claimCode("vps-2")))
        type(R.id.etNodeName, "Garage")
        press(BUTTON_POSITIVE)
        Host.waitFor { "Garage" in list() }
        assertEquals(plane.accounts.getValue(phrase), owner("vps-2"))
    }

    @Test fun addsASubnetNode() {
        // A subnet node with a tunnel address, which appears beside its name once claimed.
        plane.addNode("nas-2", "nas-2", "de", kind = "subnet", nodeIp = "10.99.0.9")
        tap("MY SUBNETS")
        tap("+ ADD SUBNET NODE")
        type(R.id.etNodeClaimCode, claimCode("nas-2"))
        type(R.id.etNodeName, "Plex")
        press(BUTTON_POSITIVE)
        Host.waitFor { "Plex" in list() && "10.99.0.9" in list() }
        assertEquals(plane.accounts.getValue(phrase), owner("nas-2"))
    }

    @Test fun switchesASubnetOnAndOff() {
        tap("MY SUBNETS")
        flip("Camera") // no tunnel address: it snaps back and no consent is asked
        assertEquals("!! Camera has no tunnel address yet - re-run its installer", ShadowToast.getTextOfLatestToast())
        assertFalse(row("Camera").findViewById<SwitchCompat>(R.id.swSubnet).isChecked)
        // No for-result start was queued, so no consent was asked for.
        assertNull(shadowOf(a).peekNextStartedActivityForResult())
        flip("NAS")
        consent()
        // Turning a subnet on brings up the tunnel and stores its code in the enabled set.
        Host.waitFor(30_000) { "reachable" in Host.texts(row("NAS")) }
        assertEquals(setOf("nas-1"), PrefsUtil.getEnabledSubnets(Host.app))
        assertTrue(m.isConnected)
        flip("NAS")
        // Turning the only subnet off drops the tunnel and empties the set.
        Host.waitFor(30_000) { !m.isConnected && "reachable" !in Host.texts(row("NAS")) }
        assertEquals(emptySet<String>(), PrefsUtil.getEnabledSubnets(Host.app))
        assertFalse(row("NAS").findViewById<SwitchCompat>(R.id.swSubnet).isChecked)
    }

    @Test fun longPressOnOwnNodeRenamesRemovesAndCopiesASubnetAddress() {
        tap("MY EXIT NODES")
        tap("MY SUBNETS")
        // Both sections are open, so the exit node row is on screen to tap.
        tap("Home box")
        consent()
        statusUntil("CONNECTED · HOME BOX")
        Host.waitFor { suggestion() != null }
        // The always-on suggestion is dismissed first, because dialog() reads the latest dialog
        // and the menu must be the next one.
        press(BUTTON_NEGATIVE)
        row("Home box").performLongClick()
        // The rename dialog opens filled with the current name.
        pick("Rename")
        assertEquals("Home box", dialog().findViewById<EditText>(R.id.etNodeName)!!.text.toString())
        type(R.id.etNodeName, "Den")
        press(BUTTON_POSITIVE)
        // The rename reaches the status line of the live connection.
        statusUntil("CONNECTED · DEN")
        assertEquals("Den", plane.nodes.getValue("home-1").name)
        row("Den").performLongClick()
        pick("Remove")
        // The confirm dialog's first text names the node being removed.
        assertEquals("Remove Den?", Host.texts(dialog().window!!.decorView).first())
        press(BUTTON_POSITIVE)
        statusUntil("OFFLINE") // the node in use is gone, and the link with it
        Host.waitFor { "Den" !in list() }
        // Removal clears the node's owner on the plane.
        assertNull(owner("home-1"))
        // The click is not consumed, so performLongClick returns false.
        assertFalse(row("Amsterdam").performLongClick()) // a GarteTix node has no menu
        row("NAS").performLongClick()
        // A subnet with an address offers to copy it, and the address lands on the clipboard.
        pick("Copy address 10.99.0.7")
        assertEquals("10.99.0.7", Host.app.getSystemService(ClipboardManager::class.java).primaryClip!!.getItemAt(0).text)
    }

    @Test fun suggestsAlwaysOnOnceAfterTheFirstConnection() {
        tap("Amsterdam")
        consent()
        statusUntil("CONNECTED")
        Host.waitFor { suggestion() != null }
        assertTrue(a.getString(R.string.always_on_body) in Host.texts(dialog().window!!.decorView))
        // Declining is remembered. The second connection below shows no suggestion.
        press(BUTTON_NEGATIVE) // Not now
        tap("Amsterdam")
        statusUntil("OFFLINE")
        tap("Amsterdam")
        statusUntil("CONNECTED")
        // One more idle gives a pending suggestion a chance to appear before its absence is
        // checked.
        Host.waitFor { true }
        assertNull(suggestion())
    }
}
