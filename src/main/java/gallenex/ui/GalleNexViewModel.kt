package gallenex.ui

import android.graphics.drawable.Drawable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.text.input.TextFieldValue
import androidx.lifecycle.ViewModel
import flipboard.model.Magazine
import flipboard.service.FlipboardManager
import flipboard.service.MagazineVisibility
import flipboard.service.Section
import flipboard.service.SectionUpdateEvent
import flipboard.service.User
import flipboard.toolbox.usage.UsageEvent
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers
import io.reactivex.rxjava3.disposables.CompositeDisposable
import io.reactivex.rxjava3.schedulers.Schedulers
import java.io.IOException

/**
 * The state of the make-or-edit-a-magazine screen (GalleNexScreen): the title and description
 * typed, whether the magazine is to be private, and where the screen was opened from. [submit]
 * makes the magazine on the server, or stores the edit of the one given by [setMagazine], and then
 * keeps it in the user's magazines.
 */
class GalleNexViewModel(
    /** The signed-in user's name as their profile shows it. */
    private val profileName: () -> String,
    /** The user's profile image URL on a service ("" when none). */
    private val profileImageUrl: (String) -> String,
    /** A service's icon at a size. */
    private val serviceIconLoader: (String, Int) -> Drawable,
) : ViewModel() {

    var navFrom: String? = null

    private var magazine: Magazine? = null
    private var sectionId: String? = null
    private var section: Section? = null
    private var navMethod: UsageEvent.MethodEventData? = null
    private var addToHome = false

    private var typedName by mutableStateOf(TextFieldValue(""))
    private var typedDescription by mutableStateOf(TextFieldValue(""))
    /** The "private magazine" switch: on makes the magazine private. */
    private var privateChosen by mutableStateOf(false)
    /** A submit is on its way to the server. */
    private var submitting by mutableStateOf(false)

    private val requests = CompositeDisposable()

    /** The magazine being edited; none while making a new one. */
    fun setMagazine(magazine: Magazine?) {
        this.magazine = magazine
    }

    fun getNameState(): TextFieldValue = typedName

    fun setNameState(value: TextFieldValue) {
        typedName = value
    }

    fun getDescriptionState(): TextFieldValue = typedDescription

    fun setDescriptionState(value: TextFieldValue) {
        typedDescription = value
    }

    fun isVisible(): Boolean = privateChosen

    fun setVisible(value: Boolean) {
        privateChosen = value
    }

    fun getSectionId(): String? = sectionId

    fun setSectionId(sectionId: String) {
        this.sectionId = sectionId
    }

    /** The section the screen was opened from. */
    fun setSection(section: Section?) {
        this.section = section
    }

    fun setNavMethod(navMethod: UsageEvent.MethodEventData?) {
        this.navMethod = navMethod
    }

    fun isAddToHome(): Boolean = addToHome

    fun setAddToHome(addToHome: Boolean) {
        this.addToHome = addToHome
    }

    /**
     * The user's name as their profile shows it; with [withScreenName], a profile without a name
     * gives the screen name of their account on the app's own service instead.
     */
    fun getAuthorName(withScreenName: Boolean = true): String {
        val name = profileName()
        if (!withScreenName || name.isNotBlank()) return name
        return FlipboardManager.instance.currentUser.findAccount(SERVICE)?.screenName.orEmpty()
    }

    /** The user's profile image on the app's own service. */
    fun getAuthorAvatarUrl(): String = profileImageUrl(SERVICE)

    /** True while a submit waits for the server (the close and done buttons are then off). */
    fun isSubmitEnabledBase(): Boolean = submitting

    /**
     * Makes the magazine (or stores the edit) with the typed title and description and the chosen
     * visibility. [onResult] gets the stored magazine, or the error, on the main thread.
     */
    fun submit(onResult: (Magazine?, Throwable?) -> Unit) {
        val title = typedName.text.trim()
        if (submitting || title.isEmpty()) return
        submitting = true
        val description = typedDescription.text.trim()
        val visibility = if (privateChosen) MagazineVisibility.privateMagazine else MagazineVisibility.publicMagazine
        val api = FlipboardManager.instance.flapClient.service
        val user = FlipboardManager.instance.currentUser
        val editing = magazine
        val request = if (editing == null) {
            api.galleNex(title, description, visibility.key).map { response ->
                val made = response.magazine
                if (!response.success || made == null) throw IOException(response.errormessage ?: "No magazine made")
                user.addMagazine(made)
                made
            }
        } else {
            api.editMagazineSettings(
                editing.magazineTarget ?: editing.remoteid,
                visibility.key,
                title,
                description,
                editing.magazineContributorsCanInviteOthers,
            ).map { response ->
                if (!response.success) throw IOException(response.errormessage ?: "The edit was not stored")
                editing.title = title
                editing.description = description
                editing.magazineVisibility = visibility
                user.saveMagazine(editing)
                editing
            }
        }
        requests.add(
            request
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(
                    { stored ->
                        submitting = false
                        // The screens showing the user's magazines (the profile's grid, the magazine's own) take the change.
                        User.globalEventBus.post(SectionUpdateEvent(user, stored.remoteid))
                        onResult(stored, null)
                    },
                    { error -> submitting = false; onResult(null, error) },
                )
        )
    }

    override fun onCleared() {
        requests.dispose()
    }

    private companion object {
        const val SERVICE = "flipboard"
    }
}
