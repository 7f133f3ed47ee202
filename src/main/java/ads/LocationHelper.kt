/*
 * Runs the local-topics flow: it checks locale, consent and coarse-location permission, shows a
 * soft rationale dialog, asks for the system permission, finds one device location, fetches nearby
 * topics for it and lets the user follow them and add them to the home screen. A location is
 * looked up in order: the in-memory lastLocation, then the fused provider's last location, then a
 * location-settings check followed by a one-off getCurrentLocation. startLocationUpdates keeps
 * lastLocation fresh through the shared locationCallback. The nearby-topics request is chained
 * onto that location, and NearbyTopicsHandler or LocationErrorHandler then updates or replaces the
 * topic dialog that showLocalTopicPrompt has already shown. Three shared-preference flags carry
 * state between runs: permission recorded as granted, soft prompt due, and topic dialog due.
 */
package ads

import android.Manifest
import android.app.Activity
import android.content.Context
import android.location.Location
import android.os.Looper
import com.google.android.gms.common.api.ResolvableApiException
import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.location.LocationCallback
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.location.LocationResult
import com.google.android.gms.location.LocationServices
import com.google.android.gms.location.LocationSettingsRequest
import com.google.android.gms.location.LocationSettingsResponse
import com.google.android.gms.location.Priority
import com.google.android.gms.tasks.CancellationToken
import com.google.android.gms.tasks.CancellationTokenSource
import com.google.android.gms.tasks.Task
import flipboard.activities.FlipboardActivity
import flipboard.core.R
import flipboard.gui.ActionDialogBuilder
import flipboard.io.FlipNetwork
import flipboard.model.TopicInfo
import flipboard.service.AppPreferences
import flipboard.service.AppSettings
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.service.User
import flipboard.toolbox.usage.UsageEvent
import flipboard.model.flapresponse.NearbyLocationResponse
import ui.TopicPickerDialog
import app.consent.ConsentManager
import app.di.LocaleOverride
import java.util.concurrent.TimeUnit
import java.util.concurrent.TimeoutException
import pb.l_2
import pb.m_2
import io.reactivex.rxjava3.core.ObservableSource
import util.RxUtils
import utils.StringFormat
import rx.EmptyConsumer
import io.reactivex.rxjava3.functions.Consumer
import io.reactivex.rxjava3.functions.Function
import permissions.PermissionHelper

object LocationHelper {
    /**
     * Request code given to startResolutionForResult in LocationErrorHandler;
     * onLocationSettingsResult ignores any result whose code differs from this one.
     */
    private const val REQUEST_CHECK_LOCATION_SETTINGS = 120
    /**
     * Set true each time showLocalTopicPrompt runs. checkPermissionRevoked compares it with the
     * live permission to detect a revocation.
     */
    private const val PREF_KEY_LOCATION_PERMISSION_GRANTED = "pref_key_location_permission_granted"
    /**
     * Read with a default of true, so the soft rationale prompt is due until it has been shown
     * once. It is set true again when the flow is requested without permission or when the
     * location error dialog is built.
     */
    private const val PREF_KEY_SHOULD_SHOW_LOCATION_DIALOG = "pref_key_should_show_location_dialog"
    /**
     * Read with a default of false. It is set true only when the user dismisses the retry dialog,
     * and cleared after showLocationPromptIfNeeded reopens the topic dialog.
     */
    private const val PREF_KEY_SHOULD_SHOW_LOCAL_TOPIC_DIALOG = "pref_key_should_show_local_topic_dialog"

    /**
     * Built once in init and reused by startLocationUpdates and by the settings check in
     * handleLastLocationResult, so both work with the same interval and priority.
     */
    private lateinit var locationRequest: LocationRequest
    /**
     * The single callback instance is what lets stopLocationUpdates remove the updates that
     * startLocationUpdates registered.
     */
    private lateinit var locationCallback: LocationCallback
    /**
     * This property must stay declared above the init block. Kotlin runs initializers in
     * declaration order, so if it were moved below, init would read 0 here instead of 60000 ms.
     */
    private val minUpdateIntervalMillis = TimeUnit.MINUTES.toMillis(1)
    /**
     * Shared cache of the most recent fix. The update callback, startLocationUpdates and each
     * successful lookup in requestCurrentLocation write it, and emitCachedOrLastLocation reads it
     * first.
     */
    var lastLocation: Location? = null

    init {
        // The interval is read from AppSettings once, when the object is first used. A later
        // settings change does not rebuild this request.
        locationRequest = LocationRequest.Builder(AppSettings.current().locationIntervalMs)
            .setMinUpdateIntervalMillis(minUpdateIntervalMillis)
            .setPriority(Priority.PRIORITY_BALANCED_POWER_ACCURACY)
            .build()

        locationCallback = object : LocationCallback() {
            override fun onLocationResult(locationResult: LocationResult) {
                // Runs on the main looper passed in startLocationUpdates. It overwrites the cache
                // with the newest fix in the batch.
                lastLocation = locationResult.lastLocation
            }
        }
    }

    /**
     * True only if location monitoring is on for the current locale and both consent checks pass.
     * Any one of the three failing hides every prompt gated by shouldShowLocationDialog and
     * shouldShowLocalTopicDialog.
     */
    fun canShowLocalTopics(): Boolean {
        return isLocationMonitoringEnabledForLocale() && ConsentManager.isUsNatConsentSatisfied() && ConsentManager.isGdprConsentSatisfied()
    }

