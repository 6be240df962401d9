package com.belvetec.ang.service

import com.belvetec.ang.util.LogUtil
import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.async
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.channels.Channel

/**
 * Probe-first self-healing loop for the active country (see [TunnelRecoveryPolicy] for decisions).
 *
 * The probe functions run on [Dispatchers.IO]. Two escalations can overlap the interval loop:
 * - [PayloadRecovery] — payload checks ticked from the interval loop;
 * - fast handover (see [onHandoverFinished]) — race the live probe against up to two
 *   alternatives from the rotation.
 */
class TunnelRecovery(
    private val scope: CoroutineScope,
    private val probeLive: () -> ProbeOutcome,
    private val probeServer: (guid: String) -> ProbeOutcome,
    probePayload: suspend () -> ProbeOutcome,
    payloadStatus: (status: String, guid: String?) -> Unit,
    isCoreRunning: () -> Boolean,
    private val currentGuid: () -> String?,
    private val candidates: () -> List<String>,
    private val reloadCurrent: () -> Boolean,
    private val switchTo: (guid: String) -> Boolean,
    private val screenOn: () -> Boolean,
    private val report: (RecoveryReport) -> Unit,
) {
    /**
     * Conflated: a burst of trySend calls yields one early wake, and senders never block.
     */
    private val wake = Channel<Unit>(Channel.CONFLATED)

    @Volatile private var upstreamAvailable = true

    private val probesInFlight = AtomicInteger(0)

    /**
     * Read and written only from the loop coroutine, so it is not volatile.
     */
    private var state = RecoveryState()

    /**
     * Payload probes see the upstream as unavailable until the loop has consumed a pending reset
     * or initial link check.
     */
    private val payload = PayloadRecovery(
        scope = scope,
        source = ::PayloadSourceGate,
        currentGuid = currentGuid,
        candidates = candidates,
        isCoreRunning = isCoreRunning,
        isUpstreamAvailable = { !resetRequested && !initialLinkCheck && upstreamAvailable },
        probePayload = probePayload,
        probeServer = probeServer,
        reload = reloadCurrent,
        switchTo = switchTo,
        status = payloadStatus,
    )

    private var job: Job? = null

    @Volatile private var fastPending = false
    @Volatile private var graceUntil = 0L
    @Volatile private var resetRequested = false
    @Volatile private var initialLinkCheck = false
    @Volatile private var manualCheckRequested = false

    /** The first physical network appeared: the payload check starts over. */
    fun onFirstPhysicalNetwork() {
        initialLinkCheck = true
        wake.trySend(Unit)
    }

    /** Ask for one payload check on the next loop pass. */
    fun requestPayloadCheck() {
        manualCheckRequested = true
        wake.trySend(Unit)
    }

    fun start() {
        if (job != null) return
        job = scope.launch(Dispatchers.IO) { run() }
    }

    fun stop() {
        job?.cancel()
        job = null
        // After closing, trySend from the callbacks returns a failed result instead of throwing,
        // and sleepOrWake falls back to plain delay.
        wake.close()
    }

    /** A physical Wi-Fi/cellular/Ethernet transport is absent; pending probes must not act. */
    fun onUpstreamLost() {
        upstreamAvailable = false
        resetRequested = true
        wake.trySend(Unit)
    }

    /**
     * Called when the core has been handed over to a new network.
     *
     * @param rememberedRoute true when switching back to a network already seen: no fast round
     *   and no grace wait; otherwise a fast round runs after a short grace period.
     */
    fun onHandoverFinished(rememberedRoute: Boolean) {
        // These flags are written before upstreamAvailable and the wake, so a pass that sees
        // upstreamAvailable true also sees the reset and fast-round flags.
        resetRequested = true
        fastPending = !rememberedRoute
        graceUntil = if (rememberedRoute) {
            0L
        } else {
            System.currentTimeMillis() + 1500L
        }
        upstreamAvailable = true
        wake.trySend(Unit)
    }

    /** Wake the loop early. */
    fun kick() {
        wake.trySend(Unit)
    }

    private suspend fun run() {
        // Let a fresh proxy route settle before the first measurement.
        sleepOrWake(1500L)
        while (currentCoroutineContext().isActive) {
            val waitRemaining = graceUntil - System.currentTimeMillis()
            // Plain delay, not sleepOrWake, so kicks cannot cut the grace period short. A handover
            // at t=10000 sets graceUntil to 11500; a pass starting at 10200 waits 1300 ms. A
            // graceUntil of 0 gives a negative remainder and no wait.
            if (waitRemaining > 0) delay(waitRemaining)
            if (resetRequested) {
                resetRequested = false
                state = RecoveryState()
                payload.reset()
            }
            // Only the payload check starts over; the interval state is kept.
            if (initialLinkCheck) {
                initialLinkCheck = false
                payload.reset()
            }
            if (manualCheckRequested) {
                manualCheckRequested = false
                payload.requestCheck()
            }

            if (upstreamAvailable) {
                try {
                    // Cleared before running, so a failed fast round is not repeated; it replaces
                    // the payload tick and interval round for this pass.
                    if (fastPending) {
                        fastPending = false
                        fastRound()
                    } else {
                        // The interval round runs only when the payload check did not run this
                        // pass.
                        val payloadRan = payload.tick(screenOn())
                        if (!payloadRan) round()
                    }
                } catch (e: CancellationException) {
                    throw e
                } catch (e: Exception) {
                    // A failed round must never end the loop — recovery has to outlive flaky networks.
                    LogUtil.e("app.vpnbox.pilot", "Recovery: phase=round operation=probe failed", e)
                }
            }

            val base = TunnelRecoveryPolicy.nextDelayMs(state, screenOn(), upstreamAvailable)
            // The payload due time counts only with an upstream. A base of 30000 ms with the
            // payload check due in 5000 ms sleeps 5000 ms.
            val nextDelay = if (upstreamAvailable) minOf(base, payload.delayUntilDue()) else base
            sleepOrWake(nextDelay)
        }
    }

    /** One interval round: probe the live route, and only on failure classify and act. */
    private suspend fun round() {
        val guid = currentGuid() ?: return
        val live = probeLive()
        currentCoroutineContext().ensureActive()
        // The probe blocks; a reset or upstream loss during it makes the result stale, so nothing
        // is acted on.
        if (resetRequested || !upstreamAvailable) return
        // When payload recovery takes over a short failure, the interval policy never sees this
        // result.
        if (payload.handleShortFailure(live)) return

        val step = TunnelRecoveryPolicy.afterLive(state, live)
        var server: ProbeOutcome? = null
        val action: RecoveryAction
        val afterAction: RecoveryState

        if (step.action == RecoveryAction.CHECK_SERVER) {
            server = probeServer(guid)
            currentCoroutineContext().ensureActive()
            if (resetRequested || !upstreamAvailable) return
            val verdict = TunnelRecoveryPolicy.afterServerCheck(step.state, live, server, candidates().size)
            action = verdict.action
            afterAction = verdict.state
        } else {
            action = step.action
            afterAction = step.state
        }
        // State is committed before acting; a switch then updates it again through afterSwitch.
        state = afterAction

        var switchedTo: String? = null
        when (action) {
            RecoveryAction.RELOAD_CURRENT -> {
                LogUtil.w("app.vpnbox.pilot", "Recovery: phase=act operation=reload guid=$guid live=$live server=$server")
                reloadCurrent()
            }
            RecoveryAction.SWITCH_NEXT -> {
                switchedTo = switchWithinCountry(guid)
                state = TunnelRecoveryPolicy.afterSwitch(state, switchedTo != null)
            }
            else -> Unit
        }

        // Report only ticks that found something worth telling the operator about.
        if (live != ProbeOutcome.OK || action != RecoveryAction.NONE) {
            report(
                RecoveryReport(
                    guid = guid,
                    live = live,
                    server = server,
                    action = action,
                    switchedTo = switchedTo,
                    state = state,
                )
            )
        }
    }

    /**
     * Fast-handover round: race the current profile's live probe against server probes of up
     * to two alternatives, polling every [FAST_POLL_MS], and let
     * [TunnelRecoveryPolicy.fastDecision] keep, switch or give up.
     */
    private suspend fun fastRound() {
        val guid = currentGuid() ?: return
        val alternatives = RecoveryCandidates.rotation(candidates(), guid)
            .take(2)

        val started = System.currentTimeMillis()
        val liveDeferred = probeAsync { probeLive() }
        val serverDeferreds = alternatives.map { candidate ->
            probeAsync { probeServer(candidate) }
        }
        var currentServerDeferred: Deferred<ProbeOutcome>? = null

        var decision: TunnelRecoveryPolicy.FastDecision = TunnelRecoveryPolicy.FastDecision.Wait
        // Ends only on a non-Wait decision, a Keep forced by skipped probes, or an early return on
        // reset or upstream loss. Results still pending are passed on as null.
        while (decision == TunnelRecoveryPolicy.FastDecision.Wait) {
            delay(FAST_POLL_MS)
            currentCoroutineContext().ensureActive()
            // Returning here leaves the started probes running; they still free their slots when
            // done.
            if (resetRequested || !upstreamAvailable) return

            var live = liveDeferred.resultOrNull()
            // The live probe measured nothing (no slot, or it skipped): start one server probe of
            // the current profile instead, at most once per fast round.
            if (live == ProbeOutcome.SKIPPED && currentServerDeferred == null) {
                currentServerDeferred = probeAsync { probeServer(guid) }
            }
            // When the live probe measured nothing, the current profile's server probe stands in for it.
            if (live == ProbeOutcome.SKIPPED) {
                live = currentServerDeferred?.resultOrNull()
            }
            // Neither probe of the current profile measured anything, so the profile is kept.
            if (live == ProbeOutcome.SKIPPED) {
                decision = TunnelRecoveryPolicy.FastDecision.Keep
                break
            }
            val serverResults = serverDeferreds.map { deferred ->
                // An alternative whose probe measured nothing (no slot, or it skipped) counts as a
                // failed server probe, not a skip.
                when (val result = deferred.resultOrNull()) {
                    // Mapping to FAIL keeps an unprobed alternative from ever looking usable.
                    ProbeOutcome.SKIPPED -> ProbeOutcome.FAIL
                    else -> result
                }
            }
            val elapsed = System.currentTimeMillis() - started
            decision = TunnelRecoveryPolicy.fastDecision(live, serverResults, elapsed)
        }

        // A live probe still pending here is reported as FAIL.
        val live = liveDeferred.resultOrNull() ?: ProbeOutcome.FAIL

        when (val fast = decision) {
            TunnelRecoveryPolicy.FastDecision.Keep -> {
                // Keep the current profile and start from a clean state.
                state = RecoveryState()
            }
            is TunnelRecoveryPolicy.FastDecision.Switch -> {
                // The index refers to alternatives, which has the same order as serverResults.
                val target = alternatives[fast.index]
                currentCoroutineContext().ensureActive()
                if (resetRequested || !upstreamAvailable) return
                val ok = switchTo(target)
                LogUtil.w(
                    "app.vpnbox.pilot",
                    "Recovery: phase=handover operation=switch from=$guid to=$target live=$live ok=$ok",
                )
                if (ok) {
                    // A failed switch leaves state unchanged but is still reported, with
                    // switchedTo null.
                    state = TunnelRecoveryPolicy.afterSwitch(state, true)
                }
                report(
                    RecoveryReport(
                        guid = guid,
                        live = live,
                        server = ProbeOutcome.OK,
                        action = RecoveryAction.SWITCH_NEXT,
                        switchedTo = if (ok) target else null,
                        state = state,
                    )
                )
            }
            else -> {
                // No usable alternative: count a live failure and leave further action to the
                // interval loop.
                state = TunnelRecoveryPolicy.afterLive(state, ProbeOutcome.FAIL).state
                LogUtil.w(
                    "app.vpnbox.pilot",
                    "Recovery: phase=handover operation=give-up guid=$guid live=$live " +
                        "alternatives=${alternatives.size}",
                )
            }
        }
    }

    /** Runs [block] on [Dispatchers.IO]; once [MAX_PROBES_IN_FLIGHT] probes are running it is skipped. */
    private fun probeAsync(block: () -> ProbeOutcome): Deferred<ProbeOutcome> {
        // Increment first and undo on overflow, so two concurrent callers can never both take the
        // last slot. With six probes running, a seventh raises the count to 7, drops it back to 6
        // and gets an already completed SKIPPED.
        if (probesInFlight.incrementAndGet() > MAX_PROBES_IN_FLIGHT) {
            probesInFlight.decrementAndGet()
            return CompletableDeferred(ProbeOutcome.SKIPPED)
        }
        // Launched on scope rather than under the loop job, so stop() does not cancel these; a
        // probe runs until its block returns.
        return scope.async(Dispatchers.IO) {
            try {
                // block is not suspending, so cancellation cannot interrupt it midway.
                block()
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                LogUtil.w("app.vpnbox.pilot", "Recovery: phase=handover operation=probe failed: ${e.message}")
                ProbeOutcome.FAIL
            } finally {
                // Releases the slot whenever the block ran, including after fastRound has already
                // returned.
                probesInFlight.decrementAndGet()
            }
        }
    }

    private fun Deferred<ProbeOutcome>.resultOrNull(): ProbeOutcome? = when {
        // A cancelled Deferred also reports isCompleted, and getCompleted would throw on it, so
        // cancellation is excluded here and mapped to FAIL below. Null means the probe is still
        // running.
        isCompleted && !isCancelled -> getCompleted()
        isCancelled -> ProbeOutcome.FAIL
        else -> null
    }

    /** Probe the rotation after [current] and switch to the first candidate that answers; null if none did. */
    private suspend fun switchWithinCountry(current: String): String? {
        val order = RecoveryCandidates.rotation(candidates(), current)
        for (candidate in order) {
            currentCoroutineContext().ensureActive()
            if (resetRequested || !upstreamAvailable) return null
            val server = probeServer(candidate)
            LogUtil.i("app.vpnbox.pilot", "Recovery: phase=switch operation=probe-candidate guid=$candidate server=$server")
            if (server == ProbeOutcome.OK) {
                currentCoroutineContext().ensureActive()
                // Only the first candidate that answers is tried; if switchTo fails, the rest are
                // not probed.
                if (switchTo(candidate)) {
                    LogUtil.w(
                        "app.vpnbox.pilot",
                        "Recovery: phase=switch operation=switch from=$current to=$candidate",
                    )
                    return candidate
                }
                return null
            }
        }
        LogUtil.w(
            "app.vpnbox.pilot",
            "Recovery: phase=switch operation=none-answered guid=$current candidates=${order.size}",
        )
        return null
    }

    private suspend fun sleepOrWake(ms: Long) {
        try {
            // Any trySend ends the wait early. After stop(), receive throws on the closed channel.
            withTimeoutOrNull(ms) { wake.receive() }
        } catch (e: CancellationException) {
            // The coroutine is being cancelled: clean exit, as with `delay`.
            throw e
        } catch (e: Exception) {
            // A closed/failed channel must not turn the loop into a hot spin.
            delay(ms)
        }
    }

    private companion object {
        const val FAST_POLL_MS = 200L
        const val MAX_PROBES_IN_FLIGHT = 6
    }
}
