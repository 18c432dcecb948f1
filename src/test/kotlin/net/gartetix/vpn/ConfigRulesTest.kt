/*
 * Tests the rules behind the Config tab without screens. It covers how BillingStatus parses and
 * formats the server's JSON, ApiClient's billing refusals, Routing's node choices, how strict
 * signOut behaves, and how BurnFlow classifies and settles burns. Each test gets a fresh
 * ControlPlane. keys() stores a paid phrase and key pair the way the splash does, registering the
 * key only when asked. That difference decides whether a sign-out or burn is answered or refused.
 */
package net.gartetix.vpn

import com.wireguard.crypto.KeyPair
import java.time.OffsetDateTime
import kotlinx.coroutines.runBlocking
import net.gartetix.vpn.model.ServerConfig
import net.gartetix.vpn.stub.ControlPlane
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The rules the Config tab, billing, sign-out and burn jobs rest on. */
@RunWith(RobolectricTestRunner::class)
class ConfigRulesTest {
    private lateinit var plane: ControlPlane
    private val app get() = Host.app
    private val phrase = Screens.PHRASE

    @Before fun up() { plane = Host.start() }
    @After fun down() = plane.stop()

    // ---- billing

    @Test fun billingStatusLinesFollowTheServersSubscriptionAndRefund() {
        val end = "2030-01-02T12:00:00Z"
        val s = BillingStatus.parse("""{"paid_until":"$end","subscription":{"plan":"yearly","renews":true,
            "period_end":"$end"},"refund":{"amount":417,"currency":"gbp","full":true}}""")
        // paidLine compares the end date with the time it is given. Before 2 Jan 2030 it reads
        // Paid until, and after it reads Expired.
        assertEquals("Paid until 2 Jan 2030", s.paidLine(OffsetDateTime.parse("2029-06-01T00:00:00Z")))
        assertEquals("Expired 2 Jan 2030", s.paidLine(OffsetDateTime.parse("2031-01-01T00:00:00Z")))
        assertEquals("Yearly, renews 2 Jan 2030", s.planLine())
        // The refund amount is in minor units: 417 with currency "gbp" becomes £4.17.
        assertEquals("[ REFUND £4.17 ]", s.refundLabel())
        // An unknown plan that does not renew; a zero refund and a "null" plan are none.
        val pass = BillingStatus.parse("""{"subscription":{"plan":"30days","renews":false,"period_end":"$end"}}""")
        assertEquals("Subscription, ends 2 Jan 2030 (will not renew)", pass.planLine())
        val none = BillingStatus.parse("""{"subscription":{"plan":"null"},"refund":{"amount":0}}""")
        assertFalse(none.subscribed)
        assertNull(none.refundLabel())
        // Currency codes are matched case-insensitively. 5 EUR becomes €0.05 and 1200 usd becomes
        // $12.00, while chf, which gets no symbol here, is written with its code.
        assertEquals(listOf("€0.05", "$12.00", "CHF 1.00"),
            listOf(BillingStatus.money(5, "EUR"), BillingStatus.money(1200, "usd"), BillingStatus.money(100, "chf")))
    }

    @Test fun billingRefusalsCarryTheServersReasonCode() {
        plane.markPaid(phrase)
        // Error carries the message, the HTTP status and the server's reason code. A 401 for an
        // unknown account carries no code.
        assertEquals(ApiClient.Result.Error("No subscription to cancel", 409, "no_subscription"), ApiClient.billingCancel(phrase))
        assertEquals(ApiClient.Result.Error("Nothing to refund on this key", 409, "nothing_to_refund"), ApiClient.billingRefund(phrase))
        assertEquals(ApiClient.Result.Error("Invalid account", 401, null), ApiClient.billingStatus("no-such-account-here"))
    }

    // ---- routing the Config tab's choices

    private fun node(code: String, kind: String = "gartetix", tier: String = "datacenter") = ServerConfig(
        code, code, code.substringBefore("-"), "127.0.0.1:1", "k", "10.0.0.2/32", "1.1.1.1", tier, kind, 51821)

    @Test fun firstHopIsAnEntryCapableNodeOfTheChosenCountryOtherThanTheExit() {
        val all = listOf(node("de-1"), node("de-2", tier = "residential"), node("de-3"), node("nl-1", kind = "personal"))
        // With multi-hop off (false), no first hop is picked. The same happens with no country
        // chosen.
        assertNull(Routing.pickFirstHop(all, false, "de", "nl-1") { 0 })
        assertNull(Routing.pickFirstHop(all, true, null, "nl-1") { 0 })
        // With every latency equal at 0, the first eligible node in list order, de-1, wins.
        assertEquals("de-1", Routing.pickFirstHop(all, true, "de", "nl-1") { 0 }?.code)
        // The exit itself and a residential node are passed over; the fastest of the rest wins.
        assertEquals("de-3", Routing.pickFirstHop(all, true, "de", "de-1") { 0 }?.code)
        // With latencies 1 against 9, de-3 is faster and wins over de-1.
        assertEquals("de-3", Routing.pickFirstHop(all, true, "de", "nl-1") { if (it == "de-3") 1 else 9 }?.code)
        // The only "nl" node is of kind personal, so no first hop is found.
        assertNull(Routing.pickFirstHop(all, true, "nl", "de-1") { 0 })
    }

