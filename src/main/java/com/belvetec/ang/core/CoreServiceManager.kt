/*
 * Starts, stops and reloads the native core loop behind the VPN service, and supervises each
 * running session with tunnel recovery and network monitoring. startCoreLoop registers the
 * broadcast receiver, opens a generation in sessionGate and a SupervisorJob, launches the core
 * through launchCore, and then wires TunnelRecovery and NetworkMonitor into that job's IO scope.
 * Every session callback captures its generation and checks sessionGate.isCurrent, so work from a
 * stopped or replaced session is dropped. stopCoreLoop invalidates the gate before tearing
 * anything down. reloadCore is the path recovery uses to restart or switch servers, and
 * isReloading keeps reloads to one at a time.
 */
package com.belvetec.ang.core

import android.app.Activity
import android.app.Service
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.ConnectivityManager
import android.os.Build
import android.os.ParcelFileDescriptor
import android.system.OsConstants
import android.util.Log

import androidx.core.content.ContextCompat

import com.belvetec.ang.contracts.IDialerService
import com.belvetec.ang.contracts.ServiceControl
import com.belvetec.ang.dto.ConnectionTestResult
import com.belvetec.ang.dto.OutboundTrafficStat
import com.belvetec.ang.dto.entities.ProfileItem
import com.belvetec.ang.enums.BrowserDialerMode
import com.belvetec.ang.enums.EConfigType
import com.belvetec.ang.extension.isNotNullEmpty
import com.belvetec.ang.handler.MmkvManager
import com.belvetec.ang.handler.NotificationManager
import com.belvetec.ang.handler.SettingsManager
import com.belvetec.ang.handler.SpeedtestManager
import com.belvetec.ang.helper.MessageHelper
import com.belvetec.ang.service.BulkProbe
import com.belvetec.ang.service.CandidateProfile
import com.belvetec.ang.service.DialerNativeService
import com.belvetec.ang.service.DialerWebviewService
import com.belvetec.ang.service.NetworkMonitor
import com.belvetec.ang.service.ProbeOutcome
import com.belvetec.ang.service.ProbeRoute
import com.belvetec.ang.service.ProbeSafety
import com.belvetec.ang.service.RecoveryAction
import com.belvetec.ang.service.RecoveryCandidates
import com.belvetec.ang.service.RecoveryReport
import com.belvetec.ang.service.SessionGate
import com.belvetec.ang.service.TunnelRecovery
import com.belvetec.ang.service.VerifiedHandover
import com.belvetec.ang.ui.main.CUSTOMER_LANGUAGE_CHANGED
import com.belvetec.ang.ui.main.RouteSelection
import com.belvetec.ang.util.JsonUtil
import com.belvetec.ang.util.LogUtil
import com.belvetec.ang.util.Utils

import java.lang.ref.SoftReference
import java.net.InetSocketAddress
import java.util.concurrent.atomic.AtomicBoolean

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

import libv2ray.CoreCallbackHandler
import libv2ray.CoreController
import libv2ray.ProcessFinder

/**
 * Process-wide singleton, so its session fields are shared by the service, the broadcast receiver
 * and coroutines on IO threads.
 */
object CoreServiceManager {
    /**
     * Set in launchCore only after config generation succeeds, and never cleared by stopCoreLoop,
     * so the last server name stays readable.
     */
    private var currentConfig: ProfileItem? = null

    /**
     * Target list checked by ProbeSafety.liveProbeSafe together with PROBE_PORT before any live
     * measurement.
     */
    private val probeTargets = ProbeRoute.TARGETS
    /**
     * URLs tried in order by both probes; the first non-negative delay counts as success.
     */
    private val probeUrls = ProbeRoute.URLS

    private const val PROBE_PORT = 443
    /**
     * Settings key under which publishRecovery stores the latest recovery report as JSON.
     */
    const val RECOVERY_STATUS_KEY = "vpnbox_recovery_status"

    /**
     * Kept so reloadCore can relaunch on the same interface; cleared by stopCoreLoop, which also
     * makes reloadCore refuse when no loop is running.
     */
    private var currentVpnInterface: ParcelFileDescriptor? = null
    /**
     * Volatile because it is read from session coroutines, the receiver and callbacks on different
     * threads.
     */
    @Volatile internal var recovery: TunnelRecovery? = null
    /**
     * Null between sessions; recoveryCandidates then returns an empty list and handoverScope
     * returns null.
     */
    @Volatile internal var activeGuid: String? = null
    /**
     * Exact JSON the running loop was started with, either the pinned or the plain variant. Nulled
     * at the start of each launch so probes running meanwhile return SKIPPED.
     */
    @Volatile internal var runningConfigJson: String? = null
    /**
     * Parent of the session scope. Cancelling it ends recovery and monitor coroutines and closes
     * the handover. launchCore also compares against it to decide whether a fallback launch is
     * allowed.
     */
    private var sessionJob: Job? = null
    /**
     * Generation whose safety verdict was already logged, so the verdict is logged once per
     * session rather than on every probe.
     */
    @Volatile private var liveVerdictLoggedFor: Long = 0

