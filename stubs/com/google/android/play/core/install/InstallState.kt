// Stand-in for Play Core's InstallState (not served here): the state of an update's download and install.
package com.google.android.play.core.install

class InstallState(private val installStatus: Int, private val packageName: String) {

    fun installStatus(): Int = installStatus

    fun packageName(): String = packageName
}
