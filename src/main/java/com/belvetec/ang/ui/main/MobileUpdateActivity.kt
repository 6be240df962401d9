/*
 * Checks a release metadata file, downloads a newer APK into a PackageInstaller session, verifies
 * its length and SHA-256, and commits it for installation. onCreate draws a Compose screen driven
 * by the status and percent state fields, then handles an installer result, starts the update, or
 * asks for the install permission. begin runs stage on the IO dispatcher. The committed session
 * reports back through a pending intent aimed at this same activity, so handle runs from onCreate
 * or onNewIntent.
 */
package com.belvetec.ang.ui.main

import android.app.ActivityOptions
import android.app.PendingIntent
import android.content.Intent
import android.content.pm.PackageInstaller
import android.content.res.Configuration
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.Settings
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.core.content.pm.PackageInfoCompat
import androidx.lifecycle.lifecycleScope
import java.net.URL
import java.security.MessageDigest
import java.util.concurrent.CancellationException
import javax.net.ssl.HttpsURLConnection
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject

class MobileUpdateActivity : ComponentActivity() {
    /**
     * Message shown whenever percent is negative.
     */
    private var status by mutableStateOf("Проверяем обновление…")
    /**
     * -1 means no download progress: the bar is hidden and status is shown; 0 to 100 shows the bar
     * and percentage text instead.
     */
    private var percent by mutableIntStateOf(-1)
    /**
     * Current download coroutine, kept so begin cannot start a second one while it runs.
     */
    private var downloading: Job? = null

