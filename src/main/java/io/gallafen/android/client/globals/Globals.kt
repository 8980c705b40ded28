/*
 * Holds app-wide constants: storage keys, the phone prefix and input mask, and paired layer and
 * source IDs for three map markers.
 */
package io.gallafen.android.client.globals

object Globals {

    val SOUND_NOTIFICATIONS_ENABLED = false

    /**
     * Declared var, so these key strings can be reassigned at runtime, unlike the const values
     * below.
     */
    var MY_LANG = "MY_LANG"
    var KEY_CLIENT_DRIVER_UID_IN_DEVICE_STORAGE = "KEY_CLIENT_DRIVER_UID_IN_DEVICE_STORAGE"
    const val PHONE_PREFIX_374 = "+374"

    const val PHONE_FORMAT = "+374 ([00]) [00]-[00]-[00]"

    val ID_IMAGE_LAYER_FOR_INIT_MARKER = "ID_IMAGE_LAYER_FOR_INIT_MARKER"
    val ID_IMAGE_LAYER_FOR_FINAL_MARKER = "ID_IMAGE_LAYER_FOR_FINAL_MARKER"
    val ID_IMAGE_LAYER_FOR_CAR_MARKER = "ID_IMAGE_LAYER_FOR_CAR_MARKER"

    val ID_IMAGE_SOURCE_FOR_INIT_MARKER = "ID_IMAGE_SOURCE_FOR_INIT_MARKER"
    val ID_IMAGE_SOURCE_FOR_FINAL_MARKER = "ID_IMAGE_SOURCE_FOR_FINAL_MARKER"
    val ID_IMAGE_SOURCE_FOR_CAR_MARKER = "ID_IMAGE_SOURCE_FOR_CAR_MARKER"

    val KEY_SHOW_INFO_1 = "KEY_SHOW_INFO_1"
}
