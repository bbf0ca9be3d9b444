// Stand-in for the Firebase Realtime Database client and its server: the database is a JSON tree read
// from the file named by the system property "firebase.database.file", kept in memory and written back
// on each change. Listeners are answered on the main thread, after the call that registers them.
package com.google.firebase.database

import android.os.Handler
import android.os.Looper
import org.json.JSONObject
import java.io.File

class FirebaseDatabase private constructor(private val file: File) {

    private var root: Any? = if (file.exists()) fromJson(JSONObject(file.readText())) else null
    private val registrations = mutableListOf<Registration>()
    private val mainThread = Handler(Looper.getMainLooper())

    fun getReference(path: String): DatabaseReference = DatabaseReference(this, segments(path))

    @Synchronized
    internal fun read(path: List<String>): Any? =
        path.fold(root) { node, key -> (node as? Map<*, *>)?.get(key) }

    internal fun write(path: List<String>, value: Any?) {
        synchronized(this) {
            root = replace(root, path, toStored(value))
            // written whole beside the file, then moved over it, so that a reader never sees half of it
            val written = File(file.absolutePath + ".new").apply { parentFile?.mkdirs() }
            written.writeText(if (root == null) "{}" else JSONObject(root as Map<*, *>).toString(2))
            written.renameTo(file)
            registrations.toList()
        }.forEach { post(it) }
    }

    internal fun register(registration: Registration) {
        synchronized(this) { registrations.add(registration) }
        post(registration)
    }

    @Synchronized
    internal fun unregister(listener: Any, childEvents: Boolean) {
        registrations.removeAll { it.listener === listener && it.childEvents == childEvents }
    }

    internal fun post(action: () -> Unit) {
        mainThread.post(action)
    }

    private fun post(registration: Registration) = post {
        if (synchronized(this) { registration in registrations }) registration.deliver()
    }

    internal class Registration(val query: Query, val listener: Any, val childEvents: Boolean) {
        private var children: List<DataSnapshot>? = null
        private var value: Any? = Unit

        fun deliver() {
            if (!childEvents) {
                val snapshot = query.snapshot()
                if (snapshot.value != value) (listener as ValueEventListener).onDataChange(snapshot)
                value = snapshot.value
            } else {
                val listener = listener as ChildEventListener
                val old = children ?: listOf()
                val new = query.snapshot().children.toList()
                children = new
                val newKeys = new.map { it.key }
                // onChildMoved is never sent here, even when a child's position changes, unlike
                // the Firebase client.
                old.filter { it.key !in newKeys }.forEach { listener.onChildRemoved(it) }
                var previousKey: String? = null
                for (child in new) {
                    val before = old.find { it.key == child.key }
                    if (before == null) listener.onChildAdded(child, previousKey)
                    else if (before.value != child.value) listener.onChildChanged(child, previousKey)
                    previousKey = child.key
                }
            }
        }
    }

    companion object {
        private var instance: FirebaseDatabase? = null

        @JvmStatic
        @Synchronized
        fun getInstance(): FirebaseDatabase {
            val file = File(System.getProperty("firebase.database.file", "database.json"))
            return instance?.takeIf { it.file == file } ?: FirebaseDatabase(file).also { instance = it }
        }

        internal fun segments(path: String) = path.split('/').filter { it.isNotEmpty() }

        private fun fromJson(json: Any?): Any? = when (json) {
            is JSONObject -> json.keys().asSequence().associateWith { fromJson(json.get(it)) }
            is Int -> json.toLong()
            JSONObject.NULL -> null
            else -> json
        }

        private fun toStored(value: Any?): Any? = when (value) {
            is Int, is Short, is Byte -> (value as Number).toLong()
            is Float -> value.toDouble()
            else -> value
        }

        private fun replace(node: Any?, path: List<String>, value: Any?): Any? {
            if (path.isEmpty()) return value
            val children = (node as? Map<*, *>)?.toMutableMap() ?: mutableMapOf()
            val child = replace(children[path[0]], path.drop(1), value)
            if (child == null) children.remove(path[0]) else children[path[0]] = child
            return children.takeIf { it.isNotEmpty() }
        }
    }
}

