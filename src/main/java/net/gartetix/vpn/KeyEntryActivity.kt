/*
 * Decides, at every launch, whether the account-phrase screen is shown, and guards sign-in while
 * it is. Without consent it hands straight over to WelcomeActivity, before any view is bound. With
 * consent it binds the form, disables btnLogin, and lets openAnchor run in a coroutine:
 * BurnFlow.resumeAt settles any pending burn first, and only its NONE result goes on to read the
 * stored key. btnLogin.isEnabled is the one gate. Only the NONE branch and the burn
 * acknowledgement callback turn it back on. login stores the phrase off the main thread and then
 * finishes to the splash, while generate and the QR scan only fill the field.
 */
package net.gartetix.vpn

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import com.journeyapps.barcodescanner.ScanContract
import com.journeyapps.barcodescanner.ScanOptions
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * The launcher: the account-phrase screen.
 *
 * Before consent it hands over to WelcomeActivity. Otherwise it first settles a pending burn
 * (BurnFlow.resumeAt), then goes on to SplashActivity when a key is stored, unless opened with
 * edit_mode. Signing in saves the normalized phrase and goes to SplashActivity.
 */
class KeyEntryActivity : AppCompatActivity() {

    /**
     * These fields are assigned in onCreate only after the consent check. On the WelcomeActivity
     * path they stay unset, and reading them there throws UninitializedPropertyAccessException.
     * AccountScreenTest reads btnLogin and etApiKey directly.
     */
    lateinit var etApiKey: EditText
    lateinit var btnLogin: Button
    lateinit var btnGenerate: Button
    lateinit var ivScan: ImageView
    lateinit var tvError: TextView
    lateinit var tvInfo: TextView
    lateinit var tvNewKey: TextView

