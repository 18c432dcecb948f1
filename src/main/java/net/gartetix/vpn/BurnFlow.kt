package net.gartetix.vpn

import android.app.Activity
import android.content.Context
import android.content.DialogInterface
import android.view.Gravity
import android.view.WindowManager
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * The burn-account protocol.
 *
 * The new phrase is persisted (pending_burn) BEFORE the burn call, so a burn
 * whose response was lost can still be resolved from the record later. Every
 * caller settles an unresolved record before anything else happens.
 */
object BurnFlow {

    /** Delays before each account-status probe after an inconclusive burn call. */
    val RETRY_DELAYS_MS = longArrayOf(2_000, 4_000, 8_000)

    /** How long a record must have been sitting before a DEAD probe may abandon it. */
    const val SETTLE_GRACE_MS = 60_000L

    const val STAGE_DONE = "done"

    const val STAGE_REQUESTED = "requested"


    sealed class Outcome {
        /** The account is burned. */
        object Burned : Outcome()

        /**
         * The relay burned the account, but this phone could not store the
         * finished record: showing the phrase is the only way the owner gets it.
         */
        data class BurnedUnsaved(val phrase: String) : Outcome()

        /**
         * The burn did not complete, as far as this phone can tell.
         * [maybeBurned]: the server may have committed it anyway.
         * [recordStuck]: the burn record could not be removed from this phone.
         */
        data class Failed(
            val message: String,
            val maybeBurned: Boolean,
            val recordStuck: Boolean = false,
        ) : Outcome()
    }

    /** A persisted burn intent. */
    data class Pending(val phrase: String, val stage: String, val requestedAt: Long)

    /** One probe of an account status, reduced to what a decision needs. */
    enum class Probe { ALIVE, DEAD, UNKNOWN }

    /**
     * Any success counts as ALIVE. Only a 401 counts as DEAD, and every other error is UNKNOWN, so
     * an outage never abandons a record.
     */
    fun probeOf(r: ApiClient.Result<String>): Probe = when (r) {
        is ApiClient.Result.Success -> Probe.ALIVE
        is ApiClient.Result.Error -> if (r.code == 401) Probe.DEAD else Probe.UNKNOWN
    }

    /**
     * A status code the server REJECTED rather than failed to answer: every 4xx
     * except 408 (request timeout) and 429 (rate limit), which stay retryable.
     */
    fun definitive(code: Int): Boolean = code in 400..499 && code != 408 && code != 429

    /** The settle verdict for a pending record. */
    enum class Resolution { COMPLETE, ABANDON, KEEP, STUCK }

    /**
     * ALIVE means the new phrase already works, so the burn committed. DEAD abandons only after
     * the grace period: at 30_000 ms it is KEEP, at 60_000 ms it is ABANDON. UNKNOWN is always
     * KEEP.
     */
    fun resolve(newPhraseProbe: Probe, requestedAgoMs: Long): Resolution = when (newPhraseProbe) {
        // The commit is proven: only the local confirmation was lost.
        Probe.ALIVE -> Resolution.COMPLETE
        // Dead: abandon only once the grace period has passed.
        Probe.DEAD -> if (requestedAgoMs >= SETTLE_GRACE_MS) Resolution.ABANDON else Resolution.KEEP
        Probe.UNKNOWN -> Resolution.KEEP
    }

    // ---- record plumbing (IO-dispatched; every prefs call is synchronous disk)

    /**
     * Delete the pending record, retrying briefly. Returns whether the record
     * is GONE; a storage failure returns false.
     */
    suspend fun releaseRecord(ctx: Context): Boolean = withContext(Dispatchers.IO) {
        repeat(3) {
            // An exception counts as a failed delete. Three tries with 200 ms between them, so at
            // most 400 ms of waiting.
            if (runCatching { PrefsUtil.clearPendingBurn(ctx) }.getOrDefault(false)) return@withContext true
            if (it < 2) delay(200)
        }
        false
    }

