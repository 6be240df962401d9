/*
 * Checks under Robolectric, against real storage, that configs built from imported VLESS links
 * have the shape the probe code accepts.
 */
package com.belvetec.ang.core

import com.belvetec.ang.handler.AngConfigManager
import com.belvetec.ang.handler.MmkvManager
import com.belvetec.ang.service.BulkProbe
import com.belvetec.ang.service.ProbeSafety
import com.google.gson.JsonParser
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class CoreConfigManagerTest {
    @Test
    fun configsHaveTheShapeTheProbesAccept() {
        val app = RuntimeEnvironment.getApplication()
        MmkvManager.init(app)
        // Both links go to group c with append false: the first uses REALITY over grpc, the second
        // plain ws.
        AngConfigManager.importBatchConfig(
            "vless://7f0c3a52@de.example:443?security=reality&sni=www.example.com&pbk=k&sid=1&type=grpc&serviceName=s#DE\n" +
                "vless://7f0c3a52@nl.example:80?type=ws#NL",
            "c", false,
        )
        // The destructuring relies on the stored order matching the import order.
        val (reality, plain) = MmkvManager.decodeServerList("c")

        val config = CoreConfigManager.getV2rayConfig(app, reality)
        assertTrue(config.status)
        assertTrue(ProbeSafety.firstOutboundIsProxy(config.content).safe)
        // Pinning must rewrite a REALITY config and leave a listener in it.
        val pinned = BulkProbe.pin(config.content)
        assertNotEquals(config.content, pinned)
        assertTrue(BulkProbe.listener(pinned) != null)
        // Without TLS or REALITY the config is run unpinned.
        val open = CoreConfigManager.getV2rayConfig(app, plain).content
        assertEquals(open, BulkProbe.pin(open))

        // The speed-test config must begin with an outbound tagged proxy that keeps the grpc
        // serviceName, and an unknown guid must give a false status.
        val test = CoreConfigManager.getV2rayConfig4Speedtest(app, reality)
        val outbound = JsonParser.parseString(test.content).asJsonObject.getAsJsonArray("outbounds")[0].asJsonObject
        assertEquals("proxy", outbound["tag"].asString)
        assertEquals("s", outbound.getAsJsonObject("streamSettings").getAsJsonObject("grpcSettings")["serviceName"].asString)
        assertTrue(ProbeSafety.firstOutboundIsProxy(test.content).safe)
        assertFalse(CoreConfigManager.getV2rayConfig4Speedtest(app, "missing").status)
    }
}
