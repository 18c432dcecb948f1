/*
 * Covers the edge rules of key entry and the splash under Robolectric. Each test gets a fresh
 * ControlPlane, and consent is already stored. Two helpers tell an advance from a stop: toMain
 * waits for the splash to finish and checks it went to main, and settled waits for the action row.
 * Preferences are read before and after a splash run to show what each path keeps or wipes.
 */
package net.gartetix.vpn

import android.app.Activity
import android.content.Intent
import android.view.View
import com.google.zxing.client.android.Intents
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

/** The rules the start rests on: key entry's routing and checks, the splash's decisions and error paths. */
@RunWith(RobolectricTestRunner::class)
class StartRulesTest {
    private lateinit var plane: ControlPlane
    private val app get() = Host.app
    private val phrase = "apple-berry-cider-dune"
    private val MAIN = MainActivity::class.java.name
    private val SPLASH = SplashActivity::class.java.name

    /**
     * Consent is stored before every test, so no launch detours through the welcome pages.
     */
    @Before fun up() { plane = Host.start(); PrefsUtil.setConsentAccepted(app) }
    @After fun down() = plane.stop()

    @Test fun keyEntryGoesOnWithAStoredKey() {
        PrefsUtil.setApiKey(app, phrase)
        // With a key already stored, key entry forwards to the splash with no tap.
        val k = Robolectric.buildActivity(KeyEntryActivity::class.java).setup().get()
        Host.waitFor { k.isFinishing }
        assertEquals(SPLASH, next(k))
    }

    @Test fun scanOfAnotherCodeIsRefusedAndACancelledScanStaysSilent() {
        val k = keyEntry()
        k.ivScan.performClick()
        val scan = shadowOf(k).nextStartedActivityForResult.intent
        // A cancelled scan returns no data, and no error may appear.
        shadowOf(k).receiveResult(scan, Activity.RESULT_CANCELED, null)
        assertEquals(View.GONE, k.tvError.visibility)
        k.ivScan.performClick()
        shadowOf(k).receiveResult(shadowOf(k).nextStartedActivityForResult.intent, Activity.RESULT_OK,
            Intent().putExtra(Intents.Scan.RESULT, "gartetix://claim/ABCD-2345"))
        assertEquals("!! not a GarteTix phrase code", k.tvError.text.toString())
        assertEquals("", k.etApiKey.text.toString())
    }

    @Test fun otherKeyStaysOnKeyEntryKeepingTheKeyAndRefusesNonPhrases() {
        PrefsUtil.setApiKey(app, phrase)
        val t = settled()
        // The unpaid account leaves settled on the inactive panel. Its back button's Intent is
        // launched as key entry.
        t.btnBack.performClick()
        val e = keyEntry(shadowOf(t).nextStartedActivity)
        // Three words, and four words where one contains a digit, must both be refused in place.
        for (bad in listOf("apple berry cider", "apple berry cider d4ne")) {
            e.etApiKey.setText(bad); e.btnLogin.performClick()
            assertEquals("!! that is not an account phrase", e.tvError.text.toString())
        }
        assertFalse(e.isFinishing)
        assertEquals(phrase, PrefsUtil.getApiKey(app))
    }

    @Test fun aFreshKeyIsReusedNotRotated() {
        plane.markPaid(phrase); plane.addNode("de-1")
        PrefsUtil.setApiKey(app, phrase)
        toMain()
        val pub = PrefsUtil.getPublicKey(app)
        val rotatedAt = PrefsUtil.getKeyRotatedAt(app)
        toMain()
        assertEquals(pub, PrefsUtil.getPublicKey(app))
        assertEquals(rotatedAt, PrefsUtil.getKeyRotatedAt(app))
        assertEquals(1, plane.accounts[phrase]!!.devices.size)
    }

    @Test fun anUnreadableNodeListKeepsTheOldKeyAndList() {
        plane.markPaid(phrase); plane.addNode("de-1")
        PrefsUtil.setApiKey(app, phrase)
        toMain()
        val pub = PrefsUtil.getPublicKey(app)
        val list = PrefsUtil.getServerJson(app)
        // No node this account may use: register answers an empty list.
        plane.nodes.clear()
        // A rotation time of 0 makes the key stale, so the splash tries to rotate. With the nodes
        // cleared, the answer holds an empty list.
        PrefsUtil.setKeyRotatedAt(app, 0)
        val s = settled()
        assertEquals("Node list unreadable", s.tvStatus.text.toString())
        assertEquals(pub, PrefsUtil.getPublicKey(app))
        // Neither the new key nor the empty list replaces what was stored.
        assertEquals(list, PrefsUtil.getServerJson(app))
    }

    @Test fun aRejectedKeyOnTheRotatePathIsWipedToo() {
        // The phrase is refused on its very first splash, before any key pair was kept, and none
        // is left afterwards.
        plane.burned += phrase
        PrefsUtil.setApiKey(app, phrase)
        val s = settled()
        assertEquals(app.getString(R.string.splash_rejected), s.tvStatus.text.toString())
        assertNull(PrefsUtil.getApiKey(app))
        assertFalse(PrefsUtil.hasKeyPair(app))
    }

    @Test fun anInactiveAccountGetsNoCachedListWhenTheServerIsUnreachable() {
        plane.markPaid(phrase); plane.addNode("de-1")
        PrefsUtil.setApiKey(app, phrase)
        toMain()
        plane.accounts[phrase]!!.paidUntil = null
        // Clearing paidUntil and running one splash stores the inactive flag that the unreachable
        // run below depends on.
        settled()
        assertTrue(PrefsUtil.isSubscriptionInactive(app))
        plane.stop()
        System.setProperty(ControlPlane.PROPERTY, "http://127.0.0.1:1")
        // A cached list exists, but while inactive it is not used, so the splash stays on the
        // unreachable panel instead of going on.
        val s = settled()
        assertEquals(app.getString(R.string.splash_unreachable), s.tvStatus.text.toString())
        assertFalse(s.isFinishing)
    }

    private fun keyEntry(i: Intent = Intent(app, KeyEntryActivity::class.java)) =
        Robolectric.buildActivity(KeyEntryActivity::class.java, i).setup().get()
            .also { k -> Host.waitFor { k.btnLogin.isEnabled } }

    /** A splash run until it shows its action row. */
    private fun settled(): SplashActivity = Robolectric.buildActivity(SplashActivity::class.java).setup().get()
        .also { s -> Host.waitFor { s.rowActions.visibility == View.VISIBLE } }

    private fun toMain() {
        val s = Robolectric.buildActivity(SplashActivity::class.java).setup().get()
        Host.waitFor { s.isFinishing }
        assertEquals(MAIN, next(s))
    }

    private fun next(a: Activity) = shadowOf(a).nextStartedActivity.component!!.className
}
