/*
 * Checks the tunnel recovery policy as pure functions, then the two coroutine drivers that apply
 * it. TunnelRecoveryPolicy maps a state and probe outcomes to a Step, an action plus the next
 * state; it also picks the retry delay and makes the fast choice among candidates. PayloadRecovery
 * and TunnelRecovery take every side effect as a lambda, so the tests count reloads, switches,
 * status calls and reports without a network. PayloadRecovery runs in runTest's virtual time,
 * while TunnelRecovery runs on Dispatchers.IO and hands its report over through a blocking queue.
 */
package com.belvetec.ang.service

import com.belvetec.ang.service.ProbeOutcome.FAIL
import com.belvetec.ang.service.ProbeOutcome.OK
import com.belvetec.ang.service.ProbeOutcome.PASS
import com.belvetec.ang.service.ProbeOutcome.SKIPPED
import com.belvetec.ang.service.RecoveryAction.CHECK_SERVER
import com.belvetec.ang.service.RecoveryAction.NONE
import com.belvetec.ang.service.RecoveryAction.RELOAD_CURRENT
import com.belvetec.ang.service.RecoveryAction.SWITCH_NEXT
import com.belvetec.ang.service.TunnelRecoveryPolicy.FastDecision
import com.belvetec.ang.service.TunnelRecoveryPolicy.Step
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.test.advanceUntilIdle
import kotlinx.coroutines.test.runTest
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class TunnelRecoveryTest {
    private val policy = TunnelRecoveryPolicy
    /**
     * fresh is the default state and failed holds one failure; both double as expected results.
     */
    private val fresh = RecoveryState()
    private val failed = RecoveryState(failures = 1)

    @Test
    fun policyActions() {
        // A good live probe clears both the failure count and the exhausted flag.
        assertEquals(Step(NONE, fresh), policy.afterLive(RecoveryState(2, exhausted = true), OK))
        // A failed live probe counts one failure and asks for a direct server check instead of
        // acting at once.
        assertEquals(Step(CHECK_SERVER, failed), policy.afterLive(fresh, FAIL))
        assertEquals(Step(NONE, fresh), policy.afterLive(fresh, SKIPPED))
        // With the server answering on its own, the current server is reloaded; if it fails too,
        // the next candidate is tried; a skipped server check does nothing. The last argument is
        // the candidate count.
        assertEquals(Step(RELOAD_CURRENT, failed), policy.afterServerCheck(failed, FAIL, OK, 3))
        assertEquals(Step(SWITCH_NEXT, failed), policy.afterServerCheck(failed, FAIL, FAIL, 3))
        assertEquals(Step(NONE, failed), policy.afterServerCheck(failed, FAIL, SKIPPED, 3))
        // No other candidate in the country: exhausted at once.
        assertEquals(Step(NONE, failed.copy(exhausted = true)), policy.afterServerCheck(failed, FAIL, FAIL, 1))
        // A successful switch starts over from a fresh state; a failed one marks the state
        // exhausted.
        assertEquals(fresh, policy.afterSwitch(failed, true))
        assertEquals(failed.copy(exhausted = true), policy.afterSwitch(failed, false))
    }

    @Test
    fun policyBackoff() {
        // Worked values: no failures waits 30 s and two failures wait 120 s. A false first flag
        // starts at 120 s. Nine failures, an exhausted state or a false second flag give 300 s,
        // the longest delay here.
        assertEquals(30_000L, policy.nextDelayMs(fresh, true, true))
        assertEquals(120_000L, policy.nextDelayMs(RecoveryState(2), true, true))
        assertEquals(120_000L, policy.nextDelayMs(fresh, false, true))
        assertEquals(300_000L, policy.nextDelayMs(RecoveryState(9), false, true))
        assertEquals(300_000L, policy.nextDelayMs(RecoveryState(exhausted = true), true, true))
        assertEquals(300_000L, policy.nextDelayMs(fresh, true, false))
    }

    @Test
    fun fastDecision() {
        val limit = TunnelRecoveryPolicy.FAST_LIMIT_MS
        // null means a result still pending. An OK current server is kept. Before FAST_LIMIT_MS,
        // any pending entry makes the decision wait. Switch carries the index of the OK entry
        // chosen, and all failures give up.
        assertEquals(FastDecision.Wait, policy.fastDecision(null, listOf(OK, null), 1_000))
        assertEquals(FastDecision.Keep, policy.fastDecision(OK, listOf(OK), 1_000))
        assertEquals(FastDecision.Wait, policy.fastDecision(FAIL, listOf(FAIL, null), 1_000))
        assertEquals(FastDecision.Switch(1), policy.fastDecision(FAIL, listOf(FAIL, OK), 1_000))
        // At the limit, a pending current result no longer blocks a switch, and the first OK
        // entry, index 0, wins.
        assertEquals(FastDecision.Switch(0), policy.fastDecision(null, listOf(OK, OK), limit))
        assertEquals(FastDecision.GiveUp, policy.fastDecision(FAIL, listOf(FAIL, FAIL), 1_000))
        // At the limit, a result that is still pending counts like a failure, so null and FAIL
        // give up.
        assertEquals(FastDecision.GiveUp, policy.fastDecision(null, listOf(null, FAIL), limit))
    }

    @Test
    fun payloadStatusSequence() = runTest {
        val seen = mutableListOf<String>()
        var outcome = PASS
        var reloads = 0
        // One candidate with the core running; the outcome variable decides each payload probe,
        // while reloads and status calls are recorded.
        val payload = PayloadRecovery(
            scope = this,
            currentGuid = { "a" },
            candidates = { listOf("a") },
            isCoreRunning = { true },
            isUpstreamAvailable = { true },
            probePayload = { outcome },
            probeServer = { OK },
            reload = { reloads++; true },
            switchTo = { false },
            status = { status, guid -> seen += "$status:$guid" },
        )
        // tick returns true only when it starts a check.
        assertTrue(payload.tick(true))
        advanceUntilIdle()
        // Verified: the next check is not due yet.
        assertFalse(payload.tick(true))
        outcome = FAIL
        // reset makes the next check due at once.
        payload.reset()
        assertTrue(payload.tick(true))
        advanceUntilIdle()
        // Each cycle reports checking first, then its result, always for the current guid a.
        assertEquals(listOf("checking:a", "verified:a", "checking:a", "failed:a"), seen)
        // The server still answers on its own, so the failed proof reloads it, once per cycle.
        assertEquals(1, reloads)
        outcome = PASS
        // requestCheck also makes a check due without waiting for the interval.
        payload.requestCheck()
        payload.tick(true)
        advanceUntilIdle()
        // The first live failure after a proof is checked again instead of acted on.
        assertTrue(payload.handleShortFailure(FAIL))
        // No advanceUntilIdle follows the short failure, so its new check has posted only
        // checking; the verified before it comes from the requested cycle.
        assertEquals(listOf("checking:a", "verified:a", "checking:a"), seen.takeLast(3))
    }

    @Test
    fun recoveryRunReloadsOrSwitchesAndReports() {
        // Each run builds a new recovery whose server probe answers only for the given guids, and
        // returns its first report with the actions taken.
        fun run(answering: Set<String>): Pair<RecoveryReport, List<String>> {
            val reports = LinkedBlockingQueue<RecoveryReport>()
            val acts = mutableListOf<String>()
            // A separate scope on Dispatchers.IO runs in real time; it is cancelled in finally so
            // no loop outlives the run.
            val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
            val recovery = TunnelRecovery(
                scope = scope,
                probeLive = { FAIL },
                probeServer = { if (it in answering) OK else FAIL },
                probePayload = { SKIPPED },
                payloadStatus = { _, _ -> },
                // No core: the payload check waits and the interval round runs.
                isCoreRunning = { false },
                currentGuid = { "a" },
                candidates = { listOf("a", "b", "c") },
                reloadCurrent = { acts += "reload"; true },
                switchTo = { acts += "switch:$it"; true },
                screenOn = { true },
                report = { reports.add(it) },
            )
            recovery.start()
            try {
                // poll waits up to ten seconds, and the !! fails the test when no report arrives.
                return reports.poll(10, TimeUnit.SECONDS)!! to acts
            } finally {
                recovery.stop()
                scope.cancel()
            }
        }
        val (reload, reloadActs) = run(setOf("a"))
        // Only a answers, so the current server is reloaded and the state keeps its one failure.
        assertEquals(RecoveryReport("a", FAIL, OK, RELOAD_CURRENT, null, failed), reload)
        assertEquals(listOf("reload"), reloadActs)
        val (switch, switchActs) = run(setOf("c"))
        // Only c answers among a, b and c: the switch targets c, not b, and the successful switch
        // returns the state to fresh.
        assertEquals(RecoveryReport("a", FAIL, FAIL, SWITCH_NEXT, "c", fresh), switch)
        assertEquals(listOf("switch:c"), switchActs)
    }
}
