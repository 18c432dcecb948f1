package net.gartetix.vpn

import android.content.Context
import java.security.SecureRandom
import java.util.Random

/** Local word-phrase generator: picks 4 random words from the bundled EFF large wordlist
    (7772 words). No server call. */
object PhraseGen {
    private const val COUNT = 4
    const val WORDS = 7772

    @Volatile private var cached: List<String>? = null

    /** Trimmed, non-empty, letters-only words. */
    fun usable(lines: List<String>): List<String> =
        lines.map { it.trim() }.filter { w -> w.isNotEmpty() && w.all { it.isLetter() } }

    fun load(ctx: Context): List<String> = cached ?: synchronized(this) {
        cached ?: ctx.resources.openRawResource(R.raw.eff_large_wordlist)
            .bufferedReader().readLines().let { usable(it) }
            .also { check(it.size == WORDS) { "wordlist has ${it.size} words, expected $WORDS" }; cached = it }
    }

    /** 4 randomly chosen words joined by dashes; the default source is SecureRandom. */
    fun generate(words: List<String>, rnd: Random = SecureRandom()): String {
        // An exact-size list keeps 7772^4 combinations, about 51.7 bits, as the phrase strength.
        require(words.size == WORDS) { "wordlist has ${words.size} words, expected $WORDS" }
        // nextInt(bound) picks each word uniformly, and words may repeat within one phrase.
        return List(COUNT) { words[rnd.nextInt(words.size)] }.joinToString("-")
    }

    fun generate(ctx: Context): String = generate(load(ctx))
}
