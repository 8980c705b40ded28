/*
 * Mutable property reference to the activity's mMap. It reads and writes the map through the
 * activity held as receiver. It reports a name, an owning class and a getter signature for
 * reflection.
 */
package io.gallafen.android.client.activities

import com.mapbox.mapboxsdk.maps.MapboxMap
import kotlin.jvm.internal.MutablePropertyReference0
import kotlin.jvm.internal.Reflection
import kotlin.reflect.KDeclarationContainer

internal class MapPropertyReference(activity: MapsActivity) : MutablePropertyReference0(activity) {
    override fun get(): Any? {
        return (receiver as MapsActivity).mMap
    }

    /**
     * Any value that is not a MapboxMap, null included, makes this cast throw.
     */
    override fun set(value: Any?) {
        (receiver as MapsActivity).mMap = value as MapboxMap
    }

    override val name: String
        get() = "mMap"

    override fun getOwner(): KDeclarationContainer =
        Reflection.getOrCreateKotlinClass(MapsActivity::class.java)

    override fun getSignature(): String =
        "getMMap()Lcom/mapbox/mapboxsdk/maps/MapboxMap;"
}
