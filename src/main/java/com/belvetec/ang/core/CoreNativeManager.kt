package com.belvetec.ang.core

import android.content.Context
import java.io.File
import libv2ray.CoreCallbackHandler
import libv2ray.CoreController
import libv2ray.Libv2ray

/** The app's only door into the core library. */
object CoreNativeManager {
    @Volatile private var envReady = false

    /** Points the core at its asset folder once per process; later calls (and null) do nothing. */
    fun initCoreEnv(context: Context?) {
        if (context == null || envReady) return
        Libv2ray.initCoreEnv(File(context.filesDir, "assets").path, "")
        envReady = true
    }

    fun newCoreController(handler: CoreCallbackHandler): CoreController = Libv2ray.newCoreController(handler)

    fun measureOutboundDelay(config: String, url: String): Long = Libv2ray.measureOutboundDelay(config, url)

    /** Xray reads the browser dialer's listen address from this flag; empty turns the dialer off. */
    fun reconcileBrowserDialer(address: String) {
        if (address.isEmpty()) System.clearProperty("xray.browser.dialer")
        else System.setProperty("xray.browser.dialer", address)
    }
}