    // Scans the phrase QR another device shows (LINK DEVICE); anything else is refused on tvError.
    private val phraseLauncher = registerForActivityResult(ScanContract()) { result ->
        val phrase = QrUtil.decodePhrase(result.contents)
        when {
            // A null contents with no phrase hits neither branch, so a cancelled scan stays silent.
            phrase != null -> {
                etApiKey.setText(phrase)
                // A successful scan clears an error left by an earlier refused scan or failed
                // sign-in.
                tvError.visibility = View.GONE
            }
            // The scan returned text that QrUtil does not accept, so the field keeps whatever it
            // held before.
            result.contents != null -> showError("!! not a GarteTix phrase code")
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Onboarding first: WelcomeActivity records consent and comes back here.
        if (!PrefsUtil.getConsentAccepted(this)) {
            // finish() and return come before setContentView, so nothing below runs and no view is
            // bound on this path.
            startActivity(Intent(this, WelcomeActivity::class.java))
            finish()
            return
        }
        setContentView(R.layout.activity_key_entry)

        etApiKey = findViewById(R.id.etApiKey)
        btnLogin = findViewById(R.id.btnLogin)
        btnGenerate = findViewById(R.id.btnGenerate)
        ivScan = findViewById(R.id.ivScan)
        tvError = findViewById(R.id.tvError)
        tvInfo = findViewById(R.id.tvInfo)
        tvNewKey = findViewById(R.id.tvNewKey)
        findViewById<TextView>(R.id.tvVersion).text = "v${BuildConfig.VERSION_NAME}"

        // Only on first creation: after a recreation the field restores what was typed.
        if (savedInstanceState == null) {
            // the unsaved phrase of a burn, handed over by the account sheet
            intent.getStringExtra("prefill_phrase")?.let { etApiKey.setText(it) }
        }

        btnLogin.setOnClickListener { login() }
        btnGenerate.setOnClickListener { generate() }
        ivScan.setOnClickListener { launchPhraseScanner() }

        // A pending burn record keeps sign-in locked until it is settled.
        btnLogin.isEnabled = false
        // Because this runs in lifecycleScope, it is cancelled if the activity is destroyed. In
        // that case the button stays disabled, since nothing else enables it.
        lifecycleScope.launch { openAnchor() }
    }

    private suspend fun openAnchor() {
        val app = application as GarteTixApp
        // resumeAt suspends while any pending burn is settled. The callback runs later, when the
        // user acknowledges the new phrase, and the returned Recovery chooses the branch below.
        val recovery = BurnFlow.resumeAt(this, app.wireGuardManager) { phrase ->
            // The burn's new phrase was acknowledged and this phone wiped: fill it in.
            etApiKey.setText(phrase)
            btnLogin.isEnabled = true
        }
        when (recovery) {
            BurnFlow.Recovery.NONE -> {
                // The stored key is read on the IO dispatcher. A non-null key skips this screen
                // unless edit_mode is set.
                val stored = withContext(Dispatchers.IO) { PrefsUtil.getApiKey(this@KeyEntryActivity) }
                // edit_mode (the splash's back button) stays here to take another key.
                if (stored != null && !intent.getBooleanExtra("edit_mode", false)) {
                    goToSplash()
                    return
                }
                // This is the only route to sign-in when no burn is pending: either no key is
                // stored, or edit_mode asked to stay.
                btnLogin.isEnabled = true
            }
            // btnLogin stays disabled here and in the storage case, so only reopening the activity
            // retries the settle.
            BurnFlow.Recovery.BLOCKED_REMOTE -> showError(
                "!! an earlier burn is still unresolved - GarteTix gave no answer. " +
                    "Open the app again once you are online."
            )
            BurnFlow.Recovery.BLOCKED_STORAGE -> showError(
                "!! this phone could not remove its burn record - the key screen stays " +
                    "locked until storage recovers."
            )
            // The new phrase is on screen; its acknowledgement unlocks sign-in.
            BurnFlow.Recovery.SHOWING -> Unit
        }
    }

    private fun login() {
        // The phrase is trimmed, then normalized by PhraseInput, and everything below checks only
        // the normalized form.
        val phrase = PhraseInput.normalize(etApiKey.text.toString().trim())
        if (phrase.isEmpty()) {
            showError("!! enter your account phrase")
            return
        }
        // 4 to 8 letters-only words, the shape a phrase QR carries.
        val words = phrase.split("-")
        // Tracing the check: "apple-berry-cider-dune" splits into 4 letter-only words and passes.
        // "apple-berry" gives 2 words and fails. "apple--berry-cider" contains an empty word and
        // fails, and so does any word with a digit.
        if (words.size !in 4..8 || words.any { w -> w.isEmpty() || !w.all { it.isLetter() } }) {
            showError("!! that is not an account phrase")
            return
        }
        // Disabling the button stops a second tap from launching a second save while the first one
        // is running.
        btnLogin.isEnabled = false
        lifecycleScope.launch {
            // The save finishes before goToSplash, so SplashActivity finds the key when it reads
            // it.
            withContext(Dispatchers.IO) { PrefsUtil.setApiKey(this@KeyEntryActivity, phrase) }
            goToSplash()
        }
    }

    /** A new account phrase, made on this phone: fill it in and show it with its warning. */
    private fun generate() {
        lifecycleScope.launch {
            // The word list is read from disk on first use.
            val phrase = withContext(Dispatchers.IO) { PhraseGen.generate(this@KeyEntryActivity) }
            // The phrase fills both the input and tvNewKey. tvInfo is shown next to it, and a
            // stale error is hidden.
            etApiKey.setText(phrase)
            tvNewKey.text = phrase
            tvNewKey.visibility = View.VISIBLE
            tvInfo.visibility = View.VISIBLE
            tvError.visibility = View.GONE
        }
    }

    // the scanner for the phrase QR of a device already signed in
    private fun launchPhraseScanner() {
        // The scanner is restricted to QR codes and runs in a portrait-locked capture activity.
        // The result arrives in phraseLauncher.
        val opts = ScanOptions()
            .setDesiredBarcodeFormats(ScanOptions.QR_CODE)
            .setPrompt("scan the LINK DEVICE code on your other device")
            .setBeepEnabled(false)
            .setOrientationLocked(true)
            .setCaptureActivity(PortraitCaptureActivity::class.java)
        phraseLauncher.launch(opts)
    }

    /**
     * showError only shows text. It never changes btnLogin, so a blocked screen stays blocked.
     */
    private fun showError(msg: String) {
        tvError.text = msg
        tvError.visibility = View.VISIBLE
    }

    private fun goToSplash() {
        startActivity(Intent(this, SplashActivity::class.java))
        // finish() removes key entry, so Back from the splash does not return here.
        finish()
    }
}