    /**
     * Run one burn. Any pending record is settled first; a new burn only
     * starts once nothing is pending.
     */
    suspend fun burn(ctx: Context, manager: WireGuardManager): Outcome = withContext(Dispatchers.IO) {
        // Resume whatever the record says.
        val pending = PrefsUtil.getPendingBurn(ctx)
        if (pending != null) {
            // A DONE record means the burn already finished, so it is reported as Burned without
            // probing the relay.
            if (pending.stage == STAGE_DONE) return@withContext Outcome.Burned
            when (settle(ctx, manager, pending)) {
                // Committed. A record that settle could not move to DONE was not saved, so the phrase is handed back.
                Resolution.COMPLETE -> return@withContext if (PrefsUtil.getPendingBurn(ctx)?.stage == STAGE_DONE)
                    Outcome.Burned else Outcome.BurnedUnsaved(pending.phrase)
                // The earlier burn may have committed server-side.
                Resolution.KEEP -> return@withContext Outcome.Failed(
                    "An earlier burn is still unresolved", maybeBurned = true)
                // Resolved DEAD and this phone could not drop the record.
                Resolution.STUCK -> return@withContext Outcome.Failed(
                    "An old burn record could not be removed", maybeBurned = false, recordStuck = true)
                // The record is already gone. Proceed.
                Resolution.ABANDON -> Unit
            }
        }

        val account = PrefsUtil.getApiKey(ctx)
        val pub = PrefsUtil.getPublicKey(ctx)
        if (account == null || pub == null) {
            return@withContext Outcome.Failed("Not signed in", maybeBurned = false)
        }

        // The record must exist before the request: without it, a request that
        // commits but whose response is lost has nothing to resume from.
        val phrase = PhraseGen.generate(ctx)
        // A thrown exception counts the same as a false return: the record is treated as not saved
        // and no request is sent.
        val saved = runCatching { PrefsUtil.setPendingBurn(ctx, phrase, STAGE_REQUESTED) }.getOrDefault(false)
        if (!saved) {
            // Nothing was sent; drop whatever part of the record may have been written.
            var gone = false
            for (attempt in 1..3) {
                gone = runCatching { PrefsUtil.clearPendingBurn(ctx) }.getOrDefault(false)
                if (gone) break
                if (attempt < 3) delay(200)
            }
            return@withContext Outcome.Failed(
                if (gone) "This phone could not save the new phrase - nothing was burned"
                else "This phone's storage is failing - nothing was burned, but a stale burn record may remain until it recovers",
                maybeBurned = false,
                recordStuck = !gone,
            )
        }

        when (val result = ApiClient.burn(account, pub, phrase)) {
            is ApiClient.Result.Success -> {
                // The requested phrase is what finishes, never whatever the
                // response claims; a mismatch is only logged.
                val echoed = runCatching { JSONObject(result.data).getString("account") }.getOrNull()
                // A missing or unparsable echo gives null and is not logged. Only a differing
                // phrase is logged.
                if (echoed != null && echoed != phrase) {
                    PrefsUtil.appendLog(ctx, "!! burn: server echoed a different phrase - ignored, the requested one is kept")
                }
                val finished = finish(ctx, manager, phrase)
                return@withContext if (finished) Outcome.Burned else Outcome.BurnedUnsaved(phrase)
            }
            is ApiClient.Result.Error -> {
                // A definitive refusal: nothing was burned, release the record.
                if (definitive(result.code)) {
                    // The refusal means nothing burned. The record is still reported stuck if it
                    // cannot be deleted.
                    val released = releaseRecord(ctx)
                    return@withContext Outcome.Failed(
                        result.message, maybeBurned = false, recordStuck = !released)
                }
                // No usable answer: the burn may have committed. An ALIVE new
                // phrase proves it did.
                val newPhraseAlive = RETRY_DELAYS_MS.any { d ->
                    delay(d)
                    // any() stops at the first ALIVE probe. The worst case waits 2_000 + 4_000 +
                    // 8_000 = 14_000 ms before giving up.
                    probeOf(ApiClient.accountStatus(phrase)) == Probe.ALIVE
                }
                // No probe proved the commit, so the REQUESTED record stays on disk for a later
                // settle to resolve.
                if (!newPhraseAlive) {
                    return@withContext Outcome.Failed(result.message, maybeBurned = true)
                }
            }
        }
        // Burn confirmed by the probe.
        val finished = finish(ctx, manager, phrase)
        if (finished) Outcome.Burned else Outcome.BurnedUnsaved(phrase)
    }

