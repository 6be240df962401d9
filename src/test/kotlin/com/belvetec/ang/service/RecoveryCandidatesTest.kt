package com.belvetec.ang.service

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class RecoveryCandidatesTest {
    private fun p(guid: String, remarks: String, port: String = "443") = CandidateProfile(guid, remarks, "tcp", "tls", port)

    @Test
    fun nodeFormsAndPins() {
        assertEquals("DE", RecoveryCandidates.countryOf("VPNBox DE-3"))
        assertEquals("NL", RecoveryCandidates.countryOf("NL-12"))
        assertNull(RecoveryCandidates.countryOf("Germany"))
        assertEquals(listOf("a", "b"), RecoveryCandidates.parsePinned("""["a","","b","a"]"""))
        assertNull(RecoveryCandidates.parsePinned("[]"))
        assertNull(RecoveryCandidates.parsePinned("not json"))
    }

    @Test
    fun rotationStartsAfterTheCurrentServer() {
        assertEquals(listOf("c", "a"), RecoveryCandidates.rotation(listOf("a", "b", "c"), "b"))
        assertEquals(listOf("a", "b"), RecoveryCandidates.rotation(listOf("a", "b"), "x"))
    }

    @Test
    fun candidatesStayInTheCountry() {
        val profiles = listOf(
            p("de1", "VPNBox DE-1"), p("nl1", "VPNBox NL-1"), p("de2", "VPNBox DE-2"),
            p("de2-alt", "VPNBox DE-2", "2053"), p("dup", "VPNBox DE-2"),
        )
        // Without a pin: the same country in list order, the duplicate import dropped.
        assertEquals(listOf("de1", "de2", "de2-alt"), RecoveryCandidates.build("de1", profiles, null))
        // A pin sets the order, alternates follow their server, other countries stay out.
        assertEquals(listOf("de2", "de2-alt", "de1"), RecoveryCandidates.build("de1", profiles, listOf("de2", "nl1", "de1")))
        // The current server is kept even outside the pin.
        assertEquals(listOf("de1", "de2", "de2-alt"), RecoveryCandidates.build("de1", profiles, listOf("de2")))
        // A server without a country recovers only within a pin.
        val odd = profiles + p("x", "Custom")
        assertEquals(listOf("x"), RecoveryCandidates.build("x", odd, null))
        assertEquals(listOf("x", "de1"), RecoveryCandidates.build("x", odd, listOf("de1")))
    }
}
