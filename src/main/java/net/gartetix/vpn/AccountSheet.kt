/*
 * Shows the account as a bottom sheet: support id, linked-device label and billing status, with
 * actions to buy time, cancel renewal, refund, reveal the account phrase or its link QR, log out,
 * and burn the account. Billing status is fetched again on every resume into the `status` field,
 * and a generation counter lets only the newest response land. Cancel and refund confirm against
 * that exact status object, then run through `act`, which shares the `busy` flag and money-button
 * disabling with `checkout`. The dialogs that show the secret set FLAG_SECURE on the activity
 * window and clear it when they close. Logout and burn dismiss the sheet first and finish on
 * application context and scope, ending on the key-entry screen in a fresh task.
 */
package net.gartetix.vpn

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.biometric.BiometricManager
import androidx.biometric.BiometricPrompt
import androidx.core.content.ContextCompat
import androidx.core.view.isGone
import androidx.lifecycle.lifecycleScope
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * The plain var fields below are only touched from click callbacks and lifecycle-scope coroutines,
 * which resume on the main thread after each withContext hop, so reads and writes stay ordered
 * without locks.
 */
class AccountSheet : BottomSheetDialogFragment() {

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?
    ): View = inflater.inflate(R.layout.sheet_account, container, false)

    /**
     * Runs on every resume, so coming back from the devices screen picks up a changed label; if
     * the view is already gone the safe calls make this a no-op.
     */
    private fun refreshDevices() {
        val label = PrefsUtil.getDeviceName(requireContext())
        view?.findViewById<TextView>(R.id.tvDevicesValue)?.text =
            if (label != null) "this device: $label" else "see what's linked to this key"
    }

    override fun onStart() {
        super.onStart()
        // always open fully
        val dialog = dialog as? BottomSheetDialog
        // The dialog and its behavior only exist once onStart runs. skipCollapsed makes a downward
        // drag hide the sheet instead of stopping it at the peek height.
        dialog?.behavior?.let {
            it.state = BottomSheetBehavior.STATE_EXPANDED
            it.skipCollapsed = true
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        view.findViewById<TextView>(R.id.tvAccountTitle)
            .setFontVariationSettings("'wght' 700, 'ROND' 100")
        // Any value of zero or below shows "support id -"; for example, 0 prints the dash, and 42
        // prints "support id #42".
        val supportId = PrefsUtil.getAccountId(requireContext())
        view.findViewById<TextView>(R.id.tvSheetSupportId).text =
            if (supportId > 0) "support id #$supportId" else "support id -"

        view.findViewById<Button>(R.id.btnBuy).setOnClickListener { pickPlan() }
        view.findViewById<Button>(R.id.btnCancelRenewal).setOnClickListener { confirmCancel() }
        view.findViewById<Button>(R.id.btnRefund).setOnClickListener { confirmRefund() }

        // Revealing takes two steps, this warning dialog and then the device-credential gate, and
        // only then is the phrase read and shown.
        view.findViewById<View>(R.id.rowPhrase).setOnClickListener {
            androidx.appcompat.app.AlertDialog.Builder(requireContext())
                .setTitle("Reveal account phrase?")
                .setMessage("Anyone who sees it can use - and take over - this account.")
                .setPositiveButton("REVEAL") { _, _ ->
                    confirmDeviceCredential { revealPhrase() }
                }
                .setNegativeButton("Cancel", null)
                .show()
        }
        // onResume runs again when this activity returns, which refreshes the device label.
        view.findViewById<View>(R.id.rowDevices).setOnClickListener {
            startActivity(Intent(requireContext(), DevicesActivity::class.java))
        }
        view.findViewById<Button>(R.id.btnLogout).setOnClickListener { logout() }
        view.findViewById<Button>(R.id.btnBurn).setOnClickListener { confirmBurn() }
    }

    override fun onResume() {
        super.onResume()
        // Status is reloaded on every resume, so the amounts shown are re-read after the user
        // comes back from elsewhere.
        refreshDevices()
        refreshStatus()
    }

    /**
     * The billing status on screen. It is null while a refresh runs, after an error and after a
     * parse failure. Cancel and refund act only on a non-null value and compare it by identity
     * before sending anything.
     */
    private var status: BillingStatus? = null
    /**
     * Bumped once per refresh. Example: refresh A takes gen 1 and refresh B takes gen 2; if A's
     * response arrives last, 1 != 2 and it is dropped, so the older numbers never overwrite the
     * newer ones.
     */
    private var statusGen = 0

    private fun refreshStatus() {
        // The application context is what the IO calls capture, so they do not hold on to the
        // fragment's context.
        val ctx = requireContext().applicationContext
        val gen = ++statusGen
        // Nulling status here makes a cancel or refund tap during the refresh return early.
        status = null
        // clear the old numbers so nothing acts on them while the refresh runs
        view?.let { v ->
            v.findViewById<TextView>(R.id.tvPaidUntil).text = "checking..."
            v.findViewById<Button>(R.id.btnCancelRenewal).isGone = true
            v.findViewById<Button>(R.id.btnRefund).isGone = true
        }
        // Tied to the view lifecycle, so the coroutine is cancelled if the view is destroyed while
        // the network call is still running.
        viewLifecycleOwner.lifecycleScope.launch {
            // With no stored key the coroutine ends here, and the screen keeps "checking..." with
            // cancel and refund hidden.
            val phrase = withContext(Dispatchers.IO) { PrefsUtil.getApiKey(ctx) } ?: return@launch
            when (val r = withContext(Dispatchers.IO) { ApiClient.billingStatus(phrase) }) {
                is ApiClient.Result.Success -> {
                    // A parse exception becomes null, which shows "Could not read the account" and
                    // leaves status null, so no money action can use it.
                    val s = runCatching { BillingStatus.parse(r.data) }.getOrNull()
                    // Checked only after both IO hops and the parse, just before any state is
                    // touched, because a newer refresh may have started in the meantime.
                    if (gen != statusGen) return@launch
                    val v = view ?: return@launch
                    status = s
                    v.findViewById<TextView>(R.id.tvPaidUntil).text =
                        s?.paidLine() ?: "Could not read the account"
                    v.findViewById<TextView>(R.id.tvPlan).text = s?.planLine() ?: ""
                    // only a live auto-renewing subscription has anything to cancel
                    v.findViewById<Button>(R.id.btnCancelRenewal).isGone =
                        s == null || !s.subscribed || !s.renews
                    // A null label hides the refund button; a non-null label becomes its text.
                    val refundLabel = s?.refundLabel()
                    v.findViewById<Button>(R.id.btnRefund).apply {
                        isGone = refundLabel == null
                        if (refundLabel != null) text = refundLabel
                    }
                }
                is ApiClient.Result.Error -> {
                    // The same generation rule applies to errors, so a late failure cannot blank
                    // out a newer success.
                    if (gen != statusGen) return@launch
                    val v = view ?: return@launch
                    status = null
                    v.findViewById<TextView>(R.id.tvPaidUntil).text = "Payments unavailable"
                    v.findViewById<TextView>(R.id.tvPlan).text = r.message
                    v.findViewById<Button>(R.id.btnCancelRenewal).isGone = true
                    v.findViewById<Button>(R.id.btnRefund).isGone = true
                }
            }
        }
    }

    /**
     * Shared by checkout and act. It is set before their coroutine starts and cleared in its
     * finally, so a second tap while one runs returns at the top.
     */
    private var busy = false

    /**
     * The chosen plan string is handed straight to checkout.
     */
    private fun pickPlan() = BuyTime.pickPlan(requireContext()) { checkout(it) }

    private fun checkout(plan: String) {
        if (busy) return
        busy = true
        setMoneyButtons(false)
        val ctx = requireContext()
        viewLifecycleOwner.lifecycleScope.launch {
            try {
                // Any non-null string BuyTime.open returns is shown as a toast.
                BuyTime.open(ctx, plan)?.let { toast(it) }
            } finally {
                busy = false
                setMoneyButtons(true)
            }
        }
    }

    private fun confirmCancel() {
        if (busy) return
        // s is captured here so the dialog's button can later check that status is still this same
        // object.
        val s = status ?: return // only ever acts on what is actually on screen
        // With no periodEnd the message reads "until the end of the period."
        val day = s.periodEnd?.let { BillingStatus.day(it) } ?: "the end of the period"
        androidx.appcompat.app.AlertDialog.Builder(requireContext())
            .setTitle("Cancel renewal?")
            .setMessage(
                "Your subscription stops renewing. You keep the time you have paid for, until " +
                    "$day. Nothing is charged again."
            )
            .setPositiveButton("CANCEL RENEWAL") { _, _ ->
                // ignore the tap if the numbers it was confirmed with have been replaced since
                if (isAdded && status === s) act("cancel")
            }
            .setNegativeButton("Keep it", null)
            .show()
    }

    private fun confirmRefund() {
        if (busy) return
        // A refund needs both a refund amount in status and a currency that money() can format. If
        // either is missing the tap does nothing.
        val s = status ?: return
        // the amount comes from the server's billing status
        val cents = s.refundPence ?: return
        val shown = BillingStatus.money(cents, s.refundCurrency) ?: return
        // The wording follows refundFull, so it matches the kind of refund the server reported.
        val full = if (s.refundFull)
            "your last payment in full" else "the unused part of your last payment"
        androidx.appcompat.app.AlertDialog.Builder(requireContext())
            .setTitle("Refund $shown?")
            .setMessage(
                "You get $shown back to your card ($full). The time that payment bought comes " +
                    "off this key, and any subscription ends now. It can take a few days to show " +
                    "on your card."
            )
            .setPositiveButton("REFUND $shown") { _, _ ->
                if (isAdded && status === s) act("refund", shown) // same stale-tap rule as cancel
            }
            .setNegativeButton("Cancel", null)
            .show()
    }

    // every money button together, so no second request goes out while one is running
    private fun setMoneyButtons(on: Boolean) {
        // Returns early when the view is gone, since a coroutine's finally block can run after the
        // view is destroyed.
        val v = view ?: return
        listOf(R.id.btnBuy, R.id.btnCancelRenewal, R.id.btnRefund)
            .forEach { v.findViewById<Button>(it).isEnabled = on }
    }

    // after a refund, the amount the server reports wins over the one it was confirmed with
    private fun act(what: String, confirmedAmount: String? = null) {
        // Checked again here because a confirmation dialog can be accepted after another money
        // action has started.
        if (busy) return
        busy = true
        setMoneyButtons(false)
        // The application context keeps the IO work off the fragment's context.
        val ctx = requireContext().applicationContext
        viewLifecycleOwner.lifecycleScope.launch {
            try {
                // A missing key ends the coroutine. finally still clears busy and re-enables the
                // buttons, but no refresh follows.
                val phrase = withContext(Dispatchers.IO) {
                    PrefsUtil.getApiKey(ctx)
                } ?: return@launch

                // Any value of what other than "refund" sends a cancel.
                val result = withContext(Dispatchers.IO) {
                    if (what == "refund") ApiClient.billingRefund(phrase)
                    else ApiClient.billingCancel(phrase)
                }
                when (result) {
                    is ApiClient.Result.Success -> toast(
                        if (what == "refund") {
                            // A positive "refunded" in the response wins, formatted with its
                            // "currency" (default "gbp"). Example:
                            // {"refunded":499,"currency":"eur"} shows money(499, "eur"). A zero
                            // value, a missing key or unparseable JSON falls back to
                            // confirmedAmount, and with neither the toast has no amount.
                            val actual = runCatching { org.json.JSONObject(result.data) }.getOrNull()
                                ?.let { o ->
                                    if (o.has("refunded") && o.optInt("refunded") > 0)
                                        BillingStatus.money(
                                            o.optInt("refunded"), o.optString("currency", "gbp")
                                        )
                                    else null
                                }
                            val shown = actual ?: confirmedAmount
                            if (shown != null) "Refunded $shown. It can take a few days to show on your card."
                            else "Refunded. It can take a few days to show on your card."
                        } else "Renewal cancelled. Your time keeps running."
                    )
                    is ApiClient.Result.Error -> toast(
                        when (result.reason) {
                            "nothing_to_refund" -> "Nothing to refund on this key."
                            "no_subscription" -> "No subscription to cancel."
                            else -> "!! ${result.message}"
                        }
                    )
                }
                // Runs inside the try, after both success and error. Its reset hides cancel and
                // refund until fresh status arrives; finally then re-enables the buttons, and
                // visibility is decided separately.
                refreshStatus() // the numbers change under every action
            } finally {
                busy = false
                setMoneyButtons(true)
            }
        }
    }

    private fun toast(msg: String) {
        // After detach context is null and the message is dropped.
        context?.let { Toast.makeText(it, msg, Toast.LENGTH_LONG).show() }
    }

    // gate the action on a live auth when the device has biometrics or a screen lock set up;
    // without either it goes straight through
    private fun confirmDeviceCredential(
        title: String = "Unlock to reveal your access key",
        onOk: () -> Unit
    ) {
        val act = requireActivity()
        // Either a weak biometric or the device PIN, pattern or password can pass the gate.
        val auth = BiometricManager.Authenticators.BIOMETRIC_WEAK or
            BiometricManager.Authenticators.DEVICE_CREDENTIAL
        // Any result other than BIOMETRIC_SUCCESS, for example no hardware or nothing enrolled,
        // runs onOk at once without a prompt.
        if (BiometricManager.from(act).canAuthenticate(auth) !=
            BiometricManager.BIOMETRIC_SUCCESS
        ) {
            onOk()
            return
        }
        // Only success is handled, so an error or a cancel at the prompt never runs onOk.
        val prompt = BiometricPrompt(
            this,
            ContextCompat.getMainExecutor(act),
            object : BiometricPrompt.AuthenticationCallback() {
                override fun onAuthenticationSucceeded(r: BiometricPrompt.AuthenticationResult) {
                    // The action is skipped if the sheet was removed or its state already saved
                    // while the prompt was up.
                    if (isAdded && !isStateSaved) onOk()
                }
            }
        )
        prompt.authenticate(
            BiometricPrompt.PromptInfo.Builder()
                .setTitle(title)
                .setAllowedAuthenticators(auth)
                .build()
        )
    }

    private fun revealPhrase() {
        // The activity is captured first because its window holds the secure flag and it hosts the
        // dialogs.
        val act = requireActivity()
        viewLifecycleOwner.lifecycleScope.launch {
            val phrase = withContext(Dispatchers.IO) {
                PrefsUtil.getApiKey(act)
            } ?: return@launch
            // the sheet may have gone away during the IO hop
            if (!isAdded || view == null) return@launch
            // block screenshots + recents preview while the secret is on screen
            act.window.addFlags(WindowManager.LayoutParams.FLAG_SECURE)
            // Tells the dismiss listener not to clear the secure flag. The neutral button
            // dismisses this dialog as the QR one opens, and the QR dialog clears the flag when it
            // closes.
            var openingQr = false
            val dlg = androidx.appcompat.app.AlertDialog.Builder(act)
                .setTitle("Account phrase")
                .setMessage(phrase)
                .setNeutralButton("LINK DEVICE (QR)") { _, _ ->
                    // the QR dialog clears the secure flag itself when it closes
                    openingQr = true
                    showLinkQr(act, phrase)
                }
                .setPositiveButton("OK", null)
                .setOnDismissListener {
                    // Closing with OK or back clears the flag; moving on to the QR dialog leaves
                    // it set.
                    if (!openingQr) act.window.clearFlags(WindowManager.LayoutParams.FLAG_SECURE)
                }
                .create()
            // keep the dialog window itself out of screenshots too
            dlg.window?.setFlags(
                WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE
            )
            // The dialog belongs to the activity, not the sheet, so it can stay up after the sheet
            // closes.
            dlg.show()
        }
    }

    private fun showLinkQr(act: androidx.fragment.app.FragmentActivity, phrase: String) {
        // Sizes are in dp converted to pixels. At density 2.0, pad is 40 px and the QR is 480 x
        // 480 px.
        val density = act.resources.displayMetrics.density
        val pad = (20 * density).toInt()
        val qrImage = ImageView(act).apply {
            setImageBitmap(QrUtil.encodePhrase(phrase))
            layoutParams = LinearLayout.LayoutParams(
                (240 * density).toInt(), (240 * density).toInt()
            )
            // The bottom padding is half the top, which brings the caption nearer the code.
            setPadding(0, pad, 0, pad / 2)
        }
        val caption = TextView(act).apply {
            text = "on the new device, tap the QR icon\nin the account-phrase field\n\n" +
                "anyone who scans this owns the account"
            gravity = Gravity.CENTER
            textSize = 12f
            setTextColor(act.getColor(R.color.text_secondary))
        }
        val box = LinearLayout(act).apply {
            orientation = LinearLayout.VERTICAL
            gravity = Gravity.CENTER
            setPadding(pad, pad, pad, pad)
            addView(qrImage)
            addView(caption)
        }
        // Set again here so the flag is on even if this dialog is opened without coming through
        // the phrase dialog.
        act.window.addFlags(WindowManager.LayoutParams.FLAG_SECURE)
        val dlg = androidx.appcompat.app.AlertDialog.Builder(act)
            .setTitle("Link a device")
            .setView(box)
            .setPositiveButton("DONE", null)
            .setOnDismissListener {
                // Clearing here covers both ways in, since the phrase dialog leaves the flag set
                // when it hands over.
                act.window.clearFlags(WindowManager.LayoutParams.FLAG_SECURE)
            }
            .create()
        dlg.window?.setFlags(
            WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE
        )
        dlg.show()
    }

    private fun logout() {
        // The application and its context are captured before dismissing, because requireActivity
        // fails once the sheet is detached.
        val app = requireActivity().application as GarteTixApp
        val ctx = app.applicationContext
        dismissAllowingStateLoss()
        // The callback receives a message string, which is shown prefixed with "!!".
        app.signOut(false) { msg ->
            // the sheet is gone by now, so toast on the app context
            Toast
                .makeText(ctx, "!! $msg", Toast.LENGTH_LONG)
                .show()
        }
    }

    /**
     * Burning also takes two steps: this dialog, then the device-credential gate with its own
     * title.
     */
    private fun confirmBurn() {
        androidx.appcompat.app.AlertDialog.Builder(requireContext())
            .setTitle("Burn this account?")
            .setMessage(
                "Every device is cut off. Your key, phrase, activity log and stats on this " +
                    "phone are wiped. You get a new identity with a new phrase and a new " +
                    "support id.\n\n" +
                    "Your remaining days move to the new key. The subscription is cancelled " +
                    "and every payment link is removed. To keep paying, buy time again with " +
                    "the new key.\n\nThere is no undo."
            )
            .setPositiveButton("BURN") { _, _ ->
                confirmDeviceCredential("Unlock to burn this account") { burn() }
            }
            .setNegativeButton("Cancel", null)
            .show()
    }

    private fun burn() {
        // The activity is captured before the dismiss; it hosts the spinner and any dialog shown
        // after the burn.
        val act = requireActivity()
        val app = act.application as GarteTixApp
        val ctx = app.applicationContext
        dismissAllowingStateLoss()
        // Not cancelable, so the user cannot dismiss it while the burn runs.
        val spinner = android.app.ProgressDialog(act).apply {
            setMessage("burning..."); setCancelable(false); show()
        }
        // The application scope keeps the burn running after this sheet and its view are gone.
        app.appScope.launch {
            val outcome = BurnFlow.burn(ctx, app.wireGuardManager)
            // Wrapped because the activity may have gone away during the burn, and dismissing then
            // could throw.
            runCatching { spinner.dismiss() }
            // after the dismiss, the procedure depends on how far it got
            when (outcome) {
                is BurnFlow.Outcome.Burned -> signedOut(ctx)
                // the server side is done; show the new phrase, then clean up this phone
                is BurnFlow.Outcome.BurnedUnsaved -> {
                    // Showing the phrase needs a live activity; if it is finishing or destroyed
                    // the coroutine stops here.
                    if (act.isFinishing || act.isDestroyed) return@launch
                    // The callback returns ok. The key screen opens only when both steps succeed,
                    // and because && short-circuits, releaseRecord is skipped if cleanup returns
                    // false.
                    BurnFlow.showNewPhrase(act, outcome.phrase, true) {
                        // false when the cleanup or releasing the burn record failed
                        val ok = BurnFlow.cleanup(ctx, app.wireGuardManager) &&
                            BurnFlow.releaseRecord(ctx)
                        if (ok) signedOut(ctx, phrase = outcome.phrase)
                        ok
                    }
                }
                is BurnFlow.Outcome.Failed -> {
                    // With no activity left to host a dialog, the failure goes to a toast on the
                    // app context.
                    if (act.isFinishing || act.isDestroyed) {
                        Toast.makeText(ctx, "Burn failed: ${outcome.message}", Toast.LENGTH_LONG)
                            .show()
                        return@launch
                    }
                    // recordStuck is checked before maybeBurned, so if both are true the storage
                    // message is shown.
                    val note = when {
                        outcome.recordStuck ->
                            "Nothing was burned - but this phone's storage would not remove " +
                                "its burn record, which keeps the key screen locked until " +
                                "storage recovers."
                        outcome.maybeBurned ->
                            "GarteTix gave no answer, so the burn may or may not have " +
                                "gone through. The app will find out next time it starts and " +
                                "show you the new phrase if it did."
                        else ->
                            "Your keys stay live on the servers until you log in somewhere " +
                                "and burn again - this only clears the phone."
                    }
                    androidx.appcompat.app.AlertDialog.Builder(act)
                        .setTitle("Could not burn")
                        .setMessage(
                            "${outcome.message}\n\nWipe this phone anyway? $note"
                        )
                        .setPositiveButton("WIPE PHONE") { _, _ ->
                            app.appScope.launch {
                                // bring the tunnel down before wiping anything
                                val downOk = app.wireGuardManager.disconnect()
                                if (!downOk) {
                                    Toast.makeText(
                                        ctx, "!! could not bring the tunnel down - try again",
                                        Toast.LENGTH_LONG
                                    ).show()
                                    return@launch
                                }
                                // An exception from the wipe counts as a failure, the same as a
                                // false result.
                                val wiped = withContext(Dispatchers.IO) {
                                    runCatching { PrefsUtil.wipeEverything(ctx) }
                                        .getOrDefault(false)
                                }
                                // A widget update failure is ignored so it cannot block the
                                // sign-out.
                                runCatching { StreamWidgetProvider.updateAll(ctx) }
                                if (wiped) {
                                    // The key screen opens only after a successful wipe.
                                    signedOut(ctx)
                                } else {
                                    // don't restart over a store that was not wiped
                                    Toast.makeText(
                                        ctx, "!! could not wipe this phone - try again",
                                        Toast.LENGTH_LONG
                                    ).show()
                                }
                            }
                        }
                        .setNegativeButton("Cancel", null)
                        .show()
                }
            }
        }
    }

    private fun signedOut(ctx: Context, phrase: String? = null) {
        // NEW_TASK is needed because ctx can be the application context. CLEAR_TASK removes the
        // existing activities, so back cannot return to the old account.
        val intent = Intent(ctx, KeyEntryActivity::class.java)
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)
        // hand the unsaved burn phrase to the key screen
        if (phrase != null) intent.putExtra("prefill_phrase", phrase)
        // Called for every completed path: burn done, unsaved phrase cleaned up, or phone wiped.
        ctx.startActivity(intent)
    }

    companion object { const val TAG = "account" }
}
