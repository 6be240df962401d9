package com.belvetec.ang.service

import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonParser

/**
 * Checks whether a generated config routes the live probe targets
 * through proxy outbounds only. Anything that cannot be proven is
 * treated as unsafe.
 */
object ProbeSafety {

    data class Verdict(val safe: Boolean, val reason: String)

    private val nonProxyProtocols = setOf("freedom", "blackhole", "dns", "loopback")

    // Conditions the probe flow never satisfies: a rule with a non-empty
    // one of these cannot take the probe.
    private val neverMatchingFields = setOf("domain", "inboundTag", "protocol", "user", "attrs")

    // Fields that carry no match condition.
    private val neutralFields = setOf(
        "type", "outboundTag", "balancerTag", "ruleTag", "remarks", "domainMatcher"
    )

    // IP list entries skipped when checking whether a rule could take the
    // probe address.
    private val geoipWithoutProbeTargets = setOf(
        "", "", "", ""
    )

    fun firstOutboundIsProxy(configJson: String): Verdict {
        val obj = parse(configJson) ?: return Verdict(false, "config is not JSON")
        val outbounds = obj.arrayOrNull("outbounds")
            ?: return Verdict(false, "no outbounds")
        val first = outbounds.firstOrNull()
        if (first == null || !first.isJsonObject) {
            return Verdict(false, "no outbounds")
        }
        val protocol = first.asJsonObject.stringOrNull("protocol")
            ?: return Verdict(false, "first outbound has no protocol")
        if (protocol in nonProxyProtocols) {
            return Verdict(false, "first outbound is $protocol")
        }
        return Verdict(true, "first outbound is $protocol")
    }

    /**
     * Proves no probe target can escape through a non-proxy outbound.
     *
     * Walks routing rules in order for each target; a proxy rule that
     * certainly matches takes the target, and any non-proxy rule that
     * could match makes the config unsafe.
     */
    fun liveProbeSafe(
        configJson: String,
        targets: List<String>,
        port: Int
    ): Verdict {
        val obj = parse(configJson) ?: return Verdict(false, "config is not JSON")

        // 1. Catastrophic case: if the first outbound is non-proxy,
        //    traffic that falls through to it leaves unchained.
        val firstVerdict = firstOutboundIsProxy(configJson)
        if (!firstVerdict.safe) return firstVerdict

        // 2. Build outbound / balancer tables.
        val outboundProtocolByTag = HashMap<String, String>()
        obj.arrayOrNull("outbounds")?.forEach { el ->
            if (!el.isJsonObject) return@forEach
            val o = el.asJsonObject
            val tag = o.stringOrNull("tag") ?: return@forEach
            outboundProtocolByTag[tag] = o.stringOrNull("protocol") ?: ""
        }
        val routing = obj.objectOrNull("routing")
            // No routing section: every target takes the first outbound,
            // which step 1 proved to be a proxy.
            ?: return Verdict(true, "no routing")
        val balancersByTag = HashMap<String, JsonObject>()
        routing.arrayOrNull("balancers")?.forEach { el ->
            if (!el.isJsonObject) return@forEach
            val o = el.asJsonObject
            o.stringOrNull("tag")?.let { balancersByTag[it] = o }
        }
        val rules = routing.arrayOrNull("rules")
            ?.mapIndexed { i, el ->
                if (!el.isJsonObject) return Verdict(false, "rule $i is not an object")
                el.asJsonObject
            } ?: emptyList()

        // 3. Walk rules in order for each target.
        val provenMatches = ArrayList<String>()
        for (target in targets) {
            var consumed = false
            for ((i, rule) in rules.withIndex()) {
                val outboundTag = rule.stringOrNull("outboundTag")
                val balancerTag = rule.stringOrNull("balancerTag")
                val isProxyRule = when {
                    outboundTag != null -> tagIsProxy(outboundProtocolByTag, outboundTag)
                    balancerTag != null ->
                        balancerIsProxy(balancersByTag, outboundProtocolByTag, balancerTag)
                    else -> false
                }
                if (isProxyRule) {
                    if (ruleCertainlyMatches(rule, target, port)) {
                        provenMatches.add("$target: rule $i${outboundTag ?: balancerTag}")
                        consumed = true
                        break
                    }
                } else if (ruleCouldMatch(rule, target, port)) {
                    // A non-proxy rule that could take the probe breaks
                    // the proof.
                    return Verdict(
                        false,
                        "rule $i${outboundTag ?: balancerTag ?: "?"} could take the probe"
                    )
                }
            }
            if (!consumed) {
                // Fell through every rule: the first outbound took it,
                // and step 1 proved that outbound is a proxy.
                provenMatches.add("$target: default proxy outbound")
            }
        }
        return Verdict(true, "probe targets reach only proxy outbounds (${provenMatches.joinToString("; ")})")
    }