    /**
     * Example: if locationAvailableLocales holds only "en_US" and the current locale is "de_DE",
     * this returns false even when monitoring is not disabled.
     */
    fun isLocationMonitoringEnabledForLocale(): Boolean {
        return !AppSettings.current().disableLocationMonitoring && AppSettings.current().locationAvailableLocales.contains(
                LocaleOverride.getCurrentLocale()
            )
    }

    /**
     * Acts only when the stored flag says permission was granted and the system now reports it
     * missing. Because the flag is removed here, the unsubscribe event is logged once per
     * revocation and not on every call.
     */
    fun checkPermissionRevoked(context: Context) {
        if (AppPreferences.sharedPreferences()
                .getBoolean(PREF_KEY_LOCATION_PERMISSION_GRANTED, false) && !PermissionHelper.isPermissionGranted(
                context,
                Manifest.permission.ACCESS_COARSE_LOCATION
            )
        ) {
            AppPreferences.sharedPreferences().edit()
                .remove(PREF_KEY_LOCATION_PERMISSION_GRANTED).apply()
            UsageEvent.create(
                UsageEvent.EventAction.unsubscribe, UsageEvent.EventCategory.general
            ).set(UsageEvent.CommonEventData.type, UsageEvent.EventDataType.gps_prompt_system)
                .submit(true)
        }
    }

    /**
     * If permission is already granted, the topic dialog opens directly. Otherwise the soft-prompt
     * flag is forced back to true, so the rationale dialog shows even after an earlier dismissal,
     * as long as canShowLocalTopics still holds.
     */
    fun onLocationFlowRequested(activity: FlipboardActivity, navFrom: String) {
        if (isLocationPermissionGranted(activity)) {
            showLocalTopicPrompt(activity, navFrom)
        } else {
            AppPreferences.sharedPreferences().edit()
                .putBoolean(PREF_KEY_SHOULD_SHOW_LOCATION_DIALOG, true).apply()
            showLocationPromptIfNeeded(activity, navFrom)
        }

    }

    /**
     * Receives the outcome of the location-settings resolution that LocationErrorHandler started.
     * Other request codes are ignored, so callers can forward every activity result here.
     */
    fun onLocationSettingsResult(
        flipboardActivity: FlipboardActivity, requestCode: Int, resultCode: Int, navFrom: String
    ) {
        if (requestCode == REQUEST_CHECK_LOCATION_SETTINGS) {
            if (resultCode == Activity.RESULT_OK) {
                UsageEvent.create(
                    UsageEvent.EventAction.exit, UsageEvent.EventCategory.alert, navFrom
                ).set(
                    UsageEvent.CommonEventData.type,
                    UsageEvent.EventDataType.gps_prompt_location_services
                ).set(UsageEvent.CommonEventData.success, 1).submit(true)

                // Accepting the settings change reopens the topic flow only when permission is
                // also present. Otherwise just the success event is logged.
                if (isLocationPermissionGranted(flipboardActivity)) {
                    showLocalTopicPrompt(flipboardActivity, navFrom)
                }
            } else {
                UsageEvent.create(
                    UsageEvent.EventAction.exit, UsageEvent.EventCategory.alert, navFrom
                ).set(
                    UsageEvent.CommonEventData.type,
                    UsageEvent.EventDataType.gps_prompt_location_services
                ).set(UsageEvent.CommonEventData.success, 0).submit(true)
            }
        }
    }

    /**
     * Does nothing without permission, or when monitoring is disabled in AppSettings. The updates
     * are delivered on the main looper, and the provider's last known location is copied into
     * lastLocation when that task succeeds.
     */
    fun startLocationUpdates(context: Context) {
        if (isLocationPermissionGranted(context)) {
            val fusedLocationProvider =
                LocationServices.getFusedLocationProviderClient(context)
            fusedLocationProvider.requestLocationUpdates(
                locationRequest, locationCallback, Looper.getMainLooper()
            )
            fusedLocationProvider.lastLocation.addOnSuccessListener { lastLocation = it }
        }
    }

    /**
     * Starts updates and records the granted flag first, then shows the topic dialog before any
     * location exists. The dialog is filled in later by NearbyTopicsHandler or closed by
     * LocationErrorHandler.
     */
    fun showLocalTopicPrompt(flipboardActivity: FlipboardActivity, navFrom: String) {
        startLocationUpdates(flipboardActivity)
        saveLocationPermissionGranted()
        // One counter instance is shared. NearbyTopicsHandler writes the number of
        // already-followed topics into it, and LocalTopicSelectionTracker later reads that number
        // when it logs the exit event.
        val nearbyTopicsCounter = NearbyTopicsCounter()
        val trackListener = LocalTopicSelectionTracker(navFrom, nearbyTopicsCounter)

        val topicPickerDialog = TopicPickerDialog.Builder(
            flipboardActivity, true, R.string.follow_local_prompt_title,
            R.string.follow_local_prompt_message, R.string.social_button_follow,
            R.string.not_now_button, { _ ->

            },
            { _ ->

            }, trackListener
        ).build()
        // The dialog is not cancelable, so it closes only through its own buttons or through the
        // handlers below, which dismiss it.
        topicPickerDialog.setCancelable(false)
        topicPickerDialog.show()

        // requestCurrentLocation is subscribed through RxUtils.subscribeOnIo, each location is
        // turned into a nearby-topics request by LocationToNearbyMapper, and results are observed
        // through RxUtils.observeOnMain so that both handlers can touch the dialog.
        RxUtils.subscribeOnIo(requestCurrentLocation(flipboardActivity))
            .O(LocationToNearbyMapper).apply {
                RxUtils.observeOnMain(this).run {
                    E(
                        NearbyTopicsHandler(
                            topicPickerDialog, flipboardActivity, navFrom, nearbyTopicsCounter
                        )
                    ).C(
                        LocationErrorHandler(
                            topicPickerDialog, navFrom, flipboardActivity
                        )
                    ).b(EmptyConsumer())
                }
            }

    }

