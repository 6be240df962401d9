/*
 * Checks the country picker on the main activity. The catalog is imported into group g, which is
 * recorded as the account's group. Every listed country is enabled, and tapping one stores its
 * code under country. After the service's start broadcast, the picker shows the lock text and
 * disables its entries. The catalog file is read relative to the working directory.
 */
package com.belvetec.ang.ui.main

import android.content.Intent
import android.os.Looper
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import com.belvetec.ang.handler.AngConfigManager
import com.belvetec.ang.handler.MmkvManager
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class CountriesTest {
    @get:Rule
    val screen = createEmptyComposeRule()

    @Test
    fun countriesAreNamedChosenAndLockedWhileConnected() {
        val app = RuntimeEnvironment.getApplication()
        val prefs = app.getSharedPreferences("mobile-account", 0)
        MmkvManager.init(app)
        // Loads the shared catalog file into group g so the picker has countries to list.
        AngConfigManager.importBatchConfig(File("stubs/backend/servers.txt").readText(), "g", true)
        // commit writes at once, so the activity sees the group when it launches.
        prefs.edit().putString("group", "g").commit()
        // use closes the scenario after the block, even when an assert fails.
        ActivityScenario.launch(MainActivity::class.java).use {
            screen.onNodeWithText("Страны").performClick()
            listOf("Автоматически", "Германия", "Нидерланды", "Финляндия").forEach { screen.onNodeWithText(it).assertIsEnabled() }
            screen.onNodeWithText("Нидерланды").performClick()
            // The choice is stored as a two-letter code, not as the displayed name.
            assertEquals("NL", prefs.getString("country", null))
            screen.onNodeWithText("Нидерланды").assertExists()

            // The service reports that it runs: the choice is locked until it stops.
            app.sendBroadcast(Intent("app.vpnbox.pilot.action.activity").setPackage(app.packageName).putExtra("key", 31))
            shadowOf(Looper.getMainLooper()).idle()
            screen.onNodeWithText("Страны").performClick()
            screen.onNodeWithText("Чтобы сменить страну, отключите VPN.").assertExists()
            screen.onNodeWithText("Германия").assertIsNotEnabled()
        }
    }
}
