package com.belvetec.ang.ui.main

import org.junit.Assert.assertEquals
import org.junit.Test

/**
 * Checks that with automatic choice ("") the servers of countries named in the ready routes move
 * ahead in their own order: "VPNBox DE-3" names DE, so d2 and d1 lead; with a fixed country or no
 * ready names, the list stays unchanged.
 */
class StartupReadinessTest {
    private val groups = mapOf("DE" to listOf("d1", "d2"), "NL" to listOf("n1"))

    @Test
    fun readyCountriesLeadOnlyForAutomaticChoice() {
        val choices = listOf("n1", "x", "d2", "d1")
        assertEquals(listOf("d2", "d1", "n1", "x"), prioritizeReadyCountries(choices, groups, "", listOf("VPNBox DE-3", "bogus")))
        assertEquals(choices, prioritizeReadyCountries(choices, groups, "NL", listOf("DE-1")))
        assertEquals(choices, prioritizeReadyCountries(choices, groups, "", emptyList()))
    }
}
