/*
 * Drives whole user flows through real activities under Robolectric, against a ControlPlane server
 * that Host.start brings up before each test and that is stopped after it. Activities never start
 * one another here. A test reads the Intent an activity asked for, then either launches it with
 * follow or takes only its class name with next. Host.waitFor holds each assertion until the
 * screen has caught up. State passes between screens through preferences, so tests check PrefsUtil
 * values as well as views.
 */
package net.gartetix.vpn

import android.app.Activity
import android.content.ClipboardManager
import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager2.widget.ViewPager2
import com.google.zxing.client.android.Intents
import java.time.Duration
import net.gartetix.vpn.stub.ControlPlane
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/** The app's start, run as a new user would: welcome, key entry, splash, against the stand-ins. */
@RunWith(RobolectricTestRunner::class)
class StartJobsTest {
    private lateinit var plane: ControlPlane
    private val app get() = Host.app
    private val phrase = "apple-berry-cider-dune"
    private val MAIN = MainActivity::class.java.name
    private val KEY = KeyEntryActivity::class.java.name
    private val SPLASH = SplashActivity::class.java.name

    @Before fun up() { plane = Host.start() }
    @After fun down() = plane.stop()

    @Test fun firstRunWelcomePagesLeadToKeyEntryAndKeepConsent() {
        // No consent is stored yet in this test, so launching key entry is expected to start the
        // welcome pages, which follow then opens.
        val w = follow(launch(KeyEntryActivity::class.java)) as WelcomeActivity
        val pager = w.findViewById<ViewPager2>(R.id.pager)
        val primary = w.findViewById<TextView>(R.id.btnPrimary)
        // The privacy link on the first page opens the policy in a browser.
        Host.waitFor { page(pager, 0) != null }
        page(pager, 0)!!.findViewById<View>(R.id.tvPolicy).performClick()
        assertEquals(app.getString(R.string.privacy_url), shadowOf(w).nextStartedActivity.dataString)
        primary.performClick(); Host.waitFor { pager.currentItem == 1 }
        primary.performClick(); Host.waitFor { pager.currentItem == 2 }
        assertEquals("START", primary.text.toString())
        // INVISIBLE hides skip on the last page but keeps its space, so the layout does not shift.
        assertEquals(View.INVISIBLE, w.findViewById<View>(R.id.tvSkip).visibility)
        assertEquals(View.VISIBLE, w.findViewById<View>(R.id.tvFootnote).visibility)
        primary.performClick()
        assertTrue(w.isFinishing && PrefsUtil.getConsentAccepted(app))
        val entry = follow(w)
        assertTrue(entry is KeyEntryActivity && !entry.isFinishing)
        // Skip on a first page finishes onboarding the same way; consent is kept.
        val again = Robolectric.buildActivity(WelcomeActivity::class.java).setup().get()
        again.findViewById<View>(R.id.tvSkip).performClick()
        assertEquals(KEY, next(again))
        assertTrue(PrefsUtil.getConsentAccepted(app))
    }

    @Test fun generatedPhraseIsShownAndSignsIn() {
        val k = keyEntry()
        k.btnGenerate.performClick()
        Host.waitFor { k.tvNewKey.visibility == View.VISIBLE }
        val made = k.etApiKey.text.toString()
        assertTrue(made.matches(Regex("[a-z]+(-[a-z]+){3}")))
        assertEquals(made, k.tvNewKey.text.toString())
        assertEquals(View.VISIBLE, k.tvInfo.visibility)
        k.btnLogin.performClick()
        Host.waitFor { k.isFinishing }
        assertEquals(made, PrefsUtil.getApiKey(app))
        assertTrue(follow(k) is SplashActivity)
    }

    @Test fun typedPhraseSignsInWithDashesAndAnEmptyFieldIsRefused() {
        val k = keyEntry()
        // With the field empty, login is refused in place: an error shows, the activity stays open
        // and no key is stored.
        k.btnLogin.performClick()
        assertEquals("!! enter your account phrase", k.tvError.text.toString())
        assertFalse(k.isFinishing)
        assertNull(PrefsUtil.getApiKey(app))
        // Single and double spaces plus a trailing space must all come out as the single-dashed
        // phrase that gets stored.
        k.etApiKey.setText("apple berry  cider dune ")
        k.btnLogin.performClick()
        Host.waitFor { k.isFinishing }
        assertEquals(phrase, PrefsUtil.getApiKey(app))
        assertEquals(SPLASH, next(k))
    }

