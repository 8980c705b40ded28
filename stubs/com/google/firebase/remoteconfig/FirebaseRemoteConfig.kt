// Stand-in for Firebase Remote Config (not served here): defaults, a fetch that reads the values a
// run has put in FirebaseRemoteConfig.serverValues (standing for the server's), and activate.
package com.google.firebase.remoteconfig

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks

class FirebaseRemoteConfig private constructor() {
    private val defaults = HashMap<String, String>()
    private var active: Map<String, String> = emptyMap()
    private var fetched: Map<String, String>? = null
    private var fetchedAt = 0L

    fun setDefaults(defaults: Map<String, Any>) {
        this.defaults.clear()
        defaults.forEach { (key, value) -> this.defaults[key] = value.toString() }
    }

    /** Fetches from the server unless the last fetch is younger than the given interval. */
    @Synchronized
    fun fetch(minimumFetchIntervalInSeconds: Long): Task<Void> {
        val now = System.currentTimeMillis()
        if (fetchedAt == 0L || now - fetchedAt >= minimumFetchIntervalInSeconds * 1000) {
            fetched = synchronized(serverValues) { serverValues.mapValues { it.value.toString() } }
            fetchedAt = now
        }
        return Tasks.forResult(null)
    }

    /** Makes the last fetched values active; true when there were any not yet activated. */
    @Synchronized
    fun activate(): Task<Boolean> {
        val values = fetched ?: return Tasks.forResult(false)
        active = values
        fetched = null
        return Tasks.forResult(true)
    }

    fun getString(key: String): String = active[key] ?: defaults[key] ?: ""
    fun getBoolean(key: String): Boolean = value(key, ::toBoolean) ?: false
    fun getLong(key: String): Long = value(key, String::toLongOrNull) ?: 0L
    fun getDouble(key: String): Double = value(key, String::toDoubleOrNull) ?: 0.0

    /** The active value if it parses, else the default if it parses, else null. */
    @Synchronized
    private fun <T> value(key: String, parse: (String) -> T?): T? =
        active[key]?.let(parse) ?: defaults[key]?.let(parse)

    private fun toBoolean(s: String): Boolean? = when {
        Regex("1|true|t|yes|y|on", RegexOption.IGNORE_CASE).matches(s) -> true
        Regex("0|false|f|no|n|off|", RegexOption.IGNORE_CASE).matches(s) -> false
        else -> null
    }

    companion object {
        private var instance = FirebaseRemoteConfig()

        /** Test hook: the server's values, read by the next fetch. */
        @JvmField
        val serverValues: MutableMap<String, Any> = HashMap()

        @JvmStatic
        @Synchronized
        fun getInstance(): FirebaseRemoteConfig = instance

        /** Test hook: forgets the server's values and every default, fetch and activation. */
        @JvmStatic
        @Synchronized
        fun reset() {
            synchronized(serverValues) { serverValues.clear() }
            instance = FirebaseRemoteConfig()
        }
    }
}
