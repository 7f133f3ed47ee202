package jira

import flipboard.model.FeedItem
import flipboard.model.TocSection
import java.io.IOException

/*
 * Stand-in for the internal issue tracker's client, which the internal tools use to open the
 * section a bug report attached (its "selectedSection.json"). The tracker can't be reached from
 * this build: every request fails with an IOException, which the tools show as an error.
 */

/** The issue tracker's client: its [repository] answers the requests. */
class JiraClient {
    val repository = JiraRepository()
}

class JiraRepository {
    /** The issue [issueKey] (e.g. "AND-1234") with its attachments. */
    suspend fun fetchIssue(issueKey: String): JiraIssue =
        throw IOException("The issue tracker is not available in this build (issue $issueKey)")

    /** The section saved in the attachment at [jsonUrl]. */
    suspend fun fetchSelectedSection(jsonUrl: String): SelectedSection =
        throw IOException("The issue tracker is not available in this build")
}

class JiraIssue(val fields: Fields) {
    class Fields(val attachments: List<Attachment>?)

    class Attachment(val filename: String?, val jsonUrl: String?)
}

/** A section as a bug report saved it: its table-of-contents entry, sidebar items and items. */
class SelectedSection(val tocSection: TocSection, val sidebar: List<FeedItem>?, val items: List<FeedItem>?)
