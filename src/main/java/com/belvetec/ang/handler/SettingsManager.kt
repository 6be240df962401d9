/*
 * Reads app settings stored as strings and applies defaults when a key is unset.
 */
package com.belvetec.ang.handler

object SettingsManager {
    fun getDelayTestUrl(second: Boolean = false): String =
        if (second) MmkvManager.decodeSettingsString("vpnbox_delay_test_url2") ?: "https://www.google.com/generate_204"
        else MmkvManager.decodeSettingsString("vpnbox_delay_test_url") ?: "https://www.gstatic.com/generate_204"

    /**
     * Any value except the string false, including unset, means VPN mode; hev tun, by contrast,
     * needs exactly true.
     */
    val isVpnMode: Boolean get() = MmkvManager.decodeSettingsString("vpnbox_vpn_mode") != "false"

    val isUsingHevTun: Boolean get() = MmkvManager.decodeSettingsString("vpnbox_hev_tun") == "true"
}
