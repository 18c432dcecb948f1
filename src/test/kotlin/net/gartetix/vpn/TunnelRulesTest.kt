/*
 * Tests the rules in Routing, StallDetector and PrefsUtil's register bookkeeping with hand-made
 * ServerConfig values and no tunnel. Each test feeds plain inputs to one rule and checks its
 * result, so a rule can be changed and checked here before the tunnel tests run. Only the last
 * test needs the Robolectric application, for PrefsUtil.
 */
package net.gartetix.vpn

import net.gartetix.vpn.model.ServerConfig
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** The rules the tunnel jobs rest on: the route plan, failover order, handshake freshness, stalls. */
@RunWith(RobolectricTestRunner::class)
class TunnelRulesTest {
    private fun node(
        code: String, kind: String = "gartetix", hopPort: Int? = null, via: String? = null,
        nodeIp: String? = null, clientIp: String = "10.64.0.3/32", cc: String = code.substringBefore("-"),
    ) = ServerConfig(code, code, cc, "10.9.9.${code.length}:51820", "key-$code", clientIp, "9.9.9.9", "datacenter", kind, hopPort, via, nodeIp)

    @Test fun peerPlanPutsEveryDestinationInOnePlanOrRefuses() {
        val lon = node("gb-lon-01", hopPort = 51900); val par = node("fr-par-01")
        val nas = node("nas", kind = "subnet", nodeIp = "10.70.0.5")
        Routing.peerPlan(lon, null, emptyList()).let {
            // A plain exit gets one peer routing all IPv4 and IPv6, with DNS on, not reach-only,
            // and the exit's client address.
            assertEquals(listOf(Routing.PeerSpec("key-gb-lon-01", lon.endpoint, listOf("0.0.0.0/0", "::/0"))), it.peers)
            assertTrue(it.dns && !it.reachOnly && it.address == "10.64.0.3/32")
        }
        // Through a first hop the exit is dialled on the hop's host at its own hop port; without one, direct.
        assertEquals("10.9.9.9:51900", Routing.peerPlan(lon, par, emptyList()).peers[0].endpoint)
        // Paris has no hopPort, so it is dialled direct even with London as the hop; London as its
        // own hop is direct as well.
        assertEquals(par.endpoint, Routing.peerPlan(par, lon, emptyList()).peers[0].endpoint)
        assertEquals(lon.endpoint, Routing.peerPlan(lon, lon, emptyList()).peers[0].endpoint)
        Routing.peerPlan(lon, null, listOf(nas)).let {
            // A subnet adds a second peer that routes only its node IP as a /32.
            assertEquals(listOf(listOf("0.0.0.0/0", "::/0"), listOf("10.70.0.5/32")), it.peers.map { p -> p.allowedIps })
        }
        // Subnets alone give a reach-only plan with DNS off and one peer.
        Routing.peerPlan(null, null, listOf(nas)).let { assertTrue(it.reachOnly && !it.dns && it.peers.size == 1) }
        for (bad in listOf<() -> Any>(
            { Routing.peerPlan(null, null, emptyList()) },
            { Routing.peerPlan(nas, null, emptyList()) },
            { Routing.peerPlan(lon, null, listOf(par)) },
            { Routing.peerPlan(null, null, listOf(node("nas2", kind = "subnet", nodeIp = "10.70.0"))) },
            { Routing.peerPlan(null, null, listOf(nas, node("nas2", kind = "subnet", nodeIp = "10.70.0.5"))) },
            { Routing.peerPlan(lon, null, listOf(node("nas2", kind = "subnet", nodeIp = "10.70.0.6", clientIp = "10.64.0.9/32"))) },
        )) assertThrows(IllegalArgumentException::class.java) { bad() }
    }

    @Test fun failoverIsTheRestOfTheSameKindAndCountryFastestFirst() {
        val all = listOf(node("de-1"), node("de-2"), node("de-3"), node("nl-1"), node("de-4", kind = "personal"))
        val rtt = mapOf("de-2" to 80, "de-3" to 20)
        // For de-1, the other gartetix nodes in de sorted by ping: de-3 at 20 before de-2 at 80;
        // nl-1 is in another country and de-4 is another kind.
        assertEquals(listOf("de-3", "de-2"), Routing.failoverFor(all, all[0]) { rtt[it] ?: 0 }.map { it.code })
        // de-4 is the only personal node, so it has no failover.
        assertEquals(emptyList<ServerConfig>(), Routing.failoverFor(all, all[4]) { 0 })
    }

    @Test fun onlySwitchedOnSubnetsWithATunnelAddressAreUsable() {
        val all = listOf(node("a", kind = "subnet", nodeIp = "10.70.0.5"), node("b", kind = "subnet"),
            node("c", kind = "subnet", nodeIp = "10.70.0.256"), node("d", kind = "subnet", nodeIp = "10.70.0.7"), node("e"))
        // a is switched on with a good IP and usable; b has no IP and c has 256 in its last part,
        // so both wait; d is off, and e is not a subnet, so neither appears.
        val (usable, waiting) = Routing.usableSubnets(all, setOf("a", "b", "c", "e"))
        assertEquals(listOf("a") to listOf("b", "c"), usable.map { it.code } to waiting.map { it.code })
    }

