/*
 * Parses an address string into an Address, filling each field from its matching key. Missing
 * fields stay null, except country and countryCode, which keep their defaults.
 */
package io.gallafen.android.client.extensions

import io.gallafen.android.client.models.Address

fun String.createAddressObj(): Address{

    var adrNumber: String? = null
    var roadName: String? = null
    var city: String? = null
    var town: String? = null
    var village: String? = null
    var state: String? = null
    var country = "Armenia"
    var countryCode = ""

    // Reads the form createAddressStringForDB writes: "key:value" pairs joined by '@'.
    return this
        .split('@')
        .toMutableList().forEach {

            // limit = 2 keeps colons inside a value, so road:A:B yields road and A:B. A segment
            // with no colon yields one element, used as both key and value.
            val itemBundle = it.split(':', limit = 2).toMutableList()

            when(itemBundle.first()){
                "house_number" -> adrNumber = itemBundle.last()
                "road" -> roadName = itemBundle.last()
                "city" -> city = itemBundle.last()
                "town" -> town = itemBundle.last()
                "village" -> village = itemBundle.last()
                "state" -> state = itemBundle.last()
                "country" -> country = itemBundle.last()
                "country_code" -> countryCode = itemBundle.last()
            }
        }.let {
            return Address(adrNumber, roadName, city, town, village, state, country, countryCode)
        }
}
