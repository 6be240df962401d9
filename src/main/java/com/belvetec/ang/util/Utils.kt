package com.belvetec.ang.util

import androidx.core.content.ContextCompat
import java.net.InetAddress
import java.net.ServerSocket

object Utils {
    // The service broadcast comes only from this app.
    fun receiverFlags(): Int = ContextCompat.RECEIVER_NOT_EXPORTED

    fun findRandomFreePort(): Int = ServerSocket(0, 1, InetAddress.getLoopbackAddress()).use { it.localPort }
}
