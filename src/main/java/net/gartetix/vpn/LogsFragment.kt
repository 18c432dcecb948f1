/*
 * Shows the stored log in a scrolling view. It greys each line's leading HH:MM:SS timestamp and
 * colours the square brackets on the action buttons amber. When the view is created, it renders
 * the full log from PrefsUtil, then sets WireGuardManager's onLog callback to append each new line
 * and scroll to the bottom; onDestroyView cancels the cursor animation and clears that callback,
 * so the subscription lives exactly as long as the view. Clear wipes the stored log and the
 * display. Send writes the log to a cache file and offers it to an email app through FileProvider,
 * showing a toast if any step throws.
 */
package net.gartetix.vpn

import android.animation.ObjectAnimator
import android.content.Intent
import android.os.Build
import android.text.SpannableString
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.style.ForegroundColorSpan
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import androidx.fragment.app.Fragment
import java.io.File

class LogsFragment : Fragment() {

    private lateinit var tvLogs: TextView
    private lateinit var scrollView: ScrollView

    /** Timestamp prefix (HH:MM:SS) is drawn grey-mid. */
    private val timeRe = Regex("^\\d\\d:\\d\\d:\\d\\d")

    /**
     * Kept so onDestroyView can cancel the animation, which repeats forever.
     */
    private var cursorAnim: ObjectAnimator? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        inflater.inflate(R.layout.fragment_logs, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        tvLogs = view.findViewById(R.id.tvLogs)
        scrollView = view.findViewById(R.id.scrollLogs)
        // Screen title at weight 700, roundness 100.
        view.findViewById<TextView>(R.id.tvScreenTitle)
            .setFontVariationSettings("'wght' 700, 'ROND' 100")

        // Action buttons: amber square brackets around the verb.
        val btnSend = view.findViewById<TextView>(R.id.btnSendLogs)
        val btnClear = view.findViewById<TextView>(R.id.btnClearLogs)
        btnSend.text = amberBrackets("[ SEND ]")
        btnClear.text = amberBrackets("[ CLEAR ]")
        btnSend.setOnClickListener { sendLogs() }
        btnClear.setOnClickListener { clearLogs() }

        // Trailing blinking cursor: alpha 1 ↔ 0 over 550 ms, reversing endlessly.
        val cursor = view.findViewById<TextView>(R.id.tvCursor)
        cursorAnim = ObjectAnimator.ofFloat(cursor, "alpha", 1f, 0f).apply {
            duration = 550
            repeatCount = ObjectAnimator.INFINITE
            repeatMode = ObjectAnimator.REVERSE
            start()
        }

        // The stored log is rendered first, and lines reported once the callback below is set are
        // appended after it.
        refreshLogs()

        manager().onLog = { line ->
            activity?.runOnUiThread {
                tvLogs.append("\n")
                tvLogs.append(renderLine(line))
                // Posting defers the scroll until the appended text has been laid out, so
                // fullScroll reaches the new bottom.
                scrollView.post { scrollView.fullScroll(View.FOCUS_DOWN) }
            }
        }
    }

    private fun refreshLogs() {
        tvLogs.text = renderLog(PrefsUtil.getLogs(requireContext()))
        scrollView.post { scrollView.fullScroll(View.FOCUS_DOWN) }
    }

    /** Renders a full log, each line colored like [renderLine]. */
    private fun renderLog(text: String): CharSequence =
        SpannableStringBuilder().also { sb ->
            text.split("\n").forEachIndexed { i, line ->
                if (i > 0) sb.append("\n")
                sb.append(renderLine(line))
            }
        }

    /** Renders one log line with the leading HH:MM:SS grey-mid. */
    private fun renderLine(line: String): CharSequence {
        val span = SpannableString(line)
        // The pattern is anchored at the start, so "12:03:44 up" greys only its first eight
        // characters, and a line with no leading timestamp stays uncoloured.
        timeRe.find(line)?.let {
            span.setSpan(
                ForegroundColorSpan(ContextCompat.getColor(requireContext(), R.color.mid_grey)),
                0, it.value.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
            )
        }
        return span
    }

    /** Renders text with its square brackets ( [ and ] ) in amber. */
    private fun amberBrackets(text: String): SpannableString {
        val amber = ContextCompat.getColor(requireContext(), R.color.amber)
        val span = SpannableString(text)
        // Each bracket gets its own one-character span; "[ SEND ]" colours indices 0 and 7.
        text.forEachIndexed { i, c ->
            if (c == '[' || c == ']') {
                span.setSpan(ForegroundColorSpan(amber), i, i + 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
            }
        }
        return span
    }

    private fun clearLogs() {
        PrefsUtil.clearLogs(requireContext())
        // Storage is cleared first, so a later refreshLogs also shows an empty log.
        tvLogs.text = ""
    }

    /** Send log as a file via email (prefilled subject, header, attached file). */
    private fun sendLogs() {
        val ctx = requireContext()
        try {
            // A blank log is replaced by a placeholder, so the attached file always has text.
            val logs = PrefsUtil.getLogs(ctx).ifBlank { "(log empty)" }

            // Save the log into the cache and give access via FileProvider.
            val dir = File(ctx.cacheDir, PrefsUtil.SENT_LOG_DIR).apply { mkdirs() }
            val file = File(dir, "gartetix-log.txt").apply { writeText(logs) }
            // The authority must match a FileProvider declared as package name plus
            // ".fileprovider"; if none matches, the call throws and the catch below shows the
            // toast.
            val uri = FileProvider.getUriForFile(ctx, "${ctx.packageName}.fileprovider", file)

            val intent = Intent(Intent.ACTION_SEND).apply {
                type = "message/rfc822" // email app
                putExtra(Intent.EXTRA_EMAIL, arrayOf("support@mail.example"))
                putExtra(Intent.EXTRA_SUBJECT, "GarteTix support log")
                putExtra(
                    Intent.EXTRA_TEXT,
                    "GarteTix 1.1.0-beta.1 · Android ${Build.VERSION.RELEASE} (${Build.MODEL})\n\n" +
                        "Describe your issue here:\n\n"
                )
                putExtra(Intent.EXTRA_STREAM, uri)
                // Lets the receiving app read the content URI for the attached file.
                addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            }
            startActivity(Intent.createChooser(intent, getString(R.string.send_log_chooser)))
        } catch (e: Exception) {
            // Any failure here, including writing the file or building the URI, shows the same
            // no-mail-app message.
            Toast.makeText(ctx, getString(R.string.no_mail_app), Toast.LENGTH_SHORT).show()
        }
    }

    private fun manager(): WireGuardManager =
        (requireActivity().application as GarteTixApp).wireGuardManager

    override fun onDestroyView() {
        super.onDestroyView()
        cursorAnim?.cancel()
        // Clearing the callback stops the manager from appending to a destroyed view.
        manager().onLog = null
    }
}
