/*
 * Pairs a driver with a timestamp, ordered by timestamp.
 */
package io.gallafen.android.client.models

class TimestampDriver(val timestamp: Long, val driver: Driver): Comparable<TimestampDriver> {

    /**
     * Ascending: smaller timestamp first; driver is ignored.
     */
    override fun compareTo(other: TimestampDriver): Int {
        return when {
            this.timestamp < other.timestamp -> -1
            this.timestamp == other.timestamp -> 0
            else -> 1
        }
    }
}
