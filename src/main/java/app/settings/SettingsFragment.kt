/*
 * Builds the app's settings screen in code rather than from XML. onCreatePreferences adds one
 * category after another in a fixed order, and that order is the order on screen. Rows that open
 * sub-screens carry keys only so that they can be found again later. Two SharedPreferences files
 * feed one change listener, which refreshes those rows' summaries while the fragment is alive. The
 * push-notification switch mirrors the system POST_NOTIFICATIONS permission instead of a stored
 * value, and the companion object holds the cooldown logic for asking for that permission outside
 * this screen.
 */
package app.settings

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.os.Build
import android.os.Bundle
import androidx.preference.CheckBoxPreference
import androidx.preference.Preference
import androidx.preference.PreferenceCategory
import androidx.preference.PreferenceFragmentCompat
import androidx.preference.PreferenceScreen
import androidx.preference.SwitchPreferenceCompat
import androidx.preference.TwoStatePreference
import ads.ActivityNavigator
import ads.HelpshiftManager
import ads.LocationHelper
import ads.ThemeManager
import ads.setTitleRes
import app.consent.ConsentManager
import flipboard.activities.AboutActivity
import flipboard.activities.AccountLoginActivity
import flipboard.activities.FlipboardActivity
import flipboard.activities.GenericFragmentActivity
import flipboard.activities.LaunchActivity
import flipboard.activities.ManageBlockedUsersActivity
import flipboard.activities.MuteActivity
import flipboard.core.R
import flipboard.preference.FLPreferenceCategory
import flipboard.preference.PreferenceWithContextualHelp
import flipboard.service.AppPreferences
import flipboard.service.AppSettings
import flipboard.service.EditionManager
import flipboard.service.FlipboardManager
import flipboard.toolbox.usage.UsageEvent
import androidx.activity.result.ActivityResultLauncher
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import permissions.PermissionHelper
import prefs.PreferenceStore
import rx.EmptyConsumer
import io.reactivex.rxjava3.functions.Consumer
import lifecycle.bind
import util.RxUtils

internal class SettingsFragment : PreferenceFragmentCompat() {
	/**
	 * Ignores the emitted value and only uses the emission as a signal to rebuild the summary. It
	 * holds the fragment so that it can resolve string resources.
	 */
	private class ContentGuideConsumer(
		private val help: PreferenceWithContextualHelp,
		private val fragment: SettingsFragment
	) : Consumer<Any> {
		override fun accept(it: Any) {
			help.setSummary(buildContentGuideSummary(fragment))
		}
	}

	/**
	 * Created as a property initializer, so it already exists when the fragment is constructed.
	 * The permission result sets the push switch directly to the granted state. The lookup is
	 * null-safe because the switch only exists on API 33 and later.
	 */
	private val permissionLauncher = PermissionHelper.registerPermissionLauncher(this) { granted ->
		((findPreference<Preference>(Keys.KEY_PUSH_NOTIFICATION_TOGGLE) as? TwoStatePreference)?.let {
			updatePushToggle(it, granted)
		})
	}

	override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {
		// This must be set before any row is created, because persistent rows such as the
		// full-screen checkbox read and write through the preference manager's file.
		preferenceManager.sharedPreferencesName = "flipboard_settings"
		val context = requireContext()
		val screen = preferenceManager.createPreferenceScreen(context)
		addAccountCategory(context, screen)
		addNotificationsCategory(context, screen)
		addDisplayCategory(context, screen)
		addContentCategory(context, screen)
		addAdvancedCategory(context, screen)
		addAboutCategory(context, screen)
		addFlipsterCategory(context, screen)
		// The screen is attached only after every category is filled, so it is shown complete.
		preferenceScreen = screen
	}

	override fun onCreate(savedInstanceState: Bundle?) {
		super.onCreate(savedInstanceState)
		// The listener is registered on both files because the keys it watches are spread across
		// them. onDestroy undoes both registrations.
		AppPreferences.defaultPrefs().registerOnSharedPreferenceChangeListener(prefChangeListener)
		AppPreferences.settingsPrefs().registerOnSharedPreferenceChangeListener(prefChangeListener)
	}

