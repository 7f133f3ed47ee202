package flipboard.model

/** The owner of a magazine as the server names them. */
class Author {
    var userid: String? = null
    var authorDisplayName: String? = null
    var authorUsername: String? = null
    var authorImage: Image? = null
}
