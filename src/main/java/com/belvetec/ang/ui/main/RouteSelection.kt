package com.belvetec.ang.ui.main

import android.content.Context
import android.content.SharedPreferences
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Build
import android.telephony.SubscriptionManager
import android.telephony.TelephonyManager
import java.util.concurrent.Executors
import java.util.concurrent.Future
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.selects.onTimeout
import kotlinx.coroutines.selects.select

/**
 * Remembers the server that worked per network and country, and finds the first working route by
 * probing candidates on a small pool, staggering each new probe while others are in flight.
 */
object RouteSelection {
    /** At most this many probes run at once. */
    private const val MAX_PARALLEL = 3

    /** Workers are daemons so a probe never keeps the process alive. */
    private val workers = Executors.newFixedThreadPool(MAX_PARALLEL) { task ->
        Thread(task, "VPNBox route probe").apply { isDaemon = true }
    }

    /**
     * Identifies the active network: wifi, ethernet, or cellular (with the operator code when it
     * can be read). Returns null when there is no active network or it cannot be identified.
     */
    fun networkKey(context: Context): String? {
        val cm = context.getSystemService(ConnectivityManager::class.java) ?: return null
        return networkKey(context, cm.getNetworkCapabilities(cm.activeNetwork) ?: return null)
    }

    /**
     * Keys the network described by [caps]. Exactly one of wifi, cellular or ethernet must be
     * present, otherwise null. All wi-fi networks share one key; cellular adds the operator code
     * when it is a 5–6 digit number.
     */
    fun networkKey(context: Context, caps: NetworkCapabilities): String? {
        val wifi = caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)
        val wired = caps.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET)
        val cellular = caps.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)
        // A network with several transports, such as wifi plus cellular, gets no key.
        if (listOf(wifi, wired, cellular).count { it } != 1) return null
        return when {
            wifi -> "wifi"
            wired -> "ethernet"
            else -> {
                // Operator code of the active data subscription; null when it cannot be read.
                val carrier = try {
                    val sub = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                        SubscriptionManager.getActiveDataSubscriptionId()
                    } else {
                        @Suppress("DEPRECATION") SubscriptionManager.getDefaultDataSubscriptionId()
                    }
                    // A negative id means no valid data subscription.
                    if (sub < 0) null
                    else context.getSystemService(TelephonyManager::class.java)
                        ?.createForSubscriptionId(sub)?.networkOperator
                } catch (e: SecurityException) {
                    // Without phone-state permission the key falls back to plain "cell".
                    null
                }
                // A blank or malformed code also gives "cell"; "12345" gives "cell-12345".
                if (carrier != null && carrier.matches(Regex("[0-9]{5,6}"))) "cell-$carrier" else "cell"
            }
        }
    }

    /** Preference key per network and country; an empty country is stored as "auto". */
    private fun key(network: String, country: String): String =
        "route-selection.$network.${country.ifEmpty { "auto" }}"

    /** The route that last worked on this network and country, null when nothing has. */
    fun preferred(prefs: SharedPreferences, network: String?, country: String): String? =
        network?.let { prefs.getString(key(it, country), null) }

    /** Records the route for this network and country; does nothing when the network is unknown. */
    fun remember(prefs: SharedPreferences, network: String?, country: String, guid: String) {
        if (network == null) return
        prefs.edit().putString(key(network, country), guid).apply()
    }

    /**
     * The first of [choices] that works when probed. The [preferred] route is tried first.
     *
     * Probes run on a small pool: while fewer than [MAX_PARALLEL] are in flight, the next candidate
     * is held back up to [staggerMs] unless a probe answers sooner. The whole list is walked with
     * `second = false` (the first delay-test URL) first, then again with `second = true`. Returns
     * null when nothing worked.
     */
    suspend fun firstWorking(
        choices: List<String>,
        preferred: String?,
        staggerMs: Long = 350,
        probe: (guid: String, second: Boolean) -> Boolean,
    ): String? {
        require(staggerMs >= 0)
        // sortedBy is stable, so only the preferred route moves to the front and the rest keep
        // their order. Duplicates are dropped because race tracks probes by guid.
        val ordered = choices.distinct().sortedBy { it != preferred }
        for (second in listOf(false, true)) {
            // A route found with second = false is returned without trying second = true.
            race(ordered, staggerMs) { guid -> probe(guid, second) }?.let { return it }
        }
        return null
    }

    /**
     * Probes [batch] on the shared pool, keeping at most [MAX_PARALLEL] in flight and starting the
     * next one after [staggerMs] or as soon as a probe answers. Returns the first guid whose probe
     * succeeded, or null when all failed. Remaining probes are cancelled on return.
     */
    private suspend fun race(batch: List<String>, staggerMs: Long, probe: (String) -> Boolean): String? {
        if (batch.isEmpty()) return null
        // Unbounded so a worker's result is never dropped for lack of space.
        val answers = Channel<Pair<String, Boolean>>(Channel.UNLIMITED)
        val cancelled = AtomicBoolean(false)
        val running = LinkedHashMap<String, Future<*>>()
        val queued = batch.iterator()

        fun submit() {
            val g = queued.next()
            running[g] = workers.submit {
                var ok = false
                try {
                    if (!cancelled.get()) {
                        // A thrown exception counts as failure so its slot frees up.
                        ok = try { probe(g) } catch (e: Exception) { false }
                    }
                } finally {
                    // Posting in finally means every probe that runs sends exactly one answer,
                    // even if it throws or is skipped, so receive() cannot wait forever.
                    answers.trySend(g to ok)
                }
            }
        }
        try {
            currentCoroutineContext().ensureActive()
            submit() // the first candidate probes immediately
            while (running.isNotEmpty()) {
                // With staggerMs = 350 and no answers, probes start at 0, 350 and 700 ms. A fourth
                // waits for an answer.
                val next = if (running.size < MAX_PARALLEL && queued.hasNext()) {
                    // Stagger the next probe unless a probe answers sooner.
                    select<Pair<String, Boolean>?> { answers.onReceive { it }; onTimeout(staggerMs) { null } }
                } else {
                    answers.receive()
                }
                // Stop here if the caller was cancelled while waiting, before submitting more.
                currentCoroutineContext().ensureActive()
                if (next != null) {
                    // Keyed by guid, which the distinct() in firstWorking keeps unique.
                    running.remove(next.first)
                    if (next.second) return next.first
                }
                // After a timeout or a failed answer, start the next candidate if any remain.
                if (queued.hasNext()) submit()
            }
        } finally {
            // Set before cancelling so queued tasks that still start skip the probe. cancel(false)
            // leaves probes already running to finish; their late answers are dropped.
            cancelled.set(true)
            running.values.forEach { it.cancel(false) }
            // Later trySend calls fail quietly on the closed channel.
            answers.close()
        }
        return null
    }

}