    fun isRunning() = coreController.isRunning

    fun getRunningServerName() = currentConfig?.remarks.orEmpty()

    /**
     * Start V2Ray loop with the given VPN interface
     */
    fun startCoreLoop(vpnInterface: ParcelFileDescriptor?): Boolean {
        // An already running loop is left untouched; a caller must stop it before starting again.
        if (isRunning()) {
            LogUtil.w("app.vpnbox.pilot", "StartCore-Manager: Core already running")
            return false
        }

        // Null when serviceControl is unset or its soft reference has been cleared.
        val service = getService() ?: run {
            LogUtil.e("app.vpnbox.pilot", "StartCore-Manager: Service is null")
            return false
        }

        // Returns true only when doStartCoreLoop finished without throwing. Every failure is
        // reported to the UI, and the notification is cancelled.
        return try {
            doStartCoreLoop(service, vpnInterface)
            true
        } catch (e: Exception) {
            // A blank or missing message falls back to the class name, for example
            // "IllegalStateException".
            val errorMsg = e.message?.takeIf { it.isNotBlank() } ?: e.javaClass.simpleName
            LogUtil.e("app.vpnbox.pilot", "StartCore-Manager: $errorMsg", e)
            MessageHelper.sendMsg2UI(service, 32, errorMsg)
            NotificationManager.cancelNotification()
            // The receiver registered by the failed start is released, as stopCoreLoop does.
            runCatching { service.unregisterReceiver(mMsgReceive) }
            false
        }
    }

    /**
     * The order matters: sessionJob is assigned before launchCore runs, because launchCore's
     * fallback path needs it active and current. Recovery is created before the monitor, so
     * monitor callbacks that reach recovery find it.
     */
    private fun doStartCoreLoop(service: Service, vpnInterface: ParcelFileDescriptor?) {
        // Create intent filter for broadcast receiver
        val mFilter = IntentFilter("app.vpnbox.pilot.action.service").apply {
            addAction(Intent.ACTION_SCREEN_ON)
            addAction(Intent.ACTION_SCREEN_OFF)
            addAction(Intent.ACTION_USER_PRESENT)
        }
        ContextCompat.registerReceiver(service, mMsgReceive, mFilter, Utils.receiverFlags())
        currentVpnInterface = vpnInterface
        // Generation captured by every session callback below; stopCoreLoop's invalidate makes it
        // stale.
        val generation = sessionGate.begin()
        val supervisor = SupervisorJob()
        sessionJob = supervisor
        launchCore(service, vpnInterface)
        val sessionScope = CoroutineScope(supervisor + Dispatchers.IO)
        // The handover gets a lambda that decodes the pinned candidate list from settings when it
        // is invoked.
        val handover = VerifiedHandover { RecoveryCandidates.parsePinned(MmkvManager.decodeSettingsString("vpnbox_recovery_candidates")) }
        // Fires on cancel as well as on completion, so stopCoreLoop's cancel also closes the
        // handover.
        supervisor.invokeOnCompletion { handover.close() }
        startRecovery(service, sessionScope, generation, handover)
        startNetworkMonitor(service, sessionScope, generation, handover)
    }

