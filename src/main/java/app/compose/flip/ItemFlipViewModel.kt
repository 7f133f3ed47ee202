package app.compose.flip

import android.app.Activity
import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.drawable.BitmapDrawable
import android.net.Uri
import androidx.compose.runtime.mutableStateOf
import androidx.core.content.FileProvider
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import ads.reporting.FlipUsageEvents
import com.flipboard.data.models.Magazine
import flipboard.core.R
import flipboard.model.FeedItem
import flipboard.model.FlapObjectResult
import flipboard.service.FlipboardApi
import flipboard.service.Section
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import model.CommentaryMention
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.RequestBody.Companion.toRequestBody
import usage.UsageEventFactory
import util.DeviceInfo
import java.io.ByteArrayOutputStream
import java.io.IOException

/**
 * The state of the flip composer (ItemFlipCompose): what is being flipped (a page handed in by the
 * intent, a page picked in the browser step, or a photo from the gallery or camera, uploaded
 * first), which step is shown, the magazine chosen, and the flip itself, which goes to the user
 * service ([userService]'s flip endpoint) and names the magazine by its target.
 *
 * The steps: the magazine list (with the caption line; picking a magazine flips the content there
 * at once), the caption step over it ([Screen.AddCaption]), and, when no content was handed in or
 * the magazine was chosen beforehand, the content step ([Screen.SelectContent]) with its browser
 * step ([Screen.SelectUrl]).
 */
