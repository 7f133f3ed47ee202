package flipboard.preference

import android.content.Context
import android.content.Intent
import android.os.Bundle
import app.settings.AdsSettingsFragment
import flipboard.activities.FlipboardActivity
import flipboard.core.R

/**
 * The ads settings for the app's ad partners, opened from the About screen while the partner ads
 * experiment is on: the settings' host layout with the ads settings screen.
 */
class PartnerAdsPreferenceActivity : FlipboardActivity() {

    override fun getPageName(): String = "partner_ads_settings"

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.preference_activity)
        val toolbar = findViewById<androidx.appcompat.widget.Toolbar>(R.id.preference_activity_toolbar)
        this.toolbar = toolbar
        setSupportActionBar(toolbar)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        title = "Ads"
        if (savedInstanceState == null) {
            supportFragmentManager.beginTransaction()
                .replace(R.id.preference_activity_container, AdsSettingsFragment())
                .commit()
        }
    }

    override fun onSupportNavigateUp(): Boolean {
        onBackPressedDispatcher.onBackPressed()
        return true
    }

    companion object {
        @JvmStatic
        fun start(context: Context) {
            context.startActivity(Intent(context, PartnerAdsPreferenceActivity::class.java))
        }
    }
}