    /**
     * Shared by the first start and by reloads. It throws through error() when no server is
     * selected, the config cannot be decoded or generated, or no loop is running after the start
     * attempts. isReload only suppresses the start message to the UI.
     */
    private fun launchCore(service: Service, vpnInterface: ParcelFileDescriptor?, isReload: Boolean = false) {
        val guid = MmkvManager.selectServer ?: error("No server selected")
        val config = MmkvManager.decodeServerConfig(guid) ?: error("Failed to decode server config")

        LogUtil.i("app.vpnbox.pilot", "StartCore-Manager: Starting core loop for ${config.remarks}")

        val result = CoreConfigManager.getV2rayConfig(service, guid)
        LogUtil.d("app.vpnbox.pilot", "StartCore-Manager: Config generated for ${config.remarks}")
        // Uses the generator's error text when it has any, otherwise a fixed message.
        if (!result.status) error(result.errorMessage?.takeIf { it.isNotBlank() } ?: "Failed to get V2Ray config")
        currentConfig = config

        // Snapshot taken before launching, so the catch block can tell whether the session was
        // replaced or cancelled during the attempt.
        val supervisorJob = sessionJob
        // The pinned variant is used only in VPN mode and when RecoveryCandidates.countryOf finds
        // a country in the remarks; in every other case the plain config is launched.
        val launchConfig = if (SettingsManager.isVpnMode && RecoveryCandidates.countryOf(config.remarks) != null) BulkProbe.pin(result.content) else result.content
        runningConfigJson = null
        // Marks the payload as being checked for this guid, for example "checking:abc". The
        // payloadStatus callback later overwrites it with "<state>:<guid>".
        MmkvManager.encodeSettings("vpnbox_payload_health", "checking:$guid")
        // Falls back to 0 when there is no interface.
        val tunFd = vpnInterface?.fd ?: 0
        val mode = BrowserDialerMode.from(config.browserDialerMode)
        // A loopback address on a random free port is made only when a dialer mode is set;
        // otherwise it stays empty and the reconcile below is skipped.
        val browserAddress = if (mode != null) "127.0.0.1:${Utils.findRandomFreePort()}" else ""
        // The core gets no fd when HevTun is in use
        val coreFd = if (SettingsManager.isUsingHevTun) 0 else tunFd
        NotificationManager.showNotification(currentConfig)
        if (browserAddress.isNotNullEmpty()) {
            CoreNativeManager.reconcileBrowserDialer(browserAddress)
        }

        try {
            coreController.startLoop(launchConfig, coreFd)
            if (!isRunning()) error("Core failed to start")
            runningConfigJson = launchConfig
        } catch (launchError: Exception) {
            // The failure is rethrown unless a distinct pinned config failed, no loop is running,
            // and the captured session job is still active and current. Only then is the plain
            // config tried once. Example: a pinned launch fails in a live VPN session, the plain
            // JSON starts, and runningConfigJson records the plain JSON.
            if (launchConfig == result.content || isRunning() || supervisorJob == null || !supervisorJob.isActive || supervisorJob !== sessionJob) throw launchError
            coreController.startLoop(result.content, coreFd)
            if (!isRunning()) error("Core failed to start")
            runningConfigJson = result.content
        }
        // Set only after a loop is confirmed running. The payloadStatus callback in startRecovery
        // compares against it to drop reports for other servers.
        activeGuid = guid

        // Any previous dialer is stopped first, so a reload never leaves two dialers serving.
        browserDialer?.stop()
        browserDialer = null
        // A null or unknown mode leaves browserDialer null.
        when (mode) {
            BrowserDialerMode.OKHTTP -> DialerNativeService().also {
                browserDialer = it
                it.start(service, browserAddress)
            }
            BrowserDialerMode.WEBVIEW -> DialerWebviewService().also {
                browserDialer = it
                it.start(service, browserAddress)
            }
            else -> Unit
        }
        // Reloads stay silent toward the UI; only the first start reports.
        if (!isReload) {
            MessageHelper.sendMsg2UI(service, 31, "")
        }
        // The rate is shown only while the screen is on; screen on starts it again.
        if (screenOn) NotificationManager.startSpeedNotification()
        LogUtil.i("app.vpnbox.pilot", "StartCore-Manager: Core started successfully")
    }

    /**
     * Stop V2Ray loop
     */
    fun stopCoreLoop(): Boolean {
        // Without a service, returns false and leaves the whole session state as it is.
        val service = getService() ?: return false

        // Invalidating first makes in-flight callbacks, probes and reloads see a stale generation
        // and stop before the fields below are cleared.
        sessionGate.invalidate()
        recovery?.stop()
        recovery = null
        networkMonitor?.unregister()
        networkMonitor = null
        // The cancel also closes the handover through the invokeOnCompletion registered at start.
        sessionJob?.cancel()
        sessionJob = null
        currentVpnInterface = null
        runningConfigJson = null
        activeGuid = null

        // stopLoop runs asynchronously on managerScope, so this method can return before the
        // native loop has ended.
        if (isRunning()) {
            // Stop the native loop off the caller's thread
            managerScope.launch {
                try {
                    coreController.stopLoop()
                } catch (e: Exception) {
                    LogUtil.e("app.vpnbox.pilot", "StartCore-Manager: Failed to stop V2Ray loop", e)
                }
            }
        }
        // An empty address is passed to reconcile the browser dialer at stop, where start passes
        // its loopback address.
        CoreNativeManager.reconcileBrowserDialer("")
        browserDialer?.stop()
        browserDialer = null
        MessageHelper.sendMsg2UI(service, 41, "")
        NotificationManager.cancelNotification()

        // Unregistering a receiver that is not registered throws; the exception is logged and the
        // stop still returns true.
        try {
            service.unregisterReceiver(mMsgReceive)
        } catch (e: Exception) {
            LogUtil.e("app.vpnbox.pilot", "StartCore-Manager: Failed to unregister receiver", e)
        }

        return true
    }

