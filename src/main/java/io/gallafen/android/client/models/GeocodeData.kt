/*
 * Holds one geocoding result: display name, address and bounding box values.
 */
package io.gallafen.android.client.models

class GeocodeData (
    val display_name: String,
    val address: Address,
    val boundingbox: List<Double>
)