    @Test fun scannedPhraseQrFillsTheField() {
        val k = keyEntry()
        k.ivScan.performClick()
        val scan = shadowOf(k).nextStartedActivityForResult
        assertEquals(PortraitCaptureActivity::class.java.name, scan.intent.component!!.className)
        // The scanned text is a link carrying the phrase with spaces and a capital letter. The
        // field must end up holding the lowercase dashed form, with no error shown.
        shadowOf(k).receiveResult(scan.intent, Activity.RESULT_OK,
            Intent().putExtra(Intents.Scan.RESULT, "gartetix://link/Apple berry cider dune"))
        assertEquals(phrase, k.etApiKey.text.toString())
        assertEquals(View.GONE, k.tvError.visibility)
    }

    @Test fun splashRegistersRotatesAStaleKeyStoresNodesAndGoesToMain() {
        // The account is paid and node de-1 exists before the first splash, so register has a list
        // to return and the splash can finish.
        plane.markPaid(phrase); plane.addNode("de-1")
        signedIn()
        val first = splash()
        Host.waitFor { first.isFinishing }
        // The main screen lists the node the splash stored.
        val main = follow(first)
        assertTrue(main is MainActivity && "de-1" in Host.texts(main.window.decorView))
        val pub = PrefsUtil.getPublicKey(app)!!
        val acc = plane.accounts[phrase]!!
        // Exactly one device is registered, keyed by the public key now in preferences, and the
        // account id is stored too.
        assertEquals(listOf(pub), acc.devices.keys.toList())
        assertEquals(acc.id, PrefsUtil.getAccountId(app))
        // 21 hours on, the key is stale: a new one takes the old one's device.
        val device = acc.devices[pub]!!
        // Moving the stored rotation time 21 × 3,600,000 ms into the past is the only change; it
        // is what makes this splash rotate the key.
        PrefsUtil.setKeyRotatedAt(app, System.currentTimeMillis() - 21 * 3_600_000L)
        assertEquals(MAIN, splashDone())
        val fresh = PrefsUtil.getPublicKey(app)!!
        assertNotEquals(pub, fresh)
        assertEquals(listOf(fresh), acc.devices.keys.toList())
        // The new key replaces the old one in the device map while the device id stays the same,
        // so rotation adds no second device.
        assertEquals(device.id, acc.devices[fresh]!!.id)
    }

    @Test fun unpaidAccountShowsTheInactivePanelAndRechecks() {
        // markPaid is never called here, so the account is unpaid and the splash stops on the
        // inactive panel and its action row.
        signedIn()
        val s = splash()
        Host.waitFor { s.rowActions.visibility == View.VISIBLE }
        val id = plane.accounts[phrase]!!.id
        assertEquals(app.getString(R.string.splash_inactive_title), s.tvStatus.text.toString())
        assertTrue(s.tvDetail.text.contains("Support ID: $id"))
        // Tapping the detail copies only the id, not the "Support ID:" text around it.
        s.tvDetail.performClick()
        assertEquals("$id", app.getSystemService(ClipboardManager::class.java).primaryClip!!.getItemAt(0).text)
        assertEquals(listOf("CHECK AGAIN", "BUY TIME", "OTHER KEY"), listOf(s.btnRetry, s.btnBuy, s.btnBack)
            .filter { it.visibility == View.VISIBLE }.map { it.text.toString() })
        // Buy time: the plan sheet, then the checkout page in a browser.
        s.btnBuy.performClick()
        // The first child of the buyOnce group in the newest dialog is tapped as a plan. The wait
        // covers the checkout request, which ends in an ACTION_VIEW Intent.
        ShadowDialog.getLatestDialog().findViewById<android.view.ViewGroup>(R.id.buyOnce).getChildAt(0).performClick()
        Host.waitFor { shadowOf(s).peekNextStartedActivity()?.action == Intent.ACTION_VIEW }
        assertTrue(shadowOf(s).nextStartedActivity.dataString!!.startsWith(plane.baseUrl + "/checkout/"))
        // Check again while unpaid: the panel comes back.
        s.btnRetry.performClick()
        assertEquals(View.GONE, s.rowActions.visibility)
        Host.waitFor { s.rowActions.visibility == View.VISIBLE }
        // Paid now: the timed re-check goes on to the main screen with no tap.
        plane.markPaid(phrase); plane.addNode("de-1")
        // Idling the main looper for 15 seconds of clock time fires the delayed re-check without a
        // real wait.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(15))
        Host.waitFor { s.isFinishing }
        assertEquals(MAIN, next(s))
    }

