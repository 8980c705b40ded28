/*
 * Holds a push's notification id, sender and sender type.
 */
package io.gallafen.android.client.models

data class Push(
    var notification_id: String,
    var push_from: String,
    var pusher_type: String
) {
    /**
     * Fills every field with an empty string.
     */
    constructor() : this("", "", "")
}
