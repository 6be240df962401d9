/*
 * Rewrites a JSON proxy config so that a password-protected HTTP inbound on a loopback port feeds
 * a narrow routing path, then fetches a fixed-size body through that inbound and checks its
 * digest. pin adds the inbound and two leading rules; listener checks the same shape again and
 * recovers the port and password; probe builds a client aimed at that proxy and tries each URL in
 * turn. bodyMatches turns OkHttp's callback into a coroutine result, and matches checks status,
 * length and SHA-256. Any malformed or unexpected config leaves pin's input unchanged, and probe
 * returns SKIPPED.
 */
package com.belvetec.ang.service

import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import java.io.IOException
import java.io.InputStream
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.Proxy
import java.net.ServerSocket
import java.net.UnknownHostException
import java.security.MessageDigest
import java.util.UUID
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withTimeoutOrNull
import okhttp3.Call
import okhttp3.Callback
import okhttp3.ConnectionPool
import okhttp3.Credentials
import okhttp3.OkHttpClient
import okhttp3.Protocol
import okhttp3.Request
import okhttp3.Response
import kotlin.coroutines.resume

/** Local proof, through a loopback proxy inbound, that the configured endpoint can move real bytes. */
object BulkProbe {
    /**
     * pin refuses a config that already has this tag, and listener requires exactly one inbound
     * with it.
     */
    private const val INBOUND_TAG = "vpnbox-bulk-check"
    private const val USER = "vpnbox-probe"
    private const val HASH = "776781cf033455ba21ea2cb75c8946175c1728e559e0a7dab315be98c7d885c2"
    /**
     * Required both as the Content-Length and as the number of bytes read; 65,536 bytes take at
     * least eight 8,192-byte reads.
     */
    const val BYTES = 65_536
    private val urls = listOf(
        "https://probe.example/mobile/v1/probe/body-v1",
        "https://go.probe.example:2053/mobile/v1/probe/body-v1",
    )

    /**
     * Built from raw bytes, so no name lookup happens.
     */
    private val loopback = InetAddress.getByAddress(byteArrayOf(127, 0, 0, 1))
    class Listener(val port: Int, val password: String)

    private val shared by lazy {
        // Retries and redirects are off, so a 3xx comes back as is and fails the status check in
        // matches. The 7.5 s call timeout times two URLs stays under the 16 s cap in runAttempts.
        OkHttpClient.Builder()
            .dns { host ->
                if (host != "127.0.0.1") {
                    // Resolve only the local proxy listener.
                    throw UnknownHostException("Only the local probe listener is resolved on-device")
                }
                listOf(loopback)
            }
            .retryOnConnectionFailure(false)
            .followRedirects(false)
            .followSslRedirects(false)
            .protocols(listOf(Protocol.HTTP_1_1))
            // Keep no idle connections between probes.
            .connectionPool(ConnectionPool(0, 1, TimeUnit.SECONDS))
            .connectTimeout(3, TimeUnit.SECONDS)
            .readTimeout(5, TimeUnit.SECONDS)
            .callTimeout(7_500, TimeUnit.MILLISECONDS)
            .build()
    }

    private fun strings(vararg values: String) = JsonArray().also { array -> values.forEach { array.add(it) } }
    /**
     * Sends traffic from the probe inbound to the outbound with the given tag.
     */
    private fun rule(tag: String) = JsonObject().apply {
        addProperty("type", "field")
        add("inboundTag", strings(INBOUND_TAG))
        addProperty("outboundTag", tag)
    }
    /**
     * Limits the path to TCP on ports 443 and 2053 and to the two exact hosts used in urls. Placed
     * before the block rule, so any other probe traffic goes to the blackhole.
     */
    private fun allow() = rule("proxy").apply {
        addProperty("network", "tcp")
        addProperty("port", "443,2053")
        add("domain", strings("full:probe.example", "full:go.probe.example"))
    }

    // True only for a single VLESS proxy over TLS or REALITY next to a single blackhole "block" outbound.
    private fun encryptedProxy(config: JsonObject): Boolean {
        val outbounds = config.getAsJsonArray("outbounds")
        // singleOrNull yields null for zero tagged outbounds or for duplicates, so both cases
        // return false.
        val proxy = outbounds.map { it.asJsonObject }.singleOrNull { it["tag"]?.asString == "proxy" } ?: return false
        val blocked = outbounds.map { it.asJsonObject }.singleOrNull { it["tag"]?.asString == "block" } ?: return false
        if (proxy["protocol"]?.asString != "vless") return false
        // A missing streamSettings gives null, which is not in the set.
        if (proxy.getAsJsonObject("streamSettings")?.get("security")?.asString !in setOf("tls", "reality")) return false
        return blocked["protocol"]?.asString == "blackhole"
    }

