/*
 * Pairs a uid with a driver.
 */
package io.gallafen.android.client.models

data class UidDriver(
    var uid: String,
    var driver: Driver
) {
    /**
     * Uses an empty uid and a default Driver.
     */
    constructor() : this("", Driver())
}
