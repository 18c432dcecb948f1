package net.gartetix.vpn

import android.animation.ObjectAnimator
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import com.wireguard.crypto.KeyPair
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class SplashActivity : AppCompatActivity() {

    private var buying = false            // re-entrancy guard for the Buy button

    lateinit var tvStatus: TextView
    lateinit var tvCursor: TextView
    lateinit var rowActions: LinearLayout
    lateinit var btnRetry: Button
    lateinit var btnBack: Button
    lateinit var tvDetail: TextView
    lateinit var btnBuy: Button

    // Pending auto-re-check job (inactive state only)
    private var recheckJob: Job? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_splash)

        tvStatus = findViewById(R.id.tvStatus)
        tvCursor = findViewById(R.id.tvCursor)
        rowActions = findViewById(R.id.rowActions)
        btnRetry = findViewById(R.id.btnRetry)
        btnBuy = findViewById(R.id.btnBuy)


        btnBuy.setOnClickListener {
            /** Buy flow finished (plan toast or cancel): unlock UI and re-arm. */
            fun done() {
                // done() runs from both the cancel callback and the plan coroutine, so every path
                // clears the guard.
                buying = false
                btnBuy.isEnabled = true
                btnRetry.isEnabled = true
                armRecheck()
            }

            // Re-entrancy guard: ignore taps while a purchase is in progress.
            if (buying) return@setOnClickListener
            buying = true
            btnBuy.isEnabled = false
            btnRetry.isEnabled = false
            // Stops a pending re-check from re-rendering the screen mid-purchase. retryNow also
            // returns early while buying is set.
            recheckJob?.cancel()
            BuyTime.pickPlan(
                this,
                { done() },
                { plan ->
                    lifecycleScope.launch {
                        try {
                            val err = BuyTime.open(this@SplashActivity, plan)
                            if (err != null) {
                                Toast.makeText(this@SplashActivity, err, android.widget.Toast.LENGTH_LONG).show()
                            }
                        } finally {
                            // finally unlocks the buttons and re-arms the re-check even if open
                            // throws or the coroutine is cancelled.
                            done()
                        }
                    }
                },
            )
        }
        btnBack = findViewById(R.id.btnBack)
        tvDetail = findViewById(R.id.tvDetail)

        // Inline retry: repeat the auth flow without leaving the splash.
        btnRetry.setOnClickListener { retryNow() }
        btnBack.setOnClickListener {
            // Back lands on the key-entry screen in edit mode.
            startActivity(Intent(this, KeyEntryActivity::class.java).apply {
                putExtra("edit_mode", true)
            })
            // finish() removes the splash, so Back from key entry does not return here.
            finish()
        }

        // Variable-font weight: heavy, fully rounded.
        findViewById<TextView>(R.id.tvBrandTitle)
            .fontVariationSettings = "'wght' 900, 'ROND' 100"

        // Cursor blink: 450ms half-period.
        ObjectAnimator.ofFloat(tvCursor, "alpha", 1f, 0f).apply {
            duration = 450
            repeatCount = ObjectAnimator.INFINITE
            repeatMode = ObjectAnimator.REVERSE
            start()
        }

        // Runs in lifecycleScope, so the flow is cancelled if the activity is destroyed.
        lifecycleScope.launch { initialise() }
    }

    /**
     * ROTATE_AFTER_MS = 20 × 60 × 60 × 1000 = 72,000,000 ms.
     */
    companion object {
        // Identities older than this (20h) are rotated when the tunnel is down.
        private const val ROTATE_AFTER_MS = 20L * 60 * 60 * 1000
    }

    /** While inactive, periodically re-attempt register so a bought
     *  subscription unlocks the app WITHOUT a manual Retry tap. */
    private fun armRecheck() {
        recheckJob?.cancel()
        // Only one re-check is pending at a time; the previous job is cancelled first.
        recheckJob = lifecycleScope.launch {
            delay(15_000)      // initialise() re-shows the inactive panel
            retryNow()         // (and re-arms) if still inactive
        }
    }

    /** Re-run the bootstrap flow (initialise) in-place: clear any error
     *  state and re-status so the screen transitions cleanly. */
    fun retryNow() {
        // A re-check skipped here is re-armed by done() once the purchase flow ends.
        if (buying) return            // user is mid-purchase; don't re-render
        recheckJob?.cancel()
        rowActions.visibility = View.GONE
        tvDetail.visibility = View.GONE
        tvCursor.visibility = View.VISIBLE
        lifecycleScope.launch { initialise() }
    }

    suspend fun initialise() {
        val apiKey = withContext(Dispatchers.IO) {
            PrefsUtil.getApiKey(this@SplashActivity)
        }
        if (apiKey == null) {
            // Without an API key nothing else runs; the user goes back to key entry.
            restart()
            return
        }

        setStatus("> authenticating…")

        // Keys rotate only while the tunnel is down and the stored identity
        // is missing or older than ROTATE_AFTER_MS. Otherwise registration
        // runs against the stored pubkey to re-pull the server list.
        val app = application as GarteTixApp
        val wg = app.wireGuardManager
        val isConnected = withContext(Dispatchers.IO) { wg.isConnected }
        val existingPublicKey =
            withContext(Dispatchers.IO) { PrefsUtil.getPublicKey(this@SplashActivity) }
        val rotatedAt =
            withContext(Dispatchers.IO) { PrefsUtil.getKeyRotatedAt(this@SplashActivity) }
        // With the 72,000,000 ms threshold, a key rotated 21h ago gives a difference of 75,600,000
        // ms and counts as stale.
        val identityStale = System.currentTimeMillis() - rotatedAt > ROTATE_AFTER_MS
        // Rotate only when the tunnel is down and the stored key is missing or stale. && binds
        // tighter than ||, so a connected tunnel never rotates, even with a stale or missing key.
        val forceRotate = !(isConnected || existingPublicKey != null && !identityStale)

        suspend fun register(newKeyPair: KeyPair?) {
            // When rotating, send the previous pubkey along as the old key.
            val oldPublicKey = if (newKeyPair != null) existingPublicKey else null

            // newKeyPair is null only on the fast path, which requires existingPublicKey != null,
            // so the !! holds there.
            val pub = newKeyPair?.publicKey?.toBase64() ?: existingPublicKey!!

            val result = withContext(Dispatchers.IO) {
                val r = ApiClient.register(apiKey, pub, oldPublicKey)
                // The outcome is recorded for every result, success or error, before the branch
                // below.
                PrefsUtil.noteRegisterOutcome(this@SplashActivity, r)
                r
            }
            when (result) {
                is ApiClient.Result.Success -> {
                    // This key is registered now; don't retire it.
                    if (PrefsUtil.retiringPub == pub) PrefsUtil.retiringPub = null
                    setStatus("> fetching node list…")
                    if (!parseAndStoreServers(result.data)) {
                        showRetry("Node list unreadable", "Try again in a moment.")
                        return
                    }
                    // Store the new identity only after registration and the
                    // server list parse succeeded.
                    if (newKeyPair != null) {
                        withContext(Dispatchers.IO) {
                            PrefsUtil.setKeyPair(
                                this@SplashActivity,
                                newKeyPair.privateKey.toBase64(),
                                newKeyPair.publicKey.toBase64(),
                            )
                            PrefsUtil.setKeyRotatedAt(
                                this@SplashActivity,
                                System.currentTimeMillis(),
                            )
                        }
                    }
                    goToMain()
                }
                is ApiClient.Result.Error -> when (result.code) {
                    401 -> {
                        // Inside identityTransition the tunnel is already down, so clearing needs
                        // no second transition. Outside it, changeIdentity reports whether the
                        // tunnel could be brought down.
                        val cleared = if (newKeyPair != null) {
                            // Already inside the identity transition: just wipe
                            // the identity.
                            withContext(Dispatchers.IO) {
                                PrefsUtil.clearIdentity(this@SplashActivity)
                            }
                            true
                        } else {
                            wg.changeIdentity {
                                PrefsUtil.clearIdentity(this@SplashActivity)
                            }
                        }
                        // The detail line reflects whether the tunnel came down.
                        val detail = if (cleared)
                            getString(R.string.splash_rejected_detail)
                        else
                            "Could not bring the tunnel down - try again."
                        showRetry(getString(R.string.splash_rejected), detail)
                    }
                    402 -> {
                        // Subscription inactive: the key stays; offer buy,
                        // re-check and other-key.
                        val supportId = result.message.substringAfter(" #", "")
                        showRetry(
                            getString(R.string.splash_inactive_title),
                            getString(R.string.splash_inactive_detail) +
                                if (supportId.isNotBlank())
                                    "\n\nSupport ID: $supportId (tap to copy)" else "",
                            tone = R.color.amber,
                            primary = getString(R.string.splash_check_again),
                            secondary = getString(R.string.splash_other_key),
                        )
                        // Must run after showRetry, which hides btnBuy on every render.
                        withContext(Dispatchers.Main) {
                            btnBuy.visibility = View.VISIBLE
                        }
                        if (supportId.isNotBlank()) {
                            // Replace the click cleared by showRetry with a
                            // clipboard copy.
                            withContext(Dispatchers.Main) {
                                // Must be set after showRetry, which clears the detail click
                                // handler.
                                tvDetail.setOnClickListener {
                                    val cm = getSystemService(
                                        android.content.Context.CLIPBOARD_SERVICE
                                    ) as android.content.ClipboardManager
                                    cm.setPrimaryClip(
                                        android.content.ClipData.newPlainText(
                                            "GarteTix support ID", supportId
                                        )
                                    )
                                    android.widget.Toast.makeText(
                                        this@SplashActivity,
                                        "$supportId copied",
                                        android.widget.Toast.LENGTH_SHORT,
                                    ).show()
                                }
                            }
                        }
                        // While inactive, re-check on a short timer so a
                        // purchase unlocks the app without a manual Retry.
                        armRecheck()
                    }
                    else -> {
                        // Other failures: fall back to the cached node list only
                        // when the subscription isn't marked inactive and a
                        // cached list and keypair exist.
                        val cacheUsable = withContext(Dispatchers.IO) {
                            // The cache is used only if all three hold. A missing server list or
                            // keypair sends the user to the retry panel.
                            !PrefsUtil.isSubscriptionInactive(this@SplashActivity) &&
                                PrefsUtil.getServerJson(this@SplashActivity) != null &&
                                PrefsUtil.hasKeyPair(this@SplashActivity)
                        }
                        if (cacheUsable) {
                            setStatus("> uplink unreachable - using cached config")
                            // Keeps the cached-config status on screen briefly before leaving.
                            delay(800)
                            goToMain()
                        } else {
                            showRetry(
                                getString(R.string.splash_unreachable),
                                getString(R.string.splash_unreachable_detail),
                            )
                        }
                    }
                }
            }
        }

        // Connected with no stored pubkey leaves forceRotate false, but this check still fails, so
        // that case also takes the rotate path.
        if (!forceRotate && existingPublicKey != null) {
            // Fast path: reuse the stored keys and register in-place to
            // re-pull the server list.
            register(null)
            return
        }
        // Rotate path: fresh keys, registered from inside the identity
        // transition.
        setStatus("> rotating identity…")
        val rotated = wg.identityTransition {
            register(KeyPair())
        }
        if (rotated == null) {
            // Couldn't bring the tunnel down, so register never ran; surface
            // a retry instead of the home screen.
            showRetry("Could not bring the tunnel down", "Try again in a moment.")
        }
    }

    private fun parseAndStoreServers(json: String): Boolean {
        val parsed = RegisterResponse.parse(json)
            ?: return false
        // Missing account ID or device name leaves the stored values unchanged.
        parsed.accountId?.let { PrefsUtil.setAccountId(this, it) }
        parsed.deviceName?.let { PrefsUtil.setDeviceName(this, it) }
        // The raw JSON is stored only after it parses, so an unreadable response never replaces
        // the cached list.
        PrefsUtil.setServerJson(this, json)
        return true
    }

    /**
     * Switches to Main so it can be called after IO work on any dispatcher.
     */
    private suspend fun setStatus(msg: String) = withContext(Dispatchers.Main) {
        // Intermediate status steps use the secondary text colour; only the
        // terminal error states (showRetry) use danger/amber.
        tvStatus.setTextColor(getColor(R.color.text_secondary))
        tvStatus.text = msg
    }

    private suspend fun showRetry(
        msg: String,
        detail: String? = null,
        tone: Int = R.color.danger,
        primary: String = getString(R.string.splash_retry),
        secondary: String = getString(R.string.splash_back),
    ) = withContext(Dispatchers.Main) {
        // Default tone is danger (red) for faults; paused states such as an
        // inactive subscription pass R.color.amber and their own labels.
        tvStatus.setTextColor(getColor(tone))
        tvStatus.text = msg
        // A null detail also hides the view, so old text never shows.
        tvDetail.text = detail ?: ""
        // Clear any copy handler left from a previous render.
        tvDetail.setOnClickListener(null)
        tvDetail.visibility = if (detail != null) View.VISIBLE else View.GONE
        btnRetry.text = primary
        btnBack.text = secondary
        tvCursor.visibility = View.GONE
        btnBuy.visibility = View.GONE
        // The action row is shown only once the terminal state has been rendered.
        rowActions.visibility = View.VISIBLE
    }

    private fun goToMain() {
        startActivity(Intent(this, MainActivity::class.java))
        // finish() removes the splash from the back stack once main is shown.
        finish()
    }

    private fun restart() {
        startActivity(Intent(this, KeyEntryActivity::class.java))
        finish()
    }
}
