package com.belvetec.ang.contracts

import android.app.Service
import android.net.Network

/** What CoreServiceManager needs from the running VPN service. */
interface ServiceControl {
    val service: Service

    fun setUnderlyingNetworks(networks: List<Network>?)

    fun stopService()

    suspend fun onReceiveRestart()
}
