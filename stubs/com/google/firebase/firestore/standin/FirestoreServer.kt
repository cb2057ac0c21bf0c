/*
 * Stand-in for the Firestore service behind the Firestore stand-in: documents (field maps) by path, in memory, one
 * store for every FirebaseApp. The API stand-in and tests write them; each change is delivered to the document's
 * listeners on the main looper.
 */
package com.google.firebase.firestore.standin

import android.os.Handler
import android.os.Looper
import com.google.firebase.firestore.DocumentReference
import com.google.firebase.firestore.DocumentSnapshot
import com.google.firebase.firestore.EventListener
import com.google.firebase.firestore.ListenerRegistration

object FirestoreServer {
    private class Listener(val reference: DocumentReference, val listener: EventListener<DocumentSnapshot>) {
        @Volatile var removed = false
    }

    private val documents = HashMap<String, Map<String, Any?>>()
    private val listeners = ArrayList<Listener>()

    /** Sets the whole document at [path] (`collection/document`). */
    @JvmStatic
    fun setDocument(path: String, data: Map<String, Any?>) {
        synchronized(this) { documents[path] = LinkedHashMap(data) }
        notify(path)
    }

    /** Sets [fields] of the document at [path], keeping its other fields; creates it when absent. */
    @JvmStatic
    fun updateDocument(path: String, fields: Map<String, Any?>) {
        synchronized(this) { documents[path] = LinkedHashMap(documents[path].orEmpty()).apply { putAll(fields) } }
        notify(path)
    }

    @JvmStatic
    fun deleteDocument(path: String) {
        synchronized(this) { documents.remove(path) }
        notify(path)
    }

    @JvmStatic
    fun getDocument(path: String): Map<String, Any?>? = synchronized(this) { documents[path]?.let { LinkedHashMap(it) } }

    /** How many listeners are registered on [path]. */
    @JvmStatic
    fun listenerCount(path: String): Int = synchronized(this) { listeners.count { it.reference.path == path } }

    /** Forgets every document and listener. */
    @JvmStatic
    fun reset() {
        synchronized(this) {
            documents.clear()
            listeners.forEach { it.removed = true }
            listeners.clear()
        }
    }

    internal fun listen(reference: DocumentReference, listener: EventListener<DocumentSnapshot>): ListenerRegistration {
        val entry = Listener(reference, listener)
        synchronized(this) { listeners.add(entry) }
        deliver(entry)
        return ListenerRegistration {
            entry.removed = true
            synchronized(this) { listeners.remove(entry) }
        }
    }

    private fun notify(path: String) {
        synchronized(this) { listeners.filter { it.reference.path == path } }.forEach { deliver(it) }
    }

    private fun deliver(entry: Listener) {
        val snapshot = DocumentSnapshot(entry.reference, getDocument(entry.reference.path))
        Handler(Looper.getMainLooper()).post {
            if (!entry.removed) entry.listener.onEvent(snapshot, null)
        }
    }
}