open class Query internal constructor(
    internal val database: FirebaseDatabase,
    internal val path: List<String>,
    private val orderBy: String? = null,
    private val equal: String? = null,
    private val limit: Int? = null
) {
    fun orderByChild(path: String) = Query(database, this.path, path, equal, limit)

    fun equalTo(value: String?) = Query(database, path, orderBy, value, limit)

    fun limitToFirst(limit: Int) = Query(database, path, orderBy, equal, limit)

    open fun getRef() = DatabaseReference(database, path)

    fun addListenerForSingleValueEvent(listener: ValueEventListener) {
        database.post { listener.onDataChange(snapshot()) }
    }

    fun addValueEventListener(listener: ValueEventListener): ValueEventListener {
        database.register(FirebaseDatabase.Registration(this, listener, false))
        return listener
    }

    fun addChildEventListener(listener: ChildEventListener): ChildEventListener {
        database.register(FirebaseDatabase.Registration(this, listener, true))
        return listener
    }

    /**
     * Drops this listener from every query it was added to, whereas the client removes it only
     * from this query.
     */
    fun removeEventListener(listener: ValueEventListener) = database.unregister(listener, false)

    fun removeEventListener(listener: ChildEventListener) = database.unregister(listener, true)

    internal fun snapshot(): DataSnapshot {
        val value = database.read(path)
        if (orderBy == null && limit == null || value !is Map<*, *>) return DataSnapshot(getRef(), value)
        val childPath = orderBy?.let { FirebaseDatabase.segments(it) } ?: listOf()
        fun orderValue(child: Any?) = childPath.fold(child) { node, key -> (node as? Map<*, *>)?.get(key) }?.toString()
        // Keys sort as plain strings and values by their text. The client instead puts integer
        // keys first in numeric order and orders values by type: null, booleans, numbers, strings,
        // then objects.
        var children = value.entries.map { it.key.toString() to it.value }.sortedBy { it.first }
        if (orderBy != null) children = children.sortedBy { orderValue(it.second) }
        if (equal != null) children = children.filter { orderValue(it.second) == equal }
        if (limit != null) children = children.take(limit)
        return DataSnapshot(getRef(), children.toMap().takeIf { it.isNotEmpty() })
    }
}

class DatabaseReference internal constructor(database: FirebaseDatabase, path: List<String>) :
    Query(database, path) {

    val key: String? get() = path.lastOrNull()

    override fun getRef() = this

    fun child(path: String) = DatabaseReference(database, this.path + FirebaseDatabase.segments(path))

    /**
     * The value is stored as given apart from number widening, and nothing is returned. The client
     * turns objects into maps and returns a Task.
     */
    fun setValue(value: Any?) = database.write(path, value)
}

class DataSnapshot internal constructor(val ref: DatabaseReference, val value: Any?) {

    val key: String? get() = ref.key

    val children: Iterable<DataSnapshot>
        get() = (value as? Map<*, *>)?.entries?.map { DataSnapshot(ref.child(it.key.toString()), it.value) } ?: listOf()

    fun exists() = value != null

    // Fills a class by its property names, as the client does for a class with a no-argument constructor.
    fun <T> getValue(valueType: Class<T>): T? {
        // A non-map value is only cast, so asking for Integer from a stored Long throws here,
        // while the client converts it.
        val value = value as? Map<*, *> ?: return valueType.cast(value)
        val instance = valueType.getDeclaredConstructor().newInstance()
        for ((name, child) in value) {
            val setter = valueType.methods.find {
                it.name == "set" + name.toString().replaceFirstChar { c -> c.uppercaseChar() } && it.parameterTypes.size == 1
            } ?: continue
            // Every value reaches a String setter through toString, where the client fails on a
            // non-string. Other setters get the stored type unconverted.
            setter.invoke(instance, if (setter.parameterTypes[0] == String::class.java) child?.toString() else child)
        }
        return instance
    }
}

class DatabaseError internal constructor(val message: String) {
    fun toException() = DatabaseException(message)
}

class DatabaseException(message: String) : RuntimeException(message)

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
