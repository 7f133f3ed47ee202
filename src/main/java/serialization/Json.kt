package serialization

import kotlinx.serialization.json.Json

/** The app's Json for its own data (logs, stored state): fields it does not know are skipped. */
val json = Json {
    ignoreUnknownKeys = true
    encodeDefaults = true
}
