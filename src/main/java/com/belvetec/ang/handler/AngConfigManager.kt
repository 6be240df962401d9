package com.belvetec.ang.handler

import com.belvetec.ang.fmt.VlessFmt

object AngConfigManager {
    // Imports one vless:// link a line; returns (imported, refused). Without append the
    // subscription's old servers are replaced.
    fun importBatchConfig(text: String, subscriptionId: String, append: Boolean): Pair<Int, Int> {
        if (!append) MmkvManager.decodeServerList(subscriptionId).forEach(MmkvManager::removeServer)
        val lines = text.lines().map(String::trim).filter(String::isNotEmpty)
        val profiles = lines.mapNotNull(VlessFmt::parse)
        profiles.forEach { MmkvManager.encodeServerConfig("", it.copy(subscriptionId = subscriptionId)) }
        return profiles.size to lines.size - profiles.size
    }
}
