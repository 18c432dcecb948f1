package net.gartetix.vpn

import android.Manifest
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.content.pm.ResolveInfo
import android.provider.Settings
import android.view.View
import android.widget.CheckBox
import android.widget.EditText
import android.widget.ScrollView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager2.widget.ViewPager2
import com.wireguard.android.backend.GoBackend
import com.wireguard.config.Config
import java.net.InetAddress
import net.gartetix.vpn.stub.ControlPlane
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog

/** What a signed-in user does on the main screen, shared by the Config and account tests. */
internal object Screens {
    /**
     * Four letter-only words, which passes key entry's rule of 4 to 8 words.
     */
    const val PHRASE = "apple-berry-cider-dune"

    /** Signs [PHRASE] in as the app does: saved at key entry, registered by the splash, then the main screen. */
    fun signIn(): ActivityController<MainActivity> {
        // Consent and the key are stored first, so the splash skips both the welcome pages and key
        // entry.
        PrefsUtil.setConsentAccepted(Host.app); PrefsUtil.setApiKey(Host.app, PHRASE)
        val s = Robolectric.buildActivity(SplashActivity::class.java).setup().get()
        // The splash finishes when it hands over. The assertion below checks that the hand-over
        // went to MainActivity.
        Host.waitFor { s.isFinishing }
        assertEquals(MainActivity::class.java.name, shadowOf(s).nextStartedActivity.component!!.className)
        // MainActivity is built fresh rather than from the splash's Intent.
        return Robolectric.buildActivity(MainActivity::class.java).setup()
    }

    /** Taps the Config tab; its fragment once its view is up. */
    fun configTab(main: MainActivity): SettingsFragment {
        main.findViewById<View>(R.id.tabConfig).performClick()
        // The pager animates to the tab's page on display frames, which stop coming in the second and
        // later tests of a JVM (Robolectric keeps the main thread's animation state): land it there.
        val pager = main.findViewById<ViewPager2>(R.id.pager)
        pager.setCurrentItem(pager.currentItem, false)
        // singleOrNull gives null while no SettingsFragment has a view, and also when more than
        // one does, so the wait holds until exactly one is shown.
        fun shown() = main.supportFragmentManager.fragments.filterIsInstance<SettingsFragment>().singleOrNull { it.view != null }
        Host.waitFor { shown() != null }
        return shown()!!
    }

    /**
     * The cast fails if the top dialog is not an AlertDialog, for example a bottom sheet.
     */
    fun dialog() = ShadowDialog.getLatestDialog() as AlertDialog

    /** The labels of the list in the dialog on top. */
    fun items(): List<String> = dialog().listView.adapter.let { a -> (0 until a.count).map { a.getItem(it).toString() } }

    /** Taps the list item of the dialog on top that ends with [label]. */
    fun choose(label: String) {
        // endsWith matches labels that carry a flag prefix, such as "🇩🇪  Frankfurt" for
        // "Frankfurt".
        val i = items().indexOfFirst { it.endsWith(label) }
        dialog().listView.performItemClick(null, i, i.toLong())
        Host.waitFor { true }
    }

    fun press(which: Int) { dialog().getButton(which).performClick(); Host.waitFor { true } }

    /** The row of [list] showing [text]. */
    fun row(list: RecyclerView, text: String): View =
        (0 until list.childCount).map { list.getChildAt(it) }.first { text in Host.texts(it) }

    /** The Config the app last handed the tunnel device (the GoBackend stand-in keeps it in its session). */
    fun lastConfig(): Config? {
        // "backend$delegate" is the backing field of a `by lazy` property named backend. Reading
        // lazy.value creates the backend if it did not exist yet.
        val lazy = WireGuardManager::class.java.getDeclaredField("backend\$delegate").apply { isAccessible = true }
            .get(Host.app.wireGuardManager) as Lazy<*>
        val session = GoBackend::class.java.getDeclaredField("session").apply { isAccessible = true }.get(lazy.value)
            ?: return null
        return session.javaClass.getDeclaredField("config").apply { isAccessible = true }.get(session) as Config
    }

