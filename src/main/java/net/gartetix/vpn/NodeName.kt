package net.gartetix.vpn

/**
 * The rules for a node's name.
 *
 * Pure on purpose: no Context, so what is allowed is decidable anywhere.
 */
object NodeName {

    /** The longest name allowed. */
    const val MAX = 60

    // First character is a letter or digit: no leading space, no leading dash. After that the set
    // is letters, digits, space, dot, underscore, apostrophe, parentheses and hyphen.
    private val shape = Regex("^[A-Za-z0-9][A-Za-z0-9 ._'()-]{0,${MAX - 1}}$")

    /** The name that will be stored, or null if nothing can be made of this.
     *
     *  Trims ends and collapses runs of spaces. Case is left as typed.
     *
     *  Control characters, which includes tab and newline, are refused.
     */
    fun clean(raw: String?): String? {
        if (raw == null) return null
        // isISOControl also refuses the 0x80–0x9F range.
        if (raw.any { it.isISOControl() || it < ' ' || it == '\u007f' }) return null
        // Only the ASCII space is collapsed. Other whitespace stays in and is refused by the
        // regex.
        val trimmed = raw.split(' ').filter { it.isNotEmpty() }.joinToString(" ")
        // A name of 61 characters after collapsing returns null here.
        if (trimmed.isEmpty() || trimmed.length > MAX) return null
        // The letter ranges are ASCII only, so accented letters are refused.
        return if (shape.matches(trimmed)) trimmed else null
    }

    /** Whether no name was offered at all: null, empty or spaces only.
     *
     *  The check is on the raw string before clean() has seen it, so a spaces-only entry counts
     *  as no name rather than as an invalid one.
     */
    fun isBlank(raw: String?): Boolean = raw == null || raw.all { it == ' ' }

}