    private fun startNetworkMonitor(
        service: Service,
        sessionScope: CoroutineScope,
        generation: Long,
        handover: VerifiedHandover,
    ) {
        // Does nothing when a monitor already exists or no ConnectivityManager is available.
        if (networkMonitor != null) return
        val cm = service.getSystemService(Service.CONNECTIVITY_SERVICE) as? ConnectivityManager ?: return
        networkMonitor = NetworkMonitor(
            cm = cm,
            scope = sessionScope,
            onUnderlyingNetworks = { networks ->
                if (sessionGate.isCurrent(generation)) {
                    // There is an active network only when exactly one is reported. A null list,
                    // an empty list or several networks give null for active, caps and key.
                    val active = networks?.singleOrNull()
                    val caps = active?.let(cm::getNetworkCapabilities)
                    val key = caps?.let { RouteSelection.networkKey(service, it) }
                    // observe reports whether this is the first physical network. Recovery is told
                    // only after the service has received the network list.
                    val firstPhysical = handover.observe(active, key)
                    // The full list, including null, is forwarded even when no single active
                    // network was picked.
                    serviceControl?.get()?.setUnderlyingNetworks(networks)
                    if (firstPhysical) recovery?.onFirstPhysicalNetwork()
                }
            },
            upstreamCheck = { _, _ ->
                if (sessionGate.isCurrent(generation)) probeLiveSession(generation) else ProbeOutcome.SKIPPED
            },
            onUpstreamLost = {
                if (sessionGate.isCurrent(generation)) {
                    // Loss events from a stale session are ignored.
                    recovery?.onUpstreamLost()
                }
            },
        ).also { it.register() }
    }

    /** Handover scope of the active server, or null when it is not among the pinned candidates. */
    internal fun handoverScope(): VerifiedHandover.Scope? {
        // Returns null at the first missing step: no active guid, undecodable profile, blank
        // subscription id, or a pinned list that is absent or lacks the active guid.
        val guid = activeGuid ?: return null
        val profile = MmkvManager.decodeServerConfig(guid) ?: return null
        val subscription = profile.subscriptionId?.takeIf { it.isNotBlank() } ?: return null
        val pinned = RecoveryCandidates.parsePinned(
            MmkvManager.decodeSettingsString("vpnbox_recovery_candidates"),
        )
        // The scope's pool is the whole pinned list, provided it contains the active server.
        val sameCountryPool = pinned?.takeIf { it.contains(guid) }
        sameCountryPool ?: return null
        return VerifiedHandover.Scope(subscription, sameCountryPool)
    }

    private fun startRecovery(
        service: Service,
        sessionScope: CoroutineScope,
        generation: Long,
        handover: VerifiedHandover,
    ) {
        // Any previous recovery is stopped, so only one recovery runs per session.
        recovery?.stop()
        // Each callback is bound to this generation. reloadCurrent and switchTo go through
        // reloadCore, which rejects stale generations and concurrent reloads.
        recovery = TunnelRecovery(
            scope = sessionScope,
            probeLive = { probeLiveSession(generation) },
            probeServer = { probeServerIsolated(service, it) },
            probePayload = {
                if (sessionGate.isCurrent(generation)) BulkProbe.probe(runningConfigJson.orEmpty()) else ProbeOutcome.SKIPPED
            },
            payloadStatus = { state, guid ->
                if (sessionGate.isCurrent(generation) && activeGuid == guid) {
                    // Writes and logs only on change. The same state reported again for the same
                    // guid leaves settings and the log untouched.
                    val value = "$state:$guid"
                    if (MmkvManager.decodeSettingsString("vpnbox_payload_health") != value) {
                        MmkvManager.encodeSettings("vpnbox_payload_health", value)
                        Log.i("VPNBoxHealth", "Payload status: $state")
                    }
                }
            },
            isCoreRunning = { isRunning() },
            currentGuid = { activeGuid },
            candidates = { recoveryCandidates() },
            reloadCurrent = { reloadCore(generation) },
            switchTo = { guid -> reloadCore(generation, guid) },
            screenOn = { screenOn },
            report = { report -> publishRecovery(generation, report) },
        ).also { it.start() }
    }

