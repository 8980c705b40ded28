// Stand-in for Firebase Realtime Database snapshots, mutable data and transactions (not served
// here). Values are kept as Firebase keeps them: String, Long, Double, Boolean and maps; model
// objects are written and read by their properties through Gson.
package com.google.firebase.database

import com.google.gson.Gson
import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonNull
import com.google.gson.JsonObject
import com.google.gson.JsonPrimitive

class DataSnapshot internal constructor(val key: String?, val value: Any?) {
    fun <T> getValue(valueType: Class<T>): T? = convert(value, valueType)

    fun exists() = value != null

    val children: Iterable<DataSnapshot>
        get() = (value as? Map<*, *>)?.map { (k, v) -> DataSnapshot(k as String, v) } ?: emptyList()
}

class MutableData internal constructor(value: Any?) {
    var value: Any? = value
        set(v) { field = toTree(v) }

    fun <T> getValue(valueType: Class<T>): T? = convert(value, valueType)
}

class Transaction {
    interface Handler {
        fun doTransaction(mutableData: MutableData): Result
        fun onComplete(databaseError: DatabaseError?, committed: Boolean, dataSnapshot: DataSnapshot?)
    }

    class Result internal constructor(internal val success: Boolean, internal val data: MutableData?)

    companion object {
        @JvmStatic
        fun success(resultData: MutableData) = Result(true, resultData)

        @JvmStatic
        fun abort() = Result(false, null)
    }
}

private val gson = Gson()

/** Turns a written value into the tree's form; a whole number is kept as a Long, as Firebase does. */
internal fun toTree(value: Any?): Any? = when (value) {
    null, is String, is Boolean -> value
    is Int, is Long, is Short, is Byte -> (value as Number).toLong()
    is Number -> value.toDouble().let { if (it % 1.0 == 0.0 && Math.abs(it) < 9.0e15) it.toLong() else it }
    is Map<*, *> -> LinkedHashMap<String, Any>().apply { value.forEach { (k, v) -> toTree(v)?.let { put(k.toString(), it) } } }.ifEmpty { null }
    is Collection<*> -> toTree(value.withIndex().associate { it.index.toString() to it.value })
    is JsonElement -> fromJson(value)
    else -> fromJson(gson.toJsonTree(value))
}

private fun fromJson(e: JsonElement): Any? = when {
    e is JsonObject -> toTree(e.entrySet().associate { it.key to fromJson(it.value) })
    e is JsonArray -> toTree(e.map { fromJson(it) })
    e is JsonPrimitive && e.isBoolean -> e.asBoolean
    e is JsonPrimitive && e.isNumber -> toTree(e.asBigDecimal.let { if (it.stripTrailingZeros().scale() <= 0) it.toLong() else it.toDouble() })
    e is JsonPrimitive -> e.asString
    else -> null
}

private fun toJson(value: Any?): JsonElement = when (value) {
    is Map<*, *> -> JsonObject().apply { value.forEach { (k, v) -> add(k as String, toJson(v)) } }
    is String -> JsonPrimitive(value)
    is Boolean -> JsonPrimitive(value)
    is Number -> JsonPrimitive(value)
    else -> JsonNull.INSTANCE
}

/** Reads a tree value as the asked type, as Firebase does: a String only from a String, a model class from a map. */
internal fun <T> convert(value: Any?, valueType: Class<T>): T? {
    if (value == null) return null
    if (valueType.isInstance(value)) return valueType.cast(value)
    if (valueType == String::class.java || value is String)
        throw DatabaseException("Failed to convert value of type ${value.javaClass.name} to ${valueType.name}")
    try {
        return gson.fromJson(toJson(value), valueType)
    } catch (e: RuntimeException) {
        throw DatabaseException("Failed to convert value of type ${value.javaClass.name} to ${valueType.name}", e)
    }
}