    /**
     * Unlike startLocationUpdates, this does not check permission. It only removes the shared
     * callback.
     */
    fun stopLocationUpdates(context: Context) {
        val fusedLocationProvider = LocationServices.getFusedLocationProviderClient(context)
        fusedLocationProvider.removeLocationUpdates(locationCallback)
    }

    /**
     * Returns true if it showed a dialog. The soft rationale prompt takes priority. The pending
     * topic dialog is shown only when the soft prompt is not due and permission is granted.
     */
    fun showLocationPromptIfNeeded(activity: FlipboardActivity, navFrom: String): Boolean {
        var showDialog = false
        if (shouldShowLocationDialog()) {
            UsageEvent.create(
                UsageEvent.EventAction.enter, UsageEvent.EventCategory.alert, navFrom
            ).set(UsageEvent.CommonEventData.type, UsageEvent.EventDataType.gps_prompt_soft)
                .submit(true)
            val topicPickerDialog = TopicPickerDialog.Builder(
                activity,
                false,
                R.string.location_permission_rationale_title,
                R.string.location_permission_rationale_message,
                R.string.follow_local_prompt_enable_button,
                R.string.not_now_button,
                { _ ->
                    onEnableLocationClick(activity, navFrom)
                },
                { _ ->
                    onLocationRationaleDismiss()
                },
                GpsPromptTracker(navFrom)
            ).build()
            topicPickerDialog.setCancelable(false)
            topicPickerDialog.show()
            // Cleared right after showing, so the rationale is offered once unless something sets
            // the flag true again.
            AppPreferences.sharedPreferences().edit()
                .putBoolean(PREF_KEY_SHOULD_SHOW_LOCATION_DIALOG, false).apply()
            showDialog = true
        } else if (shouldShowLocalTopicDialog() && isLocationPermissionGranted(activity)) {
            // This is the path for a user who chose "try later" on the retry dialog. The flag is
            // cleared so that the reopening happens only once.
            showLocalTopicPrompt(activity, navFrom)
            AppPreferences.sharedPreferences().edit()
                .putBoolean(PREF_KEY_SHOULD_SHOW_LOCAL_TOPIC_DIALOG, false).apply()
            showDialog = true
        }

        return showDialog
    }

    /**
     * Also returns false when location monitoring is disabled in AppSettings, even if the system
     * permission is held. Every caller in this object treats that case as "not granted".
     */
    private fun isLocationPermissionGranted(context: Context): Boolean {
        return !AppSettings.current().disableLocationMonitoring && PermissionHelper.isPermissionGranted(
            context, Manifest.permission.ACCESS_COARSE_LOCATION
        )
    }

    /**
     * Follows run on the IO scheduler while the home prompt is shown at once, so the dialogs do
     * not wait for the follows to finish. For three choices, the third argument is false, false,
     * then true, which is true only for the last topic in the set's iteration order.
     */
    private fun followTopics(flipboardActivity: FlipboardActivity, choices: Set<TopicInfo>, navFrom: String) {
        val user = FlipboardManager.instance.getCurrentUser()
        FlipboardManager.instance.scheduleOnIo {
            var index = 0
            for (info: TopicInfo in choices) {
                val section = user.getSectionById(info.remoteid)
                user.followSection(section, true, index == choices.size - 1, "local_prompt", null, null)
                index++
            }
        }

        // Example: maxFavoritesCount 5 and favoritesCount 3 gives 2, so the add-to-home picker
        // allows at most 2 selections. A result of 0 or less skips that picker and goes straight
        // to the plain follow success dialog.
        val homeSpacesRemaining = AppSettings.current().maxFavoritesCount - FlipNetwork.favoritesCount()
        if (homeSpacesRemaining > 0) {
            showAddToHomePrompt(flipboardActivity, homeSpacesRemaining, choices, navFrom)
        } else {
            showFollowSuccessDialog(flipboardActivity, choices, false)
        }
    }

    private fun createLocationErrorDialog(
        context: Context, targetId: String?, navFrom: String
    ): TopicPickerDialog {
        // Marks the soft rationale prompt as due again, so a later showLocationPromptIfNeeded
        // offers the permission path once more.
        val editor = AppPreferences.sharedPreferences().edit()
        editor.putBoolean(PREF_KEY_SHOULD_SHOW_LOCATION_DIALOG, true)
        editor.apply()
        val exitEvent = UsageEvent.create(
            UsageEvent.EventAction.display_error, UsageEvent.EventCategory.general, navFrom
        ).set(
            UsageEvent.CommonEventData.type, UsageEvent.EventDataType.local_category_selector
        ).set(UsageEvent.CommonEventData.method, UsageEvent.MethodEventData.fetch_topics)
            .set(UsageEvent.CommonEventData.target_id, targetId)
        exitEvent.submit(true)

        return TopicPickerDialog.Builder(
            context,
            false,
            R.string.dialog_error_title,
            R.string.dialog_error_message,
            R.string.done_button,
            null,
            { _ -> onRetryClick() },
            { _ -> onCancelClick() },
            null
        ).build()
    }

