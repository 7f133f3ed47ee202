package flipboard.model

import java.io.Serializable

/**
 * One page of a full-screen user communication: its title and text (simple HTML), and the image
 * for the light and the dark theme (null: the app's own drawable for the page is shown).
 */
data class UserCommsPage(
    val id: String? = null,
    val title: String? = null,
    val image: Image? = null,
    val text: String? = null,
    val darkImage: Image? = null,
    val buttonText: String? = null
) : Serializable
