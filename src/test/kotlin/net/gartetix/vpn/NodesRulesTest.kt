/*
 * Checks the Nodes tab's logic below the screen. It covers ServerAdapter's row building, the
 * latency-then-country ordering, QrUtil.decodeClaim, LatencyTester and PingCache, nodeOpWorker's
 * outcomes, and NodeDialog's name checks. Most tests call the classes directly. The node-op test
 * also runs against a live ControlPlane from Host.start and stops it in finally. The dialog test
 * drives a real AppCompatActivity and collects what NodeDialog sends through the fragment-result
 * API.
 */
package net.gartetix.vpn

import android.content.DialogInterface
import android.os.Bundle
import android.view.ContextThemeWrapper
import android.widget.EditText
import android.widget.ImageView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.wireguard.crypto.KeyPair
import kotlinx.coroutines.runBlocking
import net.gartetix.vpn.model.ServerConfig
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowDialog

/** The rules the Nodes tab rests on: sections and rows, sorting, claim codes, ping, node ops, the node dialog. */
@RunWith(RobolectricTestRunner::class)
class NodesRulesTest {
    /**
     * Builds a ServerConfig whose name equals its code. The country defaults to the code up to its
     * first dash, so "de-1" gives "de", and "nas" has no dash and gives "nas".
     */
    private fun node(code: String, kind: String = "gartetix", cc: String = code.substringBefore("-"), endpoint: String = "127.0.0.1:51820") =
        ServerConfig(code, code, cc, endpoint, "key-$code", "10.64.0.3/32", "1.1.1.1", "datacenter", kind, null)

    @Test fun rowsFollowTheSectionsThatAreOpenAndOneExpandedCountry() {
        val de1 = node("de-1"); val de2 = node("de-2"); val nl = node("nl-1"); val nas = node("nas", kind = "subnet", cc = "de")
        // Subnets are each their own group; everything else groups by kind and country.
        assertEquals(listOf("gartetix:de", "subnet:nas", "personal:de"),
            listOf(de1, nas, node("box", kind = "personal", cc = "de")).map { ServerAdapter.groupKey(it) })
        // Pins the order in which sections appear in the list.
        assertEquals(listOf("gartetix", "personal", "subnet", "shared"), NodeSection.values().map { it.key })
        // All six callbacks do nothing; only the row layout is under test.
        val a = ServerAdapter({}, {}, {}, {}, {}, {})
        fun types() = (0 until a.itemCount).map { a.getItemViewType(it) } // 0 section, 1 fastest, 2 country, 3 node, 4 empty/add
        // Section map entries hold one row per country (de[0] stands for Germany). The group map
        // holds every node of a country. Only gartetix and personal are open.
        fun show(de: List<ServerConfig>) = a.update(mapOf("gartetix" to listOf(de[0], nl), "subnet" to listOf(nas)),
            mapOf("gartetix:de" to de, "gartetix:nl" to listOf(nl), "subnet:nas" to listOf(nas)), setOf("gartetix", "personal"))
        // Trace: gartetix band, fastest, de, nl; personal band plus its empty/add row, since it is
        // open but has no nodes; subnet band only, since it is closed; shared band only.
        show(listOf(de1, de2))
        // Fastest only under GarteTix; an empty section with an add button shows its null state; closed ones only their band.
        assertEquals(listOf(0, 1, 2, 2, 0, 4, 0, 0), types())
        val ctx = ContextThemeWrapper(Host.app, R.style.Theme_GarteTix)
        val parent = RecyclerView(ctx).apply { layoutManager = LinearLayoutManager(ctx) }
        // Position 2 is the first country row, Germany. Binding wires its chevron, and the click
        // expands that group.
        val row = a.onCreateViewHolder(parent, 2).also { a.onBindViewHolder(it, 2) }
        row.itemView.findViewById<ImageView>(R.id.ivChevron).performClick()
        // Germany's two node rows (3, 3) now follow its country row, before nl.
        assertEquals(listOf(0, 1, 2, 3, 3, 2, 0, 4, 0, 0), types())
        // A country that shrinks to one node closes, and stays closed when it grows again.
        show(listOf(de1))
        show(listOf(de1, de2))
        assertEquals(listOf(0, 1, 2, 2, 0, 4, 0, 0), types())
    }

