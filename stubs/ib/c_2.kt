// Stand-in for the Branch SDK's session (Branch's SDK is not served here). A session's referring
// params are read from the link that opened the app: its query parameters, plus the keys Branch
// adds ("+clicked_branch_link", "+is_first_session", "~referring_link"). A launch without a link
// has no referring params; a later start without a link in the same run keeps the session's.
package ib

import android.app.Activity
import android.content.Context
import android.net.Uri
import org.json.JSONObject

class c_2 private constructor(private val context: Context) {
    fun interface InitListener {
        fun onInitFinished(referringParams: JSONObject?, error: f_2?)
    }

    /** A session start for one activity: the link to read, and who to tell. */
    class SessionBuilder internal constructor(private val activity: Activity) {
        private var listener: InitListener? = null
        private var data: Uri? = null

        fun d(listener: InitListener): SessionBuilder = apply { this.listener = listener }

        fun e(data: Uri?): SessionBuilder = apply { this.data = data }

        /** Starts the session and reports its referring params. */
        fun b() {
            val session = G(activity.applicationContext)
            val params = session.start(data)
            listener?.onInitFinished(params, null)
        }
    }

    private var latestParams: JSONObject? = null

    /** The referring params of the latest session. */
    fun N(): JSONObject? = latestParams

    private fun start(link: Uri?): JSONObject {
        // Another screen starting the session later in the same app run, without a link of its
        // own, continues that session: its referring params stay those of the link that opened it.
        if (link == null) latestParams?.let { return it }
        val prefs = context.getSharedPreferences("branch_stand_in", Context.MODE_PRIVATE)
        val firstSession = !prefs.getBoolean("session_started", false)
        prefs.edit().putBoolean("session_started", true).apply()
        val params = JSONObject()
        if (link != null && link.isHierarchical) {
            link.queryParameterNames.forEach { params.put(it, link.getQueryParameter(it)) }
            params.put("+clicked_branch_link", true)
            params.put("~referring_link", link.toString())
        } else {
            params.put("+clicked_branch_link", false)
        }
        params.put("+is_first_session", firstSession)
        latestParams = params
        return params
    }

    companion object {
        private var instance: c_2? = null
        private var loggingEnabled = false

        /** Turns the SDK's logging on or off. */
        @JvmStatic
        fun x(enabled: Boolean) {
            loggingEnabled = enabled
        }

        /** The session object, created on first use. */
        @JvmStatic
        fun G(context: Context): c_2 = instance ?: c_2(context.applicationContext).also { instance = it }

        /** A session start for [activity]. */
        @JvmStatic
        fun l0(activity: Activity): SessionBuilder = SessionBuilder(activity)
    }
}
