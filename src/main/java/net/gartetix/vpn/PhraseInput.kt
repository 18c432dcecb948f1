package net.gartetix.vpn

/** Normalizes a typed phrase: spaces become the dash word separator and runs of dashes
    collapse to a single dash. */
object PhraseInput {
    private val separatorRun = Regex("-{2,}")

    /**
     * Spaces are replaced before collapsing, so "a  b" becomes "a--b" and then "a-b". Edge dashes
     * remain.
     */
    fun normalize(typed: String): String =
        typed.replace(' ', '-').replace(separatorRun, "-")
}
