package com.belvetec.ang.service

import com.belvetec.ang.handler.MmkvManager
import java.net.Inet4Address
import java.net.InetAddress

/** Targets and URLs of the live probe: settings (comma-separated) read at each probe. */
object ProbeRoute {
    // ProbeSafety proves routing by IPv4 address, so the target names are resolved at probe time;
    // a name that does not resolve stays as it is and is judged unsafe.
    val TARGETS: List<String> = Live {
        setting("vpnbox_probe_targets", "probe.example,go.probe.example").flatMap { host ->
            runCatching { InetAddress.getAllByName(host).filterIsInstance<Inet4Address>().map { it.hostAddress!! } }
                .getOrNull()?.takeIf { it.isNotEmpty() } ?: listOf(host)
        }.distinct()
    }

    val URLS: List<String> = Live {
        setting(
            "vpnbox_probe_urls",
            "https://probe.example/mobile/v1/probe/body-v1,https://go.probe.example:2053/mobile/v1/probe/body-v1",
        )
    }

    private fun setting(key: String, default: String): List<String> =
        (MmkvManager.decodeSettingsString(key)?.takeIf { it.isNotBlank() } ?: default)
            .split(',').map { it.trim() }.filter { it.isNotEmpty() }

    // Read again on every iteration, so a changed setting applies to the next probe.
    private class Live(private val read: () -> List<String>) : AbstractList<String>() {
        override val size: Int get() = read().size
        override fun get(index: Int) = read()[index]
        override fun iterator() = read().iterator()
    }
}
