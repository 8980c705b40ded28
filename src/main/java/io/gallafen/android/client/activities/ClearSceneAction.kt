/*
 * Alert action that clears the activity's scene.
 */
package io.gallafen.android.client.activities

internal class ClearSceneAction(private val parent: FreeSeatCallback) : () -> Unit {
    override fun invoke() = parent.activity.clearScene()
}
