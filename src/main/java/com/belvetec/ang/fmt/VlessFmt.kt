package com.belvetec.ang.fmt

import com.belvetec.ang.dto.entities.ProfileItem
import java.net.URI
import java.net.URLDecoder
import java.net.URLEncoder

object VlessFmt {
    // A vless://id@host:port?query#remarks link, or null when any part is missing or malformed.
    fun parse(str: String): ProfileItem? = runCatching {
        // java.net.URI refuses raw spaces and bars, which links often carry in the remarks.
        val uri = URI(str.trim().replace(" ", "%20").replace("|", "%7C"))
        // A blank user id or a port outside 1..65535 throws here and yields null. A missing port
        // counts too, since URI reports it as -1.
        require(uri.scheme == "vless" && !uri.userInfo.isNullOrBlank() && uri.port in 1..65535)
        // Parameters without '=' are dropped. For a repeated key the last one wins, because
        // associate keeps the last pair.
        val q = uri.rawQuery.orEmpty().split('&').filter { '=' in it }.associate {
            it.substringBefore('=') to URLDecoder.decode(it.substringAfter('='), "UTF-8")
        }
        fun get(key: String) = q[key].orEmpty()
        // encryption and type fall back to defaults only when absent; a present but empty value
        // stays empty. IPv6 brackets are stripped from the host so toUri can add them back.
        ProfileItem(
            remarks = uri.fragment.orEmpty(),
            server = uri.host!!.removePrefix("[").removeSuffix("]"),
            serverPort = uri.port.toString(),
            password = uri.userInfo,
            flow = get("flow"),
            method = q["encryption"] ?: "none",
            network = q["type"] ?: "tcp",
            headerType = get("headerType"),
            host = get("host"),
            path = get("path"),
            serviceName = get("serviceName"),
            security = get("security"),
            sni = get("sni"),
            fingerprint = get("fp"),
            alpn = get("alpn"),
            publicKey = get("pbk"),
            shortId = get("sid"),
            spiderX = get("spx"),
        )
    }.getOrNull()

    // The share link of a profile; parse(toUri(p)) gives back its link fields.
    fun toUri(p: ProfileItem): String {
        // URLEncoder writes a space as '+', which the fragment and user-id decoding in parse would
        // keep as '+', so it is replaced with %20.
        fun enc(s: String) = URLEncoder.encode(s, "UTF-8").replace("+", "%20")
        val query = listOf(
            "encryption" to p.method, "flow" to p.flow, "security" to p.security, "sni" to p.sni,
            "fp" to p.fingerprint, "alpn" to p.alpn, "pbk" to p.publicKey, "sid" to p.shortId,
            "spx" to p.spiderX, "type" to p.network, "headerType" to p.headerType, "host" to p.host,
            "path" to p.path, "serviceName" to p.serviceName,
        ).filter { it.second.isNotEmpty() }.joinToString("&") { "${it.first}=${enc(it.second)}" }
        // A colon marks an IPv6 address, which must be bracketed in a URI.
        val host = if (':' in p.server) "[${p.server}]" else p.server
        return "vless://${enc(p.password)}@$host:${p.serverPort}?$query#${enc(p.remarks)}"
    }
}