    /**
     * Starts true. The receiver writes it on screen events; launchCore and recovery read it.
     */
    @Volatile private var screenOn = true

    /**
     * Returns SKIPPED rather than FAIL whenever the session is stale, a reload is in progress, the
     * loop is down or no running JSON is recorded, so these states never count as failures.
     */
    private fun probeLiveSession(generation: Long): ProbeOutcome {
        if (!sessionGate.isCurrent(generation) || isReloading.get() || !isRunning()) return ProbeOutcome.SKIPPED
        val json = runningConfigJson ?: return ProbeOutcome.SKIPPED
        // An unsafe verdict yields SKIPPED, so recovery does not act on a probe that could not be
        // run safely.
        val verdict = ProbeSafety.liveProbeSafe(json, probeTargets, PROBE_PORT)
        if (liveVerdictLoggedFor != generation) {
            liveVerdictLoggedFor = generation
            LogUtil.i("app.vpnbox.pilot", "Recovery: phase=live operation=verdict safe=${verdict.safe} reason=${verdict.reason}")
        }
        if (!verdict.safe) {
            LogUtil.w("app.vpnbox.pilot", "Recovery: phase=live operation=skip reason=${verdict.reason}")
            return ProbeOutcome.SKIPPED
        }
        // A measurement that throws counts as -1 and moves on to the next URL.
        for (url in probeUrls) {
            val delay = try {
                coreController.measureDelay(url)
            } catch (e: Exception) {
                LogUtil.w("app.vpnbox.pilot", "Recovery: phase=live operation=measure url=$url failed: ${e.message}")
                -1L
            }
            if (delay >= 0) return ProbeOutcome.OK
        }
        // Checked again after measuring: a session change or reload that started meanwhile turns
        // the failure into SKIPPED.
        if (!sessionGate.isCurrent(generation) || isReloading.get() || !isRunning()) return ProbeOutcome.SKIPPED
        return ProbeOutcome.FAIL
    }

    /**
     * Tests a candidate with its own speedtest config through CoreNativeManager, without touching
     * the running loop. CUSTOM configs, missing or failed configs, and configs whose first
     * outbound is not a proxy give SKIPPED.
     */
    private fun probeServerIsolated(service: Service, guid: String): ProbeOutcome {
        val config = MmkvManager.decodeServerConfig(guid) ?: return ProbeOutcome.SKIPPED
        if (config.configType == EConfigType.CUSTOM) return ProbeOutcome.SKIPPED
        val test = CoreConfigManager.getV2rayConfig4Speedtest(service, guid)
        if (!test.status) return ProbeOutcome.SKIPPED
        val verdict = ProbeSafety.firstOutboundIsProxy(test.content)
        if (!verdict.safe) {
            LogUtil.w("app.vpnbox.pilot", "Recovery: phase=server operation=skip guid=$guid reason=${verdict.reason}")
            return ProbeOutcome.SKIPPED
        }
        for (url in probeUrls) {
            val delay = CoreNativeManager.measureOutboundDelay(test.content, url)
            if (delay >= 0) return ProbeOutcome.OK
        }
        return ProbeOutcome.FAIL
    }

    /**
     * Builds the candidate pool from the active server's subscription. Each listed guid, plus its
     * "<guid>-alt" entry when one decodes, is added once. The current server is appended if it is
     * not already there. Example: list [a, b] with a-alt stored gives a, a-alt, b, then current if
     * it is none of these.
     */
    private fun recoveryCandidates(): List<String> {
        val current = activeGuid ?: return emptyList()
        // An undecodable current profile still yields itself as the only candidate.
        val profile = MmkvManager.decodeServerConfig(current) ?: return listOf(current)
        val profiles = ArrayList<CandidateProfile>()
        val ids = HashSet<String>()
        MmkvManager.decodeServerList(profile.subscriptionId).forEach { guid ->
            MmkvManager.decodeServerConfig(guid)?.let { if (ids.add(guid)) profiles.add(CandidateProfile(guid, it.remarks, it.network, it.security, it.serverPort)) }
            MmkvManager.decodeServerConfig("$guid-alt")?.let { if (ids.add("$guid-alt")) profiles.add(CandidateProfile("$guid-alt", it.remarks, it.network, it.security, it.serverPort)) }
        }
        if (ids.add(current)) profiles.add(CandidateProfile(current, profile.remarks, profile.network, profile.security, profile.serverPort))
        val pinned = RecoveryCandidates.parsePinned(MmkvManager.decodeSettingsString("vpnbox_recovery_candidates"))
        // Final ordering and filtering against the pinned list are left to
        // RecoveryCandidates.build.
        return RecoveryCandidates.build(current, profiles, pinned)
    }

