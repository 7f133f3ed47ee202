package invites

import flipboard.activities.FlipboardActivity
import flipboard.json.JsonParser
import flipboard.model.Invite
import flipboard.service.AppPreferences
import flipboard.service.FlipboardManager
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * The contributor invitations the app holds on the device (kept in its preferences, by invite id,
 * until accepted or dropped), and their acceptance on the server.
 */
class DiskCache private constructor() {

    /** The invitation [inviteId]; null when none is kept under that id. */
    fun getInvite(inviteId: String): Invite? =
        AppPreferences.sharedPreferences().getString(key(inviteId), null)?.let {
            JsonParser.fromJson(it, Invite::class.java)
        }

    /** Drops the invitation [inviteId] (accepted or no longer good). */
    fun removeInvite(inviteId: String) {
        AppPreferences.sharedPreferences().edit().remove(key(inviteId)).apply()
    }

    /**
     * Accepts the invitation [inviteToken] to contribute to the magazine [magazineTarget] on the
     * server (off the main thread); null when the server could not be reached.
     */
    @Suppress("UNUSED_PARAMETER")
    suspend fun acceptInvite(activity: FlipboardActivity, magazineTarget: String, inviteToken: String): AcceptResult? =
        withContext(Dispatchers.IO) {
            runCatching {
                FlipboardManager.instance.userService.service
                    .acceptContributorInvite(magazineTarget, inviteToken)
                    .blockingFirst()
            }.getOrNull()?.let { AcceptResult(it.success, it.errormessage) }
        }

    /** The server's answer to an acceptance: taken, or refused with its message. */
    class AcceptResult(private val success: Boolean, private val message: String?) {
        fun isSuccess(): Boolean = success

        fun errorMessage(): String? = message
    }

    private fun key(inviteId: String) = "contributor_invite_$inviteId"

    companion object {
        val instance: DiskCache by lazy { DiskCache() }
    }
}
