/*
 * Hosts the dialer page in a JavaScript-enabled WebView that is created and destroyed on the main
 * thread.
 */
package com.belvetec.ang.service

import android.annotation.SuppressLint
import android.app.Service
import android.os.Handler
import android.os.Looper
import android.webkit.WebView
import com.belvetec.ang.contracts.IDialerService

/** Keeps the browser-dialer page open in a WebView (its script runs the dialer) until stopped. */
class DialerWebviewService : IDialerService {
    private val main = Handler(Looper.getMainLooper())
    private var view: WebView? = null

    @SuppressLint("SetJavaScriptEnabled")
    override fun start(service: Service, address: String) {
        // A WebView must be built and used on the main looper, so start can be called from any
        // thread.
        main.post {
            view = WebView(service).apply {
                settings.javaScriptEnabled = true
                loadUrl("http://$address/")
            }
        }
    }

    override fun stop() {
        // Also posted, so it runs after a pending start and destroys the view that start made.
        main.post {
            view?.destroy()
            view = null
        }
    }
}
