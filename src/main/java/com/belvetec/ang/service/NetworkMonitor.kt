package com.belvetec.ang.service

import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import com.belvetec.ang.util.LogUtil
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Watches the physical (non-VPN) networks under the tunnel: reports them as the VPN's underlying
 * networks, checks the upstream after each change, and says when no physical transport is left.
 */
class NetworkMonitor(
    private val cm: ConnectivityManager,
    private val scope: CoroutineScope,
    private val onUnderlyingNetworks: (List<Network>?) -> Unit,
    private val upstreamCheck: (Network, NetworkCapabilities) -> ProbeOutcome,
    private val onUpstreamLost: () -> Unit,
) {
    // Newest first: the network that came up last is the one traffic moves to.
    private val networks = LinkedHashMap<Network, NetworkCapabilities>()
    private var check: Job? = null

    private val callback = object : ConnectivityManager.NetworkCallback() {
        override fun onCapabilitiesChanged(network: Network, caps: NetworkCapabilities) {
            val physical = PHYSICAL.any(caps::hasTransport)
            val changed = synchronized(networks) {
                val known = networks.containsKey(network)
                if (physical) networks[network] = caps else networks.remove(network)
                known != physical
            }
            if (changed) report(if (physical) network to caps else null)
        }

        override fun onLost(network: Network) {
            if (synchronized(networks) { networks.remove(network) } != null) report(null)
        }
    }

    fun register() {
        val request = NetworkRequest.Builder()
            .addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
            .addCapability(NetworkCapabilities.NET_CAPABILITY_NOT_VPN)
            .build()
        cm.registerNetworkCallback(request, callback)
    }

    fun unregister() {
        check?.cancel()
        runCatching { cm.unregisterNetworkCallback(callback) }
    }

    private fun report(added: Pair<Network, NetworkCapabilities>?) {
        val current = synchronized(networks) { networks.keys.reversed() }
        onUnderlyingNetworks(current.ifEmpty { null })
        if (current.isEmpty()) {
            onUpstreamLost()
            return
        }
        added ?: return
        // A burst of changes leads to one check, after the new route had a moment to settle.
        check?.cancel()
        check = scope.launch {
            delay(1000)
            val outcome = upstreamCheck(added.first, added.second)
            LogUtil.i("app.vpnbox.pilot", "Network: phase=upstream operation=check outcome=$outcome")
        }
    }

    private companion object {
        val PHYSICAL = intArrayOf(
            NetworkCapabilities.TRANSPORT_WIFI,
            NetworkCapabilities.TRANSPORT_CELLULAR,
            NetworkCapabilities.TRANSPORT_ETHERNET,
        )
    }
}