    /**
     * Logs the system-prompt entry before asking for permission. PermissionResultHandler logs the
     * matching exit. If permission is already held, no prompt appears and the topic dialog opens
     * at once.
     */
    private fun requestLocationPermission(activity: FlipboardActivity, navFrom: String) {
        if (!isLocationPermissionGranted(activity)) {
            UsageEvent.create(
                UsageEvent.EventAction.enter, UsageEvent.EventCategory.alert, navFrom
            ).set(
                UsageEvent.CommonEventData.type, UsageEvent.EventDataType.gps_prompt_system
            ).submit(true)
            val result = activity.requestPermission(Manifest.permission.ACCESS_COARSE_LOCATION)
            RxUtils.subscribeOnMain(result).E(PermissionResultHandler(navFrom, activity)).s0()
        } else {
            showLocalTopicPrompt(activity, navFrom)
        }
    }

    /**
     * Default true: on a fresh install, the soft prompt is due as soon as canShowLocalTopics
     * passes.
     */
    private fun shouldShowLocationDialog(): Boolean {
        return canShowLocalTopics() && AppPreferences.sharedPreferences()
            .getBoolean(PREF_KEY_SHOULD_SHOW_LOCATION_DIALOG, true)
    }

    /**
     * Default false: the topic dialog is reopened only after the retry dialog's dismiss action has
     * set the flag.
     */
    private fun shouldShowLocalTopicDialog(): Boolean {
        return canShowLocalTopics() && AppPreferences.sharedPreferences()
            .getBoolean(PREF_KEY_SHOULD_SHOW_LOCAL_TOPIC_DIALOG, false)
    }

    private fun saveLocationPermissionGranted() {
        AppPreferences.sharedPreferences().edit()
            .putBoolean(PREF_KEY_LOCATION_PERMISSION_GRANTED, true).apply()
    }
    /**
     * A new CancellationTokenSource is made for each call, and its token reaches
     * getCurrentLocation in the fallback. The 10-second value and the LOCATION_RETRIEVAL_TIMEOUT
     * exception built here go with that chain, and this type is the one that
     * showLocationExceptionDialog maps to the retry dialog.
     */
    private fun requestCurrentLocation(activity: Activity): l_2<Location> {
        val fusedLocationProvider =
            LocationServices.getFusedLocationProviderClient(activity)
        val cancellationTokenSource = CancellationTokenSource()
        val cancelToken = cancellationTokenSource.token

        return l_2.n<Location>({ emitter: m_2<Location> ->
            emitCachedOrLastLocation(
                fusedLocationProvider, activity, cancelToken, emitter
            )
        }).G0(
            10L,
            TimeUnit.SECONDS,
            l_2.J<Location>(
                FeedErrorException(
                    FeedErrorException.ErrorType.LOCATION_RETRIEVAL_TIMEOUT,
                    TimeoutException()
                )
            )
        )
    }
    /**
     * Step one of the lookup. A non-null cached value is passed to the emitter and completed at
     * once, without contacting the provider. Otherwise the provider's last-location task decides
     * the next step.
     */
    private fun emitCachedOrLastLocation(
        fusedLocationProvider: FusedLocationProviderClient,
        activity: Activity,
        cancelToken: CancellationToken,
        emitter: m_2<Location>
    ) {
        // Try last known location
        val cachedLocation = lastLocation
        if (cachedLocation != null) {
            emitter.e(cachedLocation)
            emitter.onComplete()
            return
        }

        fusedLocationProvider.lastLocation
            .addOnCompleteListener { lastLocationTask: Task<Location?> ->
                handleLastLocationResult(
                    emitter, activity, fusedLocationProvider, cancelToken, lastLocationTask
                )
            }
    }

    private fun handleLastLocationResult(
        emitter: m_2<Location>,
        activity: Activity,
        fusedLocationProvider: FusedLocationProviderClient,
        cancelToken: CancellationToken,
        lastLocationTask: Task<Location?>
    ) {
        // A failed task is treated the same as a null result, so both fall through to the settings
        // check rather than producing an error here.
        val result = if (lastLocationTask.isSuccessful) lastLocationTask.result else null
        if (result != null) {
            // Storing the result in the cache means later lookups in this process stop at the
            // first step.
            lastLocation = result
            emitter.e(result)
            emitter.onComplete()
        } else {
            // First always check if settings for the locationRequest pass
            LocationServices.getSettingsClient(activity)
                .checkLocationSettings(
                    LocationSettingsRequest.Builder()
                        .addLocationRequest(locationRequest)
                        .build()
                )
                .addOnSuccessListener { requestCurrentLocationFallback(fusedLocationProvider, cancelToken, emitter, it) }
                .addOnFailureListener { emitResolvableError(emitter, it) }
        }
    }

    /**
     * Last step of the lookup. The settings response is not read; reaching this method only means
     * the check succeeded.
     */
    private fun requestCurrentLocationFallback(
        fusedLocationProvider: FusedLocationProviderClient,
        cancelToken: CancellationToken,
        emitter: m_2<Location>,
        response: LocationSettingsResponse?
    ) {
        fusedLocationProvider.getCurrentLocation(Priority.PRIORITY_BALANCED_POWER_ACCURACY, cancelToken)
            .addOnSuccessListener { location: Location? ->
                if (location != null) {
                    lastLocation = location
                    emitter.e(location)
                    emitter.onComplete()
                } else {
                    // A null fix is reported as LOCATION_RETRIEVAL_TIMEOUT, not as an error. If
                    // permission is still granted, that sends the user to the retry dialog rather
                    // than the generic error dialog.
                    emitter.a(FeedErrorException(FeedErrorException.ErrorType.LOCATION_RETRIEVAL_TIMEOUT, NullPointerException()))
                }
            }
            .addOnFailureListener { e: Exception ->
                emitter.a(
                    FeedErrorException(
                        FeedErrorException.ErrorType.LOCATION_RETRIEVAL_ERROR,
                        e
                    )
                )
            }
    }