    /**
     * Reports from stale sessions are dropped. Otherwise the report is logged and stored, and a
     * delay test follows any switch or reload of the current server.
     */
    private fun publishRecovery(generation: Long, report: RecoveryReport) {
        if (!sessionGate.isCurrent(generation)) return
        LogUtil.i(
            "app.vpnbox.pilot",
            "Recovery: phase=report guid=${report.guid} live=${report.live} server=${report.server} action=${report.action} switchedTo=${report.switchedTo}",
        )
        // A linked map keeps the JSON keys in this order. "at" is in epoch seconds.
        val status = linkedMapOf<String, Any?>(
            "at" to System.currentTimeMillis() / 1000,
            "guid" to report.guid,
            "live" to report.live.name,
            "server" to report.server?.name,
            "action" to report.action.name,
            "switchedTo" to report.switchedTo,
            "failures" to report.state.failures,
            "exhausted" to report.state.exhausted,
        )
        MmkvManager.encodeSettings(
            RECOVERY_STATUS_KEY,
            JsonUtil.toJson(status),
        )
        if (report.switchedTo != null || report.action == RecoveryAction.RELOAD_CURRENT) {
            measureV2rayDelay()
        }
    }

    /**
     * Reload V2Ray with the new configuration
     */
    internal fun reloadCore(generation: Long, switchTo: String? = null): Boolean {
        // Returns false without changes when the generation is stale, there is no service, there
        // is nothing to reload, or another reload already holds isReloading.
        if (!sessionGate.isCurrent(generation)) return false
        val service = getService() ?: return false
        if (!isRunning() && currentVpnInterface == null) return false
        if (!isReloading.compareAndSet(false, true)) return false
        // Remembered so a failed switch can restore the previous selection.
        val originalGuid = MmkvManager.selectServer
        try {
        val vpnInterface = currentVpnInterface
        LogUtil.i("app.vpnbox.pilot", "StartCore-Manager: Core reload start, switchTo=$switchTo")
        // The selection is stored before launching because launchCore reads the server from
        // MmkvManager.selectServer.
        if (switchTo != null) MmkvManager.selectServer = switchTo
        if (isRunning()) coreController.stopLoop()
        // A stop that arrived while the loop was shutting down aborts before launching; finally
        // still clears isReloading.
        if (!sessionGate.isCurrent(generation)) return false
        launchCore(service, vpnInterface, isReload = true)
        // A session that ended during the launch gets its new loop stopped and its notification
        // cancelled, so nothing outlives the stop.
        if (!sessionGate.isCurrent(generation)) { coreController.stopLoop(); NotificationManager.cancelNotification(); return false }
        LogUtil.i("app.vpnbox.pilot", "StartCore-Manager: Core reload finished")
        } catch (error: Exception) {
            val message = error.message?.takeIf { it.isNotBlank() } ?: error.javaClass.simpleName
            LogUtil.e("app.vpnbox.pilot", "StartCore-Manager: mode=shared phase=reload operation=launch guid=${switchTo ?: originalGuid} failed: $message", error)
            // Restoring applies only to a switch with a known previous server. The selection is
            // reverted, and the original is relaunched if the session is still current and nothing
            // is running.
            if (switchTo != null && originalGuid != null) {
                MmkvManager.selectServer = originalGuid
                if (sessionGate.isCurrent(generation)) {
                    try {
                        if (!isRunning()) launchCore(service, currentVpnInterface, isReload = true)
                        // A successful restore returns false without sending the error to the UI;
                        // a session that ended meanwhile has its restored loop stopped.
                        if (sessionGate.isCurrent(generation)) return false
                        coreController.stopLoop(); NotificationManager.cancelNotification()
                        return false
                    } catch (restoreError: Exception) {
                        LogUtil.e("app.vpnbox.pilot", "StartCore-Manager: mode=shared phase=reload operation=restore guid=$originalGuid failed", restoreError)
                    }
                }
            }
            // Reached when there was no switch, no previous server, a stale session, or a failed
            // restore.
            MessageHelper.sendMsg2UI(service, 32, message)
            return false
        } finally {
            isReloading.set(false)
        }
        // True only when launchCore completed and the session was still current afterwards.
        return true
    }

