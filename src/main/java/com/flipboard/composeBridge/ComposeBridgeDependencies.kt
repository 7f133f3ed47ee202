package com.flipboard.composeBridge

import android.app.Application
import android.graphics.drawable.Drawable
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewmodel.CreationExtras
import activitypub.ActivityPubLoginViewModel
import ads.reporting.FlipUsageEvents
import app.altavo.login.AltavoRepository
import app.compose.flip.ItemFlipViewModel
import app.compose.flip.MagazinePickerViewModel
import app.di.ProfileImageUrlFactory
import app.mentions.MentionsRepository
import app.mentions.MentionsViewModel
import com.flipboard.customFeed.WebdomainRepository
import content.ContentService
import customfeed.BoardRepository
import customfeed.CustomFeedTuningViewModel
import customfeed.CustomFeedViewModel
import customfeed.SourcesRepository
import flipboard.core.R
import flipboard.json.JsonParser
import flipboard.service.FlapSettings
import flipboard.service.FlipboardManager
import gallenex.ui.GalleNexViewModel
import network.ApiClient
import network.FlapService
import network.NetworkResultCallAdapterFactory
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory
import flipboard.service.AppPreferences
import prefs.PreferenceKey
import prefs.PreferenceStore

/**
 * What the Compose screens' view models are given while no dependency graph injects the bridge
 * activity: the make-or-edit-a-magazine screen's model gets the user's profile name (their own
 * account's name, or "Your profile") and profile image URL; the service icon loader comes only with
 * the graph (AppModule), and that screen does not draw one. The flip composer's models get the user
 * service, the user's names, address and magazines, and the mention search; the fediverse login's
 * model checks instance hosts with the content server; the custom feed builder's and tuner's models
 * get the boards and sources on the content server and the visited web domains (WebdomainRepository). Any other view model is
 * left to [delegate], the activity's own default factory.
 */
object ComposeBridgeDependencies {

    @JvmStatic
    fun viewModelFactory(application: Application, delegate: ViewModelProvider.Factory): ViewModelProvider.Factory =
        object : ViewModelProvider.Factory {
            @Suppress("UNCHECKED_CAST")
            override fun <T : ViewModel> create(modelClass: Class<T>, extras: CreationExtras): T = when (modelClass) {
                GalleNexViewModel::class.java -> GalleNexViewModel(
                    profileName = { profileName(application) },
                    profileImageUrl = ProfileImageUrlFactory.provideProfileImageUrl()::invoke,
                    serviceIconLoader = ::noServiceIcon,
                ) as T
                ItemFlipViewModel::class.java -> ItemFlipViewModel(
                    userService = { FlipboardManager.instance.userService.getApiService() },
                    profileName = { profileName(application) },
                    profileImageUrl = ProfileImageUrlFactory.provideProfileImageUrl()::invoke,
                    // The app's configuration names no services, so a service is shown by its id.
                    serviceDisplayName = { service -> service.replaceFirstChar { it.uppercase() } },
                    emailConfirmed = {
                        FlipboardManager.instance.currentUser.findAccount("flipboard")?.userService?.confirmedEmail ?: false
                    },
                    accountEmail = {
                        val account = FlipboardManager.instance.currentUser.findAccount("flipboard")
                        account?.email ?: account?.userService?.email
                    },
                ) as T
                MagazinePickerViewModel::class.java -> MagazinePickerViewModel(
                    { FlipboardManager.instance.currentUser.magazines.mapNotNull { with(FlipUsageEvents) { it.convertMagazine() } } },
                    { FlipboardManager.instance.currentUser.contributorMagazines.mapNotNull { with(FlipUsageEvents) { it.convertMagazine() } } },
                    userPreferences,
                ) as T
                MentionsViewModel::class.java -> MentionsViewModel(MentionsRepository(flapService())) as T
                ActivityPubLoginViewModel::class.java ->
                    ActivityPubLoginViewModel(ContentService(ApiClient(retrofit())), AltavoRepository(flapService())) as T
                CustomFeedViewModel::class.java -> CustomFeedViewModel(
                    BoardRepository(flapService()),
                    SourcesRepository(flapService()),
                    WebdomainRepository(),
                    ProfileImageUrlFactory.provideProfileImageUrl()::invoke,
                    { profileName(application) },
                ) as T
                CustomFeedTuningViewModel::class.java -> CustomFeedTuningViewModel(BoardRepository(flapService())) as T
                else -> delegate.create(modelClass, extras)
            }
        }

    /** The user's choices kept on the device, by key (e.g. how the flip composer sorts magazines). */
    private val userPreferences = object : PreferenceStore {
        override fun getPreference(preference: PreferenceKey, defaultValue: Int): Int =
            AppPreferences.preferenceStore.getInt(preference.name, defaultValue)

        override fun setPreference(preference: PreferenceKey, value: Int) {
            AppPreferences.preferenceStore.edit().putInt(preference.name, value).apply()
        }
    }

    private fun profileName(application: Application): String =
        FlipboardManager.instance.currentUser.findAccount("flipboard")?.name
            ?: application.getString(R.string.your_profile)

    /**
     * The content server's coroutine API (mentions), on the user service's HTTP client (the
     * current user's ids on each request), at the server's address as it is now.
     */
    private fun flapService(): FlapService = retrofit().create(FlapService::class.java)

    private fun retrofit(): Retrofit {
        val baseUrl = FlapSettings.flapBaseUrl().let { if (it.endsWith("/")) it else "$it/" }
        return Retrofit.Builder()
            .client(FlipboardManager.instance.userService.getHttpClient())
            .baseUrl(baseUrl)
            .addCallAdapterFactory(NetworkResultCallAdapterFactory())
            .addConverterFactory(GsonConverterFactory.create(JsonParser.gson()))
            .build()
    }

    private fun noServiceIcon(service: String, dimen: Int): Drawable =
        throw UnsupportedOperationException("Service icons are loaded by the dependency graph's loader ($service)")
}
