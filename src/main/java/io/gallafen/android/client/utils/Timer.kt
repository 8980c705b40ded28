/*
 * Runs a callback on a Handler, once as soon as the Handler gets to it after start, then every
 * DELAY milliseconds until stop sets a flag.
 */
package io.gallafen.android.client.utils

import android.os.Handler

class Timer {
    /**
     * Interval in milliseconds between calls.
     */
    private val DELAY: Long = 1000

    private var handler: Handler
    private var runnable: Runnable
    var handlerFun: () -> Unit
    var isStopped = false

    constructor (handlerFun: () -> Unit) {
        // Handler() binds to the calling thread's Looper, so handlerFun runs on that thread.
        handler = Handler()
        this.handlerFun = handlerFun
        // Calls the current handlerFun every DELAY ms until stopped
        runnable = object : Runnable {
            override fun run() {
                if (isStopped) {
                    return
                }
                this@Timer.handlerFun()
                handler.postDelayed(this, DELAY);
            }
        }
    }

    fun start() {
        handler.post(runnable)
    }

    fun stop() {
        // The pending post still runs once and returns without rescheduling; the flag is never
        // reset, so start after stop does nothing.
        this.isStopped = true
    }
}
