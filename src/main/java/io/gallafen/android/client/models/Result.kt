/*
 * Holds one geocoding result's address components.
 */
package io.gallafen.android.client.models

class Result(val address_components: List<Address_Components>)