    /**
     * Query all outbound traffic statistics
     * Returns a list of OutboundTrafficStat objects
     */
    fun queryAllOutboundTrafficStats(): List<OutboundTrafficStat> {
        if (!isRunning()) {
            return emptyList()
        }

        val statsString = coreController.queryAllOutboundTrafficStats()

        // Parse ';'-separated entries of three comma-separated fields, the last one numeric
        return statsString.split(';')
            .filter { it.isNotBlank() }
            .mapNotNull { entry ->
                val parts = entry.split(',', limit = 3)
                // With limit 3, extra commas stay in the third field. For "a,b,12;c,d,1,2;" only
                // (a, b, 12) survives, because "1,2" is not a number.
                if (parts.size == 3) {
                    OutboundTrafficStat(
                        parts[0],
                        parts[1],
                        parts[2].toLongOrNull() ?: return@mapNotNull null
                    )
                } else null
            }
    }

    /**
     * Measure V2Ray connection delay
     */
    private fun measureV2rayDelay() {
        if (!isRunning()) {
            return
        }

        managerScope.launch {
            val service = getService() ?: return@launch

            var errorStr = ""
            // The default test URL is tried first; a result of -1, from an exception or from the
            // core, triggers one retry with getDelayTestUrl(true).
            var time = try {
                coreController.measureDelay(SettingsManager.getDelayTestUrl())
            } catch (e: Exception) {
                LogUtil.e("app.vpnbox.pilot", "StartCore-Manager: Failed to measure delay", e)
                // Keeps the text after the first `":`; when that delimiter is missing,
                // substringAfter returns the whole message.
                errorStr = e.message?.substringAfter("\":").orEmpty()
                -1L
            }
            if (time == -1L) {
                try {
                    time = coreController.measureDelay(SettingsManager.getDelayTestUrl(true))
                } catch (e: Exception) {
                    LogUtil.e("app.vpnbox.pilot", "StartCore-Manager: Failed to measure delay", e)
                    errorStr = e.message?.substringAfter("\":").orEmpty()
                }
            }

            // Remote IP info is fetched only after a successful measurement; failures report null
            // country and address.
            val remoteInfo = if (time >= 0) SpeedtestManager.getRemoteIPInfo() else null
            val result = ConnectionTestResult(
                delayMs = time,
                errorMessage = errorStr,
                ipCountryCode = remoteInfo?.country,
                ipAddress = remoteInfo?.ipAddress,
            )
            MessageHelper.sendMsg2UI(service, 61, result)
        }
    }

    internal fun getService(): Service? = serviceControl?.get()?.service

    /**
     * Maps a connection to the uid that owns it through ConnectivityManager.getConnectionOwnerUid,
     * returning -1 whenever that cannot be done.
     */
    private class XrayProcessFinder(context: Context) : ProcessFinder {
        // Looked up once per finder instance
        private val cm = context.getSystemService(ConnectivityManager::class.java)

        override fun findProcessByConnection(
            network: String, srcIP: String, srcPort: Long, destIP: String, destPort: Long
        ): Long {
            // getConnectionOwnerUid exists only from API level Q.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) return -1

            if (cm == null) return -1

            // Only "tcp" and "udp" are mapped; any other network name gives -1.
            val protocol = when (network) {
                "tcp" -> OsConstants.IPPROTO_TCP
                "udp" -> OsConstants.IPPROTO_UDP
                else -> return -1
            }

            // A lookup needs a destination, so a blank IP or port 0 returns -1 after a debug log.
            if (destIP.isBlank() || destPort == 0L) {
                LogUtil.d(
                    "app.vpnbox.pilot",
                    "ProcessFinder: Find $network connection from $srcIP:$srcPort to :$destPort, (no dest)"
                )
                return -1
            }
            return try {
                // Ports are narrowed to Int. Any exception, including an invalid address, yields
                // -1.
                val uid = cm.getConnectionOwnerUid(
                    protocol,
                    InetSocketAddress(srcIP, srcPort.toInt()),
                    InetSocketAddress(destIP, destPort.toInt())
                )
                LogUtil.d(
                    "app.vpnbox.pilot",
                    "ProcessFinder: Find $network connection from $srcIP:$srcPort to $destIP:$destPort, uid=$uid"
                )
                uid.toLong()
            } catch (e: Exception) {
                -1
            }
        }
    }

