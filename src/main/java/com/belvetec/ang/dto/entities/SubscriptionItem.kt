/*
 * A subscription's stored display name and URL.
 */
package com.belvetec.ang.dto.entities

data class SubscriptionItem(val remarks: String = "", val url: String = "")