    /**
     * Runs after the user returns from the unknown-sources settings screen; the permission is
     * checked again because the user may not have granted it.
     */
    private val settings = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) {
        if (packageManager.canRequestPackageInstalls()) begin() else status = "Чтобы обновить ExampleApp, разрешите установку из этого источника."
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The saved preference wins; without it the system night mode decides the default.
        val dark = getSharedPreferences("mobile-account", MODE_PRIVATE)
            .getBoolean("darkTheme", resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK == Configuration.UI_MODE_NIGHT_YES)
        val strings = CustomerStrings.saved(this)
        setContent {
            CustomerLanguageProvider(strings) {
                MaterialTheme(colorScheme = if (dark) darkColorScheme() else lightColorScheme()) {
                    Surface(Modifier.fillMaxSize()) {
                        Column(Modifier.windowInsetsPadding(WindowInsets.safeDrawing).verticalScroll(rememberScrollState()).padding(24.dp), verticalArrangement = Arrangement.spacedBy(16.dp), horizontalAlignment = Alignment.Start) {
                            CustomerText("Обновление ExampleApp", style = MaterialTheme.typography.headlineMedium)
                            // For example, percent 42 shows the formatted progress text and a bar
                            // filled to 0.42.
                            if (percent >= 0) Text(strings.format("Получаем обновление · {0}%", percent)) else CustomerText(status)
                            if (percent >= 0) LinearProgressIndicator({ percent / 100f }, Modifier.fillMaxWidth())
                            // canRequestPackageInstalls is not Compose state, so this button only
                            // appears or disappears when a status or percent change causes
                            // recomposition.
                            if (!packageManager.canRequestPackageInstalls()) {
                                Button(onClick = {
                                    runCatching {
                                        // If the settings screen cannot be launched, status falls
                                        // back to a text hint.
                                        settings.launch(
                                            Intent(
                                                Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                                                Uri.parse("package:$packageName"),
                                            ),
                                        )
                                    }.onFailure { status = "Разрешите установку для ExampleApp в настройках Android." }
                                }, content = AllowInAndroidButtonText)
                            }
                            TextButton(onClick = { finish() }, content = BackTextButtonText)
                        }
                    }
                }
            }
        }
        // A fresh instance started by the installer's pending intent carries EXTRA_STATUS;
        // otherwise the update starts at once or waits for permission.
        if (intent.hasExtra(PackageInstaller.EXTRA_STATUS)) handle(intent)
        else if (packageManager.canRequestPackageInstalls()) begin()
        else status = "Android просит один раз разрешить ExampleApp устанавливать свои обновления."
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Replaces the stored intent so later reads of intent see the installer result rather than
        // the launch intent.
        setIntent(intent)
        if (intent.hasExtra(PackageInstaller.EXTRA_STATUS)) handle(intent)
    }

    /**
     * Maps an installer status to the UI; a missing status is treated as STATUS_FAILURE.
     */
    private fun handle(result: Intent) {
        percent = -1
        when (result.getIntExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_FAILURE)) {
            PackageInstaller.STATUS_PENDING_USER_ACTION -> {
                status = "Подтвердите обновление в окне Android."
                // The system confirmation screen arrives in EXTRA_INTENT; once the user answers,
                // the final status returns through the same callback.
                result.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)?.let {
                    runCatching { startActivity(it) }.onFailure { status = "Не удалось открыть подтверждение Android." }
                }
            }
            PackageInstaller.STATUS_SUCCESS -> {
                // After a successful install, reopens the main screen and closes this one.
                startActivity(Intent(this, MainActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP))
                finish()
            }
            PackageInstaller.STATUS_FAILURE_ABORTED -> status = "Установка отменена."
            else -> status = "Android не установил обновление. Текущая версия доступна."
        }
    }

    private fun begin() {
        // A finished or failed job is inactive, so opening the update again retries.
        if (downloading?.isActive == true) return
        downloading = lifecycleScope.launch {
            // This line runs on the main dispatcher after stage returns. Cancellation is rethrown
            // so it is not reported as a failed download; any other error, including failed
            // checks, shows the retry message.
            try { withContext(Dispatchers.IO) { stage() } ; status = "Ожидаем подтверждения Android"; percent = -1 }
            catch (e: CancellationException) { throw e }
            catch (_: Exception) { status = "Не удалось получить проверенное обновление. Проверьте интернет и откройте обновление ещё раз."; percent = -1 }
        }
    }

    /**
     * Redirects are disabled, so only this fixed host can answer; connect and read timeouts are 10
     * and 30 seconds.
     */
    private fun connection(path: String): HttpsURLConnection = (URL("https://updates.example/mobile/releases/$path").openConnection() as HttpsURLConnection).apply {
        instanceFollowRedirects = false
        useCaches = false
        connectTimeout = 10_000
        readTimeout = 30_000
    }

    /**
     * Order matters: metadata is read and validated before a session is created, and the session
     * is abandoned if anything later throws.
     */
    private suspend fun stage() {
        val metadataConnection = connection("latest.json")
        val metadata = try {
            // A non-200 response makes check throw IllegalStateException, which begin catches.
            check(metadataConnection.responseCode == 200)
            metadataConnection.inputStream.bufferedReader().use { it.readText() }.let(::JSONObject)
        } finally {
            metadataConnection.disconnect()
        }
        val code = metadata.getLong("versionCode")
        // Only a strictly higher versionCode than the installed one proceeds; an equal or older
        // release aborts.
        check(code > PackageInfoCompat.getLongVersionCode(packageManager.getPackageInfo(packageName, 0)))
        val digest = metadata.getString("sha256")
        // The digest must be exactly 64 hex characters, the length of a SHA-256 value.
        check(digest.matches(Regex("[a-fA-F0-9]{64}")))

        val installer = packageManager.packageInstaller
        val sessionId = installer.createSession(PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL).apply {
            setAppPackageName(packageName)
            // On API 31 and later the user must always confirm, so STATUS_PENDING_USER_ACTION is
            // expected before success.
            if (Build.VERSION.SDK_INT >= 31) setRequireUserAction(PackageInstaller.SessionParams.USER_ACTION_REQUIRED)
        })
        try {
            installer.openSession(sessionId).use { session ->
                val download = connection("ExampleApp-$code.apk")
                try {
                    check(download.responseCode == 200)
                    val total = download.contentLengthLong
                    // A missing Content-Length gives -1 and fails here, as does a body larger than
                    // 300,000,000 bytes.
                    check(total in 1L..300_000_000L)
                    val hashing = MessageDigest.getInstance("SHA-256")
                    var written = 0L
                    var shownPercent = -1
                    // Stream the APK into the session, hashing it and reporting progress on the way.
                    download.inputStream.use { network ->
                        session.openWrite("base.apk", 0, total).use { file ->
                            val buffer = ByteArray(131072)
                            while (true) {
                                // Lets cancellation of begin's job stop the copy between reads.
                                coroutineContext.ensureActive()
                                val read = network.read(buffer)
                                if (read < 0) break
                                written += read
                                // Stops as soon as the server sends more bytes than it announced.
                                check(written <= total)
                                hashing.update(buffer, 0, read)
                                file.write(buffer, 0, read)
                                // For example, 150,000,000 of 300,000,000 bytes gives 50; the main
                                // thread is updated only when the value changes, at most 101
                                // times.
                                val nextPercent = (written * 100 / total).toInt()
                                if (nextPercent != shownPercent) {
                                    shownPercent = nextPercent
                                    withContext(Dispatchers.Main) { percent = nextPercent }
                                }
                            }
                            // A body shorter than announced fails here instead of being installed.
                            check(written == total)
                            // Bytes are rendered as lowercase hex, and the comparison ignores case
                            // because the metadata may use uppercase.
                            val actual = hashing.digest().joinToString("") { "%02x".format(it) }
                            check(actual.equals(digest, ignoreCase = true))
                            // Flushes the written APK to storage before the session is committed.
                            session.fsync(file)
                        }
                    }
                } finally {
                    download.disconnect()
                }
                // The installer's result comes back to this activity; CLEAR_TOP reuses the
                // existing instance, which then receives it in onNewIntent.
                val callback = Intent(this, MobileUpdateActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP)
                // On API 31 and later the pending intent must be mutable so the installer can add
                // EXTRA_STATUS to it.
                val flags = PendingIntent.FLAG_UPDATE_CURRENT or (if (Build.VERSION.SDK_INT >= 31) PendingIntent.FLAG_MUTABLE else 0)
                // On API 35 and later, opting in lets the installer start this activity from the
                // background.
                val options = if (Build.VERSION.SDK_INT >= 35) ActivityOptions.makeBasic().apply {
                    setPendingIntentCreatorBackgroundActivityStartMode(ActivityOptions.MODE_BACKGROUND_ACTIVITY_START_ALLOWED)
                }.toBundle() else null
                // The session id serves as the request code, so each session gets its own pending
                // intent.
                session.commit(PendingIntent.getActivity(this, sessionId, callback, flags, options).intentSender)
            }
        } catch (e: Exception) {
            // An error while abandoning is ignored so the original exception reaches begin.
            runCatching { installer.abandonSession(sessionId) }
            throw e
        }
    }
}
