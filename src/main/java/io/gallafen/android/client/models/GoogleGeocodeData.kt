/*
 * Holds a geocoding response: its list of results and a status string.
 */
package io.gallafen.android.client.models

class GoogleGeocodeData(val results: List<Result>, val status: String)
