/*
 * Lists the three pages that the Mastodon account flow can show.
 */
package mastodon

public enum class MastodonScreen {
    ACCOUNT_CONFIRMATION,
    SIGN_UP_INFORMATION,
    ENTER_INSTANCE,
}
