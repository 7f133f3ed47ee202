package flipboard.activities

import android.os.Bundle
import android.view.MotionEvent
import android.view.View
import android.widget.TextView
import flipboard.abtest.Experiments
import flipboard.core.R
import flipboard.preference.PartnerAdsPreferenceActivity
import flipboard.service.AppManager
import flipboard.service.AppSettings
import ads.ActivityNavigator
import ads.ItemListUtils
import push.PushTokenHelper
import utils.StringFormat
import util.displayValue

class AboutActivity : FlipboardActivity() {
    private var tapCount: Int = 0
    private var touchDownX: Float = 0.toFloat()
    private var touchDownY: Float = 0.toFloat()

    override fun getPageName(): String {
        return "about"
    }

    override fun onCreate(savedState: Bundle?) {
        super.onCreate(savedState)

        // If the activity is already finishing when super.onCreate returns, nothing is inflated or
        // bound.
        if (isFinishing) {
            return
        }

        setContentView(R.layout.about_screen)

        val version = findViewById<TextView>(R.id.about_flipboard_version)
        val copyright = findViewById<TextView>(R.id.about_flipboard_copyright)
        val buildDate = findViewById<TextView>(R.id.about_build_date)
        val udid = findViewById<TextView>(R.id.about_udid)
        val fcmToken = findViewById<TextView>(R.id.about_fcm_token)
        val userId = findViewById<TextView>(R.id.about_userid)
        val otState = findViewById<TextView>(R.id.about_onboarding_tracker_state)
        val fbLogo = findViewById<View>(R.id.about_flipboard_logo)
        // The long-click listener is attached only while the experiment is enabled; returning true
        // consumes the long press, so no click follows it.
        if (Experiments.isPartnerAdsSettingsEnabled()) {
            fbLogo.setOnLongClickListener { view ->
                PartnerAdsPreferenceActivity.start(view.context)
                true
            }
        }
        version.text = StringFormat.format("%s %s", getString(R.string.flipboard_app_title), AppManager.getInstance().getInstalledVersion())
        copyright.text = StringFormat.format("%s", getString(R.string.about_screen_copyright))
        // The build number is followed by the literal ", store", so build 1234 shows "1234,
        // store".
        buildDate.text = AppManager.getInstance().getBuildNumber().toString() + ", store"

        udid.text = appManager.getUdid()?.displayValue()

        PushTokenHelper.fetchToken { token -> fcmToken.hideTokenView(this, token) }

        val userID = appManager.currentUser.uid
        userId.visibility = View.GONE

        otState.visibility = View.GONE

        findViewById<View>(R.id.about_terms_of_use).setOnClickListener { openTermsOfUse() }

        findViewById<View>(R.id.about_privacy_policy).setOnClickListener { openPrivacyPolicy() }

        findViewById<View>(R.id.about_licenses).setOnClickListener { onLicensesClick() }
    }

    private fun TextView.hideTokenView(activity: AboutActivity, token: String) {
        this.visibility = View.GONE
    }

    private fun openTermsOfUse() {
        ActivityNavigator.openGenericFragmentWithUrl(this, getString(R.string.about_screen_terms_of_use), AppSettings.current().termsOfUseURLString, "about")
    }

    private fun openPrivacyPolicy() {
        ActivityNavigator.openGenericFragmentWithUrl(this, getString(R.string.about_screen_privacy_policy), AppSettings.current().privacyPolicyURLString, "about")
    }

    private fun onLicensesClick() {
        ActivityNavigator.openLicenses(this, "about")
    }

    // Counts touches to detect hidden multi-finger swipe gestures.
    override fun dispatchTouchEvent(me: MotionEvent): Boolean {
        when ((me.action and MotionEvent.ACTION_MASK)) {
            MotionEvent.ACTION_DOWN -> {
                this.tapCount++
                this.touchDownX = me.x
                this.touchDownY = me.y
            }
            MotionEvent.ACTION_UP -> {
                // A first touch that moves at most 49 px sideways and ends more than 400 px below
                // its start (down at 100,100, up at 120,600) is passed through without resetting
                // tapCount, so the next touch counts as 2.
                if (this.tapCount == 1 && Math.abs(me.x - this.touchDownX) < 50 && me.y > this.touchDownY + 400) {
                    return super.dispatchTouchEvent(me)
                } else if (this.tapCount == 2 && Math.abs(me.y - this.touchDownY) < 50 && me.x > this.touchDownX + 100) {
                    return true
                } else if (this.tapCount == 3 && Math.abs(me.y - this.touchDownY) < 50 && me.x > this.touchDownX + 100) {
                    // A third such rightward swipe opens the URL, and the block below then resets
                    // the count.
                    ItemListUtils.openUrl(this, "https://shortlink.example/about-android", null)
                }
                // Every other up event resets tapCount; when the count was above 1, the event is
                // also consumed instead of reaching the views.
                if (this.tapCount > 1) {
                    this.tapCount = 0
                    return true
                }
                this.tapCount = 0
            }
        }
        // While a sequence is in progress (tapCount above 1), every event is swallowed, including
        // the down that raised the count and the moves after it.
        return this.tapCount > 1 || super.dispatchTouchEvent(me)
    }

}
