package com.belvetec.ang.helper

import android.app.Service
import android.content.Intent
import java.io.Serializable

object MessageHelper {
    /** Broadcasts [what] (11 running, 12 not running, 31 started, 32 start failed, 41 stopped, 61 delay) to the UI. */
    fun sendMsg2UI(service: Service, what: Int, content: Serializable) {
        service.sendBroadcast(
            Intent("app.vpnbox.pilot.action.activity")
                .setPackage(service.packageName)
                .putExtra("key", what)
                .putExtra("content", content),
        )
    }
}
