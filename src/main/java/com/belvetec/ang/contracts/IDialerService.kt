package com.belvetec.ang.contracts

import android.app.Service

/** Keeps the core's browser-dialer page open at [address] until [stop]. */
interface IDialerService {
    fun start(service: Service, address: String)

    fun stop()
}
