/*
 * Runs MobileUpdateActivity against the local backend and checks its three paths: without install
 * permission it sends the user to the system setting; with permission it downloads and verifies
 * the release, writes it to an installer session and shows a text for each installer status; and a
 * faulty release leaves no session and starts nothing. RecordingSession keeps the written bytes in
 * a shared buffer so they can be compared with what the backend serves.
 */
package com.belvetec.ang.ui.main

import android.content.Intent
import android.content.pm.PackageInstaller
import android.os.Looper
import android.provider.Settings
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import androidx.test.platform.app.InstrumentationRegistry
import java.io.ByteArrayOutputStream
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowPackageInstaller
import stubs.backend.BackendStandIn

// The host's installer session drops what is written to it: this one keeps the bytes.
@Implements(PackageInstaller.Session::class)
class RecordingSession : ShadowPackageInstaller.ShadowSession() {
    @Implementation
    override fun openWrite(name: String, offset: Long, length: Long) = written.apply { reset() }

    companion object { val written = ByteArrayOutputStream() }
}

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [RecordingSession::class])
class MobileUpdateActivityTest {
    @get:Rule
    val screen = createEmptyComposeRule()
    private val app = RuntimeEnvironment.getApplication()

    /**
     * substring = true lets waitFor match the start of a longer message.
     */
    private fun shows(text: String) = screen.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty()

    // The download runs on its own thread; its progress waits for the main looper.
    private fun waitFor(text: String) {
        val end = System.currentTimeMillis() + 20_000
        while (!shows(text) && System.currentTimeMillis() < end) {
            Thread.sleep(20)
            shadowOf(Looper.getMainLooper()).idle()
        }
        // The deadline is 20 seconds; the text passed to assertTrue names the string that never
        // appeared.
        assertTrue(text, shows(text))
    }

    // The host keeps the install switch from test to test.
    private fun launch(allowed: Boolean): ActivityScenario<MobileUpdateActivity> {
        // Set before each launch because the shadow package manager keeps the last value.
        shadowOf(app.packageManager).setCanRequestPackageInstalls(allowed)
        return ActivityScenario.launch(MobileUpdateActivity::class.java)
    }

    @Test
    fun withoutInstallPermissionItOpensTheSetting() {
        // Closed: its composition would keep the next test from idling.
        launch(false).use {
            waitFor("Android просит")
            screen.onNodeWithText("Разрешить в Android").performClick()
            // The setting is started from the application context, so it is read from the
            // application's shadow.
            assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, shadowOf(app).nextStartedActivity.action)
        }
    }

    @Test
    fun verifiedApkIsCommittedAndEachInstallerResultShowsItsText() {
        BackendStandIn.start()
        // Not closed: close() would wait for the host to destroy a finished activity.
        val scenario = launch(true)
        waitFor("Ожидаем подтверждения Android")
        // The backend serves "ExampleApp <version>\n" 256 times, and its default version is 2.
        assertEquals("ExampleApp 2\n".repeat(256), RecordingSession.written.toString())
        // PackageInstaller.STATUS_*: pending user action, aborted, storage failure, success. The commit
        // fired the callback bare: the system adds the status and delivers it to the top.
        val callback = shadowOf(app).nextStartedActivity
        val confirm = Intent("android.content.pm.action.CONFIRM_INSTALL")
        // Success (0) shows no text to wait for; only the negative status must start the confirm
        // intent carried in EXTRA_INTENT.
        for ((status, text) in listOf(-1 to "Подтвердите обновление", 3 to "Установка отменена.", 6 to "Android не установил", 0 to null)) {
            val result = Intent(callback).putExtra(PackageInstaller.EXTRA_STATUS, status).putExtra(Intent.EXTRA_INTENT, confirm)
            // The result reaches the already running activity as onNewIntent, as the system's
            // callback would.
            scenario.onActivity { InstrumentationRegistry.getInstrumentation().callActivityOnNewIntent(it, result) }
            text?.let(::waitFor)
            if (status < 0) assertEquals(confirm.action, shadowOf(app).nextStartedActivity.action)
        }
        // After success, the activity starts MainActivity and finishes itself.
        assertEquals(MainActivity::class.java.name, shadowOf(app).nextStartedActivity.component?.className)
        scenario.onActivity { assertTrue(it.isFinishing) }
    }

    @Test
    fun refusedReleasesAbandonTheSession() {
        BackendStandIn.start()
        // The three faults are a body with a different SHA-256 (bytes reversed), a body one byte
        // shorter than its declared length, and a versionCode of 1, which is no newer than the
        // installed one; each must end in the same refusal.
        for ((key, value) in listOf("backend.apkFault" to "digest", "backend.apkFault" to "short", "backend.versionCode" to "1")) {
            System.setProperty(key, value)
            try {
                launch(true).use {
                    waitFor("Не удалось получить проверенное обновление.")
                    // The refused download must leave no open installer session and start no
                    // activity.
                    assertTrue(app.packageManager.packageInstaller.allSessions.isEmpty())
                    assertNull(shadowOf(app).nextStartedActivity)
                }
            } finally {
                // The property is cleared even when an assertion fails, so later runs see the
                // backend's defaults again.
                System.clearProperty(key)
            }
        }
    }
}