    /**
     * A ResolvableApiException is forwarded unwrapped, so that LocationErrorHandler can start the
     * system settings resolution from it. Any other failure is reported as LOCATION_RETRIEVAL_ERROR.
     */
    private fun emitResolvableError(emitter: m_2<Location>, exception: Exception) {
        if (exception is ResolvableApiException) {
            emitter.a(exception)
        } else {
            emitter.a(
                FeedErrorException(
                    FeedErrorException.ErrorType.LOCATION_RETRIEVAL_ERROR,
                    exception
                )
            )
        }
    }

    /**
     * Whichever dialog is chosen is made non-cancelable. The exception is also sent to
     * CrashReporter as a non-fatal, tagged with its error type string.
     */
    private fun showLocationExceptionDialog(
        flipboardActivity: FlipboardActivity, locationException: FeedErrorException, navFrom: String,
    ) {
        val dialog = if (isLocationTimeoutAndPermissionGranted(
                locationException,
                flipboardActivity
            )
        ) {
            createRetryLocationDialog(flipboardActivity, navFrom)
        } else {
            createLocationErrorDialog(
                flipboardActivity, locationException.errorType.errorString, navFrom
            )
        }
        dialog.setCancelable(false)
        dialog.show()

        CrashReporter.logNonFatal(locationException, locationException.errorType.errorString)
    }

    /**
     * Both conditions are needed. A timeout after permission was revoked, or with monitoring
     * disabled, gets the error dialog, because retrying could not succeed.
     */
    private fun isLocationTimeoutAndPermissionGranted(
        locationException: FeedErrorException, flipboardActivity: FlipboardActivity,
    ): Boolean {
        return locationException.errorType == FeedErrorException.ErrorType.LOCATION_RETRIEVAL_TIMEOUT && isLocationPermissionGranted(
            flipboardActivity
        )
    }

    /**
     * The exit event is created here but submitted by TopicSelectionListener when the picker
     * closes. onAddToHomeSelected may add a method field to it first. The followed topics start
     * preselected, and selection is capped at homeSpacesRemaining.
     */
    private fun showAddToHomePrompt(
        flipboardActivity: FlipboardActivity, homeSpacesRemaining: Int, choices: Set<TopicInfo>, navFrom: String
    ) {
        val user = FlipboardManager.instance.getCurrentUser()
        val exitEvent = UsageEvent.create(
            UsageEvent.EventAction.exit, UsageEvent.EventCategory.general, navFrom
        ).set(UsageEvent.CommonEventData.type, UsageEvent.EventDataType.local_add_to_home_selector)
        TopicPickerDialog.Builder(
            flipboardActivity,
            false,
            flipboardActivity.getString(R.string.follow_local_prompt_add_to_home_title),
            flipboardActivity.getString(R.string.follow_local_prompt_add_to_home_description),
            flipboardActivity.getString(R.string.add_button),
            flipboardActivity.getString(R.string.not_now_button),
            { _ ->
                onAddToHomeClick()
            },
            { _ ->
                onAddToHomeNotNowClick()
            },
            TopicSelectionListener(exitEvent, flipboardActivity)
        ).setMaxSelections(homeSpacesRemaining).setPreselectedTopics(choices.toMutableList().toMutableSet<TopicInfo>())
            .setOnSelectionLimitReached { title ->
                onAddToHomeSelected(flipboardActivity, exitEvent, title)
            }.setMultiSelect(true).setOnTopicsConfirmed { addToHomeChoices ->
                onAddToHomeChoicesConfirmed(user, addToHomeChoices)
            }.show()
        UsageEvent.create(
            UsageEvent.EventAction.enter, UsageEvent.EventCategory.general, navFrom
        ).set(UsageEvent.CommonEventData.type, UsageEvent.EventDataType.local_add_to_home_selector)
            .submit()
    }
    /**
     * Called when the user goes past the selection cap. It shows the full-favorites alert for that
     * title and marks the pending exit event with that method.
     */
    private fun onAddToHomeSelected(
        flipboardActivity: FlipboardActivity, exitEvent: UsageEvent, title: String
    ): kotlin.Unit {
        showFavoritesFullAlert(flipboardActivity, title)
        exitEvent.set(
            UsageEvent.CommonEventData.method,
            UsageEvent.MethodEventData.displayed_favorites_full_alert
        )
        return kotlin.Unit
    }

    /**
     * Each element is cast to TopicInfo, so any other element type throws ClassCastException. The
     * matching sections are added to favorites, with the request subscribed on IO and observed on
     * main.
     */
    private fun onAddToHomeChoicesConfirmed(user: User, addToHomeChoices: Set<*>): kotlin.Unit {
        val sections: MutableList<Section> = mutableListOf()
        for (addToHomeChoice: Any? in addToHomeChoices) {
            sections.add(user.getSectionById((addToHomeChoice as TopicInfo).remoteid))
        }
        RxUtils.observeOnMain(RxUtils.subscribeOnIo(FlipNetwork.addFavorites(sections, "local_prompt"))).s0()
        return kotlin.Unit
    }

