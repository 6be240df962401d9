package com.belvetec.ang.service

import org.json.JSONArray

/** A server as recovery sees it; the transport fields tell a duplicate import from a real alternative. */
class CandidateProfile(
    val guid: String,
    val remarks: String,
    val network: String,
    val security: String,
    val serverPort: String,
)

object RecoveryCandidates {
    // The node form of the catalog: optional "VPNBox " prefix, then "<COUNTRY>-<number>".
    private val node = Regex("(?:VPNBox )?([A-Z]{2})-[0-9]+")

    /** "VPNBox DE-3" gives "DE"; remarks in any other form give null. */
    fun countryOf(remarks: String?): String? = remarks?.let { node.matchEntire(it.trim())?.groupValues?.get(1) }

    /** The candidates saved at connect time (a JSON array of guids), or null when none are usable. */
    fun parsePinned(json: String?): List<String>? = try {
        val array = JSONArray(json ?: return null)
        List(array.length()) { array.optString(it) }.filter { it.isNotBlank() }.distinct().ifEmpty { null }
    } catch (e: Exception) {
        null
    }

    /** The candidates after [current], wrapping around; all of them when [current] is not one. */
    fun rotation(candidates: List<String>, current: String): List<String> {
        val index = candidates.indexOf(current)
        return (candidates.drop(index + 1) + candidates.take(maxOf(index, 0))).filter { it != current }
    }

    /**
     * Recovery stays within the current server's country: the pinned servers (in their order, each
     * followed by its "-alt" variant) or, without a pin, the given profiles. A server with the same
     * remarks and transport as an earlier one is a duplicate and dropped; [current] always stays.
     */
    fun build(current: String, profiles: List<CandidateProfile>, pinned: List<String>?): List<String> {
        val byGuid = profiles.associateBy { it.guid }
        val country = countryOf(byGuid[current]?.remarks)
        val pool = pinned?.flatMap { listOf(it, "$it-alt") }?.mapNotNull(byGuid::get) ?: profiles
        // Without a known country only a pinned pool says which servers belong together.
        val sameCountry = pool.filter { if (country == null) pinned != null else countryOf(it.remarks) == country }
        val ordered = if (sameCountry.any { it.guid == current }) sameCountry else listOfNotNull(byGuid[current]) + sameCountry
        val transports = HashSet<List<String>>()
        byGuid[current]?.let { transports += it.transport() }
        val result = ordered.filter { it.guid == current || transports.add(it.transport()) }.map { it.guid }
        return if (current in result) result else listOf(current) + result
    }

    private fun CandidateProfile.transport() = listOf(remarks, network, security, serverPort)
}