    /** Resolve a persisted burn from a relay probe of its phrase. */
    suspend fun settle(ctx: Context, manager: WireGuardManager, p: Pending): Resolution = withContext(Dispatchers.IO) {
        val verdict = resolve(
            probeOf(ApiClient.accountStatus(p.phrase)),
            System.currentTimeMillis() - p.requestedAt,
        )
        when (verdict) {
            Resolution.COMPLETE -> {
                finish(ctx, manager, p.phrase)
                verdict
            }
            // An abandon counts only once the record is really gone. A failed delete turns it into
            // STUCK, so no new burn starts over it.
            Resolution.ABANDON -> if (releaseRecord(ctx)) verdict else Resolution.STUCK
            Resolution.KEEP, Resolution.STUCK -> verdict
        }
    }

    /**
     * Write the DONE record first, so it outlives the process even if local
     * cleanup dies midway, then clean up. Returns false only when the DONE
     * record could not be written.
     */
    internal suspend fun finish(ctx: Context, manager: WireGuardManager, phrase: String): Boolean {
        // Keep the original request time on the DONE record. Fall back to now only when no record
        // can be read.
        val requestedAt = PrefsUtil.getPendingBurn(ctx)?.requestedAt ?: System.currentTimeMillis()
        // Up to three writes, 300 ms apart; any() stops at the first write that succeeds.
        val saved = (1..3).any { attempt ->
            runCatching { PrefsUtil.setPendingBurn(ctx, phrase, STAGE_DONE, requestedAt) }.getOrDefault(false)
                .also { if (!it && attempt < 3) delay(300) }
        }
        if (!saved) return false
        cleanup(ctx, manager)
        return true
    }

    /**
     * Kill the tunnel and wipe credentials inside one identity transition of
     * [manager]. Returns whether the wipe succeeded.
     */
    suspend fun cleanup(ctx: Context, manager: WireGuardManager): Boolean =
        manager.identityTransition(true) {
            // Three disconnect attempts, 500 ms apart. The wipe runs even if every attempt fails.
            for (attempt in 1..3) {
                if (runCatching { manager.disconnect() }.getOrDefault(false)) break
                if (attempt < 3) delay(500)
            }
            val wiped = withContext(Dispatchers.IO) {
                runCatching { PrefsUtil.wipeEverything(ctx) }.getOrDefault(false)
            }
            // A widget refresh failure is swallowed and does not change the result.
            runCatching { StreamWidgetProvider.updateAll(ctx) }
            wiped
        } ?: false

    /** What one resume pass found. */
    enum class Recovery {
        /** Nothing pending, or the record was abandoned. */
        NONE,

        /** The relay could not confirm the pending burn: the record is kept. */
        BLOCKED_REMOTE,

        /** This phone could not remove its own record. */
        BLOCKED_STORAGE,

        /** Resume is over; the phrase is on screen if the activity is still alive. */
        SHOWING,
    }

    /**
     * The app-open anchor: resolve whatever the record says, then show the
     * phrase. The record is released only when the owner acknowledges it and
     * the wipe succeeded; [onReleased] then gets the phrase.
     */
    suspend fun resumeAt(
        activity: Activity,
        manager: WireGuardManager,
        onReleased: (String) -> Unit = {},
    ): Recovery {
        val ctx = activity.applicationContext
        val pending = withContext(Dispatchers.IO) { PrefsUtil.getPendingBurn(ctx) } ?: return Recovery.NONE
        // Any stage other than REQUESTED is treated as finished and goes straight to cleanup and
        // the reveal.
        if (pending.stage != STAGE_REQUESTED) {
            // The burn already finished: redo the local cleanup before showing it.
            withContext(Dispatchers.IO) { cleanup(ctx, manager) }
        } else when (settle(ctx, manager, pending)) {
            Resolution.COMPLETE -> Unit
            Resolution.KEEP -> return Recovery.BLOCKED_REMOTE
            Resolution.STUCK -> return Recovery.BLOCKED_STORAGE
            // Nothing burned, nothing pending.
            Resolution.ABANDON -> return Recovery.NONE
        }
        if (!activity.isFinishing && !activity.isDestroyed) {
            showNewPhrase(activity, pending.phrase) {
                // The && skips releaseRecord when the wipe fails, so the record survives for the
                // next attempt.
                val ok = cleanup(ctx, manager) && releaseRecord(ctx)
                // onReleased runs only while the activity is still alive, even though the record
                // is already released.
                if (ok && !activity.isFinishing && !activity.isDestroyed) {
                    onReleased(pending.phrase)
                }
                ok
            }
            return Recovery.SHOWING
        }
        // The activity is gone and nothing was shown. The record stays, so the next resume shows
        // the phrase again.
        return Recovery.SHOWING
    }

