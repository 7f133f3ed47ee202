package flipboard.json

import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.google.gson.reflect.TypeToken
import com.google.gson.stream.JsonReader
import com.google.gson.stream.JsonToken
import okio.BufferedSource
import java.io.Closeable
import java.io.Reader
import java.io.StringReader
import java.lang.reflect.Type

/**
 * The app's one JSON reader and writer (Gson): the models are read from the server's JSON and
 * written back under their own field names. Streamed responses are either a JSON array or a run of
 * JSON values one after another; [fromJsonStreaming] reads both one element at a time.
 */
object JsonParser {

    private val gson: Gson by lazy {
        GsonBuilder()
            .serializeSpecialFloatingPointValues()
            .create()
    }

    @JvmStatic
    fun gson(): Gson = gson

    @JvmStatic
    fun toJson(value: Any?): String = gson.toJson(value)

    /** Null for null or blank text. */
    @JvmStatic
    fun <T> fromJson(json: String?, type: Class<T>): T? =
        if (json.isNullOrBlank()) null else gson.fromJson(json, type)

    @JvmStatic
    fun <T> fromJson(json: String?, typeToken: TypeToken<T>): T? =
        if (json.isNullOrBlank()) null else gson.fromJson<T>(json, typeToken.type)

    @JvmStatic
    fun <T> fromJson(reader: Reader, type: Type): T? = gson.fromJson<T>(reader, type)

    /** Reads [source] element by element as [type]; close the iterator when done. */
    @JvmStatic
    fun <T> fromJsonStreaming(source: BufferedSource, type: Class<T>): JsonIterator<T> =
        JsonIterator(gson, JsonReader(source.inputStream().reader(Charsets.UTF_8)), type)

    @JvmStatic
    fun <T> fromJsonStreaming(json: String, type: Class<T>): JsonIterator<T> =
        JsonIterator(gson, JsonReader(StringReader(json)), type)

    @JvmStatic
    fun <T> fromJsonStreamingGson(source: BufferedSource, typeToken: TypeToken<T>): JsonIterator<T> =
        JsonIterator(gson, JsonReader(source.inputStream().reader(Charsets.UTF_8)), typeToken.type)
}

/**
 * The elements of a streamed response, read as they are asked for: the items of a top-level array,
 * or each top-level value of a run of values.
 */
class JsonIterator<T> internal constructor(
    private val gson: Gson,
    private val reader: JsonReader,
    private val type: Type,
) : Iterator<T>, Closeable {

    private var started = false
    private var inArray = false

    init {
        @Suppress("DEPRECATION")
        reader.isLenient = true
    }

    private fun start() {
        if (started) return
        started = true
        if (reader.peek() == JsonToken.BEGIN_ARRAY) {
            reader.beginArray()
            inArray = true
        }
    }

    override fun hasNext(): Boolean {
        start()
        val next = reader.peek()
        return if (inArray) next != JsonToken.END_ARRAY else next != JsonToken.END_DOCUMENT
    }

    override fun next(): T {
        if (!hasNext()) throw NoSuchElementException()
        return gson.fromJson(reader, type)
    }

    override fun close() {
        reader.close()
    }
}