    /** The next connection, started as the host's always-on start does; the config it hands the device. */
    fun connect(): Config {
        // alwaysOnCallback must already be registered. The connection is the one an always-on
        // start would make.
        GoBackend.alwaysOnCallback!!.alwaysOnTriggered()
        Host.waitFor { lastConfig() != null }
        return lastConfig()!!
    }
}

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@org.robolectric.annotation.Config(qualifiers = "w360dp-h760dp-xxhdpi")
class ConfigScreenTest {
    private lateinit var plane: ControlPlane
    private lateinit var main: ActivityController<MainActivity>
    private lateinit var f: SettingsFragment
    private val app get() = Host.app

    @Before fun up() {
        plane = Host.start()
        plane.markPaid(Screens.PHRASE)
        // Only Amsterdam is added with hop = true.
        plane.addNode("nl-ams-01", "Amsterdam", "nl", hop = true)
        plane.addNode("de-fra-01", "Frankfurt", "de")
        plane.addNode("gb-lon-01", "London home", "gb", tier = "residential")
        main = Screens.signIn()
        f = Screens.configTab(main.get())
    }

    @After fun down() = plane.stop()

    private fun <T : View> v(id: Int): T = f.requireView().findViewById(id)
    private fun text(id: Int) = v<TextView>(id).text.toString()

    @Test fun preferredNodeIsChosenFromTheListAndTheNextConnectionTakesIt() {
        v<View>(R.id.rowPreferred).performClick()
        // "None" heads the list, and the residential node is still offered as a preferred node.
        assertEquals(listOf("None", "🇳🇱  Amsterdam", "🇩🇪  Frankfurt", "🇬🇧  London home"), Screens.items())
        Screens.choose("Frankfurt")
        assertEquals("Frankfurt", text(R.id.tvPreferredValue))
        // The single peer of the next connection is dialled at Frankfurt's endpoint.
        assertEquals(plane.nodes["de-fra-01"]!!.endpoint, Screens.connect().peers.single().endpoint.get().toString())
        v<View>(R.id.rowPreferred).performClick()
        Screens.choose("None")
        assertEquals("none - tap to choose", text(R.id.tvPreferredValue))
        assertNull(PrefsUtil.getPreferredNode(app))
    }

    @Test fun multiHopWithAFirstHopRoutesTheNextConnectionThroughIt() {
        // The first-hop row stays hidden until multi-hop is switched on.
        assertEquals(View.GONE, v<View>(R.id.rowFirstHop).visibility)
        v<CheckBox>(R.id.switchMultiHop).performClick()
        assertEquals(View.VISIBLE, v<View>(R.id.rowFirstHop).visibility)
        assertEquals("path:  pick a first hop above", text(R.id.tvHopPath))
        v<View>(R.id.rowFirstHop).performClick()
        // Only entry-capable nodes are offered: no "None", no residential node.
        assertEquals(listOf("🇳🇱  Amsterdam", "🇩🇪  Frankfurt"), Screens.items())
        Screens.choose("Frankfurt")
        assertEquals("Frankfurt", text(R.id.tvFirstHopValue))
        assertEquals("path:  you → Frankfurt → your exit node → net", text(R.id.tvHopPath))
        Host.png(main.get(), "config-tab")
        (v<View>(R.id.rowAccount).parent.parent as ScrollView).let { it.scrollTo(0, it.getChildAt(0).height) }
        Host.png(main.get(), "config-tab-end")
        // The exit (Amsterdam, the first node) is dialled on its hop port through Frankfurt, and answers there.
        val exit = plane.nodes["nl-ams-01"]!!
        assertEquals("127.0.0.1:${exit.hopPort}", Screens.connect().peers.single().endpoint.get().toString())
        // The tunnel is reported UP, so the exit answered through the hop.
        Host.waitFor { app.wireGuardManager.connSnapshot?.state == WireGuardManager.ConnState.UP }
    }

