/*
 * Runs MainActivity under Robolectric through a Compose test rule and checks behaviour as a
 * customer sees it: the home screen, stopping a VPN whose service the test started itself, theme
 * and language choices, and the support mail intent. The service and its broadcasts answer
 * asynchronously, so waitFor polls the semantics tree through shows() while it pumps the main
 * looper and the Compose clock. The theme and language choices are checked in the "mobile-account"
 * preferences and through CustomerStrings.
 */
package com.belvetec.ang.ui.main

import android.content.Intent
import android.os.Looper
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.test.assertHasClickAction
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import com.belvetec.ang.core.CoreServiceManager
import com.belvetec.ang.handler.AngConfigManager
import com.belvetec.ang.handler.MmkvManager
import com.belvetec.ang.service.CoreVpnService
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class CustomerScreenTest {
    @get:Rule
    val screen = createAndroidComposeRule<MainActivity>()

    /**
     * Fetches every matching node instead of asserting on one, so a missing text gives false
     * rather than failing the test, and repeated texts do not trip a single-node lookup.
     */
    private fun shows(text: String) = screen.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty()

    // The service answers from its own threads: their broadcasts wait for the main looper, the
    // redraw for the next frame.
    private fun waitFor(text: String) {
        // The deadline is 10 seconds; if it passes, the loop ends and the assertTrue below fails
        // for the missing text.
        val end = System.currentTimeMillis() + 10_000
        while (!shows(text) && System.currentTimeMillis() < end) {
            // The sleep gives the service's own threads time to run, because idling the looper
            // only runs work that is already queued on it.
            Thread.sleep(20)
            shadowOf(Looper.getMainLooper()).idle()
            screen.mainClock.advanceTimeByFrame()
        }
        assertTrue(shows(text))
    }

    @Test
    fun opensOnHomeAndDisconnectsARunningVpn() {
        // These checks run before the test imports or selects any server.
        assertTrue(shows("Главная"))
        screen.onNodeWithText("Начать бесплатно").assertHasClickAction()

        // Robolectric keeps the view model factory, with the first test's Application, across tests.
        MmkvManager.init(screen.activity)
        // Loads the server links from the file into group "g"; the path is resolved against the
        // working directory of the test run.
        AngConfigManager.importBatchConfig(File("stubs/backend/servers.txt").readText(), "g", true)
        // The service needs a selected server to start; first() throws if the import put no server
        // into "g".
        MmkvManager.selectServer = MmkvManager.decodeServerList("g").first()
        // Builds the service directly and calls onStartCommand with flags 0 and start id 1, so the
        // screen only learns of the running VPN through the service's broadcasts.
        screen.runOnUiThread { Robolectric.buildService(CoreVpnService::class.java).create().startCommand(0, 1) }
        waitFor("Отключить")
        screen.onNodeWithText("Отключить").performScrollTo().performClick()
        waitFor("VPN выключен")
        // The state is checked in CoreServiceManager too, not only in the text on the screen.
        assertFalse(CoreServiceManager.isRunning())
    }

    @Test
    fun themeAndLanguageChoicesAreStoredAndApplied() {
        screen.onNodeWithContentDescription("Тема").performClick()
        screen.onNodeWithText("Тёмная").performClick()
        // The choice must survive activity recreation; the stored value is the label text itself,
        // "Тёмная", under the key "themeMode".
        screen.activityRule.scenario.recreate()
        assertEquals("Тёмная", screen.activity.getSharedPreferences("mobile-account", 0).getString("themeMode", null))
        screen.onNodeWithText("☾").assertExists()

        // This is a lambda, so every call measures the title's current left edge; one reading is
        // taken before the language switch and one after.
        val title = { screen.onNodeWithText("VPNBox").fetchSemanticsNode().boundsInRoot.left }
        val ltr = title()
        screen.onNodeWithContentDescription("Язык · Русский").performClick()
        screen.onNodeWithText("العربية").performScrollTo().performClick()
        // The language tag is stored as soon as the item is clicked.
        assertEquals("ar", CustomerStrings.savedTag())
        // Right to left: the title moves from the start of its row to the other end.
        assertTrue(title() > ltr)
        // An Arabic CustomerStrings instance is called like a function to map a Russian source
        // text to its Arabic text; the assertNotEquals makes sure the later lookups really test a
        // translation.
        val ar = CustomerStrings(screen.activity, "ar")
        assertNotEquals("Главная", ar("Главная"))
        // The apps dialog's buttons follow the language too.
        screen.onNodeWithText(ar("Аккаунт")).performClick()
        screen.onNodeWithText("Приложения мимо VPN").performScrollTo().performClick()
        waitFor(ar("Сохранить"))
        // Intents without a "key" extra read as 0, so only the language-change broadcast can
        // match.
        assertTrue(shadowOf(screen.activity.application).broadcastIntents.any { it.getIntExtra("key", 0) == CUSTOMER_LANGUAGE_CHANGED })
    }

    @Test
    fun supportMailCarriesTheDiagnosticsOnlyWhenTicked() {
        // The same state object is passed to every call, so setting attach.value below changes
        // what the next mail carries.
        val attach = mutableStateOf(false)
        // Each call sends a mail and takes the next started activity off the shadow's queue, so
        // every assertion sees the intent of its own call.
        val mail = {
            sendSupportEmail("Android 15 · VPNBox 1", "VB-10001", screen.activity, attach, mutableStateOf(""))
            shadowOf(screen.activity).nextStartedActivity
        }
        val plain = mail()
        // The subject is "VPNBox" followed by the support reference; with the box unticked, the
        // body is empty instead of the diagnostics string.
        assertEquals("VPNBox VB-10001", plain.getStringExtra(Intent.EXTRA_SUBJECT))
        assertEquals("", plain.getStringExtra(Intent.EXTRA_TEXT))
        attach.value = true
        assertEquals("Android 15 · VPNBox 1", mail().getStringExtra(Intent.EXTRA_TEXT))
    }
}
