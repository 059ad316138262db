/*
 * Posts runnables to the main thread's queue; they run later, even when called from the main
 * thread.
 */
package com.example.hikerview.utils

import android.os.Handler
import android.os.Looper

object ThreadTool {
    private val handler = Handler(Looper.getMainLooper())

    fun runOnUI(runnable: Runnable) {
        handler.post(runnable)
    }
}
