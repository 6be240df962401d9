/*
 * Starts the app. It sets up settings storage, prepares the core environment in the background,
 * and picks which screen to compose from the launching intent. Both screens share one view model
 * and one toggle lambda. The toggle stops a running tunnel with a broadcast, and starts a stopped
 * one only after VPN consent, whose answer may come back later through the consent launcher.
 */
package com.belvetec.ang.ui.main

import android.content.Intent
import android.net.VpnService
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.result.contract.ActivityResultContracts
import androidx.activity.viewModels
import androidx.lifecycle.lifecycleScope
import com.belvetec.ang.handler.MmkvManager
import com.belvetec.ang.service.CoreVpnService
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

// The launcher: the customer screen, or the server list when started with "servers" = true.
class MainActivity : ComponentActivity() {
    private val vm: MainViewModel by viewModels()

    // Android asks the person once before any app may run a VPN.
    private val consent = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) {
        // A refused consent leaves the VPN off and shows no message.
        if (it.resultCode == RESULT_OK) startVpn()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Initialized before the select lambda or either screen can read or write settings.
        MmkvManager.init(this)
        // Runs on the IO dispatcher so onCreate is not blocked, and lifecycleScope cancels it when
        // the activity is destroyed.
        lifecycleScope.launch(Dispatchers.IO) { initCoreEnv() }
        val toggle = {
            if (vm.uiState.value.isRunning) {
                // setPackage limits delivery of the stop broadcast to this app.
                sendBroadcast(Intent("app.vpnbox.pilot.action.service").setPackage(packageName).putExtra("key", 4))
            } else {
                // prepare returns an Intent only while consent is still needed; null means consent
                // was already given, so the service starts at once.
                VpnService.prepare(this)?.let(consent::launch) ?: startVpn()
            }
        }
        val select = { guid: String -> MmkvManager.selectServer = guid }
        setContent {
            if (intent.getBooleanExtra("servers", false)) {
                // Start and stop go through toggle, which asks for the VPN consent first.
                MainScreen(vm, { if (it == MainAction.ToggleService) toggle() else vm.onAction(it) }) { destination ->
                    startActivity(
                        Intent(this, if (destination == MainDestination.AppUpdate) MobileUpdateActivity::class.java else MainActivity::class.java),
                    )
                }
            } else {
                CustomerScreen(vm, toggle, select)
            }
        }
    }

    private fun startVpn() {
        startService(Intent(this, CoreVpnService::class.java))
    }
}
