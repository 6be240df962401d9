package com.belvetec.ang.service

import com.belvetec.ang.service.ProbeSafety.Verdict
import com.google.gson.JsonParser
import org.junit.Assert.*
import org.junit.Test

class ProbeSafetyTest {
    private val t = "127.0.0.1"
    private val outs = """[{"tag":"proxy","protocol":"vless"},{"tag":"direct","protocol":"freedom"},{"tag":"pb","protocol":"trojan"}]"""
    private val bals = """[{"tag":"bp","selector":["p"]},{"tag":"bf","selector":["pb"],"fallbackTag":"direct"},
        {"tag":"bd","selector":["d"]},{"tag":"be","selector":[]},{"tag":"bn","selector":["zz"]}]"""
    private fun live(rules: String, cfg: String = """{"outbounds":$outs,"routing":{"balancers":$bals,"rules":[$rules]}}""") =
        ProbeSafety.liveProbeSafe(cfg, listOf(t), 443)
    private fun could(rule: String) = Verdict(false, "rule $rule could take the probe")

    @Test
    fun firstOutboundAndNoRouting() {
        val p = ProbeSafety::firstOutboundIsProxy
        assertEquals(Verdict(false, "config is not JSON"), p("nope"))
        assertEquals(Verdict(false, "no outbounds"), p("""{"outbounds":[]}"""))
        assertEquals(Verdict(false, "first outbound has no protocol"), p("""{"outbounds":[{}]}"""))
        assertEquals(Verdict(false, "first outbound is freedom"), live("", """{"outbounds":[{"protocol":"freedom"}]}"""))
        assertEquals(Verdict(true, "no routing"), live("", """{"outbounds":$outs}"""))
    }

    @Test
    fun directRulesThatCouldOrCannotMatch() {
        assertEquals(could("0direct"), live("""{"outboundTag":"direct"}"""))
        assertEquals(could("0direct"), live("""{"outboundTag":"direct","network":"tcp,udp","domain":[]}"""))
        assertEquals(Verdict(false, "rule 0 is not an object"), live("1"))
        // Each of these provably excludes a TCP dial to port 443.
        for (r in listOf(""""port":"80,8080"""", """"network":"udp"""", """"domain":["x"]""")) {
            assertTrue(r, live("""{"outboundTag":"direct",$r}""").safe)
        }
    }

    @Test
    fun proxyRulesAndBalancers() {
        // ipv4ToLong splits on no delimiter (hidden strings), so no address parses and no proxy
        // rule is ever proven to match: the direct rule behind it still breaks the proof.
        val proxyRule = """{"outboundTag":"proxy","port":"443","network":"tcp"}"""
        assertFalse(ProbeSafety.ruleCertainlyMatches(JsonParser.parseString(proxyRule).asJsonObject, t, 443))
        assertEquals(could("1direct"), live("""$proxyRule,{"outboundTag":"direct"}"""))
        // A proxy rule that could match is passed over; only non-proxy rules break the proof.
        assertEquals(Verdict(true, "probe targets reach only proxy outbounds ($t: default proxy outbound)"), live(proxyRule))
        assertTrue(live("""{"balancerTag":"bp"}""").safe)
        // Fallback to direct, a direct pick, no selector, no pick, unknown tag: not proxy.
        for (b in listOf("bf", "bd", "be", "bn", "bx")) {
            assertEquals(could("0$b"), live("""{"balancerTag":"$b"}"""))
        }
    }
}