    // ---- the phrase reveal

    /**
     * Reveal a freshly issued phrase and hand deletion of its record to [onAck].
     * The dialog cannot be cancelled; only a successful [onAck] dismisses it.
     */
    fun showNewPhrase(act: Activity, phrase: String, unsaved: Boolean = false, onAck: suspend () -> Boolean) {
        val dp = act.resources.displayMetrics.density
        // 20 dp in pixels, for example 40 px at density 2.0.
        val pad = (20 * dp).toInt()

        val phraseView = TextView(act).apply {
            text = phrase
            gravity = Gravity.CENTER
            textSize = 20f
            setTextColor(act.getColor(R.color.paper))
            setPadding(0, pad, 0, pad / 2)
        }
        val qr = ImageView(act).apply {
            setImageBitmap(QrUtil.encodePhrase(phrase))
            // A 200 dp square, for example 600 px at density 3.0.
            val size = (200 * dp).toInt()
            layoutParams = LinearLayout.LayoutParams(size, size)
        }
        val hint = TextView(act).apply {
            text = (if (unsaved)
                "this is your new account phrase.\nthis phone COULD NOT SAVE IT - it exists only on this screen.\nwrite it down now. the old one is dead."
            else
                "this is your new account phrase.\nit is shown ONCE - write it down now.\nthe old one is dead.") +
                "\n\nthe QR is for another device: scan it there to sign in without typing.\n" +
                "this phone fills the words in for you next."
            gravity = Gravity.CENTER
            textSize = 12f
            setTextColor(act.getColor(R.color.text_secondary))
            setPadding(0, pad / 2, 0, 0)
        }
        val box = LinearLayout(act).apply {
            orientation = LinearLayout.VERTICAL
            gravity = Gravity.CENTER
            setPadding(pad, pad, pad, pad)
            addView(phraseView); addView(qr); addView(hint)
        }
        // FLAG_SECURE on both the activity and the dialog window keeps the phrase and its QR out
        // of screenshots and non-secure displays.
        act.window.addFlags(WindowManager.LayoutParams.FLAG_SECURE)
        val dlg = AlertDialog.Builder(act)
            .setTitle("Burned. New identity:")
            .setView(box)
            .setCancelable(false)
            .setPositiveButton("I'VE SAVED IT", null)
            .create()
        dlg.window?.setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE)
        dlg.setOnShowListener {
            val posBtn = dlg.getButton(DialogInterface.BUTTON_POSITIVE)
            posBtn.setOnClickListener {
                // Disabling the button stops a second tap from starting a second onAck while one
                // is running.
                posBtn.isEnabled = false
                posBtn.text = "WIPING\u2026"
                (act.application as GarteTixApp).appScope.launch {
                    // A failed ack keeps the dialog up and the button usable again.
                    val acked = runCatching { onAck() }.getOrDefault(false)
                    // If the activity or the dialog is already gone, leave the UI alone.
                    if (act.isFinishing || act.isDestroyed || !dlg.isShowing) return@launch
                    if (acked) dlg.dismiss()
                    else {
                        hint.text = "!! could not wipe this phone - try again\n" +
                            (if (unsaved) "the phrase exists only on this screen." else "the phrase is kept until it works.")
                        posBtn.text = "I'VE SAVED IT"
                        posBtn.isEnabled = true
                    }
                }
            }
        }
        dlg.show()
    }
}
