/*
 * Stand-in for Cloud Firestore (firebase-firestore is not served): the members the app calls, over the in-memory
 * documents of [com.google.firebase.firestore.standin.FirestoreServer], which the API stand-in and tests write.
 * Listeners are called on the main looper, once when registered and after each change of their document.
 */
package com.google.firebase.firestore

import com.google.firebase.FirebaseApp
import com.google.firebase.firestore.standin.FirestoreServer
import java.lang.reflect.Field
import java.lang.reflect.Modifier
import java.util.Date

class FirebaseFirestore private constructor(val app: FirebaseApp?) {

    fun collection(collectionPath: String): CollectionReference = CollectionReference(this, collectionPath)

    fun document(documentPath: String): DocumentReference = DocumentReference(this, documentPath)

    companion object {
        private val instances = HashMap<String, FirebaseFirestore>()

        @JvmStatic
        fun getInstance(): FirebaseFirestore = getInstance(FirebaseApp.getInstance())

        @JvmStatic
        fun getInstance(app: FirebaseApp): FirebaseFirestore = synchronized(instances) {
            instances.getOrPut(app.name) { FirebaseFirestore(app) }
        }
    }
}

class CollectionReference internal constructor(val firestore: FirebaseFirestore, val path: String) {
    val id: String
        get() = path.substringAfterLast('/')

    fun document(documentPath: String): DocumentReference = DocumentReference(firestore, "$path/$documentPath")
}

class DocumentReference internal constructor(val firestore: FirebaseFirestore, val path: String) {
    val id: String
        get() = path.substringAfterLast('/')

    fun collection(collectionPath: String): CollectionReference = CollectionReference(firestore, "$path/$collectionPath")

    fun addSnapshotListener(listener: EventListener<DocumentSnapshot>): ListenerRegistration =
        FirestoreServer.listen(this, listener)
}

fun interface EventListener<T> {
    fun onEvent(value: T?, error: FirebaseFirestoreException?)
}

fun interface ListenerRegistration {
    fun remove()
}

class FirebaseFirestoreException(message: String) : Exception(message)

/** A document as it was when the snapshot was taken; [exists] is false for a document that is not there. */
class DocumentSnapshot internal constructor(val reference: DocumentReference, private val data: Map<String, Any?>?) {
    val id: String
        get() = reference.id

    fun exists(): Boolean = data != null

    fun getData(): Map<String, Any?>? = data?.let { HashMap(it) }

    fun get(field: String): Any? = data?.get(field)

    /** The document's fields set on a new [valueType] (which needs a no-argument constructor) by field name; null when absent. */
    fun <T> toObject(valueType: Class<T>): T? {
        val values = data ?: return null
        val constructor = valueType.getDeclaredConstructor().apply { isAccessible = true }
        val obj = constructor.newInstance()
        for ((name, value) in values) {
            val field = findField(valueType, name) ?: continue
            field.isAccessible = true
            field.set(obj, convert(value, field.type) ?: continue)
        }
        return obj
    }

    private fun findField(type: Class<*>, name: String): Field? {
        var c: Class<*>? = type
        while (c != null && c != Any::class.java) {
            c.declaredFields.firstOrNull { it.name == name && !Modifier.isStatic(it.modifiers) }?.let { return it }
            c = c.superclass
        }
        return null
    }

    private fun convert(value: Any?, type: Class<*>): Any? = when {
        value == null -> null
        type == Date::class.java -> when (value) {
            is Date -> value
            is Number -> Date(value.toLong())
            else -> null
        }
        type == String::class.java -> value.toString()
        (type == Long::class.javaPrimitiveType || type == Long::class.javaObjectType) && value is Number -> value.toLong()
        (type == Int::class.javaPrimitiveType || type == Int::class.javaObjectType) && value is Number -> value.toInt()
        (type == Double::class.javaPrimitiveType || type == Double::class.javaObjectType) && value is Number -> value.toDouble()
        (type == Boolean::class.javaPrimitiveType || type == Boolean::class.javaObjectType) && value is Boolean -> value
        type.isInstance(value) -> value
        else -> null
    }
}
