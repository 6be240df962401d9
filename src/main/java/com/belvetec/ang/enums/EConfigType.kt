/*
 * Profile kinds: VLESS is built into a config; CUSTOM supplies its own.
 */
package com.belvetec.ang.enums

enum class EConfigType { VLESS, CUSTOM }