    @Test fun aPreferredNodeWinsOverTheLastSelection() {
        val all = listOf(node("de-1"), node("nl-1"), node("nl-2"))
        // These cases trace the outcomes. With "nl" in the second argument, nl-1 is chosen even
        // though the last selection was de-1.
        assertEquals("nl-1", Routing.defaultServer(all, "nl", "de", "de-1")?.code)
        // With the second argument null, the last selection de-1 still exists and is kept.
        assertEquals("de-1", Routing.defaultServer(all, null, "nl", "de-1")?.code)
        // The last selection "gone" is not in the list, so the first node of "nl", nl-1, is used.
        assertEquals("nl-1", Routing.defaultServer(all, null, "nl", "gone")?.code)
        // Nothing matches "fr" and no country is given, so the first node of the list is returned.
        assertEquals("de-1", Routing.defaultServer(all, "fr", null)?.code)
    }

    // ---- sign-out

    /** Keys stored as the splash stores them, registered on the server only when [registered]. */
    private fun keys(registered: Boolean): String {
        plane.markPaid(phrase)
        val kp = KeyPair()
        if (registered) assertTrue(ApiClient.register(phrase, kp.publicKey.toBase64()) is ApiClient.Result.Success)
        PrefsUtil.setApiKey(app, phrase)
        PrefsUtil.setKeyPair(app, kp.privateKey.toBase64(), kp.publicKey.toBase64())
        return kp.publicKey.toBase64()
    }

    @Test fun strictSignOutCountsAnUnknownDeviceAsRevokedButRefusesWithoutAnAnswer() {
        keys(registered = false)
        var failed: String? = null
        // Strict sign-out of a key the server never registered still completes. The callback is
        // not called and the stored key is cleared.
        app.signOut(true) { failed = it }
        Host.waitFor { PrefsUtil.getApiKey(app) == null }
        assertNull(failed)
        keys(registered = true)
        // With the stub stopped there is no answer, so strict sign-out reports a failure and keeps
        // the stored key.
        plane.stop()
        app.signOut(true) { failed = it }
        Host.waitFor { failed != null }
        assertEquals(phrase, PrefsUtil.getApiKey(app))
        // retiringPub is null, so nothing is left half-retired after the refusal.
        assertNull(PrefsUtil.retiringPub)
    }

    // ---- burn

    @Test fun burnProbesClassifyAnswersAndOnlyRefusalsAreDefinitive() {
        assertEquals(BurnFlow.Probe.ALIVE, BurnFlow.probeOf(ApiClient.Result.Success("{}")))
        // A 401 counts as DEAD and a 503 as UNKNOWN. Of the statuses listed, only 409 is
        // definitive.
        assertEquals(BurnFlow.Probe.DEAD, BurnFlow.probeOf(ApiClient.Result.Error("x", 401)))
        assertEquals(BurnFlow.Probe.UNKNOWN, BurnFlow.probeOf(ApiClient.Result.Error("x", 503)))
        assertEquals(listOf(true, false, false, false), listOf(409, 408, 429, 500).map { BurnFlow.definitive(it) })
    }

    @Test fun aPendingDeadBurnBlocksANewOneUntilItsGraceEndsThenIsAbandoned() = runBlocking {
        keys(registered = true)
        val m = app.wireGuardManager
        val ghost = "never-made-this-phrase"
        // This pending record names a phrase the server never made, so no probe can confirm it.
        PrefsUtil.setPendingBurn(app, ghost, BurnFlow.STAGE_REQUESTED)
        // A new burn is refused while the record is unresolved, and it reports maybeBurned = true.
        assertEquals(BurnFlow.Outcome.Failed("An earlier burn is still unresolved", maybeBurned = true), BurnFlow.burn(app, m))
        // The record is dated a full SETTLE_GRACE_MS ago, so the grace has run out and settle
        // abandons it.
        val old = System.currentTimeMillis() - BurnFlow.SETTLE_GRACE_MS
        assertEquals(BurnFlow.Resolution.ABANDON, BurnFlow.settle(app, m, BurnFlow.Pending(ghost, BurnFlow.STAGE_REQUESTED, old)))
        assertNull(PrefsUtil.getPendingBurn(app))
        // Abandoning removes the record but leaves the original account on the server.
        assertTrue(phrase in plane.accounts)
    }

    @Test fun aRefusedBurnReleasesItsRecordAndKeepsTheAccount() = runBlocking {
        keys(registered = false)
        // The key was never registered, so the server answers Not found. The burn fails with
        // maybeBurned = false.
        assertEquals(BurnFlow.Outcome.Failed("Not found", maybeBurned = false), BurnFlow.burn(app, app.wireGuardManager))
        assertNull(PrefsUtil.getPendingBurn(app))
        assertEquals(phrase, PrefsUtil.getApiKey(app))
    }
}
