/*
 * True when the string is neither null nor empty.
 */
package com.belvetec.ang.extension

fun String?.isNotNullEmpty(): Boolean = !isNullOrEmpty()