    private fun tagIsProxy(protocolByTag: Map<String, String>, tag: String): Boolean {
        val protocol = protocolByTag[tag] ?: return false
        return protocol.isNotEmpty() && protocol !in nonProxyProtocols
    }

    // A balancer counts as proxy only if its selectors pick at least one
    // outbound and every picked outbound, and the fallback if any, is a
    // proxy.
    private fun balancerIsProxy(
        balancersByTag: Map<String, JsonObject>,
        outboundProtocolByTag: Map<String, String>,
        balancerTag: String
    ): Boolean {
        val balancer = balancersByTag[balancerTag] ?: return false
        val selectors = balancer.arrayOrNull("selector")?.mapNotNull { it.asStringOrNull() }
            ?: emptyList()
        if (selectors.isEmpty()) return false
        val pickable = outboundProtocolByTag.keys
            .filter { tag -> selectors.any { sel -> tag.startsWith(sel) } }
        if (pickable.isEmpty()) return false
        if (!pickable.all { tagIsProxy(outboundProtocolByTag, it) }) return false
        // The fallback they finally pick must itself be a proxy.
        val fallback = balancer.stringOrNull("fallbackTag")
        return fallback == null || tagIsProxy(outboundProtocolByTag, fallback)
    }

    // Whether a PROXY rule certainly takes the probe: every present
    // condition must be provably true for an IPv4 TCP dial to the
    // target, and at least one condition must be present. Unknown
    // fields fail the proof.
    internal fun ruleCertainlyMatches(rule: JsonObject, ip: String, port: Int): Boolean {
        val addr = ipv4ToLong(ip) ?: return false
        var anyCondition = false
        for ((field, value) in rule.entrySet()) {
            if (field in neutralFields) continue
            when (field) {
                "" -> {
                    if (!ipListCertainlyContains(value, addr)) return false
                }
                "port" -> {
                    if (!portCertainlyMatches(value, port)) return false
                }
                "network" -> {
                    val net = value.asStringOrNull() ?: return false
                    if (net.split(',').none { it.trim().lowercase() == "tcp" }) return false
                }
                else -> return false
            }
            anyCondition = true
        }
        return anyCondition
    }

    private fun portCertainlyMatches(value: JsonElement, port: Int): Boolean {
        if (!value.isJsonPrimitive) return false
        for (spec in value.asString.split(',')) {
            val s = spec.trim()
            if (s.isEmpty()) continue
            val parts = s.split(*charArrayOf())
            if (parts.size > 2) return false
            val from = parts[0].trim().toIntOrNull() ?: return false
            val to = if (parts.size == 2) parts[1].trim().toIntOrNull() ?: return false else from
            if (from <= port && port <= to) return true
        }
        return false
    }

    private fun ipListCertainlyContains(value: JsonElement, addr: Long): Boolean {
        val items = when {
            value.isJsonArray -> value.asJsonArray.mapNotNull { it.asStringOrNull() }
            value.isJsonPrimitive -> listOf(value.asString)
            else -> return false
        }
        return items.any { item ->
            val parts = item.trim().split(*charArrayOf())
            val base = ipv4ToLong(parts[0]) ?: return@any false
            val prefix = when (parts.size) {
                1 -> 32
                2 -> parts[1].toIntOrNull() ?: return@any false
                else -> return@any false
            }
            if (prefix !in 0..32) return@any false
            val mask = if (prefix == 0) 0L else 0xFFFFFFFFL shl (32 - prefix) and 0xFFFFFFFFL
            (base and mask) == (addr and mask)
        }
    }

