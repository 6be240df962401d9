/*
 * Polls latestVersion forever, publishing each successful result and ignoring failures, with six
 * hours between attempts.
 */
package com.belvetec.ang.ui.main

import androidx.compose.runtime.MutableLongState
import kotlinx.coroutines.delay

suspend fun watchLatestVersion(updateVersion: MutableLongState) {
    while (true) {
        runCatching { latestVersion() }.onSuccess { updateVersion.longValue = it }
        // Check again every six hours.
        delay(21600000L)
    }
}
