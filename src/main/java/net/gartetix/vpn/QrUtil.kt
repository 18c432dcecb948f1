package net.gartetix.vpn

import android.graphics.Bitmap
import android.graphics.Color
import com.google.zxing.BarcodeFormat
import com.google.zxing.qrcode.QRCodeWriter
import java.util.Locale

/** QR helpers: encodes a phrase as a gartetix://link/ QR code, and decodes scanned
 * claim codes and phrase links. decodeClaim trims, strips the claim prefix, uppercases and
 * brings the code into its 4-4 shape. Other gartetix:// links, or malformed content,
 * decode to null. */
object QrUtil {
    private const val CLAIM_PREFIX = "gartetix://claim/"
    private const val PREFIX = "gartetix://link/"
    private val claimShape = Regex("^[A-Z2-9]{4}-[A-Z2-9]{4}$")

    fun encodePhrase(phrase: String, sizePx: Int = 640): Bitmap {
        val matrix = QRCodeWriter().encode(PREFIX + phrase, BarcodeFormat.QR_CODE, sizePx, sizePx)
        val w = matrix.width
        val h = matrix.height
        // RGB_565 has no alpha, which is enough for black and white modules.
        val bmp = Bitmap.createBitmap(w, h, Bitmap.Config.RGB_565)
        for (x in 0 until w) {
            for (y in 0 until h) {
                bmp.setPixel(x, y, if (matrix.get(x, y)) Color.BLACK else Color.WHITE)
            }
        }
        return bmp
    }

    fun decodeClaim(scanned: String?): String? {
        if (scanned == null) return null
        // The body is built before the prefix check, and that check reads the original scanned
        // text.
        val body = scanned.trim()
            .removePrefix(CLAIM_PREFIX).trim()
            .uppercase().replace(" ", "")
        // Any other gartetix:// link is not a claim.
        if (scanned.trim().startsWith("gartetix://") &&
            !scanned.trim().startsWith(CLAIM_PREFIX)) return null
        // An undashed 8-character code gets a dash, so "abcd 2345" becomes "ABCD-2345". A bare
        // code without the prefix is accepted.
        val code = when {
            body.length == 8 && '-' !in body -> body.substring(0, 4) + "-" + body.substring(4)
            else -> body
        }
        // The alphabet is A-Z and 2-9, so codes containing 0 or 1 are rejected.
        return if (claimShape.matches(code)) code else null
    }

    /** A phrase link of 4 to 8 letters-only words, returned lowercase and dash-joined; anything else is null. */
    fun decodePhrase(scanned: String?): String? {
        // The prefix is checked before trimming and is case-sensitive, so leading whitespace
        // rejects the link.
        if (scanned == null || !scanned.startsWith(PREFIX)) return null
        val phrase = scanned.removePrefix(PREFIX).trim()
        // Spaces and dash runs both split words: "Alpha  beta--gamma delta" becomes
        // "alpha-beta-gamma-delta".
        val words = phrase.lowercase(Locale.ROOT).split(Regex("[\\s-]+")).filter { !it.isBlank() }
        // isLetter accepts any Unicode letter, not only ASCII.
        return if (words.size in 4..8 && words.all { w -> w.all { it.isLetter() } }) {
            words.joinToString("-")
        } else null
    }
}