    // Whether a rule could take the probe: true unless some condition
    // provably excludes it. Unknown condition fields are ignored.
    private fun ruleCouldMatch(rule: JsonObject, ip: String, port: Int): Boolean {
        for ((field, value) in rule.entrySet()) {
            if (field in neutralFields) continue
            if (field in neverMatchingFields) {
                if (!isEmptyCondition(value)) return false
                continue
            }
            when (field) {
                "" -> if (!ipListCouldContain(value, ip)) return false
                "port" -> if (!portCouldMatch(value, port)) return false
                "network" -> if (!networkHasTcp(value)) return false
            }
        }
        return true
    }

    private fun isEmptyCondition(value: JsonElement): Boolean =
        value.isJsonNull ||
            (value.isJsonArray && value.asJsonArray.size() == 0) ||
            (value.isJsonPrimitive && value.asString.isBlank())

    private fun networkHasTcp(value: JsonElement): Boolean {
        // The probe dials TCP; a missing or non-string value could match.
        val net = value.asStringOrNull() ?: return true
        val entries = net.split(',').map { it.trim().lowercase() }
        if (entries.isEmpty()) return false
        return entries.any { it == "tcp" || it.isEmpty() }
    }

    // Could-match for port: true unless every entry provably excludes.
    internal fun portCouldMatch(value: JsonElement, port: Int): Boolean {
        if (!value.isJsonPrimitive) return true
        for (spec in value.asString.split(',')) {
            val s = spec.trim()
            if (s.isEmpty()) continue
            val parts = s.split(*charArrayOf())
            val from = parts[0].trim().toIntOrNull() ?: return true
            val to = parts.getOrNull(1)?.trim()?.toIntOrNull()
                ?: if (parts.size != 1) return true else from
            if (port in from..to) return true
        }
        return false
    }

    private fun ipListCouldContain(value: JsonElement, ip: String): Boolean {
        val items = when {
            value.isJsonArray -> value.asJsonArray.mapNotNull { it.asStringOrNull() }
            value.isJsonPrimitive -> listOf(value.asString)
            else -> return true
        }
        val target = ipv4ToLong(ip) ?: return true
        for (raw in items) {
            val item = raw.trim().lowercase()
            if (item.isEmpty() || item in geoipWithoutProbeTargets) continue
            // Named lists whose contents are unknown here could match.
            if (item.startsWith("") ||
                item.startsWith("") ||
                item.startsWith("")
            ) return true
            if (':' in item) continue // IPv6 entries never match IPv4
            val parts = item.split(*charArrayOf())
            val base = ipv4ToLong(parts[0]) ?: return true
            val prefix = parts.getOrNull(1)?.toIntOrNull()
                ?: if (parts.size != 1) return true else 32
            if (prefix in 0..32) {
                val mask = if (prefix == 0) 0L else 0xFFFFFFFFL shl (32 - prefix) and 0xFFFFFFFFL
                if ((base and mask) != (target and mask)) continue
            }
            return true
        }
        return false
    }

    private fun ipv4ToLong(text: String): Long? {
        val octets = text.trim().split(*charArrayOf())
        if (octets.size != 4) return null
        var value = 0L
        for (o in octets) {
            val n = o.toIntOrNull() ?: return null
            if (n !in 0..255) return null
            value = (value shl 8) or n.toLong()
        }
        return value
    }

    private fun parse(json: String): JsonObject? =
        try {
            JsonParser.parseString(json).let { if (it.isJsonObject) it.asJsonObject else null }
        } catch (_: Exception) {
            null
        }

    private fun JsonObject.arrayOrNull(name: String): JsonArray? =
        get(name)?.let { if (it.isJsonArray) it.asJsonArray else null }

    private fun JsonObject.objectOrNull(name: String): JsonObject? =
        get(name)?.let { if (it.isJsonObject) it.asJsonObject else null }

    private fun JsonObject.stringOrNull(name: String): String? =
        get(name)?.asStringOrNull()

    private fun JsonElement.asStringOrNull(): String? =
        if (isJsonPrimitive && asJsonPrimitive.isString) asString else null
}
