/*
 * Repeatedly fetches the dialer page over HTTP on an IO coroutine, waiting one second between
 * requests.
 */
package com.belvetec.ang.service

import android.app.Service
import com.belvetec.ang.contracts.IDialerService
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import okhttp3.OkHttpClient
import okhttp3.Request

/** Opens the browser-dialer page with OkHttp, again whenever it closes, until stopped. */
class DialerNativeService : IDialerService {
    private var job: Job? = null

    override fun start(service: Service, address: String) {
        job = CoroutineScope(Dispatchers.IO).launch {
            val client = OkHttpClient()
            while (isActive) {
                // Every failure is swallowed. The body is read fully and the response is closed
                // before the next request.
                runCatching { client.newCall(Request.Builder().url("http://$address/").build()).execute().use { it.body.string() } }
                delay(1000)
            }
        }
    }

    override fun stop() {
        // Cancellation takes effect at the next delay or isActive check; a request already in
        // progress runs to its end.
        job?.cancel()
    }
}
