package com.belvetec.ang.service

enum class RecoveryAction { CHECK_SERVER, RELOAD_CURRENT, SWITCH_NEXT, NONE }

/** Consecutive live failures of the current server; exhausted once no candidate answered. */
data class RecoveryState(val failures: Int = 0, val exhausted: Boolean = false)

data class RecoveryReport(
    val guid: String,
    val live: ProbeOutcome,
    val server: ProbeOutcome?,
    val action: RecoveryAction,
    val switchedTo: String?,
    val state: RecoveryState,
)

/** Pure decisions of [TunnelRecovery]: what to do after each probe and how long to wait. */
object TunnelRecoveryPolicy {
    const val INTERVAL_MS = 30_000L
    const val MAX_INTERVAL_MS = 300_000L
    const val FAST_LIMIT_MS = 8_000L

    data class Step(val action: RecoveryAction, val state: RecoveryState)

    sealed class FastDecision {
        object Wait : FastDecision()
        object Keep : FastDecision()
        data class Switch(val index: Int) : FastDecision()
        object GiveUp : FastDecision()
    }

    fun nextDelayMs(state: RecoveryState, screenOn: Boolean, upstreamAvailable: Boolean): Long {
        // Without an upstream or a candidate left, only a handover or a kick can change anything.
        if (!upstreamAvailable || state.exhausted) return MAX_INTERVAL_MS
        // Doubles with each failed probe so a broken network is not hammered; the screen off stretches it.
        val delay = INTERVAL_MS shl minOf(state.failures, 3)
        return if (screenOn) delay else minOf(delay * 4, MAX_INTERVAL_MS)
    }

    fun afterLive(state: RecoveryState, live: ProbeOutcome): Step = when (live) {
        ProbeOutcome.OK -> Step(RecoveryAction.NONE, RecoveryState())
        // A failed route may be the tunnel or the server: the isolated server probe tells which.
        ProbeOutcome.FAIL -> Step(RecoveryAction.CHECK_SERVER, state.copy(failures = state.failures + 1))
        else -> Step(RecoveryAction.NONE, state)
    }

    fun afterServerCheck(state: RecoveryState, live: ProbeOutcome, server: ProbeOutcome, candidateCount: Int): Step = when {
        live != ProbeOutcome.FAIL -> Step(RecoveryAction.NONE, state)
        // The server answers on its own, so only the tunnel is broken.
        server == ProbeOutcome.OK -> Step(RecoveryAction.RELOAD_CURRENT, state)
        server != ProbeOutcome.FAIL -> Step(RecoveryAction.NONE, state)
        // The candidates include the current server, so a switch needs a second one.
        candidateCount > 1 -> Step(RecoveryAction.SWITCH_NEXT, state)
        else -> Step(RecoveryAction.NONE, state.copy(exhausted = true))
    }

    /** A new server starts clean; a switch that found no answering candidate exhausts the country. */
    fun afterSwitch(state: RecoveryState, switched: Boolean): RecoveryState =
        if (switched) RecoveryState() else state.copy(exhausted = true)

    /** Results are null while pending; index of [FastDecision.Switch] refers to serverResults. */
    fun fastDecision(live: ProbeOutcome?, serverResults: List<ProbeOutcome?>, elapsedMs: Long): FastDecision {
        // Nothing measured on the current route is no reason to leave it.
        if (live == ProbeOutcome.OK || live == ProbeOutcome.SKIPPED) return FastDecision.Keep
        val timedOut = elapsedMs >= FAST_LIMIT_MS
        // The current route is kept as long as its probe may still answer.
        if (live == null && !timedOut) return FastDecision.Wait
        val first = serverResults.indexOfFirst { it == ProbeOutcome.OK }
        return when {
            first >= 0 -> FastDecision.Switch(first)
            timedOut || serverResults.none { it == null } -> FastDecision.GiveUp
            else -> FastDecision.Wait
        }
    }
}
