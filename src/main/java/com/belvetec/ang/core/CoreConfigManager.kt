/*
 * Builds the JSON config the core runs for a stored server, looked up by guid. A CUSTOM profile's
 * own text is passed through unchanged. Any other profile becomes a map tree of log, inbounds,
 * outbounds and routing, which is then serialized. The speed-test variant drops inbounds and
 * routing, so only the outbounds remain. Every failure, including a missing profile, is caught and
 * returned as a ConfigResult with status false and the exception message, instead of being thrown.
 */
package com.belvetec.ang.core

import android.content.Context
import com.belvetec.ang.dto.entities.ProfileItem
import com.belvetec.ang.enums.EConfigType
import com.belvetec.ang.handler.MmkvManager
import com.belvetec.ang.util.JsonUtil

object CoreConfigManager {
    /**
     * status is true only with usable content; on failure content stays empty and errorMessage
     * holds the cause, which may itself be null.
     */
    data class ConfigResult(val status: Boolean, val content: String = "", val errorMessage: String? = null)

    /**
     * Loopback ports of the SOCKS and HTTP inbounds; they must differ because both listen on
     * 127.0.0.1.
     */
    private const val SOCKS_PORT = 10808
    private const val HTTP_PORT = 10809

    /**
     * The context is not used; the two entry points differ only in the speedtest flag.
     */
    fun getV2rayConfig(context: Context, guid: String) = config(guid, speedtest = false)

    fun getV2rayConfig4Speedtest(context: Context, guid: String) = config(guid, speedtest = true)

    private fun config(guid: String, speedtest: Boolean): ConfigResult = try {
        // error() throws IllegalStateException, which the catch below turns into status false with
        // this message.
        val profile = MmkvManager.decodeServerConfig(guid) ?: error("Server config not found")
        if (profile.configType == EConfigType.CUSTOM) {
            // A null or blank custom config fails the same way as a missing profile.
            ConfigResult(true, profile.customConfig?.takeIf { it.isNotBlank() } ?: error("Empty custom config"))
        } else {
            ConfigResult(true, JsonUtil.toJson(build(profile, speedtest)))
        }
    } catch (e: Exception) {
        // This also catches serialization errors and a non-numeric serverPort, which fails in
        // toInt inside proxy.
        ConfigResult(false, errorMessage = e.message)
    }

    // The proxy is the first outbound, so unrouted traffic always leaves through it. The speed
    // test needs only the outbounds.
    private fun build(p: ProfileItem, speedtest: Boolean): Map<String, Any?> = mapOf(
        "log" to mapOf("loglevel" to "warning"),
        "inbounds" to if (speedtest) null else listOf(inbound("socks", SOCKS_PORT), inbound("http", HTTP_PORT)),
        "outbounds" to listOf(
            proxy(p),
            mapOf("tag" to "direct", "protocol" to "freedom"),
            mapOf("tag" to "block", "protocol" to "blackhole"),
        ),
        // Local inbound traffic goes through the proxy; other traffic takes the first outbound.
        "routing" to if (speedtest) null else mapOf(
            "domainStrategy" to "AsIs",
            "rules" to listOf(
                mapOf("type" to "field", "inboundTag" to listOf("socks", "http"), "outboundTag" to "proxy"),
            ),
        ),
    )

    /**
     * Only the socks inbound gets settings (no auth, UDP on); http gets null. Sniffing recovers
     * the domain from HTTP and TLS traffic.
     */
    private fun inbound(protocol: String, port: Int) = mapOf(
        "tag" to protocol,
        "listen" to "127.0.0.1",
        "port" to port,
        "protocol" to protocol,
        "settings" to if (protocol == "socks") mapOf("auth" to "noauth", "udp" to true) else null,
        "sniffing" to mapOf("enabled" to true, "destOverride" to listOf("http", "tls")),
    )

    private fun proxy(p: ProfileItem): Map<String, Any?> {
        // Empty fields become null. For example, alpn "h2,http/1.1" becomes the list [h2,
        // http/1.1].
        val tls = mapOf(
            "serverName" to p.sni.ifEmpty { null },
            "fingerprint" to p.fingerprint.ifEmpty { null },
            "alpn" to p.alpn.ifEmpty { null }?.split(','),
        )
        // Unlike tls, an empty serverName is kept as is, and an empty fingerprint falls back to
        // chrome.
        val reality = mapOf(
            "serverName" to p.sni,
            "fingerprint" to p.fingerprint.ifEmpty { "chrome" },
            "publicKey" to p.publicKey,
            "shortId" to p.shortId,
            "spiderX" to p.spiderX.ifEmpty { null },
        )
        // The map is stored under network + "Settings", e.g. grpcSettings. tcp gets a header block
        // only when headerType is http, with Host split on commas.
        val transport = when (p.network) {
            "grpc" -> mapOf("serviceName" to p.serviceName)
            "tcp" -> if (p.headerType != "http") null else mapOf(
                "header" to mapOf(
                    "type" to "http",
                    "request" to mapOf("path" to listOf(p.path.ifEmpty { "/" }), "headers" to mapOf("Host" to p.host.split(','))),
                ),
            )
            else -> mapOf("path" to p.path, "host" to p.host.ifEmpty { null })
        }
        // At most one of tlsSettings and realitySettings is non-null, picked by security; an empty
        // security is written as none.
        return mapOf(
            "tag" to "proxy",
            "protocol" to "vless",
            "settings" to mapOf(
                "vnext" to listOf(
                    mapOf(
                        "address" to p.server,
                        "port" to p.serverPort.toInt(),
                        "users" to listOf(mapOf("id" to p.password, "encryption" to p.method, "flow" to p.flow.ifEmpty { null })),
                    ),
                ),
            ),
            "streamSettings" to mapOf(
                "network" to p.network,
                "security" to p.security.ifEmpty { "none" },
                "tlsSettings" to tls.takeIf { p.security == "tls" },
                "realitySettings" to reality.takeIf { p.security == "reality" },
                "${p.network}Settings" to transport,
            ),
        )
    }
}
