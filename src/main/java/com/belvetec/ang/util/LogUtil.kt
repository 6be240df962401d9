/*
 * Thin wrappers over android.util.Log at four levels; the throwable is optional, passed through,
 * and null by default.
 */
package com.belvetec.ang.util

import android.util.Log

object LogUtil {
    fun i(tag: String, msg: String, t: Throwable? = null) { Log.i(tag, msg, t) }
    fun w(tag: String, msg: String, t: Throwable? = null) { Log.w(tag, msg, t) }
    fun e(tag: String, msg: String, t: Throwable? = null) { Log.e(tag, msg, t) }
    fun d(tag: String, msg: String, t: Throwable? = null) { Log.d(tag, msg, t) }
}
