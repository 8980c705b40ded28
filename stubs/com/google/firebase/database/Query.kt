// Stand-in for Firebase Realtime Database queries and references (not served here), over the
// in-memory tree in FirebaseDatabase.kt.
package com.google.firebase.database

import com.google.android.gms.tasks.Task

open class Query internal constructor(internal val path: List<String>, private val spec: Spec) {
    internal data class Spec(val orderBy: String? = null, val start: Any? = null, val equal: Any? = null, val limit: Int = 0)

    fun orderByChild(path: String) = Query(this.path, spec.copy(orderBy = path))
    fun startAt(value: Double) = Query(path, spec.copy(start = value))
    fun equalTo(value: String?) = Query(path, spec.copy(equal = value))
    /**
     * Here a limit of 0 or below means no limit; Firebase throws IllegalArgumentException for a
     * limit that is not positive.
     */
    fun limitToFirst(limit: Int) = Query(path, spec.copy(limit = limit))

    fun addListenerForSingleValueEvent(listener: ValueEventListener) {
        val value = result()
        postMain { listener.onDataChange(snapshot(value)) }
    }

    fun addValueEventListener(listener: ValueEventListener): ValueEventListener {
        Store.add(Registration(this, listener))
        return listener
    }

    fun addChildEventListener(listener: ChildEventListener): ChildEventListener {
        Store.add(Registration(this, listener))
        return listener
    }

    fun removeEventListener(listener: ValueEventListener) = Store.remove(path, listener)
    fun removeEventListener(listener: ChildEventListener) = Store.remove(path, listener)

    /** The value at the path; for a map, its children ordered (by key, or by the ordering child) and filtered. */
    internal fun result(): Any? {
        val value = Store.read(path) as? Map<*, *> ?: return Store.read(path)
        val orderBy = spec.orderBy?.let { Store.split(it) }
        fun rank(child: Any?): Any? = if (orderBy == null) null else orderBy.fold(child) { n, s -> (n as? Map<*, *>)?.get(s) }
        var children = value.entries.map { it.key as String to it.value }
            .sortedWith { a, b -> order(rank(a.second), rank(b.second)).takeIf { it != 0 } ?: a.first.compareTo(b.first) }
        spec.start?.let { start -> children = children.filter { order(rank(it.second), start) >= 0 } }
        spec.equal?.let { equal -> children = children.filter { order(rank(it.second), equal) == 0 } }
        if (spec.limit > 0) children = children.take(spec.limit)
        return if (children.isEmpty()) null else LinkedHashMap<String, Any?>().apply { children.forEach { put(it.first, it.second) } }
    }

    internal fun snapshot(value: Any?) = DataSnapshot(path.lastOrNull(), value)

    /** Firebase's order of values: null, false, true, numbers, strings, maps. */
    private fun order(a: Any?, b: Any?): Int {
        fun kind(v: Any?) = when (v) { null -> 0; false -> 1; true -> 2; is Number -> 3; is String -> 4; else -> 5 }
        val byKind = kind(a).compareTo(kind(b))
        return when {
            byKind != 0 -> byKind
            a is Number -> a.toDouble().compareTo((b as Number).toDouble())
            a is String -> a.compareTo(b as String)
            else -> 0
        }
    }
}

class DatabaseReference internal constructor(path: List<String>) : Query(path, Query.Spec()) {
    fun child(pathString: String) = DatabaseReference(path + Store.split(pathString))

    fun setValue(value: Any?): Task<Void> = Store.write(mapOf(path to toTree(value)))

    fun updateChildren(update: Map<String, Any?>): Task<Void> =
        Store.write(update.entries.associate { (path + Store.split(it.key)) to toTree(it.value) })

    fun removeValue(): Task<Void> = setValue(null)

    /** Runs doTransaction on the current value, writes what it returns, then calls onComplete with the committed value. */
    fun runTransaction(handler: Transaction.Handler) {
        postMain {
            val result = try {
                // Here doTransaction runs once, on the main thread, with the stored value;
                // Firebase may call it several times, the first time possibly with null.
                handler.doTransaction(MutableData(Store.read(path)))
            } catch (e: Exception) {
                handler.onComplete(DatabaseError.fromException(e), false, null)
                return@postMain
            }
            if (result.success) Store.write(mapOf(path to result.data!!.value))
            val committed = snapshot(Store.read(path))
            postMain { handler.onComplete(null, result.success, committed) }
        }
    }
}
