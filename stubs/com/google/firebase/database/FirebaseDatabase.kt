// Stand-in for Firebase Realtime Database (not served here): a small in-memory database, one tree
// per process, whose listeners are called on the main thread as Firebase's are.
package com.google.firebase.database

import android.os.Handler
import android.os.Looper
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks

class FirebaseDatabase private constructor() {
    val reference: DatabaseReference
        get() = DatabaseReference(emptyList())

    fun getReference(path: String): DatabaseReference = DatabaseReference(Store.split(path))

    companion object {
        private val instance = FirebaseDatabase()

        @JvmStatic
        fun getInstance(): FirebaseDatabase = instance

        /** Test hook: empties the database and drops every listener. */
        @JvmStatic
        fun reset() = Store.reset()
    }
}

interface ValueEventListener {
    fun onDataChange(snapshot: DataSnapshot)
    fun onCancelled(error: DatabaseError)
}

interface ChildEventListener {
    fun onChildAdded(snapshot: DataSnapshot, previousChildName: String?)
    fun onChildChanged(snapshot: DataSnapshot, previousChildName: String?)
    fun onChildRemoved(snapshot: DataSnapshot)
    fun onChildMoved(snapshot: DataSnapshot, previousChildName: String?)
    fun onCancelled(error: DatabaseError)
}

class DatabaseError private constructor(val code: Int, val message: String) {
    companion object {
        const val USER_CODE_EXCEPTION = -11

        @JvmStatic
        fun fromException(e: Throwable) = DatabaseError(USER_CODE_EXCEPTION, "User code threw an exception: $e")
    }
}

class DatabaseException(message: String, cause: Throwable? = null) : RuntimeException(message, cause)

internal fun postMain(action: () -> Unit) {
    Handler(Looper.getMainLooper()).post(action)
}

/** The tree: String, Long, Double, Boolean leaves and maps. Maps are never changed once in the tree. */
internal object Store {
    private var root: Any? = null
    private val registrations = ArrayList<Registration>()

    fun split(path: String) = path.split('/').filter { it.isNotEmpty() }

    @Synchronized
    fun read(path: List<String>): Any? {
        var node = root
        for (segment in path) node = (node as? Map<*, *>)?.get(segment) ?: return null
        return node
    }

    /** Writes each path's value (already converted; null removes) and fires the listeners whose data changed. */
    @Synchronized
    fun write(updates: Map<List<String>, Any?>): Task<Void> {
        for ((path, value) in updates) root = put(root, path, 0, value)
        for (registration in registrations.toList()) registration.refresh()
        // The task returned here is already complete, whereas Firebase completes a write's task
        // only once the server has accepted the write.
        return Tasks.forResult(null)
    }

    private fun put(node: Any?, path: List<String>, i: Int, value: Any?): Any? {
        if (i == path.size) return value
        val map = LinkedHashMap<String, Any>()
        (node as? Map<*, *>)?.forEach { (k, v) -> map[k as String] = v!! }
        val child = put(map[path[i]], path, i + 1, value)
        if (child == null) map.remove(path[i]) else map[path[i]] = child
        return if (map.isEmpty()) null else map
    }

    @Synchronized
    fun add(registration: Registration) {
        registrations.add(registration)
        registration.refresh()
    }

    @Synchronized
    fun remove(path: List<String>, listener: Any) {
        registrations.removeAll { r -> (r.listener === listener && r.query.path == path).also { if (it) r.active = false } }
    }

    @Synchronized
    fun reset() {
        registrations.forEach { it.active = false }
        registrations.clear()
        root = null
    }
}

/** A value or child listener on a query; remembers what it last reported so that only changes fire. */
internal class Registration(val query: Query, val listener: Any) {
    @Volatile
    var active = true
    private var started = false
    private var last: Any? = null

    fun refresh() {
        val now = query.result()
        if (started && now == last) return
        val old = last
        started = true
        last = now
        val l = listener
        if (l is ValueEventListener) {
            postMain { if (active) l.onDataChange(query.snapshot(now)) }
        } else if (l is ChildEventListener) {
            val before = old as? Map<*, *> ?: emptyMap<String, Any>()
            val after = now as? Map<*, *> ?: emptyMap<String, Any>()
            for ((k, v) in before) if (!after.containsKey(k)) postMain { if (active) l.onChildRemoved(DataSnapshot(k as String, v)) }
            var previous: String? = null
            for ((k, v) in after) {
                val key = k as String
                val prev = previous
                if (!before.containsKey(key)) postMain { if (active) l.onChildAdded(DataSnapshot(key, v), prev) }
                else if (before[key] != v) postMain { if (active) l.onChildChanged(DataSnapshot(key, v), prev) }
                previous = key
            }
        }
    }
}
