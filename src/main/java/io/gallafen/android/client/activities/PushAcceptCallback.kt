/*
 * Passes a fetched driver to the activity's accept-request handling; a null driver is ignored.
 */
package io.gallafen.android.client.activities

import io.gallafen.android.client.models.Driver

class PushAcceptCallback(private val handler: PushHandler) : (Driver?) -> Unit {
    override fun invoke(driver: Driver?) {
        driver?.let { driver ->
            handler.activity.handleAcceptRequestPush(driver)
        }
    }
}
