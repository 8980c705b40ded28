// Stand-in for Play Core's InstallStateUpdatedListener (not served here).
package com.google.android.play.core.install

interface InstallStateUpdatedListener {
    fun onStateUpdate(state: InstallState)
}
