/*
 * Extension functions that measure a Mapbox LatLng against routes held as Google LatLng lists or
 * encoded polyline strings. Each point is converted to the Google type so that SphericalUtil and
 * PolyUtil can give great-circle distances in meters. The nearest-node scan in
 * getClosestPointAndDistanceFrom feeds both the sampled distance to a polyline and the 100 m check
 * against path nodes.
 */
package taxi.bridge.android.driver.extensions

import com.google.android.gms.maps.model.LatLng as GoogleLatLng
import com.google.maps.android.PolyUtil
import com.google.maps.android.SphericalUtil
import com.mapbox.mapboxsdk.geometry.LatLng

fun LatLng.convertToGoogleLatLng(): GoogleLatLng {
    return GoogleLatLng(latitude,longitude)
}

//first is the closest point, second its distance, third its index in the list
fun LatLng.getClosestPointAndDistanceFrom(poly:List<GoogleLatLng>): Triple<LatLng, Double, Int>? {
        var closestPoint:GoogleLatLng?=null
        var closestDistance = 0.0
        var index = 0
        // Lists with fewer than two points return null, so a caller that gets a result can always
        // index at least one neighbour of the found node.
        if (poly.size > 1) {
            closestPoint = poly[0]
            closestDistance = SphericalUtil.computeDistanceBetween(convertToGoogleLatLng(), closestPoint)
            for (i in 1..poly.size - 1) {
                val pos = poly[i]
                val dist  = SphericalUtil.computeDistanceBetween(convertToGoogleLatLng(), pos)
                // Strict less-than keeps the earliest node when distances tie.
                if (dist < closestDistance) {
                    index = i
                    closestDistance = dist
                    closestPoint = pos
                }
            }
            return Triple(
                first = closestPoint!!.convertToMapboxLatLng(),
                second = closestDistance,
                third = index
            )
        }
    return null
}
fun LatLng.getDistanceTo(latLng: LatLng): Double {
    return SphericalUtil.computeDistanceBetween(convertToGoogleLatLng(), latLng.convertToGoogleLatLng())
}

// Distance to the polyline, refined by sampling the segments next to the closest node
fun LatLng.getDistanceTo(polyline:String): Double? {
    val poly = PolyUtil.decode(polyline)
    val result = getClosestPointAndDistanceFrom(poly)
    if (result!=null){
        val closestPoint = result.first.convertToGoogleLatLng()
        val closestDistance = result.second
        val closestIndex = result.third
        val size = poly.size
        val mPolyPath = mutableListOf<GoogleLatLng>()
        // Within 1 m of a node, the node distance is returned without sampling.
        if (closestDistance < 1) return closestDistance
        // An end node has only one neighbour. An interior node is sampled toward the next node
        // here and toward the previous node below, which gives 202 points.
        val point2 = if (closestIndex == 0) {
            poly[closestIndex+1]
        } else  if (closestIndex == size - 1) {
          poly[closestIndex-1]
        } else {
            val one = poly[closestIndex - 1]
            val two = poly[closestIndex + 1]
            for (j in 0..100){
                mPolyPath.add(SphericalUtil.interpolate(closestPoint, two, j / 100.0))
            }
            one
        }
        // Each step is 1/100 of the segment, so a 200 m segment is sampled every 2 m.
        for (j in 0..100){
            mPolyPath.add(SphericalUtil.interpolate(closestPoint, point2, j / 100.0))
        }
        var closestFrontDistance = SphericalUtil.computeDistanceBetween(convertToGoogleLatLng(), mPolyPath[0])
        for (i in 1..mPolyPath.size - 1) {
            val dist = SphericalUtil.computeDistanceBetween(convertToGoogleLatLng(), mPolyPath[i])
            if (dist < closestFrontDistance) {
                closestFrontDistance = dist
            }
        }
        return closestFrontDistance
    }
    return null
}

fun LatLng.onThePathWithinTolerance(path:List<GoogleLatLng>,tolerance:Double):Boolean{
    // The true flag tests geodesic segments, and the tolerance is in meters.
    return PolyUtil.isLocationOnPath(this.convertToGoogleLatLng(), path, true, tolerance)
}

fun LatLng.isDriverNearToPathsNode(polyline:String):Pair<Boolean,Int?>{
    val path = PolyUtil.decode(polyline)
    val result = getClosestPointAndDistanceFrom(path)
    result?.let{
        val closestDistance = it.second
        val indexOfPathList = it.third
        println("dist between driver and pathsCoordinate ${indexOfPathList} = $closestDistance")

        // 1_00 is 100 meters. A path with fewer than two points, or a nearest node this far or
        // farther, gives (false, null).
        if(closestDistance < 1_00){
            return Pair(true,indexOfPathList)
        }
    }
    return Pair(false,null)
}