    /**
     * Add only a loopback port and the exact two-host TCP path.
     */
    fun pin(configJson: String): String = try {
        // Malformed JSON, a missing inbounds or routing section, or a failed require all reach the
        // catch, which returns the input untouched.
        val config = JsonParser.parseString(configJson).asJsonObject
        val inbounds = config.getAsJsonArray("inbounds")
        require(encryptedProxy(config))
        require(inbounds.none { it.asJsonObject["tag"]?.asString == INBOUND_TAG })
        // Binding port 0 lets the OS choose a free loopback port; the socket is closed at once,
        // and only the number is kept.
        val port = ServerSocket(0, 1, loopback).use { it.localPort }
        // Compares as text, so an existing inbound that declares this port as a string is caught.
        require(inbounds.none { it.asJsonObject["port"]?.asString == port.toString() })
        val credential = JsonObject().apply {
            addProperty("user", USER)
            // A fresh random UUID each time; listener later insists on this canonical form.
            addProperty("pass", UUID.randomUUID().toString())
        }
        inbounds.add(
            JsonObject().apply {
                addProperty("listen", "127.0.0.1")
                addProperty("port", port)
                addProperty("tag", INBOUND_TAG)
                addProperty("protocol", "http")
                add("settings", JsonObject().apply { add("accounts", JsonArray().apply { add(credential) }) })
            },
        )
        val routing = config.getAsJsonObject("routing")
        val rules = routing.getAsJsonArray("rules")
        // The order is allow, then block, then the original rules; listener checks indexes 0 and
        // 1.
        routing.add("rules", JsonArray().apply {
            add(allow()); add(rule("block")); addAll(rules)
        })
        config.toString()
    } catch (_: Exception) {
        configJson
    }

    internal fun listener(configJson: String): Listener? = runCatching {
        val config = JsonParser.parseString(configJson).asJsonObject
        val rules = config.getAsJsonObject("routing").getAsJsonArray("rules")
        // JsonObject equality compares content, so freshly built rules match the pinned copies.
        require(encryptedProxy(config) && rules[0] == allow() && rules[1] == rule("block"))
        val inbounds = config.getAsJsonArray("inbounds")
        val inbound = inbounds.map { it.asJsonObject }.single { it["tag"]?.asString == INBOUND_TAG }
        require(inbound["listen"].asString == "127.0.0.1" && inbound["protocol"].asString == "http")
        val account = inbound.getAsJsonObject("settings").getAsJsonArray("accounts").single().asJsonObject
        require(account["user"].asString == USER)
        val password = account["pass"].asString
        // The round trip through UUID.fromString accepts only the lowercase canonical form that
        // randomUUID produces.
        require(UUID.fromString(password).toString() == password)
        val port = inbound["port"].asInt
        // Accepts ports 1 to 65535.
        require(port in 1..<65_536)
        Listener(port, password)
    }.getOrNull()

    suspend fun probe(configJson: String): ProbeOutcome {
        val pinned = listener(configJson) ?: return ProbeOutcome.SKIPPED
        val proxyAuthorization = Credentials.basic(USER, pinned.password)
        val proxyClient = shared.newBuilder()
            .proxy(Proxy(Proxy.Type.HTTP, InetSocketAddress(loopback, pinned.port)))
            .proxyAuthenticator { _, response ->
                response.request.takeIf { it.header("Proxy-Authorization") == null }
                    ?.newBuilder()?.header("Proxy-Authorization", proxyAuthorization)?.build()
            }
            .build()
        // Asking for identity stops transparent gzip, which bodyMatches would reject.
        return runAttempts { url ->
            proxyClient.newCall(Request.Builder().url(url)
                .header("Accept-Encoding", "identity")
                .header("Cache-Control", "no-cache, no-store").build()).bodyMatches()
        }
    }

    /**
     * any() stops at the first URL that passes. If the 16 s limit expires first, the result is
     * FAIL, not null.
     */
    internal suspend fun runAttempts(check: suspend (String) -> Boolean): ProbeOutcome =
        withTimeoutOrNull(16_000L) {
            // Endpoints are tried in order; the first matching body is enough.
            if (urls.any { check(it) }) ProbeOutcome.PASS else ProbeOutcome.FAIL
        } ?: ProbeOutcome.FAIL

    internal suspend fun Call.bodyMatches(expectedHash: String = HASH): Boolean = suspendCancellableCoroutine { cont ->
        cont.invokeOnCancellation { cancel() }
        enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) = cont.resume(false)
            override fun onResponse(call: Call, response: Response) {
                // use closes the response on every path, including exceptions.
                val ok = response.use {
                    try {
                        val encoding = response.header("Content-Encoding").orEmpty()
                        (encoding.isEmpty() || encoding.equals("identity", true)) &&
                            response.header("Transfer-Encoding") == null &&
                            matches(response.code, response.body.contentLength(), response.body.byteStream(), expectedHash)
                    } catch (_: IOException) {
                        false
                    }
                }
                cont.resume(ok)
            }
        })
    }

    // Reads exactly BYTES bytes and compares their SHA-256 hex digest with expectedHash.
    @Throws(IOException::class)
    internal fun matches(status: Int, length: Long, stream: InputStream, expectedHash: String): Boolean {
        // For example, a 404, or a 65,535-byte body, returns false before anything is read.
        if (status != 200 || length != BYTES.toLong()) return false
        val digest = MessageDigest.getInstance("SHA-256")
        val buffer = ByteArray(8_192)
        var remaining = BYTES
        while (remaining > 0) {
            val read = stream.read(buffer, 0, minOf(remaining, buffer.size))
            // The stream ending before 65,536 bytes arrive means the body is too short.
            if (read <= 0) return false
            digest.update(buffer, 0, read)
            remaining -= read
        }
        // Each byte becomes two lowercase hex digits, so a match needs exactly 64 characters.
        return digest.digest().joinToString("") { "%02x".format(it) } == expectedHash
    }
}
