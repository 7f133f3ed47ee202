// Stand-in for the Branch SDK's universal object (Branch's SDK is not served here). Without
// Branch's link service, a "short" link is a long one that carries the link's control parameters
// in its query; the session stand-in (ib.c_2) reads them back when such a link opens the app.
package gb

import android.content.Context
import android.net.Uri
import ib.f_2
import kb.e_2

class a_2 {
    fun interface LinkCreateListener {
        fun onLinkCreate(url: String?, error: f_2?)
    }

    /** Creates the link for [linkProperties] and hands it to [listener]. */
    fun a(context: Context, linkProperties: e_2, listener: LinkCreateListener) {
        val builder = Uri.Builder().scheme("https").authority(LINK_HOST).path("/")
        linkProperties.e().forEach { (key, value) -> if (value != null) builder.appendQueryParameter(key, value) }
        listener.onLinkCreate(builder.build().toString(), null)
    }

    companion object {
        const val LINK_HOST = "link.branch-stand-in.example"
    }
}