    @Test fun sortingPutsThePreferredCountryFirstThenTheNearestAndUnmeasuredLast() {
        val list = listOf(node("us-1"), node("fr-1"), node("de-1"), node("nl-1"))
        // nl-1 is nearest at 10, then de-1 at 40. fr-1 is unreachable and us-1 was never measured.
        val pings = mapOf("de-1" to 40, "nl-1" to 10, "fr-1" to LatencyTester.UNREACHABLE)
        val f = ServersFragment()
        // Both an UNREACHABLE ping and a missing one rank as Int.MAX_VALUE, so unmeasured and
        // unreachable nodes tie at the end.
        assertEquals(Int.MAX_VALUE, f.rtt(pings, "fr-1"))
        assertEquals(Int.MAX_VALUE, f.rtt(pings, "us-1"))
        fun sorted(preferred: String?) = list.sortedWith(RttTieBreakComparator(CountryFirstComparator(preferred), f, pings)).map { it.code }
        // With no preference the order is by latency: nl 10, de 40, then us and fr tied at MAX.
        // The stable sort keeps their input order, us before fr.
        assertEquals(listOf("nl-1", "de-1", "us-1", "fr-1"), sorted(null))
        assertEquals(listOf("de-1", "nl-1", "us-1", "fr-1"), sorted("de"))
        // The preferred country leads even when unreachable. The rest keep latency order.
        assertEquals(listOf("fr-1", "nl-1", "de-1", "us-1"), sorted("fr"))
    }

    @Test fun claimCodesAreReadInTheirFourFourShapeOnly() {
        for (ok in listOf("K7QX-M2ZT", "k7qx-m2zt", " k7qx m2zt ", "K7QXM2ZT", "gartetix://claim/k7qx-m2zt"))
            assertEquals(ok, "K7QX-M2ZT", QrUtil.decodeClaim(ok))
        // Refused: null, empty, a short group, a doubled dash, an underscore, a link of another
        // kind, and two codes the decoder rejects by their characters.
        for (bad in listOf(null, "", "K7QX-M2Z0", "K7QX-M21T", "K7QX-M2Z", "K7QX--M2ZT", "K7QX_M2ZT", "gartetix://link/k7qx-m2zt"))
            assertNull(bad, QrUtil.decodeClaim(bad))
    }

    @Test fun latencyIsAWholeMillisecondPingTimeOrUnreachableAndTheCacheAMinuteFresh() {
        // A loopback endpoint answers within 1 to 1000 ms. A host under .invalid never resolves,
        // so it yields UNREACHABLE.
        assertTrue(LatencyTester.measure(node("lo")) in 1..1_000)
        assertEquals(LatencyTester.UNREACHABLE, LatencyTester.measure(node("gone", endpoint = "no-such-host.invalid:51820")))
        // An empty result does not count as fresh, so a fresh process with nothing measured still
        // triggers a measurement.
        PingCache.put(emptyMap())
        assertFalse(PingCache.isFresh)
        PingCache.put(mapOf("lo" to 1))
        assertTrue(PingCache.isFresh)
    }

