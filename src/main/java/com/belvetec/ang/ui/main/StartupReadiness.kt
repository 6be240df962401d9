package com.belvetec.ang.ui.main

/**
 * Orders [choices] so that servers of the countries named by [nodes] come first.
 *
 * Returns [choices] unchanged when a [country] is selected or [nodes] is empty.
 */
fun prioritizeReadyCountries(
    choices: List<String>,
    groups: Map<String, List<String>>,
    country: String,
    nodes: List<String>,
): List<String> {
    // A chosen country keeps the caller's order.
    if (country.isNotEmpty()) return choices
    if (nodes.isEmpty()) return choices

    // Node format: optional "VPNBox " prefix, then "<COUNTRY>-<number>".
    val tagCountry = Regex("(?:VPNBox )?([A-Z]{2})-[0-9]+")
    // Tags that do not match are dropped; "VPNBox DE-3" yields "DE".
    val readyCountries = nodes
        .mapNotNull { tag -> tagCountry.matchEntire(tag)?.groupValues?.get(1) }

    // Every server of each matched country's group.
    val readyServers = readyCountries.flatMap { groups[it].orEmpty() }.toSet()

    return choices.sortedBy { it !in readyServers } // stable: matched countries lead, order otherwise kept
}
