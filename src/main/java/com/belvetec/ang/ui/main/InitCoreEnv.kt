/*
 * Suspending Context extension that hands the application context to CoreNativeManager's core
 * setup.
 */
package com.belvetec.ang.ui.main

import android.content.Context
import com.belvetec.ang.core.CoreNativeManager

/**
 * 初始化Core环境
 * 在协程中调用
 */
suspend fun Context.initCoreEnv() {
    // The application context is passed even when the receiver is an Activity.
    CoreNativeManager.initCoreEnv(applicationContext)
}
