package flipboard.preference

import android.content.Context
import android.content.Intent
import android.os.Bundle
import androidx.appcompat.widget.Toolbar
import androidx.preference.Preference
import androidx.preference.PreferenceFragmentCompat
import flipboard.activities.FlipboardActivity
import flipboard.core.R

/**
 * The settings screens' host: it opens on a [Page] (the settings root, or the account page) and
 * shows each sub-screen a row names (its fragment) above it, with the row's title, Back returning
 * to the screen before. The fragments are named by class, as the rows name them.
 */
class FLPreferenceActivity : FlipboardActivity(), PreferenceFragmentCompat.OnPreferenceStartFragmentCallback {

    /** The screens the settings can be opened on. */
    enum class Page(val fragmentClassName: String, val titleResId: Int) {
        Settings("app.settings.SettingsFragment", R.string.settings_title),
        Account("app.settings.AccountSettingsFragment", R.string.flipboard_account_title),
    }


    override fun getPageName(): String = "settings"

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.preference_activity)
        toolbar = findViewById(R.id.preference_activity_toolbar)
        setSupportActionBar(toolbar)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)

        val page = Page.entries.firstOrNull { it.name == intent.getStringExtra(EXTRA_PAGE) } ?: Page.Settings
        val pageTitle = getString(page.titleResId)
        if (savedInstanceState == null) {
            val fragment = supportFragmentManager.fragmentFactory.instantiate(classLoader, page.fragmentClassName)
            supportFragmentManager.beginTransaction()
                .replace(R.id.preference_activity_container, fragment)
                .commit()
        }
        // The title follows the screen in front: the sub-screen's row title, else the page's.
        supportFragmentManager.addOnBackStackChangedListener { title = currentTitle(pageTitle) }
        title = currentTitle(pageTitle)
    }

    private fun currentTitle(pageTitle: String): CharSequence {
        val count = supportFragmentManager.backStackEntryCount
        return if (count == 0) pageTitle else supportFragmentManager.getBackStackEntryAt(count - 1).name ?: pageTitle
    }

    override fun onPreferenceStartFragment(caller: PreferenceFragmentCompat, pref: Preference): Boolean {
        val className = pref.fragment ?: return false
        val fragment = supportFragmentManager.fragmentFactory.instantiate(classLoader, className)
        fragment.arguments = pref.extras
        supportFragmentManager.beginTransaction()
            .replace(R.id.preference_activity_container, fragment)
            .addToBackStack(pref.title?.toString())
            .commit()
        return true
    }

    override fun onSupportNavigateUp(): Boolean {
        onBackPressedDispatcher.onBackPressed()
        return true
    }

    companion object {
        private const val EXTRA_PAGE = "extra_preference_page"

        /** Opens the settings on their root screen. */
        @JvmStatic
        fun openSettings(context: Context) {
            openSettingsPage(context, Page.Settings)
        }

        @JvmStatic
        fun openSettingsPage(context: Context, page: Page) {
            context.startActivity(Intent(context, FLPreferenceActivity::class.java).putExtra(EXTRA_PAGE, page.name))
        }
    }
}