    @Test fun rejectedKeyWipesTheIdentity() {
        plane.markPaid(phrase); plane.addNode("de-1")
        signedIn()
        assertEquals(MAIN, splashDone())
        // Adding the phrase to burned is how this test makes the server reject the key on the next
        // splash.
        plane.burned += phrase
        val s = splash()
        Host.waitFor { s.rowActions.visibility == View.VISIBLE }
        assertEquals(app.getString(R.string.splash_rejected), s.tvStatus.text.toString())
        assertEquals(app.getString(R.string.splash_rejected_detail), s.tvDetail.text.toString())
        assertNull(PrefsUtil.getApiKey(app))
        assertNull(PrefsUtil.getPublicKey(app))
        assertNull(PrefsUtil.getServerJson(app))
        assertTrue(PrefsUtil.getConsentAccepted(app))
        // Retry with no key left goes back to key entry.
        s.btnRetry.performClick()
        Host.waitFor { s.isFinishing }
        assertEquals(KEY, next(s))
    }

    @Test fun unreachableServerUsesTheCachedListOrOffersRetry() {
        plane.markPaid(phrase); plane.addNode("de-1")
        signedIn()
        assertEquals(MAIN, splashDone())
        plane.stop()
        // The cached list from the earlier run stays. The server address under
        // ControlPlane.PROPERTY now points where the test expects every request to fail.
        System.setProperty(ControlPlane.PROPERTY, "http://127.0.0.1:1")
        val cached = splash()
        Host.waitFor { cached.tvStatus.text.contains("using cached config") }
        // The splash pauses on its cached-config status before moving on; one second of looper
        // time covers that pause.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        assertEquals(MAIN, next(cached))
        // With no cached list, Retry is offered; it goes on once the server answers again.
        PrefsUtil.clearIdentity(app); PrefsUtil.setApiKey(app, phrase)
        val s = splash()
        Host.waitFor { s.rowActions.visibility == View.VISIBLE }
        assertEquals(app.getString(R.string.splash_unreachable), s.tvStatus.text.toString())
        assertEquals("RETRY", s.btnRetry.text.toString())
        plane = ControlPlane().start().apply { markPaid(phrase); addNode("de-1") }
        s.btnRetry.performClick()
        Host.waitFor { s.isFinishing }
        assertEquals(MAIN, next(s))
    }

    // ---- moves a user makes

    private fun <T : Activity> launch(cls: Class<T>, i: Intent = Intent(app, cls)): T =
        Robolectric.buildActivity(cls, i).setup().get()

    /** Starts the activity [a] started, as the host would. */
    private fun follow(a: Activity): Activity {
        // nextStartedActivity removes the Intent from Robolectric's queue, so each start can be
        // read once, by either follow or next.
        val i = shadowOf(a).nextStartedActivity
        @Suppress("UNCHECKED_CAST")
        return launch(Class.forName(i.component!!.className) as Class<Activity>, i)
    }

    private fun keyEntry(): KeyEntryActivity {
        PrefsUtil.setConsentAccepted(app)
        // Tests touch key entry only after btnLogin becomes enabled, which marks the screen as
        // ready.
        return launch(KeyEntryActivity::class.java).also { k -> Host.waitFor { k.btnLogin.isEnabled } }
    }

    private fun signedIn() { PrefsUtil.setConsentAccepted(app); PrefsUtil.setApiKey(app, phrase) }

    private fun splash() = launch(SplashActivity::class.java)

    /** Runs a splash to its end; the screen it goes on to. */
    private fun splashDone(): String {
        val s = splash()
        Host.waitFor { s.isFinishing }
        return next(s)
    }

    /**
     * ViewPager2 holds its pages in the RecyclerView that is its first child; an unbound position
     * gives null.
     */
    private fun page(pager: ViewPager2, pos: Int): View? =
        (pager.getChildAt(0) as RecyclerView).findViewHolderForAdapterPosition(pos)?.itemView

    private fun next(a: Activity) = shadowOf(a).nextStartedActivity.component!!.className
}
