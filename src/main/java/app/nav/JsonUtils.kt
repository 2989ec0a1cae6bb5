/*
 * Holds one shared Gson instance that applies AnnotatedFieldFilter as its exclusion strategy and
 * formats dates with a zone offset. Parsing overloads take either a tree or a string, each by Type
 * or by Class. toJson writes null input as the JSON literal null.
 */
package app.nav

import app.reflect.AnnotatedFieldFilter
import com.google.gson.GsonBuilder
import com.google.gson.JsonElement
import com.google.gson.JsonNull
import com.google.gson.internal.bind.JsonTreeReader
import java.lang.reflect.Type

object JsonUtils {
    val gson = GsonBuilder().apply {
        setExclusionStrategies(AnnotatedFieldFilter())
        setDateFormat("yyyy-MM-dd'T'HH:mm:ssZZZZZ")
    }.create()

    fun <T> fromJsonElement(json: JsonElement, typeOfT: Type): T? {
        // The Type overloads allow generic targets such as lists; the tree is read through
        // JsonTreeReader and the result is nullable.
        return gson.fromJson(JsonTreeReader(json), typeOfT)
    }

    fun <T> fromJsonString(json: String, typeOfT: Type): T? {
        return gson.fromJson(json, typeOfT)
    }

    fun <T> fromJsonElement(json: JsonElement, classOfT: Class<T>): T {
        return gson.fromJson(json, classOfT)
    }

    fun <T> fromJsonString(json: String, classOfT: Class<T>): T {
        return gson.fromJson(json, classOfT)
    }

    fun toJson(src: Any?): String {
        // Non-null values are serialised by their runtime class, so fields of a subclass are
        // included even when the static type is a supertype.
        return if (src == null) gson.toJson(
            JsonNull.INSTANCE
        ) else gson.toJson(src, src.javaClass)
    }
}
