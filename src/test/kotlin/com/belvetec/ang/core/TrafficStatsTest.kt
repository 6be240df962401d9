/*
 * Shadows the native CoreController so the core reports that it is running and returns a fixed
 * stats string. Then checks that CoreServiceManager keeps only the entries whose byte count parses
 * as a number.
 */
package com.belvetec.ang.core

import com.belvetec.ang.dto.OutboundTrafficStat
import libv2ray.CoreController
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [TrafficStatsTest.RunningCore::class], instrumentedPackages = ["libv2ray"])
class TrafficStatsTest {
    // A running core whose stats hold a malformed entry.
    @Implements(CoreController::class, isInAndroidSdk = false)
    class RunningCore {
        @Implementation
        fun isRunning() = true

        @Implementation
        fun queryAllOutboundTrafficStats() = "a,b,12;c,d,x"
    }

    @Test
    fun malformedEntriesAreDropped() {
        // The byte field of the second entry is not a number, so only the first entry survives.
        assertEquals(listOf(OutboundTrafficStat("a", "b", 12)), CoreServiceManager.queryAllOutboundTrafficStats())
    }
}
