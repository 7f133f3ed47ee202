package jsonformat

import kotlinx.serialization.json.Json

/** The Json reader for outside JSON: fields the app doesn't know are skipped. */
val defaultJson = Json {
    ignoreUnknownKeys = true
    isLenient = true
}
