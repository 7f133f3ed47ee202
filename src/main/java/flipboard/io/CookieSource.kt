package flipboard.io

import okhttp3.Cookie

/**
 * A cookie store of the app's HTTP client that can list what it holds, so the cookies can be
 * handed on to a web view (the service login page shares the client's session).
 */
interface CookieSource {
    /** Every cookie held now. */
    fun cookies(): List<Cookie>
}