class ItemFlipViewModel(
    /** The user service's API (flips, photo uploads, the confirmation mail). */
    private val userService: () -> FlipboardApi,
    /** The signed-in user's name as their profile shows it. */
    private val profileName: () -> String,
    /** The user's profile image URL on a service ("" when none). */
    private val profileImageUrl: (String) -> String,
    /** A service's display name ("Mastodon"); null when the app knows no such service. */
    private val serviceDisplayName: (String) -> String?,
    /** Whether the user has confirmed the address of their account. */
    private val emailConfirmed: () -> Boolean,
    /** The address of the user's account; null without one. */
    private val accountEmail: () -> String?,
) : ViewModel() {

    enum class Screen { SelectMagazines, SelectContent, SelectUrl, AddCaption }

    /** Where the composer stands: nothing going on, content being read, a flip on its way, or what went wrong. */
    sealed class Status {
        object Idle : Status()
        object Loading : Status()
        object Submitting : Status()
        class Error(val throwable: Throwable) : Status()
    }

    /** What the content step shows: the content ([FeedItem2.EmptyItem] while there is none) and the status. */
    data class UiState(
        val item: FeedItem2 = FeedItem2.EmptyItem,
        val status: Status = Status.Idle,
    ) {
        /** There is content to flip: a page, or a photo once uploaded. */
        val hasContent: Boolean get() = item is FeedItem2.UrlItem
    }

    /** How the content step lays itself out on this device. */
    data class ScreenConfig(val isTablet: Boolean, val isLandscape: Boolean)

    /** A flip or upload the server turned down, with its message. */
    class FlipException(message: String?) : IOException(message)

    private val screenFlow = MutableStateFlow(Screen.SelectMagazines)
    val screen: StateFlow<Screen> get() = screenFlow

    private val uiStateFlow = MutableStateFlow(UiState())
    val uiState: StateFlow<UiState> get() = uiStateFlow

    /** The content may be removed and picked again (it was not handed in by the intent). */
    private val contentRemovable = MutableStateFlow(true)
    val flag: StateFlow<Boolean> get() = contentRemovable

    private val verifyEmailDialogShown = mutableStateOf(false)

    /** The confirm-your-email prompt is up (a flip was asked for before the address was confirmed). */
    val showVerifyEmailDialog: Boolean get() = verifyEmailDialogShown.value

    private var magazineSelectionSkipped = false
    private var fromSection: Section? = null
    private var originItem: FeedItem? = null
    private var source: String = "other_app"
    private var navFromItemPromoted = false
    private var referUrl: String? = null
    private var contentFromIntent = false
    private var serviceId: String = "flipboard"
    private var chosenMagazine: Magazine? = null
    private var pendingCameraUri: Uri? = null

    /** The section the composer was opened from. */
    val section: Section? get() = fromSection

    /** Where the composer was opened from (its nav_from), "other_app" for a share from another app. */
    val navFrom: String get() = source

    /** The service the caption is posted on ("flipboard" for a magazine). */
    val targetServiceId: String get() = serviceId

    val targetServiceName: String get() = serviceDisplayName(serviceId) ?: serviceId

    /** The file the camera is writing the photo into, while it is. */
    val cameraUri: Uri? get() = pendingCameraUri

    /**
     * The content step is the first step (the magazine was chosen before the composer opened), so
     * it shows no way back to the magazine list.
     */
    val hideNavigation: Boolean get() = magazineSelectionSkipped

    /**
     * With the magazine list, the caption is written in a step of its own that slides in over it;
     * without it (the magazine chosen beforehand) the content and browser steps cross-fade.
     */
    val useSlideTransitions: Boolean get() = !magazineSelectionSkipped

    /**
     * Goes back one step. True when there is no step to go back to: the composer is done and
     * closes. The browser step goes back to the content, the caption step and the content step
     * (when the magazine list came first) to the magazine list.
     */
    val isPendingAccountDetails: Boolean
        get() {
            val previous = when (screenFlow.value) {
                Screen.SelectUrl -> Screen.SelectContent
                Screen.AddCaption -> Screen.SelectMagazines
                Screen.SelectContent -> if (magazineSelectionSkipped) null else Screen.SelectMagazines
                Screen.SelectMagazines -> null
            }
            if (previous != null) {
                screenFlow.value = previous
            }
            return previous == null
        }

    fun setSection(section: Section?) {
        fromSection = section
    }

    /** The item being reflipped; null for a page or photo of the user's own. */
    fun setOrigin(item: FeedItem?) {
        originItem = item
    }

    fun setSource(source: String) {
        this.source = source
    }

    fun setNavFromItemPromoted(promoted: Boolean) {
        navFromItemPromoted = promoted
    }

    fun setReferUrl(url: String?) {
        referUrl = url
    }

    /** The content was handed in by the intent (a link or a shared image), so it stays. */
    fun setIsUrl(isUrl: Boolean) {
        contentFromIntent = isUrl
        contentRemovable.value = !isUrl
    }

    fun setTargetServiceId(serviceId: String) {
        this.serviceId = serviceId
    }

    /** The magazine was chosen before the composer opened: it opens on the content step. */
    fun skipMagazineSelection() {
        magazineSelectionSkipped = true
        screenFlow.value = Screen.SelectContent
    }

    fun currentUserName(): String = profileName()

    /** The user's avatar on [service]. */
    fun serviceUserName(service: String): String = profileImageUrl(service)

    fun currentUserEmail(): String = accountEmail().orEmpty()

    fun screenConfig(activity: Activity): ScreenConfig = ScreenConfig(
        isTablet = DeviceInfo.isTablet(activity),
        isLandscape = activity.resources.configuration.orientation == android.content.res.Configuration.ORIENTATION_LANDSCAPE,
    )

    /**
     * The content step's flip (or, after the magazine list, done) button: there is content, nothing
     * is going on, and a post on another service has a caption to post.
     */
    fun isSubmitEnabled(mentionsString: CommentaryMention): Boolean {
        val state = uiStateFlow.value
        if (!state.hasContent || state.status is Status.Loading || state.status is Status.Submitting) return false
        return serviceId == "flipboard" || mentionsString.text.isNotBlank()
    }

    /** The page handed in by the intent: a reflipped item (with its attribution) or a link shared with the app. */
    @Suppress("LongParameterList")
    fun onLinkLoaded(
        url: String,
        thumbnail: String?,
        title: String?,
        flipAttributionAvatar: String?,
        flipAttributionName: String?,
        itemAttributionName: String?,
        attributionMode: String?,
        text: String?,
        itemSocialId: String?,
        itemService: String?,
        dateCreated: Long,
    ) {
        val item: FeedItem2 = when {
            attributionMode == "image" || attributionMode == "status" -> FeedItem2.CaptionedItem(
                url, text, attributionMode == "image", flipAttributionName, itemAttributionName,
                flipAttributionAvatar, fromSection?.remoteId, itemSocialId, dateCreated,
            )
            originItem != null || itemSocialId != null -> FeedItem2.FlipItem(
                url, thumbnail, title, flipAttributionName, itemAttributionName,
                flipAttributionAvatar, fromSection?.remoteId, itemSocialId, dateCreated,
            )
            else -> FeedItem2.ArticleItem(
                url, title, text, itemAttributionName, thumbnail, hostOf(url),
                flipAttributionAvatar, dateCreated,
            )
        }
        uiStateFlow.value = UiState(item)
    }

    /** Opens the browser step to find a page to flip. */
    fun onAddFromLinkClicked() {
        screenFlow.value = Screen.SelectUrl
    }

    /** The page chosen in the browser step becomes the content. */
    fun onWebsiteSelectionComplete(url: String) {
        uiStateFlow.value = UiState(
            FeedItem2.ArticleItem(url, null, null, null, null, hostOf(url), null, System.currentTimeMillis() / 1000)
        )
        screenFlow.value = Screen.SelectContent
    }

    /**
     * Clears what the content step shows last: an error or a wait (a failed flip or upload, a
     * cancelled camera), else the content itself, so that other content can be added.
     */
    fun clearStatus() {
        val state = uiStateFlow.value
        uiStateFlow.value = when {
            state.status is Status.Submitting -> state
            state.status !is Status.Idle ->
                UiState(if (state.item is FeedItem2.UrlItem) state.item else FeedItem2.EmptyItem, Status.Idle)
            contentRemovable.value -> UiState(FeedItem2.EmptyItem, Status.Idle)
            else -> state
        }
    }

    /** From the magazine list: write the caption in its own step. */
    fun submit() {
        screenFlow.value = Screen.AddCaption
    }

    /** The caption is written: back to the magazine list, where it shows. */
    fun onCaptionDone() {
        screenFlow.value = Screen.SelectMagazines
    }

    /** A magazine picked in the list is flipped into at once when there is content for it. */
    fun isMagazineSelectable(magazine: Magazine): Boolean = uiStateFlow.value.hasContent

    /** A magazine picked before there is content: the content step comes next, and flips into it. */
    fun setSelectedMagazine(magazine: Magazine) {
        chosenMagazine = magazine
        screenFlow.value = Screen.SelectContent
    }

    fun setShowVerifyEmailDialog(show: Boolean) {
        verifyEmailDialogShown.value = show
    }

    /** Mails the confirmation link again. */
    fun resendVerificationEmail() {
        val email = accountEmail() ?: return
        viewModelScope.launch {
            try {
                withContext(Dispatchers.IO) { userService().confirmEmail(email).blockingFirst() }
            } catch (e: Exception) {
                uiStateFlow.value = uiStateFlow.value.copy(status = Status.Error(e))
            }
        }
    }

    /** A file for the camera to write the photo into, as a content URI it may write; null when none can be made. */
    fun createCameraUri(context: Context): Uri? {
        val file = DeviceInfo.createFile(context, CAMERA_DIR, "${System.currentTimeMillis()}.jpg") ?: return null
        return FileProvider.getUriForFile(context, context.getString(R.string.share_file_provider_authorities), file)
    }

    fun setCameraUri(uri: Uri?) {
        pendingCameraUri = uri
    }

    /**
     * Reads the photo at [imageUri] (scaled down to at most [MAX_IMAGE_SIDE] pixels a side), uploads
     * it, and makes it the content. [enableProcessDelay] waits a moment first, for the camera to
     * finish writing the file. [onResult] gets null, or what went wrong.
     */
    fun processImage(context: Context, imageUri: Uri, enableProcessDelay: Boolean, onResult: (Throwable?) -> Unit) {
        val resolver = context.applicationContext.contentResolver
        val resources = context.applicationContext.resources
        uiStateFlow.value = UiState(FeedItem2.LoadingItem, Status.Loading)
        viewModelScope.launch {
            try {
                if (enableProcessDelay) delay(PROCESS_DELAY_MS)
                val (bitmap, url) = withContext(Dispatchers.IO) {
                    val bitmap = readBitmap(resolver, imageUri) ?: throw IOException("No image at $imageUri")
                    val jpeg = ByteArrayOutputStream().also { bitmap.compress(Bitmap.CompressFormat.JPEG, JPEG_QUALITY, it) }.toByteArray()
                    val result = userService().uploadImage(jpeg.toRequestBody("image/jpeg".toMediaType())).blockingFirst()
                    bitmap to result.checked()
                }
                if (!contentFromIntent) contentRemovable.value = true
                uiStateFlow.value = UiState(FeedItem2.DrawableItem(url, BitmapDrawable(resources, bitmap)))
                onResult(null)
            } catch (e: Exception) {
                uiStateFlow.value = UiState(FeedItem2.ErrorItem, Status.Error(e))
                onResult(e)
            }
        }
    }

    /**
     * Flips the content into [magazine] (none given: the one picked beforehand; none at all: the
     * magazine list comes first) with the caption [mentionsString]. An account whose address is not
     * confirmed gets the confirm-your-email prompt instead. [onResult] gets the magazine's title,
     * or what went wrong.
     */
    fun onComplete(magazine: Magazine?, mentionsString: CommentaryMention, onResult: (String?, Throwable?) -> Unit) {
        val target = magazine ?: chosenMagazine
        if (target == null) {
            screenFlow.value = Screen.SelectMagazines
            return
        }
        if (accountEmail() != null && !emailConfirmed()) {
            verifyEmailDialogShown.value = true
            return
        }
        val state = uiStateFlow.value
        val item = state.item as? FeedItem2.UrlItem ?: return
        if (state.status is Status.Submitting) return
        uiStateFlow.value = state.copy(status = Status.Submitting)
        val caption = mentionsString.text
        val links = mentionsString.mentionLinks().map { it.toString() }
        val social = item as? FeedItem2.SocialItem
        viewModelScope.launch {
            try {
                withContext(Dispatchers.IO) {
                    userService().flip(
                        target.target, item.url, caption, links, serviceId,
                        originItem?.id ?: social?.itemSocialId, social?.fromSectionId ?: fromSection?.remoteId,
                    ).blockingFirst().also { if (!it.success) throw FlipException(it.errormessage ?: it.message) }
                }
                submitFlipEvent(target, item.url, caption, mentionsString.mentions.size)
                // The reflipped item counts the flip at once: its bars show it before its activity comes again.
                originItem?.setShared()
                uiStateFlow.value = uiStateFlow.value.copy(status = Status.Idle)
                onResult(target.title, null)
            } catch (e: Exception) {
                uiStateFlow.value = uiStateFlow.value.copy(status = Status.Error(e))
                onResult(null, e)
            }
        }
    }

    /** The composer leaves the screen: an error shown is not shown again when the user comes back. */
    fun onStop() {
        if (uiStateFlow.value.status is Status.Error) {
            clearStatus()
        }
    }

    private fun submitFlipEvent(magazine: Magazine, url: String, caption: String, mentionCount: Int) {
        val origin = originItem
        val event = if (origin != null) {
            FlipUsageEvents.createItemUsageEvent(
                magazine, navFromItemPromoted, referUrl, fromSection, origin, source, caption.isNotBlank(), mentionCount,
            )
        } else {
            UsageEventFactory.createFlipUrlEvent(fromSection, url, source)
        }
        event.submit()
    }

    private fun <T> FlapObjectResult<T>.checked(): T {
        if (!success) throw FlipException(errormessage ?: message)
        return result ?: throw FlipException(errormessage ?: message)
    }

    private fun readBitmap(resolver: android.content.ContentResolver, uri: Uri): Bitmap? {
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        (resolver.openInputStream(uri) ?: return null).use { BitmapFactory.decodeStream(it, null, bounds) }
        var sample = 1
        while (maxOf(bounds.outWidth, bounds.outHeight) / sample > MAX_IMAGE_SIDE) sample *= 2
        val options = BitmapFactory.Options().apply { inSampleSize = sample }
        return resolver.openInputStream(uri)?.use { BitmapFactory.decodeStream(it, null, options) }
    }

    private fun hostOf(url: String): String? = Uri.parse(url).host?.removePrefix("www.")

    companion object {
        private const val CAMERA_DIR = "flip_images"
        private const val PROCESS_DELAY_MS = 500L
        private const val MAX_IMAGE_SIDE = 2048
        private const val JPEG_QUALITY = 85
    }
}