	/**
	 * Unregistering mirrors onCreate; a listener left registered would keep refreshing rows of a
	 * destroyed fragment.
	 */
	override fun onDestroy() {
		AppPreferences.defaultPrefs().unregisterOnSharedPreferenceChangeListener(
			prefChangeListener
		)
		AppPreferences.settingsPrefs().unregisterOnSharedPreferenceChangeListener(
			prefChangeListener
		)
		super.onDestroy()
	}

	override fun onResume() {
		super.onResume()

		// The user can change the permission in system settings while this screen is in the
		// background, for example after the switch opened those settings. The switch is therefore
		// re-synced on every resume.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			(findPreference<Preference>(Keys.KEY_PUSH_NOTIFICATION_TOGGLE) as? TwoStatePreference)?.let {
				val context = requireContext()
				updatePushToggle(
					it, PermissionHelper.isPermissionGranted(
						context, Manifest.permission.POST_NOTIFICATIONS
					)
				)
			}
		}
	}

	private fun addAdvancedCategory(context: Context, screen: PreferenceScreen) {
		val category = PreferenceCategory(context)
		category.setTitle(R.string.settings_advanced_title)
		category.setIconSpaceReserved(false)
		screen.addPreference(category)

		// Non-persistent: the key exists only so prefChangeListener can find this row and replace
		// its summary.
		val mobileData = Preference(context).apply {
			setKey(Keys.KEY_REDUCE_DATA_USAGE)
			setPersistent(false)
			setTitle(R.string.settings_mobile_data)
			setSummary(MobileDataSettingsFragment.getCurrentOptionNameResId())
			setFragment(MobileDataSettingsFragment::class.java.name)
			setIconSpaceReserved(false)
		}
		category.addPreference(mobileData)

		// Like the mobile-data row, it is non-persistent and found by key when the cache size or
		// location changes.
		val contentCache = PreferenceWithContextualHelp(context, "550").apply {
			setKey(Keys.KEY_CONTENT_CACHE)
			setPersistent(false)
			setTitle(R.string.settings_content_cache)
			setSummary(ContentCacheSettingsFragment.getSummary())
			setFragment(ContentCacheSettingsFragment::class.java.name)
			setIconSpaceReserved(false)
		}
		category.addPreference(contentCache)
	}

	private fun addContentCategory(context: Context, screen: PreferenceScreen) {
		val category = PreferenceCategory(context)
		category.setTitle(R.string.content_options)
		category.setIconSpaceReserved(false)
		screen.addPreference(category)

		val mutingPreference = Preference(context).apply {
			setTitle(R.string.settings_muted_authors_title)
			setSummary(buildMutedAuthorsSummary(this@SettingsFragment))
			// The summary is rebuilt when MuteActivity returns, whatever its result, so the count
			// reflects mutes changed there.
			setOnPreferenceClickListener {
				(activity as? FlipboardActivity)?.startForResult(
					Intent(context, MuteActivity::class.java), 1338
				) { _, _, _ -> setSummary(buildMutedAuthorsSummary(this@SettingsFragment)) }
				true
			}
			setIconSpaceReserved(false)
		}
		category.addPreference(mutingPreference)

		val blockedPersons = Preference(context).apply {
			setTitle(R.string.blocked_people)
			setIntent(Intent(context, ManageBlockedUsersActivity::class.java))
			setIconSpaceReserved(false)
		}
		category.addPreference(blockedPersons)

		// The cast inside the click listener depends on this check made at build time. Returning
		// false lets the preference framework continue its default click handling.
		if (activity is FlipboardActivity && LocationHelper.canShowLocalTopics()) {
			val localPreference = Preference(context).apply {
				setTitle(R.string.settings_add_local_content_title)
				setOnPreferenceClickListener {
					(activity as FlipboardActivity).let {
						LocationHelper.showLocalTopicPrompt(it, "settings")
					}
					false
				}
				setIconSpaceReserved(false)
			}
			category.addPreference(localPreference)
		}

		// No key is set here. The summary is set only by ContentGuideConsumer, so it stays empty
		// until the first emission.
		val contentGuide = PreferenceWithContextualHelp(context, "394")
		contentGuide.apply {
			setTitle(R.string.settings_content_guide_title)
			setFragment(EditionSettingsFragment::class.java.name)
			// The editions come from the server's content guide; their arrival updates the summary.
			EditionManager.loadEditions()
			// ContentGuideConsumer rebuilds the content-guide summary each time the observable
			// emits, until this screen is destroyed.
			RxUtils.observeOnMain(EditionManager.contentGuideObservable().bind(this@SettingsFragment))
				.E(ContentGuideConsumer(this, this@SettingsFragment))
				.b(EmptyConsumer())
			setIconSpaceReserved(false)
		}
		category.addPreference(contentGuide)
	}

	private fun addAboutCategory(context: Context, screen: PreferenceScreen) {
		val category = PreferenceCategory(context)
		category.setTitle(R.string.settings_about_title)
		category.setIconSpaceReserved(false)
		screen.addPreference(category)

		val helpPreference = Preference(context).apply {
			setTitle(R.string.settings_help_and_contact_us_title)
			setOnPreferenceClickListener {
				// This does nothing if the fragment is detached when clicked.
				activity?.let { HelpshiftManager.showFaqs(it) }
				true
			}
			setIconSpaceReserved(false)
		}
		category.addPreference(helpPreference)

		val about = Preference(context).apply {
			setTitle(R.string.about_vc_title)
			val fm = FlipboardManager.instance
			// The summary is the app title followed by the installed version and then, after a
			// comma, the build number.
			setSummary("${getString(R.string.flipboard_app_title)} ${fm.getInstalledVersion()}, ${fm.getBuildNumber()}")
			setIntent(Intent(context, AboutActivity::class.java))
			setIconSpaceReserved(false)
		}
		category.addPreference(about)

		val privacyPolicy = Preference(context).apply {
			setTitle(R.string.about_screen_privacy_policy)
			setOnPreferenceClickListener {
				// The privacy policy URL is read at click time, not when the row is built.
				ActivityNavigator.openGenericFragmentWithUrl(
					context,
					getString(R.string.about_screen_privacy_policy),
					AppSettings.getInstance().privacyPolicyURLString,
					"settings"
				)
				true
			}
			setIconSpaceReserved(false)
		}
		category.addPreference(privacyPolicy)
	}

	/**
	 * Shared by the sign-up and log-in rows. isLoginOnly is the only argument that differs between
	 * them.
	 */
	private fun startLogin(isLoginOnly: Boolean) {
		(activity as? FlipboardActivity)?.let {
			AccountLoginActivity.startForResult(
				it,
				"settings",
				null,
				isLoginOnly,
				false,
				false,
				false,
				requestCode = 1337
			) { result ->
				context?.let {
					// After a successful sign-up or login, the launch activity is started in a
					// fresh task and the existing stack is cleared, so every screen is rebuilt for
					// the new account.
					if (result.isSignUpOrLoginCompleted) {
						val launchIntent = LaunchActivity.createIntent(it, "settings")
						launchIntent.flags = (Intent.FLAG_ACTIVITY_CLEAR_TASK or
								Intent.FLAG_ACTIVITY_NEW_TASK)
						startActivity(launchIntent)
					}
				}
			}
		}
	}

	private fun addAccountCategory(context: Context, screen: PreferenceScreen) {
		val category = PreferenceCategory(context)
		category.setTitle(R.string.settings_account_options)
		category.setIconSpaceReserved(false)
		screen.addPreference(category)

		// If canShowLoginOptions is true but the app is the Boxer variant, no rows are added and
		// the category keeps only its title.
		if (FlipboardManager.instance.getCurrentUser()
				.canShowLoginOptions()
		) {
			if (!FlipboardManager.instance.isBoxerApp) {
				val signupPreference = Preference(context).apply {
					setTitle(R.string.fl_account_create_button_title)
					setSummary(R.string.fl_account_signup_subheader)
					setOnPreferenceClickListener {
						startLogin(isLoginOnly = false)
						true
					}
					setIconSpaceReserved(false)
				}
				category.addPreference(signupPreference)

				val loginPreference = Preference(context).apply {
					setTitle(R.string.login_button)
					setSummary(R.string.fl_account_login_subheader)
					setOnPreferenceClickListener {
						startLogin(isLoginOnly = true)
						true
					}
					setIconSpaceReserved(false)
				}
				category.addPreference(loginPreference)

				val eraseContent = Preference(context).apply {
					setTitle(R.string.erase_content_and_settings_row_title)
					setOnPreferenceClickListener {
						// An enter event is logged when the dialog opens. The matching exit event
						// is logged in the dismiss listener below.
						UsageEvent.create(
							UsageEvent.EventAction.enter,
							UsageEvent.EventCategory.alert
						).let {
							it[UsageEvent.CommonEventData.type] =
								UsageEvent.EventDataType.reset_data_and_settings
							it.submit(true)
						}
						// Captured by both dialog callbacks. The positive button runs before the
						// dialog is dismissed, so the dismiss listener sees the final value.
						var positiveButtonTapped = false
						val builder = MaterialAlertDialogBuilder(context)
						builder.setTitleRes(R.string.erase_content_and_settings_prompt_title)
						   .setMessage(R.string.erase_content_and_settings_prompt_message)
						   .setPositiveButton(R.string.erase_content_and_settings_prompt_accept) { _, _ ->
							positiveButtonTapped = true
							FlipboardManager.instance.logoutAndRestart(activity)
						}
						   .setNegativeButton(R.string.cancel_button, null)
						   .setOnDismissListener {
							UsageEvent.create(
								UsageEvent.EventAction.exit,
								UsageEvent.EventCategory.alert
							).let {
								it[UsageEvent.CommonEventData.type] =
									UsageEvent.EventDataType.reset_data_and_settings
								// A value of 1 means the user confirmed the erase. Cancel, back
								// and tapping outside all report 0.
								it[UsageEvent.CommonEventData.success] = if (positiveButtonTapped) {
									1
								} else {
									0
								}
								it.submit(true)
							}
						}
						   .show()
						true
					}
					setIconSpaceReserved(false)
				}
				category.addPreference(eraseContent)
			}
		} else {
			val loginOnlyPreference = Preference(context).apply {
				setTitle(R.string.flipboard_account_title)
				setFragment(AccountSettingsFragment::class.java.name)
				setIconSpaceReserved(false)
			}
			category.addPreference(loginOnlyPreference)

			val connectedAccounts = Preference(context).apply {
				setTitle(R.string.connected_accounts)
				setIntent(GenericFragmentActivity.createIntent(
					context,
					getString(R.string.connected_accounts),
					2,
					"settings",
					1
				))
				setIconSpaceReserved(false)
			}
			category.addPreference(connectedAccounts)
		}
	}

	private fun addDisplayCategory(context: Context, screen: PreferenceScreen) {
		val category = PreferenceCategory(context)
		category.setTitle(R.string.settings_display_options)
		category.setIconSpaceReserved(false)
		screen.addPreference(category)

		val fm = FlipboardManager.instance
		// The display-mode row appears only on phones of the non-Boxer app. In all other cases
		// findPreference returns null for its key, which is why the change listener uses a safe
		// call.
		if (!fm.isBoxerApp && !fm.isTablet) {
			val displayMode = Preference(context).apply {
				setKey(Keys.KEY_DISPLAY_MODE)
				setPersistent(false)
				setTitle(R.string.feed_display_setting_mode)
				setSummary(DisplayModeSettingsFragment.getSummaryResId())
				setFragment(DisplayModeSettingsFragment::class.java.name)
				setIconSpaceReserved(false)
			}
			category.addPreference(displayMode)
		}

		val itemDisplayMode = PreferenceWithContextualHelp(context, "1583").apply {
			setKey(Keys.KEY_ITEM_DISPLAY_MODE)
			setPersistent(false)
			setTitle(R.string.item_display_mode_setting)
			setSummary(ItemDisplayModeFragment.getCurrentDisplayNameResId())
			setFragment(ItemDisplayModeFragment::class.java.name)
			setIconSpaceReserved(false)
		}
		category.addPreference(itemDisplayMode)

		val colorMode = Preference(context).apply {
			setKey(Keys.KEY_DISPLAY_THEME)
			setPersistent(false)
			setTitle(R.string.theme_options_title)
			setSummary(ThemeManager.getThemeMode().displayNameResId)
			setFragment(ColorModeSettingsFragment::class.java.name)
			setIconSpaceReserved(false)
		}
		category.addPreference(colorMode)

		// This row keeps the default persistence under the key "fullscreen", so the checkbox state
		// is stored. The framework toggles it before this listener runs.
		val fullScreen = CheckBoxPreference(context).apply {
			setKey(Keys.KEY_FULL_SCREEN)
			setTitle(R.string.settings_full_screen)
			setDefaultValue(false)
			setOnPreferenceClickListener {
				(activity as? FlipboardActivity)?.applyFullScreenSetting()
				true
			}
			setIconSpaceReserved(false)
		}
		category.addPreference(fullScreen)
	}

	private fun addNotificationsCategory(context: Context, screen: PreferenceScreen) {
		// The title is hidden, so these rows appear at the top without a header.
		val category = FLPreferenceCategory(context).apply {
			setHideTitle(true)
			setIconSpaceReserved(false)
		}
		screen.addPreference(category)
		// The manage-notifications row is added only when both the grouped settings and the user's
		// notification settings are present.
		if (AppSettings.getInstance()
				.pushNotificationSettingsGrouped != null && FlipboardManager.instance
				.getCurrentUser().getNotificationSettings() != null
		) {
			val notifications = PreferenceWithContextualHelp(context, "537").apply {
				setTitle(R.string.settings_manage_notifications_title)
				setFragment(NotificationSettingsFragment::class.java.name)
				setIconSpaceReserved(false)
			}
			category.addPreference(notifications)
		}

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			// Non-persistent: the switch reflects the system permission, not a stored value.
			val pushNotifications = SwitchPreferenceCompat(context).apply {
				setKey(Keys.KEY_PUSH_NOTIFICATION_TOGGLE)
				setPersistent(false)
				setTitle(R.string.settings_notifications_title)
				updatePushToggle(
					this, PermissionHelper.isPermissionGranted(
						context, Manifest.permission.POST_NOTIFICATIONS
					)
				)
				// The switch has already flipped when this runs, so isChecked is the state the
				// user asked for.
				setOnPreferenceClickListener {
					val preference = this
					if (preference.isChecked) {
						val started = PermissionHelper.requestPermissionIfNeeded(
							requireActivity(), Manifest.permission.POST_NOTIFICATIONS,
							permissionLauncher
						)
						// If the helper did not start a request, the switch is flipped back. The
						// dialog then offers to close the app.
						if (!started) {
							preference.setChecked(!preference.isChecked)
							MaterialAlertDialogBuilder(context)
								.setTitleRes(R.string.push_notifications_permission_reenable_error_title)
								.setMessage(R.string.push_notifications_permission_reenable_error_message)
								.setPositiveButton(R.string.close_app_button) { _, _ ->
									AppRestarter.restartApp(context)
								}
								.setNegativeButton(R.string.restart_dialog_button_later, null)
								.show()
						}
					} else {
						// Turning the switch off can only be completed in system settings, so the
						// switch is forced off here. onResume re-reads the real permission
						// afterwards.
						PermissionHelper.openPermissionSettings(
							context, Manifest.permission.POST_NOTIFICATIONS
						)
						updatePushToggle(preference, isChecked = false)
					}
					true
				}
				setIconSpaceReserved(false)
			}
			category.addPreference(pushNotifications)
		}

		val widgetSettings = Preference(context).apply {
			setTitle(R.string.widget_settings)
			setFragment(WidgetSettingsFragment::class.java.name)
			setIconSpaceReserved(false)
		}
		category.addPreference(widgetSettings)

		// If both checks apply, the US title wins. Either way, the click opens the same consent
		// privacy manager.
		if (ConsentManager.isUsNatApplies() || ConsentManager.isGdprApplies()) {
			val privacySettings = Preference(context).apply {
				setTitle(
					if (ConsentManager.isUsNatApplies()) {
						R.string.do_not_sell_my_info
					} else {
						R.string.privacy_settings_title
					}
				)
				setOnPreferenceClickListener {
					(activity as? FlipboardActivity)?.let {
						ConsentManager.tryShowConsentPrivacyManager(it)
					}
					true
				}
				setIconSpaceReserved(false)
			}
			category.addPreference(privacySettings)
		}
	}

	private fun addFlipsterCategory(context: Context, screen: PreferenceScreen) {
		// Everything below is added only for internal builds. Other builds get no category here at
		// all.
		if (!FlipboardManager.instance.isFlipboardInternal) {
			return
		}

		val category = PreferenceCategory(context)
		category.setTitle(R.string.settings_header_flipster)
		category.setIconSpaceReserved(false)
		screen.addPreference(category)

		if (FlipboardManager.instance.isFlipboardInternal) {
			val tools = Preference(context).apply {
				setTitle("Tools")
				setFragment(InternalToolsFragment::class.java.name)
				setIconSpaceReserved(false)
			}
			category.addPreference(tools)

			val edu = Preference(context).apply {
				setTitle("Edu & Hints")
				setFragment(ResetEduStateFragment::class.java.name)
				setIconSpaceReserved(false)
			}
			category.addPreference(edu)
		}

		val ads = Preference(context).apply {
			setTitle("Ads")
			setFragment(AdsSettingsFragment::class.java.name)
			setIconSpaceReserved(false)
		}
		category.addPreference(ads)

		if (FlipboardManager.instance.isFlipboardInternal) {
			val labs = Preference(context).apply {
				setTitle("Labs")
				setFragment(ExperimentalSettingsFragment::class.java.name)
				setIconSpaceReserved(false)
			}
			category.addPreference(labs)

			val experiments = Preference(context).apply {
				setTitle("Experiments")
				setFragment(SearchTopicsOverrideFragment::class.java.name)
				setIconSpaceReserved(false)
			}
			category.addPreference(experiments)

			val debugLogs = Preference(context).apply {
				setTitle("Debug Logs")
				setFragment(SessionConfig::class.java.name)
				setIconSpaceReserved(false)
			}
			category.addPreference(debugLogs)
		}
	}

	// Refreshes the summaries shown here when the underlying settings change.
	private val prefChangeListener = SharedPreferences.OnSharedPreferenceChangeListener { _, key ->
		when (key) {
			"mobile_data" -> {
				findPreference<Preference>(Keys.KEY_REDUCE_DATA_USAGE)?.setSummary(MobileDataSettingsFragment.getCurrentOptionNameResId())
			}
			"pref_key_ngl_toggle" -> {
				findPreference<Preference>(Keys.KEY_DISPLAY_MODE)?.setSummary(DisplayModeSettingsFragment.getSummaryResId())
			}
			"cache_size", "cache_location" -> {
				findPreference<Preference>(Keys.KEY_CONTENT_CACHE)?.setSummary(ContentCacheSettingsFragment.getSummary())
			}
			"pref_key_item_display_mode_toggle" -> {
				findPreference<Preference>(Keys.KEY_ITEM_DISPLAY_MODE)?.setSummary(ItemDisplayModeFragment.getCurrentDisplayNameResId())
			}
			"pref_key_day_night_mode" -> {
				findPreference<Preference>(Keys.KEY_DISPLAY_THEME)?.setSummary(ThemeManager.getThemeMode().displayNameResId)
			}
		}
	}

	/**
	 * Most of these keys are used only to look rows up. KEY_FULL_SCREEN also names a stored value.
	 */
	private object Keys {
		const val KEY_REDUCE_DATA_USAGE = "pref_key_reduce_data_usage"
		const val KEY_DISPLAY_MODE = "pref_key_display_mode"
		const val KEY_CONTENT_CACHE = "pref_key_content_cache"
		const val KEY_DISPLAY_THEME = "pref_key_display_theme"
		const val KEY_ITEM_DISPLAY_MODE = "pref_key_item_display_mode"
		const val KEY_FULL_SCREEN = "fullscreen"
		const val KEY_PUSH_NOTIFICATION_TOGGLE = "pref_key_push_notifications_toggle"
	}

	companion object {
		/**
		 * Stored in the default preferences file with 0 as its default. On the first call, the
		 * cooldown check therefore compares the current time against the cooldown length alone.
		 */
		private val pushPermissionLastSeen = PreferenceStore.longPreference(
			AppPreferences.defaultPrefs(),
			"pref_key_push_notifications_permission_dialog_last_seen",
			0L
		)
		private var pushNotificationsPermissionDialogLastSeenMillis by pushPermissionLastSeen

		/**
		 * Example: a count of 0 gives the "none" string, 1 gives the singular format, and 5 gives
		 * the plural format filled with 5. Any other count, including negative ones, uses the
		 * plural form.
		 */
		private fun buildMutedAuthorsSummary(fragment: SettingsFragment): String {
			val muteCount = FlipboardManager.instance.getCurrentUser().getUserState().state.muteCount
			return when (muteCount) {
				0 -> fragment.getString(R.string.settings_muted_authors_none)
				1 -> fragment.getString(R.string.settings_muted_authors_singular_format, 1)
				else -> fragment.getString(R.string.settings_muted_authors_plural_format, muteCount)
			}
		}

		/**
		 * Falls back to the "none" string when there is no current edition or its display name is
		 * null.
		 */
		private fun buildContentGuideSummary(fragment: SettingsFragment): String {
			return EditionManager.getCurrentEdition()?.displayName
				?: fragment.getString(R.string.settings_content_guide_none)
		}

		/**
		 * Asks for the push notification permission when it is missing, at most once per
		 * configured cooldown. Returns whether the request was made.
		 */
		fun Activity.maybeRequestPushPermission(
			requestPermissionLauncher: ActivityResultLauncher<String>
		): Boolean {
			var hadToRequestPush = false
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
				if (!PermissionHelper.isPermissionGranted(
						this, Manifest.permission.POST_NOTIFICATIONS
					)
				) {
					// Example: with a stored 0 and a cooldown of 86,400,000 ms, a time of
					// 1,000,000,000 passes, and that time is stored. A later call at 1,003,600,000
					// fails, because it is below 1,086,400,000.
					val currentTimestamp = System.currentTimeMillis()
					val cooldownElapsed =
						currentTimestamp >= pushNotificationsPermissionDialogLastSeenMillis + AppSettings.getInstance().pushNotificationPermissionDialogCooldownMillis
					if (cooldownElapsed) {
						// The timestamp is stored before the request is made. It is stored even if
						// the helper then shows nothing, so true only means the cooldown allowed
						// an attempt.
						pushNotificationsPermissionDialogLastSeenMillis = currentTimestamp
						PermissionHelper.requestPermissionIfNeeded(
							this, Manifest.permission.POST_NOTIFICATIONS,
							requestPermissionLauncher
						)
						hadToRequestPush = true
					}
				}
			}
			return hadToRequestPush
		}
	}

	/**
	 * Reads the state back after setting it, then clears the summary when the switch is on and
	 * shows the prompt message when it is off.
	 */
	private fun updatePushToggle(preference: TwoStatePreference, isChecked: Boolean) {
		preference.setChecked(isChecked)
		if (preference.isChecked) {
			preference.setSummary(null)
		} else {
			preference.setSummary(R.string.prompt_message_v2)
		}
	}
}
