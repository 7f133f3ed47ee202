package ads

import android.net.Uri

/**
 * The magazine's own id inside its section id: "flipboard/magazine%2F5001" and
 * "auth/flipboard/curator/magazine/5001" both give "5001". An id that names no magazine is given
 * back unchanged.
 */
fun toMagazineId(remoteId: String): String {
    val decoded = Uri.decode(remoteId)
    val index = decoded.lastIndexOf("magazine/")
    return if (index >= 0) decoded.substring(index + "magazine/".length) else remoteId
}
