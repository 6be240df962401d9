/*
 * Stores an account whose expiresAt is 60 seconds ahead, then moves the Compose clock past that
 * time to check that access ends on screen and that an update is offered from the release data of
 * the local backend.
 */
package com.belvetec.ang.ui.main

import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import com.belvetec.ang.handler.AngConfigManager
import java.io.File
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.backend.BackendStandIn

@RunWith(RobolectricTestRunner::class)
class ExpiryLockTest {
    /**
     * This init block comes before the rule property, so the backend is already running when the
     * rule launches MainActivity.
     */
    init { BackendStandIn.start() }

    @get:Rule
    val screen = createAndroidComposeRule<MainActivity>()

    @Test
    fun accessEndsAtExpiresAtAndUpdateIsOffered() {
        AngConfigManager.importBatchConfig(File("stubs/backend/servers.txt").readText(), "g", true)
        screen.activity.getSharedPreferences("mobile-account", 0).edit().putString("group", "g")
            .putLong("expiresAt", System.currentTimeMillis() / 1000 + 60).commit()
        screen.activityRule.scenario.recreate()
        screen.onNodeWithText("Подключить").assertExists()
        // 61,000 ms puts the clock one second past expiry.
        screen.mainClock.advanceTimeBy(61_000)
        screen.onNodeWithText("Начать бесплатно").assertExists()
        // Stand-in versionCode 2 > installed 1.
        screen.onNodeWithText("Обновить приложение").assertExists()
    }
}
