package com.belvetec.ang.service

import com.belvetec.ang.util.LogUtil
import java.util.concurrent.atomic.AtomicLong
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

/** Numbers the payload checks: opening a new one makes the results of older ones stale. */
class PayloadSourceGate {
    private val generation = AtomicLong()
    fun open(): Long = generation.incrementAndGet()
    fun isCurrent(token: Long) = generation.get() == token
}

/**
 * Proves that the current server moves real bytes and reports "checking", then "verified" or
 * "failed", with the checked guid. A failed proof is repaired once per cycle: a server that still
 * answers is reloaded, a dead one is replaced by the first candidate of the country that answers.
 */
class PayloadRecovery(
    private val scope: CoroutineScope,
    source: () -> PayloadSourceGate = ::PayloadSourceGate,
    private val currentGuid: () -> String?,
    private val candidates: () -> List<String>,
    private val isCoreRunning: () -> Boolean,
    private val isUpstreamAvailable: () -> Boolean,
    private val probePayload: suspend () -> ProbeOutcome,
    private val probeServer: (String) -> ProbeOutcome,
    private val reload: () -> Boolean,
    private val switchTo: (String) -> Boolean,
    private val status: (status: String, guid: String?) -> Unit,
) {
    private val gate = source()
    @Volatile private var job: Job? = null
    @Volatile private var guid: String? = null
    @Volatile private var state = "checking"
    @Volatile private var dueAt = 0L
    @Volatile private var misses = 0
    @Volatile private var repaired = false
    @Volatile private var shortTaken = false
    @Volatile private var screenOn = true

    /** Starts over: a new cycle with its own repair and a check due now. */
    fun reset() {
        misses = 0
        repaired = false
        shortTaken = false
        begin(currentGuid())
    }

    fun requestCheck() = reset()

    /** Starts the check when due; true when it started, so the interval round can wait. */
    fun tick(screenOn: Boolean): Boolean {
        this.screenOn = screenOn
        val current = currentGuid() ?: return false
        // A switch made by the interval round needs its own proof.
        if (current != guid) begin(current)
        if (job?.isActive == true || System.currentTimeMillis() < dueAt || !isCoreRunning()) return false
        // Re-checks of a settled result wait for the screen; a new cycle does not.
        if (!screenOn && state != "checking") return false
        val token = gate.open()
        job = scope.launch { finish(token, current, probePayload()) }
        return true
    }

    /** The first live failure after a proof, or one during a check, is left to the payload check. */
    fun handleShortFailure(live: ProbeOutcome): Boolean {
        if (live != ProbeOutcome.FAIL) return false
        if (job?.isActive == true && state == "checking") return true
        if (state != "verified" || shortTaken) return false
        shortTaken = true
        begin(guid)
        return true
    }

    fun delayUntilDue(): Long =
        if (job?.isActive == true || !screenOn && state != "checking") Long.MAX_VALUE
        else maxOf(dueAt - System.currentTimeMillis(), RETRY_MS)

    private fun begin(guid: String?) {
        job?.cancel()
        gate.open()
        this.guid = guid
        state = "checking"
        dueAt = 0L
        guid?.let { status(state, it) }
    }

    // A reset, another server or a lost upstream while probing makes the result stale.
    private fun isCurrent(token: Long, guid: String) =
        gate.isCurrent(token) && isUpstreamAvailable() && currentGuid() == guid

    private fun finish(token: Long, guid: String, outcome: ProbeOutcome) {
        if (!isCurrent(token, guid)) return
        if (outcome == ProbeOutcome.PASS) {
            misses = 0
            repaired = false
            shortTaken = false
            state = "verified"
            status(state, guid)
            dueAt = System.currentTimeMillis() + RECHECK_MS
            return
        }
        // SKIPPED measured nothing: the status stays and only the retry backs off.
        if (outcome == ProbeOutcome.FAIL) {
            state = "failed"
            status(state, guid)
            if (!repaired) {
                repaired = true
                repair(token, guid)
            }
        }
        misses++
        // A cycle begun meanwhile (a reset, another server) keeps its own due time.
        if (gate.isCurrent(token)) dueAt = System.currentTimeMillis() + (RETRY_MS shl minOf(misses, 4))
    }

    private fun repair(token: Long, guid: String) {
        val server = probeServer(guid)
        if (!isCurrent(token, guid)) return
        LogUtil.w("app.vpnbox.pilot", "Recovery: phase=payload operation=repair guid=$guid server=$server")
        when (server) {
            ProbeOutcome.OK -> reload()
            ProbeOutcome.FAIL -> RecoveryCandidates.rotation(candidates(), guid)
                .firstOrNull { isCurrent(token, guid) && probeServer(it) == ProbeOutcome.OK }
                ?.let(switchTo)
            else -> Unit
        }
    }

    private companion object {
        const val RETRY_MS = 5_000L
        const val RECHECK_MS = 600_000L
    }
}
