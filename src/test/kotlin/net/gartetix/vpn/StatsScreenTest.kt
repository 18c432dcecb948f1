/*
 * Drives the app as a paid user through Robolectric, with a ControlPlane started before each test
 * and stopped after it. signIn follows the key screen and the splash into MainActivity, and
 * connected adds nodes, brings a tunnel up through WireGuardManager and switches two subnet nodes
 * on. The tests then reach the Stats and Activity tabs by clicking a tab button and finding the
 * pager's fragment by its tag. Dialogs are measured and laid out by hand at a 1080-pixel width
 * before the labels their custom views drew are read. Some steps also save PNG images under
 * target.
 */
package net.gartetix.vpn

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.os.Looper
import android.view.View
import android.view.View.MeasureSpec
import android.view.ViewGroup
import android.widget.ScrollView
import android.widget.TextView
import androidx.core.content.FileProvider
import androidx.fragment.app.Fragment
import java.io.File
import java.time.Duration
import kotlinx.coroutines.launch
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
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowToast

/** The Stats and Activity tabs and the route map, used as a new paid user would. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h760dp-xxhdpi") // the 1080 x 2280 screen Host.png draws
class StatsScreenTest {
    /**
     * Set by up before every test and stopped by down after it; each test adds its nodes and
     * payments to it.
     */
    private lateinit var plane: ControlPlane
    /**
     * Marked paid in signIn, and given as the owner of the subnet nodes in connected so that those
     * nodes belong to this account.
     */
    private val phrase = "amber-basin-cobalt-delta"
    /**
     * A getter, so each use reads the manager from Host.app as it is at that moment rather than
     * keeping one from construction.
     */
    private val wg get() = Host.app.wireGuardManager

    @Before fun up() { plane = Host.start() }
    @After fun down() = plane.stop()

    /**
     * Waits until from has started an activity, then builds that activity from the same intent and
     * runs it through setup, so chained screens can be followed one hop at a time; the intent must
     * name a component, or the !! throws.
     */
    @Suppress("UNCHECKED_CAST")
    private fun next(from: Activity): Activity {
        var i: Intent? = null
        // nextStartedActivity takes the intent off Robolectric's queue, so it is kept in i inside
        // the condition; the wait ends on the first one found.
        Host.waitFor { shadowOf(from).nextStartedActivity?.also { i = it } != null }
        return Robolectric.buildActivity(Class.forName(i!!.component!!.className) as Class<Activity>, i).setup().get()
    }

    /** The paid user types the phrase on the key screen; the splash registers and hands over. */
    private fun signIn(): MainActivity {
        // The account is paid before the key screen is built, so it is paid when the splash
        // registers.
        plane.markPaid(phrase)
        PrefsUtil.setConsentAccepted(Host.app)
        val key = Robolectric.buildActivity(KeyEntryActivity::class.java).setup().get()
        // Waits for the key screen to enable its button before the phrase is typed and the button
        // clicked.
        Host.waitFor { key.btnLogin.isEnabled }
        key.etApiKey.setText(phrase)
        key.btnLogin.performClick()
        // Two hops: the key screen starts the splash, and the splash starts MainActivity; the cast
        // throws if the second hop lands anywhere else.
        return next(next(key)) as MainActivity
    }

    /** Frankfurt through Amsterdam, with the subnet nodes nas (answering) and camera (silent) on. */
    private fun connected(): MainActivity {
        // The nodes are added before sign-in so that the server list stored during sign-in holds
        // them; Frankfurt is hop-capable and both subnet nodes are owned by phrase.
        plane.addNode("nl-ams-1", "Amsterdam")
        plane.addNode("de-fra-1", "Frankfurt", hop = true)
        plane.addNode("sn-nas", "nas", kind = "subnet", nodeIp = "10.66.0.21", owner = phrase)
        plane.addNode("sn-cam", "camera", kind = "subnet", nodeIp = "10.66.0.25", owner = phrase).up = false
        val main = signIn()
        // Parsed and keyed by code so that the exit and the first hop can be picked by name; an
        // unknown code gives null to connect.
        val all = Routing.parseServers(PrefsUtil.getServerJson(main)).associateBy { it.code }
        // Launched on the app's scope and not awaited; Frankfurt is the exit and Amsterdam the
        // first hop, as the path label later shows.
        Host.app.appScope.launch { wg.connect(all["de-fra-1"], all["nl-ams-1"]) }
        Host.waitFor { wg.isConnected }
        // Subnets are switched on only once the exit is up, so they join a running tunnel.
        Host.app.appScope.launch { wg.setSubnetEnabled("sn-nas", true); wg.setSubnetEnabled("sn-cam", true) }
        // Three route entries, one for the exit and one for each subnet, and the answering node
        // reachable while the silent one is not, all before any tab is read.
        Host.waitFor { wg.connectedRoute.size == 3 && wg.subnetReachable == mapOf("sn-nas" to true, "sn-cam" to false) }
        return main
    }

    /**
     * The page fragment's tag is "f" plus its position, the form ViewPager2's FragmentStateAdapter
     * uses; the !! throws if that page was never created.
     */
    private fun tab(main: MainActivity, id: Int, page: Int): Fragment {
        main.findViewById<View>(id).performClick()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1)) // the pager's scroll
        return main.supportFragmentManager.findFragmentByTag("f$page")!!
    }

    /**
     * Flattens a view tree depth first, each parent before its children, so that a whole window
     * can be searched by type.
     */
    private fun views(v: View): List<View> =
        listOf(v) + ((v as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { views(g.getChildAt(it)) } } ?: emptyList())

    /** Lays out a dialog's window at the screen's width and its own height; draws it to target/NAME.png. */
    private fun laidOut(root: View, png: String? = null): View {
        // The width is exact and the height is at most the screen's, so a dialog keeps its own
        // height; layout then uses that measured height.
        root.measure(MeasureSpec.makeMeasureSpec(1080, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(2280, MeasureSpec.AT_MOST))
        root.layout(0, 0, 1080, root.measuredHeight)
        // Without a name only the layout is done; with one the view is drawn into a bitmap of the
        // same size and saved as a full-quality PNG, so the target folder must exist.
        if (png != null) Bitmap.createBitmap(1080, root.measuredHeight, Bitmap.Config.ARGB_8888).also { bmp ->
            root.draw(android.graphics.Canvas(bmp))
            File("target/$png.png").outputStream().use { bmp.compress(Bitmap.CompressFormat.PNG, 100, it) }
        }
        return root
    }

    @Test fun statsTabShowsTheLiveTunnelThenThatItIsDown() {
        val main = connected()
        val v = tab(main, R.id.tabStats, 1).requireView()
        fun text(id: Int) = v.findViewById<TextView>(id).text.toString()
        val spark = v.findViewById<SparklineView>(R.id.sparkline)
        val route = v.findViewById<RouteView>(R.id.route)
        // Uptime is compared as text, which orders correctly because it always has the fixed
        // HH:MM:SS form, e.g. "00:00:02" > "00:00:01"; the sparkline must also have drawn a dot.
        Host.waitFor { text(R.id.tvUptime) > "00:00:01" && Drawn(spark).dots.isNotEmpty() }
        assertEquals("TELEMETRY · FRANKFURT", text(R.id.tvStatState))
        // A rate is split into a bare number and a unit in separate views, e.g. "1.5" and "KB/s".
        assertTrue(listOf(R.id.tvCurDown, R.id.tvCurUp).all { text(it).matches(Regex("\\d+(\\.\\d+)?")) })
        assertTrue(listOf(R.id.tvCurDownUnit, R.id.tvCurUpUnit).all { text(it).matches(Regex("[KMGT]?B/s")) })
        // Matches totals such as "0 B" or "12.3 MB"; the peak adds "/s" to the same form.
        val size = Regex("\\d+(\\.\\d+)? [KMGT]?B")
        assertTrue(listOf(R.id.tvSessDown, R.id.tvSessUp, R.id.tvLifeDown, R.id.tvLifeUp).all { text(it).matches(size) })
        assertTrue(text(R.id.tvPeakDown).matches(Regex("$size/s")))
        assertTrue(text(R.id.tvSessDown) != "0 B") // the node's answers came in
        assertEquals("Frankfurt", text(R.id.tvExitNode))
        assertEquals("you → Frankfurt via Amsterdam, nas, camera", text(R.id.tvPath))
        // The route view draws the user, then the country tags of the first hop and the exit, then
        // the subnet names in upper case.
        assertEquals(listOf("YOU", "NL", "DE", "NAS", "CAMERA"), Drawn(route).texts)
        Host.png(main, "stats")
        // Scrolling far past the end leaves the single ScrollView at its bottom, because
        // ScrollView clamps scrollTo to its content.
        views(v).filterIsInstance<ScrollView>().single().scrollTo(0, 10_000)
        Host.png(main, "stats-end") // the all-time totals below the fold

        Host.app.appScope.launch { wg.disconnect() }
        Host.waitFor { text(R.id.tvStatState) == "TELEMETRY · OFFLINE" }
        // After the disconnect every live value is reset: rates to 0 B/s, uptime to zero, session
        // totals to 0 B, peak to 0 B/s, and exit and path to a dash; the lifetime totals are not
        // checked.
        assertEquals(listOf("0", "B/s", "0", "B/s", "00:00:00", "0 B", "0 B", "0 B/s", "-", "-"),
            listOf(R.id.tvCurDown, R.id.tvCurDownUnit, R.id.tvCurUp, R.id.tvCurUpUnit, R.id.tvUptime,
                R.id.tvSessDown, R.id.tvSessUp, R.id.tvPeakDown, R.id.tvExitNode, R.id.tvPath).map(::text))
        assertTrue(Drawn(spark).dots.isEmpty())
        // With no route the view falls back to the user and a dash.
        assertEquals(listOf("YOU", "-"), Drawn(route).texts)
    }

    @Test fun aTapOnTheRouteOpensTheLiveRouteMap() {
        val main = connected()
        // The exit's ping must be known first, because the map's exit label carries it in
        // milliseconds.
        Host.waitFor { PingCache.pings["de-fra-1"] != null } // measured by the Nodes tab
        val stats = tab(main, R.id.tabStats, 1)
        stats.requireView().findViewById<View>(R.id.route).performClick()
        // The map opens as a dialog fragment in the Stats fragment's child manager under the tag
        // route-map.
        Host.waitFor { stats.childFragmentManager.findFragmentByTag("route-map") != null }
        val dialog = (stats.childFragmentManager.findFragmentByTag("route-map") as RouteMapDialog).requireDialog()
        val map = views(laidOut(dialog.window!!.decorView)).filterIsInstance<RouteMapView>().single()
        Host.waitFor { Drawn(map).texts.isNotEmpty() }
        val drawn = Drawn(map).texts
        // The silent subnet gets a NO ANSWER label after its name, and the answering one gets
        // none.
        assertEquals(listOf("YOU", "NL", "DE", "EXIT · ${PingCache.pings["de-fra-1"]} ms", "NAS", "CAMERA", "NO ANSWER"), drawn)
        laidOut(dialog.window!!.decorView, "routemap")
    }

    @Test fun previewShowsTheNamedDemoAndAnUnknownNameFallsBackToBusy() {
        // A known demo name and an unknown one both end with busy in the dialog's arguments, so
        // the same eleven labels are expected both times.
        for (name in listOf("busy", "no-such-demo")) {
            val a = Robolectric.buildActivity(RouteMapPreviewActivity::class.java,
                Intent(Host.app, RouteMapPreviewActivity::class.java).putExtra("s", name)).setup().get()
            Host.waitFor { true }
            val d = a.supportFragmentManager.findFragmentByTag("route-map") as RouteMapDialog
            assertEquals("busy", d.requireArguments().getString("demo"))
            val map = views(laidOut(d.requireDialog().window!!.decorView)).filterIsInstance<RouteMapView>().single()
            assertEquals(listOf("YOU", "NL", "FR", "DE", "EXIT · 42 ms", "NAS", "PLEX", "HOMELAB", "PI", "CAMERA", "NO ANSWER"),
                Drawn(map).texts)
        }
    }

    @Test fun activityTabShowsTheLogLiveSendsItAndClearsIt() {
        // Only one node, so single() below finds it; the log line is written before sign-in to
        // show that the tab lists logs kept from before.
        plane.addNode("de-fra-1", "Frankfurt")
        PrefsUtil.appendLog(Host.app, "09:00:00  from an earlier session")
        val main = signIn()
        val v = tab(main, R.id.tabActivity, 2).requireView()
        val logs = v.findViewById<TextView>(R.id.tvLogs)
        assertEquals(PrefsUtil.getLogs(main), logs.text.toString())
        assertTrue(logs.text.startsWith("09:00:00  from an earlier session\n"))
        val exit = Routing.parseServers(PrefsUtil.getServerJson(main)).single()
        Host.app.appScope.launch { wg.connect(exit) }
        // The open tab picks up new log lines without being switched away and back.
        Host.waitFor { logs.text.contains("tunnel state → UP") }

        // Send starts a chooser that wraps an email intent whose stream is the log file written
        // under the cache folder.
        v.findViewById<View>(R.id.btnSendLogs).performClick()
        val chooser = shadowOf(main).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        val send = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals("message/rfc822", send.type)
        // the attachment is the log file, served by the app's FileProvider
        val file = File(main.cacheDir, "logs/gartetix-log.txt")
        assertEquals(FileProvider.getUriForFile(main, "net.gartetix.vpn.fileprovider", file), send.getParcelableExtra<Uri>(Intent.EXTRA_STREAM))
        assertEquals(PrefsUtil.getLogs(main), file.readText())
        // With checkActivities on, Robolectric throws when no activity resolves an intent, so the
        // second send finds no mail app and shows a toast instead.
        shadowOf(Host.app).checkActivities(true) // nothing here takes it
        v.findViewById<View>(R.id.btnSendLogs).performClick()
        assertEquals(main.getString(R.string.no_mail_app), ShadowToast.getTextOfLatestToast())

        // Clearing empties the view and the stored logs and deletes the logs folder under the
        // cache.
        v.findViewById<View>(R.id.btnClearLogs).performClick()
        assertEquals("", logs.text.toString())
        assertEquals("", PrefsUtil.getLogs(main))
        assertFalse(File(main.cacheDir, "logs").exists())
    }
}
