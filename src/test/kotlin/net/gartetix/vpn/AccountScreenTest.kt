/*
 * Runs the account sheet end to end under Robolectric against the ControlPlane stub that
 * Host.start brings up. Before each test, the stub holds a paid account for Screens.PHRASE and one
 * node, and MainActivity is signed in. sheet() opens the sheet from the Config tab and waits for
 * the billing status to load. Assertions check the screen text and the stub's server-side state
 * (plane.accounts, plane.burned) together. Activities the app starts are not launched by
 * themselves: a test takes the started Intent from the shadow application and builds that activity
 * itself.
 */
package net.gartetix.vpn

import android.content.DialogInterface
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.drawable.BitmapDrawable
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.zxing.BinaryBitmap
import com.google.zxing.RGBLuminanceSource
import com.google.zxing.common.HybridBinarizer
import com.google.zxing.qrcode.QRCodeReader
import com.wireguard.crypto.KeyPair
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
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowBiometricPrompt
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

/**
 * NATIVE graphics and fixed qualifiers give every test the same screen size and density, including
 * the images Host.png writes.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h760dp-xxhdpi")
class AccountScreenTest {
    private lateinit var plane: ControlPlane
    private lateinit var main: ActivityController<MainActivity>
    private val app get() = Host.app
    private val phrase = Screens.PHRASE
    /**
     * The account is looked up again on every read, so changes the stub makes during a test are
     * visible. The lookup throws once the phrase no longer has an account.
     */
    private val account get() = plane.accounts[phrase]!!

    /**
     * markPaid and addNode run before signIn, so the server already holds the paid account and its
     * node when the splash registers the device.
     */
    @Before fun up() {
        plane = Host.start()
        plane.markPaid(phrase)
        plane.addNode("nl-ams-01", "Amsterdam", "nl")
        main = Screens.signIn()
    }

    @After fun down() = plane.stop()

    /** Opens the account sheet from the Config tab and waits for the server's billing status. */
    private fun sheet(): AccountSheet {
        val f = Screens.configTab(main.get())
        f.requireView().findViewById<View>(R.id.rowAccount).performClick()
        Host.waitFor { f.childFragmentManager.findFragmentByTag("account")?.view != null }
        val s = f.childFragmentManager.findFragmentByTag("account") as AccountSheet
        // "checking..." is the placeholder shown until the server's billing status arrives.
        // Waiting past it keeps assertions away from the half-loaded sheet.
        Host.waitFor { text(s, R.id.tvPaidUntil) != "checking..." }
        return s
    }

    private fun text(s: AccountSheet, id: Int) = s.requireView().findViewById<TextView>(id).text.toString()
    private fun tap(s: AccountSheet, id: Int) { s.requireView().findViewById<View>(id).performClick(); Host.waitFor { true } }
    /**
     * nextStartedActivity removes the Intent it returns. The waits below use
     * peekNextStartedActivity so that next() can still read the same Intent.
     */
    private fun next(): Intent? = shadowOf(app).nextStartedActivity

    @Test fun sheetShowsTheServersBillingStatusAndTheSupportId() {
        account.paidUntil = null // the server holds no time for this key
        val s = sheet()
        assertEquals("support id #${account.id}", text(s, R.id.tvSheetSupportId))
        assertEquals("No time on this key yet", text(s, R.id.tvPaidUntil))
        assertEquals("No subscription", text(s, R.id.tvPlan))
        assertEquals("this device: device-1", text(s, R.id.tvDevicesValue))
        // Nothing to cancel, nothing to refund.
        assertEquals(View.GONE, s.requireView().findViewById<View>(R.id.btnCancelRenewal).visibility)
        assertEquals(View.GONE, s.requireView().findViewById<View>(R.id.btnRefund).visibility)
        // The sheet's parent is drawn so that the whole bottom sheet appears in the image.
        Host.png(s.requireView().parent as View, "account-sheet")
    }

    @Test fun buyTimeOpensTheCheckoutOfThePlanChosenAndPaysNothing() {
        val paid = account.paidUntil
        val s = sheet()
        tap(s, R.id.btnBuy)
        val plans = ShadowDialog.getLatestDialog() as BottomSheetDialog
        val subs = plans.findViewById<LinearLayout>(R.id.buySubscriptions)!!
        // The plan rows are read in order. Child 0 is Monthly and child 2 is Yearly.
        assertEquals(listOf("Monthly", "Renews every month", "£5"), Host.texts(subs.getChildAt(0)))
        assertEquals(listOf("Yearly", "BEST VALUE", "£3.75 a month, renews every year", "£45"), Host.texts(subs.getChildAt(2)))
        assertEquals(listOf("30 days", "Adds 30 days once, no renewal", "£5"), Host.texts(plans.findViewById<ViewGroup>(R.id.buyOnce)!!))
        subs.getChildAt(0).performClick()
        // Choosing a plan closes the plan sheet before checkout opens.
        assertFalse(plans.isShowing)
        Host.waitFor { shadowOf(app).peekNextStartedActivity()?.action == Intent.ACTION_VIEW }
        assertEquals("${plane.baseUrl}/checkout/unpaid?plan=monthly", next()!!.dataString)
        // Opening checkout only starts a browser, so the server's paid time is unchanged.
        assertEquals(paid, account.paidUntil)
        // A second renewing plan, once a subscription renews, is refused with 409.
        plane.subscribe(phrase, "monthly")
        tap(s, R.id.btnBuy)
        (ShadowDialog.getLatestDialog() as BottomSheetDialog).findViewById<ViewGroup>(R.id.buySubscriptions)!!.getChildAt(2).performClick()
        Host.waitFor { ShadowToast.getTextOfLatestToast() != null }
        assertEquals("You already have a subscription. Cancel it first to change plan, or buy 30 days on top.",
            ShadowToast.getTextOfLatestToast())
        // The refusal is shown only as a toast, and no browser is started.
        assertNull(next())
    }

    @Test fun cancelRenewalAndRefundAreConfirmedAndAnsweredByTheServer() {
        plane.subscribe(phrase, "monthly")
        val s = sheet()
        assertTrue(text(s, R.id.tvPlan).startsWith("Monthly, renews "))
        tap(s, R.id.btnCancelRenewal)
        assertEquals("Cancel renewal?", title())
        Screens.press(DialogInterface.BUTTON_POSITIVE)
        Host.waitFor { text(s, R.id.tvPlan).endsWith("(will not renew)") }
        assertEquals("Renewal cancelled. Your time keeps running.", ShadowToast.getTextOfLatestToast())
        assertFalse(account.renews)
        assertEquals(View.GONE, s.requireView().findViewById<View>(R.id.btnCancelRenewal).visibility)
        // After cancelling, the refund button offers £5.00, the monthly price paid.
        assertEquals("[ REFUND £5.00 ]", text(s, R.id.btnRefund))
        tap(s, R.id.btnRefund)
        assertEquals("Refund £5.00?", title())
        Screens.press(DialogInterface.BUTTON_POSITIVE)
        Host.waitFor { text(s, R.id.tvPlan) == "No subscription" }
        assertEquals("Refunded £5.00. It can take a few days to show on your card.", ShadowToast.getTextOfLatestToast())
        assertNull(account.paidUntil) // the time it bought comes off the key
        assertEquals(View.GONE, s.requireView().findViewById<View>(R.id.btnRefund).visibility)
    }

    @Test fun phraseIsRevealedBehindTheDeviceCheckWithItsLinkDeviceQr() {
        val s = sheet()
        tap(s, R.id.rowPhrase)
        assertEquals("Reveal account phrase?", title())
        Screens.press(DialogInterface.BUTTON_POSITIVE)
        Host.waitFor { ShadowBiometricPrompt.getCurrentPrompt() != null }
        assertEquals("Reveal account phrase?", title()) // nothing shown before the check passes
        ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully()
        Host.waitFor { title() == "Account phrase" }
        assertTrue(phrase in Host.texts(ShadowDialog.getLatestDialog().window!!.decorView))
        val window = main.get().window
        // FLAG_SECURE is set on MainActivity's window while the phrase is on screen, and it is
        // cleared again at the end of this test.
        assertTrue(window.attributes.flags and WindowManager.LayoutParams.FLAG_SECURE != 0)
        // The neutral button moves from the phrase dialog to the LINK DEVICE QR dialog.
        Screens.press(DialogInterface.BUTTON_NEUTRAL)
        assertEquals("Link a device", title())
        val qr = image(ShadowDialog.getLatestDialog().window!!.decorView)!!
        // The drawn QR is decoded with ZXing and then parsed by QrUtil, which proves the QR
        // carries the same phrase that was revealed.
        assertEquals(phrase, QrUtil.decodePhrase(read((qr.drawable as BitmapDrawable).bitmap)))
        Screens.press(DialogInterface.BUTTON_POSITIVE)
        assertEquals(0, window.attributes.flags and WindowManager.LayoutParams.FLAG_SECURE)
    }

    @Test fun linkedDevicesMarkThisPhoneAndUnlinkAnotherThenThisOne() {
        val other = KeyPair().publicKey.toBase64()
        // A second device is registered straight through ApiClient under the same phrase, so the
        // list holds two rows.
        assertTrue(ApiClient.register(phrase, other) is ApiClient.Result.Success) // a second phone signs in
        val mine = PrefsUtil.getPublicKey(app)!!
        tap(sheet(), R.id.rowDevices)
        // DevicesActivity is built from the Intent the sheet started.
        val d = Robolectric.buildActivity(DevicesActivity::class.java, next()).setup().get()
        val rv = d.findViewById<RecyclerView>(R.id.rvDevices)
        val summary = d.findViewById<TextView>(R.id.tvDevicesSummary)
        Host.waitFor { rv.childCount == 2 }
        assertEquals("2 of 5 linked · anyone with your access key can link more", summary.text.toString())
        // The second text of a row is its status line. Only the row for the stored public key says
        // this phone.
        assertTrue(Host.texts(Screens.row(rv, "DEVICE-1"))[1].startsWith("this phone · linked "))
        assertFalse(Host.texts(Screens.row(rv, "DEVICE-2"))[1].contains("this phone"))
        Screens.row(rv, "DEVICE-2").findViewById<View>(R.id.btnRevoke).performClick()
        assertEquals("Unlink device-2?", title())
        Screens.press(DialogInterface.BUTTON_POSITIVE)
        Host.waitFor { summary.text.startsWith("1 of 5") }
        // Only this phone's key remains on the server after device-2 is unlinked.
        assertEquals(listOf(mine), account.devices.keys.toList())
        Screens.row(rv, "DEVICE-1").findViewById<View>(R.id.btnRevoke).performClick()
        assertEquals("Unlink this phone?", title())
        Screens.press(DialogInterface.BUTTON_POSITIVE)
        // Unlinking this phone signs it out: the stored key is cleared, and key entry follows.
        Host.waitFor { PrefsUtil.getApiKey(app) == null }
        assertTrue(account.devices.isEmpty())
        Host.waitFor { shadowOf(app).peekNextStartedActivity() != null }
        assertEquals(KeyEntryActivity::class.java.name, next()!!.component!!.className)
    }

    @Test fun logOutRevokesTheDeviceClearsTheIdentityAndGoesToKeyEntry() {
        val s = sheet()
        tap(s, R.id.btnLogout)
        Host.waitFor { shadowOf(app).peekNextStartedActivity() != null }
        assertTrue(account.devices.isEmpty())
        assertNull(PrefsUtil.getApiKey(app))
        assertNull(PrefsUtil.getPublicKey(app))
        assertNull(PrefsUtil.getServerJson(app))
        // KeyEntryActivity enables login only after openAnchor finds no pending burn and no stored
        // key. The field stays empty because log-out hands no phrase over.
        val k = Robolectric.buildActivity(KeyEntryActivity::class.java, next()).setup().get()
        Host.waitFor { k.btnLogin.isEnabled }
        assertEquals("", k.etApiKey.text.toString())
    }

    @Test fun burnShowsTheNewPhraseOnceAndPrefillsKeyEntry() {
        val s = sheet()
        tap(s, R.id.btnBurn)
        assertEquals("Burn this account?", title())
        Screens.press(DialogInterface.BUTTON_POSITIVE)
        Host.waitFor { ShadowBiometricPrompt.getCurrentPrompt() != null }
        ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully()
        // The burn waits up to 30 seconds, longer than the other waits, before the hand-over to
        // key entry appears.
        Host.waitFor(30_000) { shadowOf(app).peekNextStartedActivity() != null }
        assertTrue(phrase in plane.burned)
        // After the burn, the stub holds exactly one account: the fresh identity.
        val fresh = plane.accounts.keys.single()
        assertNull(PrefsUtil.getApiKey(app))
        val k = Robolectric.buildActivity(KeyEntryActivity::class.java, next()).setup().get()
        // This dialog comes from BurnFlow.resumeAt inside the new KeyEntryActivity, the SHOWING
        // case.
        Host.waitFor { title() == "Burned. New identity:" }
        assertTrue(fresh in Host.texts(ShadowDialog.getLatestDialog().window!!.decorView))
        // Acknowledging the dialog runs the resumeAt callback, which fills the field and enables
        // login.
        Screens.press(DialogInterface.BUTTON_POSITIVE)
        Host.waitFor { k.btnLogin.isEnabled }
        assertEquals(fresh, k.etApiKey.text.toString())
        assertFalse(ShadowDialog.getLatestDialog().isShowing)
        assertNull(PrefsUtil.getPendingBurn(app)) // shown once: nothing left to show again
    }

    @Test fun aBurnLeftPendingIsSettledWhenTheMainScreenResumes() {
        // The burn went through on the server but its answer never reached the phone.
        val fresh = PhraseGen.generate(app)
        // The record is written at STAGE_REQUESTED before the server call, as if the phone had
        // sent the burn but never heard the answer.
        assertTrue(PrefsUtil.setPendingBurn(app, fresh, BurnFlow.STAGE_REQUESTED))
        assertTrue(ApiClient.burn(phrase, PrefsUtil.getPublicKey(app)!!, fresh) is ApiClient.Result.Success)
        // pause().resume() is the trigger: resuming MainActivity settles the pending record.
        main.pause().resume()
        Host.waitFor { main.get().isFinishing }
        assertEquals(KeyEntryActivity::class.java.name, shadowOf(main.get()).nextStartedActivity.component!!.className)
        // The record moves to STAGE_DONE and keeps the new phrase, leaving it for key entry to
        // show.
        assertEquals(BurnFlow.STAGE_DONE, PrefsUtil.getPendingBurn(app)!!.stage)
        assertEquals(fresh, PrefsUtil.getPendingBurn(app)!!.phrase)
        assertNull(PrefsUtil.getApiKey(app))
    }

    /**
     * This reads the title of the newest dialog, or null when there is no dialog or it has no
     * AlertDialog title.
     */
    private fun title(): String? =
        ShadowDialog.getLatestDialog()?.findViewById<TextView>(androidx.appcompat.R.id.alertTitle)?.text?.toString()

    /**
     * A depth-first search returns the first ImageView that holds a bitmap. The first match found
     * in child order wins.
     */
    private fun image(v: View): ImageView? = (v as? ImageView)?.takeIf { it.drawable is BitmapDrawable }
        ?: (v as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { image(g.getChildAt(it)) } }

    /**
     * The pixels are copied row by row, binarized and decoded with ZXing's QR reader. The decode
     * throws if no code is found.
     */
    private fun read(b: Bitmap): String {
        val px = IntArray(b.width * b.height).also { b.getPixels(it, 0, b.width, 0, 0, b.width, b.height) }
        return QRCodeReader().decode(BinaryBitmap(HybridBinarizer(RGBLuminanceSource(b.width, b.height, px)))).text
    }
}
