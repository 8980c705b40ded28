// Stand-in for the Places SDK's Place (not served here): a place's id, name, coordinates and address.
package com.google.android.libraries.places.api.model

import com.google.android.gms.maps.model.LatLng

class Place(val id: String?, val name: String?, val latLng: LatLng?, val address: String?) {

    enum class Field { ID, NAME, LAT_LNG, ADDRESS }
}