    /**
     * Set only inside reloadCore; probes read it so they skip during a reload.
     */
    internal val isReloading = AtomicBoolean(false)
    /**
     * Issues and validates the session generations that all callbacks compare against.
     */
    internal val sessionGate = SessionGate()
    @Volatile internal var networkMonitor: NetworkMonitor? = null
    /**
     * Lives for the whole process and is not cancelled by stopCoreLoop, so asynchronous stops and
     * delay tests outlive the session.
     */
    private val managerScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    /**
     * Created once, when the object is first used, with CoreCallback as its handler.
     */
    internal val coreController: CoreController = CoreNativeManager.newCoreController(CoreCallback())
    private val mMsgReceive = ReceiveMessageHandler()
    private var browserDialer: IDialerService? = null
    private var processFinder: XrayProcessFinder? = null
    /**
     * Every assignment, including null, calls initCoreEnv with the current service.
     */
    var serviceControl: SoftReference<ServiceControl>? = null
        set(value) {
            field = value
            val service = value?.get()?.service
            CoreNativeManager.initCoreEnv(service)
            // The finder is registered only once; later assignments, even with another service,
            // keep the first one.
            if (service != null && processFinder == null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                val f = XrayProcessFinder(service)
                processFinder = f
                coreController.registerProcessFinder(f)
            }
        }

    /**
     * Each hook only logs and returns 0.
     */
    private class CoreCallback : CoreCallbackHandler {
        override fun startup(): Long {
            LogUtil.i("app.vpnbox.pilot", "StartCore-Manager: CoreCallback startup")
            return 0
        }

        override fun shutdown(): Long {
            LogUtil.i("app.vpnbox.pilot", "StartCore-Manager: CoreCallback shutdown")
            return 0
        }

        override fun onEmitStatus(code: Long, status: String?): Long {
            LogUtil.i("app.vpnbox.pilot", "StartCore-Manager: CoreCallback onEmitStatus $status")
            return 0
        }
    }

    /**
     * Handles two independent dispatches in turn: an int "key" extra, and the intent action. A
     * missing key defaults to 0, which matches no branch.
     */
    private class ReceiveMessageHandler : BroadcastReceiver() {
        override fun onReceive(ctx: Context?, intent: Intent?) {
            // Every broadcast is ignored while no service control is available.
            val control = serviceControl?.get() ?: return
            when (intent?.getIntExtra("key", 0)) {
                1 -> {
                    if (isRunning()) {
                        MessageHelper.sendMsg2UI(control.service, 11, "")
                    } else {
                        MessageHelper.sendMsg2UI(control.service, 12, "")
                    }
                }
                2 -> {
                    // nothing to do
                }
                3 -> {
                    // nothing to do
                }
                4 -> {
                    LogUtil.i("app.vpnbox.pilot", "StartCore-Manager: Stop service")
                    control.stopService()
                }
                5 -> {
                    LogUtil.i("app.vpnbox.pilot", "StartCore-Manager: Restart service")
                    // Keep the broadcast pending until the restart work finishes
                    if (isOrderedBroadcast) resultCode = Activity.RESULT_OK
                    // goAsync keeps the broadcast alive past onReceive; finish runs in finally, so
                    // it is released even when the restart throws.
                    val pending = goAsync()
                    CoroutineScope(Dispatchers.Default).launch {
                        try {
                            control.onReceiveRestart()
                        } finally {
                            pending.finish()
                        }
                    }
                }
                6 -> {
                    measureV2rayDelay()
                }
                90020 -> {
                    // Forwarded only when a recovery instance exists.
                    recovery?.requestPayloadCheck()
                }
                CUSTOMER_LANGUAGE_CHANGED -> {
                    if (isRunning()) {
                        NotificationManager.showNotification(null)
                    }
                }
            }

            // Checked after the key switch, so one intent can trigger both a key branch and an
            // action branch.
            when (intent?.action) {
                Intent.ACTION_SCREEN_OFF -> {
                    LogUtil.i("app.vpnbox.pilot", "StartCore-Manager: Screen off")
                    // recovery reads screenOn through its screenOn parameter.
                    screenOn = false
                    NotificationManager.stopSpeedNotification()
                }

                Intent.ACTION_SCREEN_ON -> {
                    LogUtil.i("app.vpnbox.pilot", "StartCore-Manager: Screen on")
                    // Turning the screen on resumes the rate display and kicks recovery, which
                    // reads screenOn through its callback.
                    screenOn = true
                    NotificationManager.startSpeedNotification()
                    recovery?.kick()
                }
            }
        }
    }
}