    @Test fun splitTunnellingListsAppsInTwoGroupsAndTheTunnelLeavesTickedOnesOut() {
        // Four apps cover every mix of launcher and INTERNET. The one with neither, Quiet Daemon,
        // is not listed.
        install("com.example.zed", "Zed Browser", launcher = true, internet = true)
        install("com.example.alpha", "alpha chat", launcher = true, internet = false)
        install("com.example.sync", "Sync Service", launcher = false, internet = true)
        install("com.example.quiet", "Quiet Daemon", launcher = false, internet = false)
        v<View>(R.id.rowSplitTunnel).performClick()
        val i = shadowOf(main.get()).nextStartedActivity
        val picker = Robolectric.buildActivity(AppPickerActivity::class.java, i).setup().get()
        val rv = picker.findViewById<RecyclerView>(R.id.rvApps)
        Host.waitFor { rv.childCount > 0 }
        // Launcher apps are grouped under APPS, sorted without regard to case, so "alpha chat"
        // comes before "Zed Browser". An app without a launcher entry that asks for INTERNET goes
        // under SYSTEM & SERVICES.
        assertEquals(listOf("APPS", "alpha chat", "Zed Browser", "SYSTEM & SERVICES", "Sync Service"), Host.texts(rv))
        // A tap on the row and a tap on its checkbox each tick an app.
        Screens.row(rv, "Zed Browser").performClick()
        Screens.row(rv, "Sync Service").findViewById<CheckBox>(R.id.appCheck).performClick()
        picker.findViewById<View>(R.id.btnDone).performClick()
        assertTrue(picker.isFinishing)
        // pause().resume() makes the tab read the saved exclusions again.
        main.pause().resume()
        assertEquals("2 app(s) excluded", text(R.id.tvSplitValue))
        assertEquals(setOf("com.example.zed", "com.example.sync"), Screens.connect().`interface`.excludedApplications)
    }

    @Test fun customDnsKeepsAValidAddressForTheTunnelAndFlagsAnInvalidOne() {
        val et = v<EditText>(R.id.etDns)
        assertEquals("Blank uses the node's own resolver", text(R.id.tvDnsHint))
        // The field is focused first, and the hint then follows each text change.
        et.requestFocus()
        et.setText("9.9.9.9")
        assertEquals("Using 9.9.9.9", text(R.id.tvDnsHint))
        // A valid address is the only DNS server of the next tunnel interface.
        assertEquals(setOf(InetAddress.getByName("9.9.9.9")), Screens.connect().`interface`.dnsServers)
        et.setText("dns.example")
        assertEquals("Not an IP address: dns.example. Using the node's resolver", text(R.id.tvDnsHint))
    }

    @Test fun startOnBootIsKeptAndTheAlwaysOnRowOpensTheSystemVpnSettings() {
        v<CheckBox>(R.id.switchAutostart).performClick()
        assertTrue(PrefsUtil.getAutostart(app))
        // A second MainActivity reads the switch back from storage, so the setting survives
        // outside the first screen.
        val again = Screens.configTab(Robolectric.buildActivity(MainActivity::class.java).setup().get())
        assertTrue(again.requireView().findViewById<CheckBox>(R.id.switchAutostart).isChecked)
        v<View>(R.id.rowAlwaysOn).performClick()
        assertEquals(Settings.ACTION_VPN_SETTINGS, shadowOf(main.get()).nextStartedActivity.action)
    }

    /**
     * An app gets the INTERNET permission only when internet is true, and a launcher entry only
     * when launcher is true. These two flags are what the picker groups by.
     */
    private fun install(pkg: String, label: String, launcher: Boolean, internet: Boolean) {
        val pm = shadowOf(app.packageManager)
        val ai = ApplicationInfo().apply { packageName = pkg; nonLocalizedLabel = label }
        pm.installPackage(PackageInfo().apply {
            packageName = pkg; applicationInfo = ai
            if (internet) requestedPermissions = arrayOf(Manifest.permission.INTERNET)
        })
        if (launcher) pm.addResolveInfoForIntent(Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER),
            ResolveInfo().apply { activityInfo = ActivityInfo().apply { packageName = pkg; name = "$pkg.Main"; applicationInfo = ai } })
    }
}
