package com.belvetec.ang.ui.main

import android.content.Context
import android.util.Base64
import com.belvetec.ang.core.CoreConfigManager
import com.belvetec.ang.core.CoreNativeManager
import com.belvetec.ang.enums.EConfigType
import com.belvetec.ang.handler.MmkvManager
import com.belvetec.ang.handler.SettingsManager
import java.net.URL
import javax.net.ssl.HttpsURLConnection
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

private const val releaseUrl = "https://service.example/mobile/releases/latest.json"

suspend fun latestVersion(): Long =
    withContext(Dispatchers.IO) {
        val connection = URL(releaseUrl).openConnection() as HttpsURLConnection
        try {
            // With redirects off, a 3xx response fails the status check below instead of being
            // followed.
            connection.instanceFollowRedirects = false
            connection.useCaches = false
            connection.connectTimeout = 5_000
            connection.readTimeout = 5_000
            check(connection.responseCode == 200)
            val text = connection.inputStream.bufferedReader().use { it.readText() }
            JSONObject(text).getLong("versionCode")
        } finally {
            connection.disconnect()
        }
    }

private suspend fun legacyRoutes(access: String): List<String> =
    withContext(Dispatchers.IO) {
        val url = URL(access)
        // Anything outside this host, port and /sub/ path is rejected before a connection is
        // opened.
        require(
            url.protocol == "https" &&
                url.host == "service.example" &&
                url.port in listOf(-1, 443) &&
                url.userInfo == null &&
                url.path.startsWith("/sub/")
        )
        val connection = url.openConnection() as HttpsURLConnection
        try {
            connection.instanceFollowRedirects = false
            connection.useCaches = false
            connection.connectTimeout = 5_000
            connection.readTimeout = 10_000
            check(connection.responseCode == 200)
            val encoded = connection.inputStream.bufferedReader().use { reader ->
                // One extra slot detects bodies larger than 256 KiB.
                val buffer = CharArray(256 * 1024 + 1)
                var length = 0
                // read may return fewer characters than asked, so this loops until end of stream
                // or a full buffer.
                while (length < buffer.size) {
                    val read = reader.read(buffer, length, buffer.size - length)
                    if (read < 0) break
                    length += read
                }
                // A body filling every slot, so over 256 KiB, throws here instead of being cut
                // short silently.
                require(length < buffer.size)
                String(buffer, 0, length)
            }
            Base64.decode(encoded, Base64.DEFAULT).toString(Charsets.UTF_8).lines().filter(String::isNotBlank)
        } finally {
            connection.disconnect()
        }
    }

private fun connectionChoices(available: Map<String, List<String>>, country: String): List<String> =
    if (country.isEmpty()) {
        val lists = available.values.toList()
        // Interleave the countries' options: first of each, then second of each, and so on.
        buildList {
            // An empty map yields an empty list. Example: {A=[a1,a2], B=[b1]} gives a1, b1, a2.
            repeat(lists.maxOfOrNull(List<String>::size) ?: 0) { index ->
                lists.forEach { options -> options.getOrNull(index)?.let(::add) }
            }
        }
    } else {
        available[country].orEmpty()
    }

fun reachable(context: Context, guid: String, second: Boolean): Boolean {
    val config = MmkvManager.decodeServerConfig(guid)
    // Only VLESS profiles are measured; any other type, or a missing one, is unreachable.
    val profile = if (config?.configType == EConfigType.VLESS) config else null
    return profile != null &&
        CoreConfigManager.getV2rayConfig4Speedtest(context, guid).run {
            // A negative delay counts as unreachable.
            status && CoreNativeManager.measureOutboundDelay(
                content,
                SettingsManager.getDelayTestUrl(second)
            ) >= 0
        }
}