    /**
     * Show a dialog indicating that the maximum number of homescreen sections has been reached.
     *
     * @param sectionTitle the title of the section
     */
    private fun showFavoritesFullAlert(activity: FlipboardActivity?, sectionTitle: String) {
        // The activity parameter is nullable, but this line throws a NullPointerException if it is
        // null. Callers must pass a real activity.
        val title = activity!!.getString(R.string.favorites_full_alert_title)
        val message = StringFormat.format(
            activity.getString(R.string.favorites_full_alert_message_format), sectionTitle
        )
        val dialog = ActionDialogBuilder.create(
            /* context = */ activity,
            /* title = */ title,
            /* message = */ message
        )
        dialog.setPrimaryAction(
            /* textId = */ R.string.follow_local_prompt_success_button
        )
        dialog.show()
    }

    private fun showFollowSuccessDialog(
        flipboardActivity: FlipboardActivity, choices: Set<TopicInfo>, addToHome: Boolean
    ) {
        // Example: addToHome with 1 choice gives the singular add-to-home title; addToHome with 3
        // gives the plural form formatted with "3"; without addToHome, 1 choice gives the singular
        // follow title and 0 or 2 and more give the plural.
        val title = if (addToHome && choices.size == 1) {
            flipboardActivity.getString(R.string.local_add_to_home_confirmation_title)
        } else if (addToHome) {
            flipboardActivity.getString(
                R.string.local_add_to_home_confirmation_title_plural, choices.size.toString()
            )
        } else if (choices.size == 1) {
            flipboardActivity.getString(R.string.follow_local_prompt_success_title)
        } else {
            flipboardActivity.getString(
                R.string.follow_local_prompt_success_title_plural, choices.size.toString()
            )
        }
        val message = flipboardActivity.getString(R.string.follow_local_prompt_success_message)
        val positiveButtonText = flipboardActivity.getString(R.string.follow_local_prompt_success_button)

        val dialog = TopicPickerDialog.Builder(
            flipboardActivity,
            false,
            title!!,
            message,
            positiveButtonText,
            null,
            { _ -> onSuccessOkClick() },
            { _ -> onSuccessDismissClick() },
            null
        ).build()
        dialog.setCancelable(false)
        dialog.show()
    }

    private fun createRetryLocationDialog(
        flipboardActivity: FlipboardActivity, navFrom: String
    ): TopicPickerDialog {
        // Logs entry to the retry dialog. GpsRepromptTracker logs the exit with success 1 for "try
        // now" and 0 otherwise.
        UsageEvent.create(
            UsageEvent.EventAction.enter, UsageEvent.EventCategory.alert, navFrom
        ).set(UsageEvent.CommonEventData.type, UsageEvent.EventDataType.gps_reprompt)
            .submit(true)
        val listener = GpsRepromptTracker(navFrom)
        return TopicPickerDialog.Builder(
            flipboardActivity,
            false,
            R.string.location_error_title,
            R.string.location_error_message,
            R.string.try_now,
            R.string.try_later,
            { _ -> retryLocationPermission(flipboardActivity, navFrom) },
            { _ -> onLocalTopicDialogDismissed() },
            listener
        ).build()
    }

    /**
     * Reruns the whole local-topic flow, including restarting updates and showing a fresh topic
     * dialog. It does not ask for permission itself.
     */
    private fun retryLocationPermission(flipboardActivity: FlipboardActivity, navFrom: String) {
        showLocalTopicPrompt(flipboardActivity, navFrom)
    }

    /**
     * Setting this flag is what lets showLocationPromptIfNeeded bring the topic dialog back on a
     * later call.
     */
    private fun onLocalTopicDialogDismissed() {
        AppPreferences.sharedPreferences().edit()
            .putBoolean(PREF_KEY_SHOULD_SHOW_LOCAL_TOPIC_DIALOG, true).apply()
    }

    private fun onEnableLocationClick(
        activity: FlipboardActivity, navFrom: String
    ) {
        // Leads to the system permission request, or straight to the topic dialog if permission is
        // already held.
        requestLocationPermission(activity, navFrom)
    }

    private fun onRetryClick() {

    }

    private fun onCancelClick() {

    }

    private fun onSuccessDismissClick() {

    }

    private fun onAddToHomeClick() {

    }

    private fun onAddToHomeNotNowClick() {

    }

    private fun onLocationRationaleDismiss() {

    }

    private fun onSuccessOkClick() {

    }

    /**
     * Logs the exit of the system prompt with success 1 or 0. Only a grant continues into the
     * topic dialog; a denial ends the flow here.
     */
    class PermissionResultHandler(
        private val navFrom: String, private val activity: FlipboardActivity,
    ) : Consumer<Boolean> {
        override fun accept(permissionGranted: Boolean) {
            val exitEvent = UsageEvent.create(
                UsageEvent.EventAction.exit, UsageEvent.EventCategory.alert, navFrom
            ).set(
                UsageEvent.CommonEventData.type, UsageEvent.EventDataType.gps_prompt_system
            ).set(UsageEvent.CommonEventData.success, if (permissionGranted) 1 else 0)
            exitEvent.submit(true)
            if (permissionGranted) {
                showLocalTopicPrompt(activity, navFrom)
            }
        }
    }

    /**
     * Completes and submits the add-to-home exit event that showAddToHomePrompt created.
     * Confirming also shows the success dialog, with addToHome true and the chosen set's size.
     */
    class TopicSelectionListener(
        private val event: UsageEvent, private val activity: FlipboardActivity
    ) : TopicPickerDialog.Listener {
        override fun onResult(
            topicList: List<TopicInfo>,
            userChoices: Set<TopicInfo>,
            positiveButtonClicked: Boolean,
            finishedLoading: Boolean,
        ) {
            event.set(UsageEvent.CommonEventData.number_items, userChoices.size)
            if (positiveButtonClicked) {
                event.set(UsageEvent.CommonEventData.success, 1)
                showFollowSuccessDialog(activity, userChoices, true)
            } else {
                event.set(UsageEvent.CommonEventData.success, 0)
            }
            event.submit(false)
        }

    }

