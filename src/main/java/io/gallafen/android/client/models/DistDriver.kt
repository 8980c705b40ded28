package io.gallafen.android.client.models

/**
 * Orders drivers by ascending distance, so sorting puts the nearest first.
 */
class DistDriver(val dist: Double, val driver: Driver): Comparable<DistDriver> {
    override fun compareTo(other: DistDriver): Int {
        return dist.compareTo(other.dist)
    }
}
