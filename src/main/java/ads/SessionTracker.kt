package ads

import android.content.Context
import com.google.gson.JsonObject
import com.google.gson.JsonParser as GsonJsonParser
import com.google.gson.JsonParseException
import flipboard.json.JsonParser
import flipboard.model.NotificationMessage
import flipboard.notifications.NotificationSender
import flipboard.service.FlipboardManager
import flipboard.util.Logger
import io.reactivex.rxjava3.schedulers.Schedulers

/**
 * Where the current session of the app came from (the screen whose "nav from" started it), so the
 * first-launch events can tell a session begun from the home carousel from a fresh start; and the
 * session's push messaging: the device's push token is registered with the server, and a push
 * message's data becomes the notification it asks for.
 */
object SessionTracker {
    private val log = Logger.create("push")

    @Volatile
    var sessionNavFrom: String? = null

    @JvmStatic
    fun isFromHomeCarousel(): Boolean = sessionNavFrom == "home_carousel"

    /** The push token last handed to the app, null until there is one. */
    @Volatile
    var pushToken: String? = null
        private set

    /** Push messages now go to [token]: the server is told, for the current user. */
    @JvmStatic
    fun onTokenChanged(token: String) {
        pushToken = token
        FlipboardManager.instance.flapClient.getApiService()
            .registerNotification(token)
            .subscribeOn(Schedulers.io())
            .subscribe({ log.d("push token registered") }, { log.warn("push token not registered: ${it.message}") })
    }

    /**
     * A push message's [data]: the fields of a [NotificationMessage] (its "group" as JSON text),
     * shown as the notification it describes ([NotificationSender]); one that can't be read posts nothing.
     */
    @JvmStatic
    fun handleMessageData(context: Context, data: Map<String, String>) {
        val json = JsonObject()
        val message = try {
            data.forEach { (name, value) ->
                if (name == "group") json.add(name, GsonJsonParser.parseString(value)) else json.addProperty(name, value)
            }
            JsonParser.gson().fromJson(json, NotificationMessage::class.java)
        } catch (e: JsonParseException) {
            // A message that can't be read (its group is no JSON object) shows nothing.
            log.warn("push message unreadable: ${e.message}")
            return
        }
        NotificationSender.sendNotification(context, message)
    }
}
