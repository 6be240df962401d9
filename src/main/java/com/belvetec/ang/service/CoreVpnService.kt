package com.belvetec.ang.service

import android.app.Service
import android.content.Intent
import android.net.Network
import android.net.VpnService
import android.os.ParcelFileDescriptor
import com.belvetec.ang.contracts.ServiceControl
import com.belvetec.ang.core.CoreServiceManager
import com.belvetec.ang.handler.MmkvManager
import com.belvetec.ang.ui.main.CustomerAppRouting
import com.belvetec.ang.util.LogUtil
import java.lang.ref.SoftReference
import java.net.InetAddress
import kotlinx.coroutines.delay
import kotlinx.coroutines.withTimeoutOrNull

/** The VPN service: owns the TUN interface and runs the core through CoreServiceManager. */
class CoreVpnService : VpnService(), ServiceControl {
    private var tun: ParcelFileDescriptor? = null
    private var started = false

    override val service: Service get() = this

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        MmkvManager.init(this)
        CoreServiceManager.serviceControl = SoftReference(this)
        startVpn()
        return START_STICKY
    }

    private fun startVpn() {
        // A start while the core runs keeps the running session and its interface.
        if (CoreServiceManager.isRunning()) return
        val session = MmkvManager.selectServer?.let(MmkvManager::decodeServerConfig)?.remarks.orEmpty()
        // A private interface-local /30 whose peer is the DNS the core answers; all IPv4 is routed.
        val builder = Builder()
            .setSession(session)
            .setMtu(1500)
            .addAddress(InetAddress.getByAddress(byteArrayOf(10, 88, 0, 1)), 30)
            .addRoute(InetAddress.getByAddress(ByteArray(4)), 0)
            .addDnsServer(InetAddress.getByAddress(byteArrayOf(10, 88, 0, 2)))
        // The app's own sockets (the core's outbound) must not loop back into the tunnel.
        (CustomerAppRouting.excludedPackages(this) + packageName).forEach { app ->
            try {
                builder.addDisallowedApplication(app)
            } catch (e: Exception) {
                LogUtil.w("app.vpnbox.pilot", "VpnService: excluded app $app is not installed")
            }
        }
        // establish() is null without the user's VPN consent (and on the test host); the core
        // still runs its loopback inbounds then.
        tun = builder.establish()
        started = CoreServiceManager.startCoreLoop(tun)
        if (!started) {
            closeTun()
            stopSelf()
        }
    }

    override fun setUnderlyingNetworks(networks: List<Network>?) {
        setUnderlyingNetworks(networks?.toTypedArray())
    }

    override fun stopService() {
        stopCore()
        stopSelf()
    }

    override suspend fun onReceiveRestart() {
        stopCore()
        // stopCoreLoop ends the loop off-thread; a start before it is down would be refused.
        withTimeoutOrNull(5000) { while (CoreServiceManager.isRunning()) delay(50) }
        startVpn()
    }

    override fun onRevoke() {
        stopService()
    }

    override fun onDestroy() {
        stopCore()
        super.onDestroy()
    }

    // Only a session this service started is stopped, and only once.
    private fun stopCore() {
        if (started) CoreServiceManager.stopCoreLoop()
        started = false
        closeTun()
    }

    private fun closeTun() {
        runCatching { tun?.close() }
        tun = null
    }
}
