/*
 * Keeps the VPN service in the foreground with an ongoing notification. While the speed loop runs,
 * the text is refreshed every three seconds with upload and download rates. The rates come from
 * polling the core's cumulative outbound byte counts and dividing their growth by the period.
 * Every call goes through the service held by CoreServiceManager and does nothing when none is
 * set. showNotification should run first so the channel exists and the title is set.
 */
package com.belvetec.ang.handler

import android.app.Notification
import android.app.NotificationChannel
import android.app.PendingIntent
import android.app.Service
import android.text.format.Formatter
import com.belvetec.ang.core.CoreServiceManager
import com.belvetec.ang.dto.entities.ProfileItem
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

/** The VPN service's foreground notification, with the traffic rate while the screen is on. */
object NotificationManager {
    private const val CHANNEL = "vpnbox_service"
    private const val ID = 1
    private const val SPEED_PERIOD_MS = 3000L
    /**
     * The SupervisorJob keeps one failed loop from cancelling the scope for later starts.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
    /**
     * Volatile because the speed loop reads it on a Default thread while showNotification writes
     * it.
     */
    @Volatile private var title = ""
    private var speedJob: Job? = null

    /** Shows the service in the foreground; null keeps the server named last time. */
    fun showNotification(profile: ProfileItem?) {
        val service = CoreServiceManager.getService() ?: return
        // The title is set before build so the new notification shows the new server's name.
        profile?.let { title = it.remarks }
        // Creating an existing channel again has no effect, so every call can do it.
        system(service).createNotificationChannel(
            NotificationChannel(CHANNEL, "VPN", android.app.NotificationManager.IMPORTANCE_LOW),
        )
        service.startForeground(ID, build(service, "VPN подключён"))
    }

    fun cancelNotification() {
        stopSpeedNotification()
        CoreServiceManager.getService()?.stopForeground(Service.STOP_FOREGROUND_REMOVE)
    }

    fun startSpeedNotification() {
        // A second start while the loop is active keeps a single loop.
        if (speedJob?.isActive == true) return
        speedJob = scope.launch {
            var last: Pair<Long, Long>? = null
            while (isActive) {
                delay(SPEED_PERIOD_MS)
                val service = CoreServiceManager.getService() ?: break
                // While the core is down, no sample is taken and nothing is posted.
                if (!CoreServiceManager.isRunning()) continue
                val stats = CoreServiceManager.queryAllOutboundTrafficStats()
                val now = stats.filter { it.direction == "uplink" }.sumOf { it.bytes } to
                    stats.filter { it.direction == "downlink" }.sumOf { it.bytes }
                // The core counts totals; the rate is the growth since the previous look.
                last?.let { (up, down) ->
                    val rate = { bytes: Long -> Formatter.formatShortFileSize(service, bytes.coerceAtLeast(0) * 1000 / SPEED_PERIOD_MS) + "/s" }
                    // For example, 300000 more uplink bytes over 3000 ms gives 300000*1000/3000 =
                    // 100000 bytes per second. A counter that went down shows 0.
                    system(service).notify(ID, build(service, "↑ ${rate(now.first - up)}  ↓ ${rate(now.second - down)}"))
                }
                // The first round only records a baseline, so a rate first appears on the second
                // round.
                last = now
            }
        }
    }

    fun stopSpeedNotification() {
        speedJob?.cancel()
        speedJob = null
    }

    private fun system(service: Service) = service.getSystemService(Service.NOTIFICATION_SERVICE) as android.app.NotificationManager

    private fun build(service: Service, text: String): Notification {
        // Null when the package has no launcher activity; the notification then opens nothing when
        // tapped.
        val open = service.packageManager.getLaunchIntentForPackage(service.packageName)
        return Notification.Builder(service, CHANNEL)
            .setSmallIcon(android.R.drawable.ic_lock_lock)
            .setContentTitle(title.ifEmpty { "VPNBox" })
            .setContentText(text)
            .setOngoing(true)
            .setOnlyAlertOnce(true)
            .setContentIntent(open?.let { PendingIntent.getActivity(service, 0, it, PendingIntent.FLAG_IMMUTABLE) })
            .build()
    }
}