    @Test fun handshakeCountsOnlyFromJustBeforeTheAttempt() {
        // A handshake time of zero never counts.
        assertFalse(Routing.handshakeIsFresh(0, 0))
        // The boundary is 1500 before the attempt: 8500 against 10000 counts and 8499 does not.
        assertTrue(Routing.handshakeIsFresh(8_500, 10_000))
        assertFalse(Routing.handshakeIsFresh(8_499, 10_000))
    }

    @Test fun viaAndRouteLabelsNameTheHopOrTheRelay() {
        val lon = node("gb-lon-01", hopPort = 51900, via = "fr-par-01"); val par = node("fr-par-01")
        val nas = node("nas", kind = "subnet", nodeIp = "10.70.0.5")
        // Without a hop, the relay's country gives France and FR; with Paris as the hop the label
        // is the hop's name, here its code, and the tag is still FR.
        assertEquals("France" to "FR", Routing.viaLabel(lon, null) to Routing.viaTag(lon, null))
        assertEquals("fr-par-01" to "FR", Routing.viaLabel(lon, par) to Routing.viaTag(lon, par))
        // No hop and no relay give no via label.
        assertNull(Routing.viaLabel(par, null))
        assertEquals("you → gb-lon-01 via fr-par-01, nas", Routing.routeLabel(lon, par, listOf(nas)))
        // With nothing to route there is no label.
        assertNull(Routing.routeLabel(null, null, emptyList()))
    }

    @Test fun stallNeedsTwentySecondsOfSilenceWhileSending() {
        // Each sample passes the peer name, then four numbers, the last being the time; the first
        // call only sets the baseline.
        val s = StallDetector()
        assertFalse(s.sample("p", 100, 0, 1, 0))
        assertFalse(s.sample("p", 100, 4_000, 1, 19_999))   // not quiet long enough
        // Inbound still at 100 while outbound rose from 0 to 4000, and 20000 since the baseline,
        // so it is a stall.
        assertTrue(s.sample("p", 100, 4_000, 1, 20_000))
        assertFalse(s.sample("p", 150, 4_000, 1, 20_001))   // inbound moved: a new quiet window
        assertFalse(s.sample("p", 150, 4_000, 1, 60_000))   // idle: nothing sent since
        assertFalse(s.sample("p", 150, 4_100, 1, 60_000))   // a trickle, handshake still recent
        assertTrue(s.sample("p", 150, 4_100, 1, 150_001))   // a trickle with a stale handshake
        assertFalse(s.sample("p", 150, 0, 0, 200_000))      // counters went back: baseline restarts
        // reset drops the baseline, so the next sample starts a new one.
        s.reset()
        assertFalse(s.sample("p", 150, 9_000, 1, 400_000))
        assertFalse(s.sample("p", 150, 9_000, 1, 700_000))  // idle for minutes, handshake long stale
        assertFalse(s.sample("p", 150, 9_100, 1, 705_000))  // a small send: its silence is only fresh
        assertTrue(s.sample("p", 150, 9_200, 1, 720_000))
    }

    @Test fun aNodeHasMovedWhenServedElsewhereOrItsNameNoLongerResolvesAlike() {
        // With no new endpoint it has not moved, and a different endpoint means it has.
        assertFalse(StallDetector.moved("1.2.3.4:51820", null, null, null))
        assertTrue(StallDetector.moved("1.2.3.4:51820", "1.2.3.5:51820", null, null))
        // An IP endpoint that is unchanged has not moved, whatever the resolved sets hold.
        assertFalse(StallDetector.moved("1.2.3.4:51820", "1.2.3.4:51820", setOf("a"), setOf("b")))
        // For a name, disjoint resolved sets mean moved; any shared address, or an empty new set,
        // means not moved.
        assertTrue(StallDetector.moved("n.example:51820", "n.example:51820", setOf("a", "b"), setOf("c")))
        assertFalse(StallDetector.moved("n.example:51820", "n.example:51820", setOf("a", "b"), setOf("b", "c")))
        assertFalse(StallDetector.moved("n.example:51820", "n.example:51820", setOf("a"), emptySet()))
    }

    @Test fun onlyA402MarksTheSubscriptionInactiveAndOnlySuccessClearsIt() {
        val ctx = RuntimeEnvironment.getApplication()
        // A 402 sets the flag, a 503 leaves it as it was, and a success clears it.
        PrefsUtil.noteRegisterOutcome(ctx, ApiClient.Result.Error("Subscription inactive", 402, null))
        assertTrue(PrefsUtil.isSubscriptionInactive(ctx))
        PrefsUtil.noteRegisterOutcome(ctx, ApiClient.Result.Error("down", 503, null))
        assertTrue(PrefsUtil.isSubscriptionInactive(ctx))
        PrefsUtil.noteRegisterOutcome(ctx, ApiClient.Result.Success("{}"))
        assertFalse(PrefsUtil.isSubscriptionInactive(ctx))
    }
}
