package net.gartetix.vpn

import android.app.Dialog
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentManager

object AlwaysOn {
    /**
     * Deep-links to Settings > Network > VPN, where the user sets up Always-on VPN by hand.
     * Falls back to a toast with the same directions if the screen can't be opened.
     */
    fun openSettings(ctx: Context) {
        // Any failure to start the screen, such as no handling activity, falls through to the
        // toast instead of crashing.
        try { ctx.startActivity(Intent(android.provider.Settings.ACTION_VPN_SETTINGS)) }
        catch (_: Throwable) {
            Toast.makeText(
                ctx,
                "Open Settings > Network > VPN on this phone",
                Toast.LENGTH_LONG,
            ).show()
        }
    }

    /** Show at most once, no matter how many times a tunnel's coming up. */
    fun suggestOnce(ctx: Context, fm: FragmentManager) {
        // Adding a fragment after state is saved throws IllegalStateException, so the prompt is
        // skipped and the flag stays unset, letting a later call try again.
        if (PrefsUtil.getAlwaysOnPrompted(ctx) || fm.isStateSaved) return
        // Guard: never stack a second dialog on top of itself (tag-based).
        if (fm.findFragmentByTag(Suggestion.TAG) != null) return
        // showNow (not show): the fragment is added right away, so a repeat call before
        // the "prompted" flag is set in onDismiss finds it by tag.
        Suggestion().showNow(fm, Suggestion.TAG)
    }

    /** The one-time Always-on VPN explainer dialog, shared via [AlwaysOn.suggestOnce]. */
    class Suggestion : DialogFragment() {
        /**
         * suggestOnce looks up this tag to avoid showing a duplicate.
         */
        companion object { const val TAG = "always-on-suggestion" }
        override fun onCreateDialog(savedInstanceState: Bundle?): Dialog =
            AlertDialog.Builder(requireContext())
                .setTitle(R.string.always_on_title)
                .setMessage(R.string.always_on_body)
                .setPositiveButton("OPEN SETTINGS") { _, _ -> AlwaysOn.openSettings(requireContext()) }
                .setNegativeButton("Not now", null)
                .create()

        override fun onDismiss(dialog: DialogInterface) {
            // A dismiss during a configuration change isn't a user dismiss; only record
            // the "prompted" flag otherwise.
            if (activity?.isChangingConfigurations != true) {
                // With no attached context the flag is not written, so the dialog can appear again
                // on a later call.
                context?.let { PrefsUtil.setAlwaysOnPrompted(it) }
            }
            super.onDismiss(dialog)
        }
    }
}
