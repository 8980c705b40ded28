/*
 * Alert action that moves on to the next driver.
 */
package io.gallafen.android.client.activities

internal class NextDriverAction(private val parent: AcceptClientCallback) : () -> Unit {
    override fun invoke() = parent.activity.nextDriverDiffCities()
}