    /**
     * Turns each location into the nearby-locations API call for its latitude and longitude. The
     * returned source becomes the stream that NearbyTopicsHandler consumes.
     */
    object LocationToNearbyMapper : Function<Location, ObservableSource<out NearbyLocationResponse>> {
        override fun apply(location: Location): ObservableSource<out NearbyLocationResponse> {
            return FlipboardManager.instance
                .flapClient.getApiService().getNearbyLocations(location.latitude, location.longitude)
        }
    }

    /**
     * Fills the topic dialog that showLocalTopicPrompt already showed, or replaces it with a
     * no-results or all-followed dialog.
     */
    class NearbyTopicsHandler(
        private val dialog: TopicPickerDialog,
        private val activity: FlipboardActivity,
        private val navFrom: String,
        private val counter: NearbyTopicsCounter,
    ) : Consumer<NearbyLocationResponse> {
        override fun accept(nearbyResult: NearbyLocationResponse) {
            handleNearbyResponse(nearbyResult)
        }

        fun handleNearbyResponse(response: NearbyLocationResponse) {
            val topicInfoList = response.results
            // With no topics at all, the waiting dialog is dismissed and a separate no-results
            // dialog is shown. No selector entry event is logged in this case.
            if (topicInfoList.isEmpty()) {
                dialog.dismiss()
                val emptyResult = TopicPickerDialog.Builder(
                    activity,
                    false,
                    R.string.follow_local_prompt_no_results_title,
                    R.string.follow_local_prompt_no_results_message,
                    R.string.follow_local_prompt_success_button,
                    null,
                    { _ -> onNoResultsOkClick() },
                    { _ -> onNoResultsDismissClick() },
                    null
                ).build()
                emptyResult.setCancelable(false)
                emptyResult.show()
            } else {
                UsageEvent.create(
                    UsageEvent.EventAction.enter, UsageEvent.EventCategory.general, navFrom
                ).set(
                    UsageEvent.CommonEventData.type, UsageEvent.EventDataType.local_category_selector
                ).submit(true)

                // Each section is cast to Section to collect its remoteId. These ids are compared
                // with topic remoteids to find topics the user already follows.
                val sections =
                    FlipboardManager.instance.getCurrentUser().sections
                val sectionNames: MutableList<String?> = mutableListOf()
                for (section: Any? in sections) {
                    sectionNames.add((section as Section).remoteId)
                }
                val containsFollowedTopic = topicInfoList.map { it.remoteid }.any {
                    sectionNames.contains(it)
                }

                // Default locations take precedence: they replace both title and message, even if
                // some topics are already followed. The other two branches only change the message
                // and use the first topic's title, which exists because the list is non-empty
                // here.
                if (response.defaultLocations) {
                    dialog.updateTitle(activity.getString(R.string.follow_local_prompt_fallback_title))
                    dialog.updateMessage(activity.getString(R.string.follow_local_prompt_fallback_message))
                } else if (containsFollowedTopic) {
                    dialog.updateMessage(
                        activity.getString(R.string.follow_local_prompt_already_following_message,
                        topicInfoList.first().title)
                    )
                } else {
                    dialog.updateMessage(
                        activity.getString(R.string.follow_local_prompt_message,
                        topicInfoList.first().title)
                    )
                }
                // Example: 5 results of which 2 are already followed leaves 3 topics for the
                // dialog and sets counter.count to 2.
                val unfollowedTopics = topicInfoList.filter {
                    !sectionNames.contains(it.remoteid)
                }

                counter.count = topicInfoList.size - unfollowedTopics.size

                dialog.setTopics(unfollowedTopics.toMutableList())
                // Confirmed selections go to followTopics, which follows them and then offers the
                // add-to-home or success dialog.
                dialog.setOnTopicsSelected {
                    followSelectedChoices(
                        activity, navFrom, it
                    )
                }

                // If every result is already followed, the dialog that just got an empty topic
                // list is dismissed and replaced with the all-followed dialog.
                if (unfollowedTopics.isEmpty()) {
                    dialog.dismiss()
                    val alreadyFollowedResult = TopicPickerDialog.Builder(
                        activity,
                        false,
                        R.string.follow_local_prompt_user_follows_all_title,
                        R.string.follow_local_prompt_user_follows_all_message,
                        R.string.follow_local_prompt_success_button,
                        null,
                        { _ -> onAllFollowedOkClick() },
                        { _ -> onAllFollowedDismissClick() },
                        null
                    ).build()
                    alreadyFollowedResult.setCancelable(false)
                    alreadyFollowedResult.show()
                }
            }
        }

        private fun onAllFollowedDismissClick() {

        }

        private fun onAllFollowedOkClick() {

        }

        private fun followSelectedChoices(
            flipboardActivity: FlipboardActivity, navFrom: String, choices: Set<TopicInfo>
        ): kotlin.Unit {
            followTopics(flipboardActivity, choices, navFrom)
            return kotlin.Unit
        }

        private fun onNoResultsDismissClick() {

        }

        private fun onNoResultsOkClick() {

        }
    }

    /**
     * Mutable holder, because LocalTopicSelectionTracker is handed to the dialog before
     * NearbyTopicsHandler knows the count. Sharing the instance lets the later value reach the
     * tracker.
     */
    class NearbyTopicsCounter {
        var count = 0
    }

