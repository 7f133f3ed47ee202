package jira

import com.google.gson.JsonObject
import com.google.gson.JsonParser as GsonTreeParser
import flipboard.json.JsonParser
import flipboard.model.FeedItem
import flipboard.model.TocSection
import flipboard.service.AppPreferences
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder

/*
 * Stand-in for the internal issue tracker's client, which the internal tools use to open the
 * section a bug report attached (its "selectedSection.json"). The tracker itself can't be reached
 * from this build: the client asks the tracker at the address in the app setting [JiraClient.BASE_URL_KEY]
 * (the stand-in server's, which answers the tracker's REST paths from its data), over its REST API:
 * an issue by key or id with its attachments, then an attachment's file. A refusal (an unknown key)
 * fails with the tracker's own message.
 */

/** The issue tracker's client: its [repository] answers the requests. */
class JiraClient {
    val repository = JiraRepository()

    companion object {
        /** The app setting that holds the tracker's address (e.g. "http://127.0.0.1:40123/"). */
        const val BASE_URL_KEY = "pref_key_jira_base_url"
    }
}

class JiraRepository {
    /** The issue [issueKey] (its key, e.g. "AND-432", or its id) with its attachments. */
    suspend fun fetchIssue(issueKey: String): JiraIssue {
        val base = AppPreferences.preferenceStore.getString(JiraClient.BASE_URL_KEY, null)
            ?: throw IOException("No issue tracker is set up in this build")
        val fields = GsonTreeParser.parseString(get(base + "jira/rest/api/2/issue/" + URLEncoder.encode(issueKey, "UTF-8")))
            .asJsonObject.getAsJsonObject("fields")
        val attachments = fields.getAsJsonArray("attachment")?.map { it.asJsonObject }?.map {
            JiraIssue.Attachment(it.get("filename")?.asString, it.get("content")?.asString)
        }
        return JiraIssue(JiraIssue.Fields(attachments))
    }

    /** The section saved in the attachment at [jsonUrl]. */
    suspend fun fetchSelectedSection(jsonUrl: String): SelectedSection =
        JsonParser.fromJson(get(jsonUrl), SelectedSection::class.java) ?: throw IOException("The attachment is empty")

    /** The tracker's answer to a GET of [url]; a refusal throws its error messages. */
    private fun get(url: String): String {
        val connection = URL(url).openConnection() as HttpURLConnection
        try {
            if (connection.responseCode < 400) return connection.inputStream.bufferedReader().readText()
            val error = connection.errorStream?.bufferedReader()?.readText()
            val messages = runCatching { GsonTreeParser.parseString(error).asJsonObject.getAsJsonArray("errorMessages").map { it.asString } }
                .getOrNull().orEmpty()
            throw IOException(messages.joinToString(" ").ifEmpty { "The issue tracker answered ${connection.responseCode}" })
        } finally {
            connection.disconnect()
        }
    }
}

class JiraIssue(val fields: Fields) {
    class Fields(val attachments: List<Attachment>?)

    class Attachment(val filename: String?, val jsonUrl: String?)
}

/** A section as a bug report saved it: its table-of-contents entry, sidebar items and items. */
class SelectedSection(val tocSection: TocSection, val sidebar: List<FeedItem>?, val items: List<FeedItem>?)
