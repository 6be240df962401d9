package com.belvetec.ang.service

import android.net.Network
import com.belvetec.ang.core.CoreServiceManager

/**
 * Follows the session's physical network. The first one only starts the session; each later change
 * is a handover, finished by telling recovery whether the new network's route was seen before.
 */
class VerifiedHandover(
    private val finished: (rememberedRoute: Boolean) -> Unit = { CoreServiceManager.recovery?.onHandoverFinished(it) },
    private val pinned: () -> List<String>?,
) {
    /** The subscription and same-country pool a handover may switch within. */
    data class Scope(val subscription: String, val pool: List<String>)

    // Network key -> the pinned pool when that network was seen: a route is only remembered for
    // the same pool, since a new pool means the customer chose other servers.
    private val seen = HashMap<String, List<String>?>()
    private var current: Network? = null
    @Volatile private var closed = false

    /** True only for the session's first physical network. */
    @Synchronized
    fun observe(network: Network?, key: String?): Boolean {
        if (closed || network == null || network == current) return false
        val first = current == null
        current = network
        val pool = pinned()
        val remembered = key != null && seen.containsKey(key) && seen[key] == pool
        if (key != null) seen[key] = pool
        if (!first) finished(remembered)
        return first
    }

    fun close() {
        closed = true
    }
}