    /**
     * Consumes any failure from the location and nearby-topics chain, dismisses the waiting dialog
     * if it is still shown, and either starts settings resolution or shows an error or retry
     * dialog.
     */
    class LocationErrorHandler(
        private val dialog: TopicPickerDialog, private val navFrom: String, private val activity: FlipboardActivity,
    ) : Consumer<Throwable> {
        override fun accept(throwable: Throwable) {
            handleLocationError(throwable)
        }

        fun handleLocationError(throwable: Throwable) {
            // A raw TimeoutException becomes LOCAL_TOPIC_TIMEOUT, a FeedErrorException passes
            // unchanged, and anything else is wrapped as LOCAL_TOPIC_ERROR. Only
            // LOCATION_RETRIEVAL_TIMEOUT later maps to the retry dialog.
            val exception = if (throwable is TimeoutException) {
                FeedErrorException(
                    FeedErrorException.ErrorType.LOCAL_TOPIC_TIMEOUT, throwable
                )
            } else if (throwable is FeedErrorException) {
                throwable
            } else {
                FeedErrorException(
                    FeedErrorException.ErrorType.LOCAL_TOPIC_ERROR, throwable
                )
            }

            if (dialog.isShowing) {
                dialog.dismiss()
            }

            // A ResolvableApiException arrives unwrapped from emitResolvableError and is wrapped
            // above as LOCAL_TOPIC_ERROR, so the check looks at the wrapped throwable. The
            // settings result comes back with REQUEST_CHECK_LOCATION_SETTINGS to
            // onLocationSettingsResult.
            if (exception.throwable is ResolvableApiException) {
                UsageEvent.create(
                    UsageEvent.EventAction.enter, UsageEvent.EventCategory.alert, navFrom
                ).set(
                    UsageEvent.CommonEventData.type,
                    UsageEvent.EventDataType.gps_prompt_location_services
                ).submit(true)
                (exception.throwable as ResolvableApiException).startResolutionForResult(
                    activity, REQUEST_CHECK_LOCATION_SETTINGS
                )
            } else {
                showLocationExceptionDialog(
                    activity, exception, navFrom
                )
            }
        }
    }

    /**
     * Logs the exit of the local topic selector only once loading has finished. number_items is
     * the list size and page_num is the shared count of already-followed topics.
     */
    class LocalTopicSelectionTracker(
        private val navFrom: String, private val counter: NearbyTopicsCounter
    ) : TopicPickerDialog.Listener {
        override fun onResult(
            topicList: List<TopicInfo>,
            userChoices: Set<TopicInfo>,
            positiveButtonClicked: Boolean,
            finishedLoading: Boolean,
        ) {
            if (finishedLoading) {
                val exitEvent = UsageEvent.create(
                    UsageEvent.EventAction.exit, UsageEvent.EventCategory.general, navFrom
                ).set(
                    UsageEvent.CommonEventData.type, UsageEvent.EventDataType.local_category_selector
                ).set(
                    UsageEvent.CommonEventData.number_items, topicList.size
                ).set(UsageEvent.CommonEventData.page_num, counter.count)

                if (positiveButtonClicked) {
                    exitEvent.set(UsageEvent.CommonEventData.tap_count, userChoices.size)
                    // Takes the first choice in the set's iteration order and logs its position in
                    // topicList. indexOf returns -1 if that topic is not in the list, and the
                    // value is only null when nothing was chosen.
                    val index = userChoices.map { topicList.indexOf(it) }.firstOrNull()
                    if (index != null) {
                        exitEvent.set(UsageEvent.CommonEventData.view_count, index)
                    }
                    exitEvent.set(UsageEvent.CommonEventData.success, 1)
                } else {
                    exitEvent.set(UsageEvent.CommonEventData.success, 0)
                }
                exitEvent.submit(true)
            }
        }
    }

    /**
     * Logs the exit of the retry dialog only after loading has finished, with success 1 when the
     * positive button was pressed.
     */
    class GpsRepromptTracker(private val navFrom: String) : TopicPickerDialog.Listener {
        override fun onResult(
            topicList: List<TopicInfo>,
            userChoices: Set<TopicInfo>,
            positiveButtonClicked: Boolean,
            finishedLoading: Boolean,
        ) {
            if (finishedLoading) {
                val exitEvent = UsageEvent.create(
                    UsageEvent.EventAction.exit, UsageEvent.EventCategory.alert, navFrom
                ).set(
                    UsageEvent.CommonEventData.type, UsageEvent.EventDataType.gps_reprompt
                ).set(
                    UsageEvent.CommonEventData.success, if (positiveButtonClicked) 1 else 0
                )
                exitEvent.submit(true)
            }
        }
    }

    /**
     * Logs the exit of the soft rationale prompt, pairing with the entry event logged in
     * showLocationPromptIfNeeded, with success 1 when the enable button was pressed.
     */
    class GpsPromptTracker(private val navFrom: String) : TopicPickerDialog.Listener {
        override fun onResult(
            topicList: List<TopicInfo>,
            userChoices: Set<TopicInfo>,
            positiveButtonClicked: Boolean,
            finishedLoading: Boolean
        ) {
            if (finishedLoading) {
                val exitEvent = UsageEvent.create(
                    UsageEvent.EventAction.exit, UsageEvent.EventCategory.alert, navFrom
                ).set(
                    UsageEvent.CommonEventData.type, UsageEvent.EventDataType.gps_prompt_soft
                ).set(UsageEvent.CommonEventData.success, if (positiveButtonClicked) 1 else 0)
                exitEvent.submit(true)
            }
        }

    }
}
