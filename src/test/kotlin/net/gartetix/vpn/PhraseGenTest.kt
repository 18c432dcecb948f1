/*
 * Checks PhraseGen against its word list, which is loaded as a resource through a Robolectric
 * application. The list must hold exactly PhraseGen.WORDS entries made only of letters. generate
 * must join four of those words with dashes, and must refuse a list of any other size.
 */
package net.gartetix.vpn

import java.util.Random
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class PhraseGenTest {

    @Test fun loadsTheBundledWordListThroughRAndMakesFourWordPhrases() {
        val words = PhraseGen.load(RuntimeEnvironment.getApplication())
        assertEquals(PhraseGen.WORDS, words.size)
        assertTrue(words.all { w -> w.all { it.isLetter() } })
        val phrase = PhraseGen.generate(words, Random(7))
        val parts = phrase.split("-")
        assertEquals(4, parts.size)
        assertTrue(parts.all { it in words })
    }

    @Test(expected = IllegalArgumentException::class)
    fun refusesAListOfAnotherSize() {
        PhraseGen.generate(listOf("a", "b"))
    }
}