    @Test fun aNodeOpNeedsASignInAndStillCountsWhenOnlyTheListFailsToRefresh() {
        val plane = Host.start()
        try {
            val ctx = Host.app
            val phrase = "apple-berry-cider-dune"
            // Each call hands nodeOpWorker an op that ignores its two arguments and returns the
            // fixed result r. The (Boolean, String?) pair tells whether the op stood and what to
            // report.
            fun op(r: ApiClient.Result<String>) = runBlocking { nodeOpWorker(ctx) { _, _ -> r } }
            val ok = ApiClient.Result.Success("{}")
            // Preconditions are checked in order. With no API key the answer is "not signed in",
            // even though the op itself would succeed.
            assertEquals(false to "not signed in", op(ok))
            PrefsUtil.setApiKey(ctx, phrase)
            // A key without a stored device key pair fails next.
            assertEquals(false to "no device key", op(ok))
            // The account must be paid before register, and register needs the public key stored
            // just above.
            plane.markPaid(phrase)
            val keys = KeyPair()
            PrefsUtil.setKeyPair(ctx, keys.privateKey.toBase64(), keys.publicKey.toBase64())
            assertTrue(ApiClient.register(phrase, keys.publicKey.toBase64()) is ApiClient.Result.Success)
            // A failed op returns false with the server's message.
            assertEquals(false to "Not found", op(ApiClient.Result.Error("Not found", 404)))
            // An answer with no node in it can't be used: the op stands, the stored list stays.
            assertEquals(true to "done, but the node list came back unreadable - it refreshes on the next start", op(ok))
            assertNull(PrefsUtil.getServerJson(ctx))
            plane.addNode("de-1")
            // Once a node exists the refresh works. The message is null, and the stored JSON holds
            // the node list.
            assertEquals(true to null, op(ok))
            assertTrue(PrefsUtil.getServerJson(ctx)!!.contains("device"))
            // The account lapses between the op and the list: the op stands, the list waits.
            plane.accounts.getValue(phrase).paidUntil = null
            val id = plane.accounts.getValue(phrase).id
            // The refresh error text and account id are folded into the message. The op still
            // counts as done.
            assertEquals(true to "done, but the list could not refresh (Subscription inactive #$id) - it refreshes on the next start", op(ok))
        } finally {
            plane.stop()
        }
    }

    @Test fun theNodeDialogRefusesABlankRenameAndSendsCleanedNames() {
        // The theme is set before setup so the dialog inflates with the app's attributes.
        val act = Robolectric.buildActivity(AppCompatActivity::class.java).also { it.get().setTheme(R.style.Theme_GarteTix) }.setup().get()
        val sent = mutableListOf<Bundle>()
        act.supportFragmentManager.setFragmentResultListener(NodeDialog.REQUEST, act) { _, b -> sent += b }
        fun open(d: NodeDialog): AlertDialog {
            d.show(act.supportFragmentManager, NodeDialog.TAG)
            // Idling the main looper once commits the show transaction, so the latest dialog is
            // this one.
            Host.waitFor { true }
            return ShadowDialog.getLatestDialog() as AlertDialog
        }
        fun AlertDialog.save(name: String) {
            findViewById<EditText>(R.id.etNodeName)!!.setText(name)
            getButton(DialogInterface.BUTTON_POSITIVE).performClick()
            Host.waitFor { true }
        }
        val rename = open(NodeDialog.rename("home-1", "Home box"))
        // A blank name, a non-ASCII letter and a leading dash are all refused. The dialog stays
        // open, the field shows the rule, and nothing is sent.
        for (bad in listOf("   ", "Café", "-dash")) {
            rename.save(bad)
            assertTrue(rename.isShowing)
            assertEquals("letters, digits, space . _ ' ( ) - only; 1–60 characters", rename.findViewById<EditText>(R.id.etNodeName)!!.error.toString())
        }
        // Leading and trailing spaces are trimmed and inner runs collapse to one, so "  Den   box
        // " is sent as "Den box".
        rename.save("  Den   box ")
        assertFalse(rename.isShowing)
        // A name for a scanned box may stay blank: the box keeps its own.
        open(NodeDialog.name("K7QX-M2ZT")).save("  ")
        // Only two bundles arrive: the three refused saves sent nothing.
        assertEquals(listOf(listOf("rename", "home-1", "Den box"), listOf("name", "K7QX-M2ZT", null)),
            sent.map { listOf(it.getString("mode"), it.getString("code"), it.getString("name")) })
    }
}
