package net.gartetix.vpn

import android.app.Dialog
import android.content.DialogInterface
import android.graphics.Typeface
import android.os.Bundle
import android.text.InputType
import android.widget.EditText
import android.widget.LinearLayout
import androidx.appcompat.app.AlertDialog
import androidx.core.os.bundleOf
import androidx.fragment.app.DialogFragment

/**
 * One dialog for everything that changes a node: adding a box, naming it, renaming it.
 *
 * A DialogFragment, not `AlertDialog.Builder.show()`: the fragment manager owns it, so it is
 * recreated along with the Activity instead of being dropped.
 *
 * State lives in the arguments (what it was opened for) and in the views themselves (what was
 * typed). There is no `var` on the object.
 */
class NodeDialog : DialogFragment() {

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val ctx = requireContext()
        // Every factory sets the mode, so this throws only if the dialog is built without one.
        val mode = requireArguments().getString(ARG_MODE)!!
        val code = requireArguments().getString(ARG_CODE)          // claim code for name/rename
        val current = requireArguments().getString(ARG_NAME) ?: "" // current name for rename
        val subnet = requireArguments().getBoolean(ARG_SUBNET, false)
        val dp = resources.displayMetrics.density
        // Converts dp to pixels, e.g. at density 2.0, dp(20) gives 40 px.
        fun dp(n: Int) = (n * dp).toInt()

        // The claim-code field only belongs to "add".
        val etCode = if (mode == MODE_ADD) {
            EditText(ctx).apply {
                // The id is what lets the view save and restore its typed text across recreation.
                // Without it, the text is lost on rotation.
                id = R.id.etNodeClaimCode
                hint = "code from the installer, e.g. K7QX-M2ZT"
                // Caps only guides the soft keyboard. Pasted or hardware-typed text can still be
                // lower case.
                inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS
                typeface = Typeface.MONOSPACE
                setSingleLine()
            }
        } else null

        val etName = EditText(ctx).apply {
            id = R.id.etNodeName
            hint = when (mode) {
                MODE_RENAME -> "name"
                else -> "give it a name (blank = keep the box's own)"
            }
            inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_CAP_SENTENCES
            setSingleLine()
            // Only on first creation: after a rotation savedInstanceState carries whatever was
            // typed, and restoring it is what makes that text survive.
            if (savedInstanceState == null) setText(current)
        }

        val box = LinearLayout(ctx).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(dp(20), dp(8), dp(20), 0)
            if (etCode != null) addView(etCode)
            addView(etName)
        }

        val b = AlertDialog.Builder(ctx)
            .setView(box)
            .setNegativeButton("Cancel", null)

        when (mode) {
            // The builder's neutral button dismisses the dialog on click. Scan is reported with no
            // code or name and skips validation.
            MODE_ADD -> b.setTitle(if (subnet) "Add subnet node" else "Add exit node")
                .setMessage(
                    if (subnet) "On the Linux machine you want to reach - a Plex box, a NAS - run:\n\n" +
                        "curl -fsSL https://vpn-maker.example/subnet.sh | sudo sh\n\n" +
                        "then scan the QR it prints, or type the code. Your devices will reach " +
                        "that one machine and nothing else on its network."
                    else "On a Linux box you own, run:\n\n" +
                        "curl -fsSL https://vpn-maker.example/my-exit.sh | sudo sh\n\n" +
                        "then scan the QR it prints, or type the code.")
                .setPositiveButton("ADD", null)         // null: we wire it below to validate
                .setNeutralButton("SCAN QR") { _, _ -> deliver(MODE_SCAN, null, null) }

            MODE_NAME -> b.setTitle("Give it a name")
                .setMessage("A name for this box - leave blank to keep its own.")
                .setPositiveButton("ADD", null)

            else -> b.setTitle("Rename").setPositiveButton("SAVE", null)
        }

        val dlg = b.create()
        // getButton only returns the button once the dialog is shown, so it is wired here.
        dlg.setOnShowListener {
            // Not the builder's button: that one dismisses the moment it is clicked, before we
            // know whether the input was valid.
            dlg.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener {
                // Both fields are checked before returning, so both errors can show at once.
                var ok = true
                // In name and rename modes the claim is the code from the arguments. Only add
                // replaces it with what was typed.
                var claim = code
                if (etCode != null) {
                    claim = QrUtil.decodeClaim(etCode.text.toString())
                    if (claim == null) {
                        etCode.error = "that's not a claim code"
                        ok = false
                    }
                }
                // Blank keeps the box's own name, except on rename where a name is required.
                val typed = etName.text.toString()
                // On rename, a blank entry reaches clean(), which returns null for it, so the
                // field shows an error.
                val name = if (mode != MODE_RENAME && NodeName.isBlank(typed)) {
                    null
                } else {
                    // The delivered name is the cleaned form, e.g. "  My   Box " is sent as "My
                    // Box".
                    NodeName.clean(typed).also {
                        if (it == null) {
                            etName.error = "letters, digits, space . _ ' ( ) - only; 1–60 characters"
                            ok = false
                        }
                    }
                }
                // An invalid entry leaves the dialog open with its errors shown.
                if (!ok) return@setOnClickListener
                // The result is sent before dismissing, while the fragment is still attached to
                // its manager.
                deliver(mode, claim, name)
                dismiss()
            }
        }
        return dlg
    }

    // Report through the fragment manager to whoever is listening now, instead of keeping a
    // callback to a particular Activity.
    private fun deliver(mode: String, code: String?, name: String?) {
        // The listener receives only the latest result for this key. The mode value tells it
        // whether to add, scan, name or rename.
        parentFragmentManager.setFragmentResult(
            REQUEST,
            bundleOf(ARG_MODE to mode, ARG_CODE to code, ARG_NAME to name),
        )
    }

    companion object {
        const val TAG = "node-dialog"
        const val REQUEST = "node-dialog-result"
        const val ARG_MODE = "mode"
        const val ARG_CODE = "code"
        const val ARG_NAME = "name"
        const val ARG_SUBNET = "subnet"
        const val MODE_ADD = "add"
        const val MODE_SCAN = "scan"
        const val MODE_NAME = "name"
        const val MODE_RENAME = "rename"

        private fun make(mode: String, code: String?, name: String?) = NodeDialog().apply {
            arguments = bundleOf(ARG_MODE to mode, ARG_CODE to code, ARG_NAME to name)
        }

        fun add() = make(MODE_ADD, null, null)

        /**
         * make() has already set the arguments, so requireArguments() cannot fail here.
         */
        fun addSubnet() = make(MODE_ADD, null, null).apply {
            requireArguments().putBoolean(ARG_SUBNET, true)
        }

        /** Ask for a name for the box with this claim code. */
        fun name(code: String) = make(MODE_NAME, code, null)

        fun rename(code: String, current: String) = make(MODE_RENAME, code, current)
    }
}
