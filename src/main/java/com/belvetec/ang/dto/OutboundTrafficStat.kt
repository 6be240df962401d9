/*
 * A byte count for one outbound tag in one direction.
 */
package com.belvetec.ang.dto

data class OutboundTrafficStat(val tag: String, val direction: String, val bytes: Long)
