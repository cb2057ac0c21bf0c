/*
 * Converts java.io.File values to and from JSON for Gson: serialize writes the file's path under a
 * single "path" key in a JSON object, and deserialize reads that key back to build a File. Input
 * that is not a JSON object, lacks the key, or has a path that cannot be read as a string yields
 * null instead of throwing, and the failure is logged.
 */
package com.sendbird.android.internal.serializer

import com.sendbird.android.internal.log.Logger
import com.sendbird.android.shadow.com.google.gson.JsonArray
import com.sendbird.android.shadow.com.google.gson.JsonDeserializationContext
import com.sendbird.android.shadow.com.google.gson.JsonDeserializer
import com.sendbird.android.shadow.com.google.gson.JsonElement
import com.sendbird.android.shadow.com.google.gson.JsonObject
import com.sendbird.android.shadow.com.google.gson.JsonPrimitive
import com.sendbird.android.shadow.com.google.gson.JsonSerializationContext
import com.sendbird.android.shadow.com.google.gson.JsonSerializer
import java.io.File
import java.lang.reflect.Type

internal class FileAdapter : JsonSerializer<File>, JsonDeserializer<File> {

    override fun deserialize(
        jsonElement: JsonElement,
        type: Type,
        context: JsonDeserializationContext
    ): File? {
        if (jsonElement.isJsonObject) {
            val jsonObject = jsonElement.asJsonObject
            try {
                if (jsonObject.has(KEY_FILE_PATH)) {
                    when (val filePath = jsonObject.get(KEY_FILE_PATH)) {
                        is JsonPrimitive -> {
                            try {
                                // asString on a primitive also returns the text of numbers and
                                // booleans, so a path stored as 42 gives the file "42".
                                filePath.asString
                            } catch (e: Exception) {
                                Logger.dev("Json parse expected : String, actual: $filePath")
                                null
                            }
                        }
                        // A non-primitive path can't be read as a String; the failed cast is logged below.
                        is JsonObject -> {
                            jsonObject.get(KEY_FILE_PATH) as String
                        }
                        is JsonArray -> {
                            jsonObject.get(KEY_FILE_PATH) as String
                        }
                        else -> null
                    }
                } else {
                    null
                }
            } catch (e: Exception) {
                // Any exception from the branches above is caught here, so deserialize itself
                // never throws for a malformed path.
                Logger.d(e)
                null
            }?.let {
                return File(it)
            }
        }

        return null
    }

    override fun serialize(
        file: File,
        type: Type,
        context: JsonSerializationContext
    ): JsonElement {
        return JsonObject().also {
            // The path is stored exactly as the File holds it, so a relative path stays relative
            // when read back.
            it.addProperty(KEY_FILE_PATH, file.path)
        }
    }

    private companion object {
        const val KEY_FILE_PATH = "path"
    }
}
