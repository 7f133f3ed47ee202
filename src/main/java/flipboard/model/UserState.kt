package flipboard.model

import flipboard.model.flapresponse.FlipboardBaseResponse

/**
 * The user's own stored state on the server (muted authors and source domains, ...), with a
 * revision that grows on each write: a write names the revision it was based on.
 */
class UserState : FlipboardBaseResponse() {
    var userid: Long = 0
    private var revision: Int? = null
    var state: State = State()

    fun getRevision(): Int? = revision

    fun setRevision(revision: Int?) {
        this.revision = revision
    }

    class State {
        var data: Data? = Data()

        /** Muted authors and muted source domains together. */
        val muteCount: Int
            get() = (data?.mutedAuthors?.size ?: 0) + (data?.mutedSourceDomains?.size ?: 0)
    }

    class Data {
        var mutedAuthors: MutableList<MutedAuthor>? = null
        var mutedSourceDomains: MutableList<String>? = null
    }

    /** An author whose items the user does not want to see, on one service. */
    class MutedAuthor {
        var serviceName: String? = null
        var authorID: String? = null
        var authorUsername: String? = null
        var authorDisplayName: String? = null

        override fun equals(other: Any?): Boolean =
            other is MutedAuthor && other.serviceName == serviceName && other.authorID == authorID

        override fun hashCode(): Int = (serviceName?.hashCode() ?: 0) * 31 + (authorID?.hashCode() ?: 0)
    }
}
