/*
 * Push-send result handler that ignores the returned message.
 */
package io.gallafen.android.client.activities

object PushResultIgnoreCallback : (String?) -> Unit {
    override fun invoke(noop: String?) = noop.let { }
}
