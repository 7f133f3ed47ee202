package flipboard.activities

import android.content.Context
import android.content.Intent
import android.os.Bundle
import androidx.fragment.app.Fragment
import app.altavo.login.AltavoLoginFragment
import flipboard.core.R
import flipboard.gui.MagazineInfoFragment
import flipboard.gui.actionbar.FLToolbar
import flipboard.service.FlipboardManager
import flipboard.util.Logger

/**
 * A plain screen that hosts one fragment, chosen by the page type in its intent ([createIntent]),
 * under a toolbar with the given title and a back arrow.
 *
 * Page types: [TYPE_LICENSES] (the open source licences), [TYPE_WEB_PAGE] (the "extra_url" page),
 * [TYPE_REQUEST_LOGS] (the recent network requests, from the internal tools), [TYPE_CONNECTED_ACCOUNTS]
 * (the user's accounts on the services), [TYPE_MAGAZINE_INFO] (the "extra_section_id" magazine's
 * details and contributors), [TYPE_INSTANCE_PICKER] (the "extra_service_id" fediverse service's
 * instance picker, which goes on to that instance's login).
 */
class GenericFragmentActivity : FlipboardActivity() {

    private var pageType = 0

    override fun getPageName(): String = "generic_$pageType"

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        pageType = intent.getIntExtra(EXTRA_PAGE_TYPE, 0)
        setContentView(R.layout.generic_fragment_activity)
        val toolbar = findViewById<FLToolbar>(R.id.toolbar)
        this.toolbar = toolbar
        toolbar.title = intent.getStringExtra(EXTRA_TITLE)
        if (savedInstanceState == null) {
            val fragment = createFragment(pageType)
            if (fragment == null) {
                log.e("no page for type $pageType")
                finish()
                return
            }
            supportFragmentManager.beginTransaction()
                .replace(R.id.generic_fragment_container, fragment)
                .commit()
        }
    }

    private fun createFragment(type: Int): Fragment? {
        val navFrom = intent.getStringExtra(EXTRA_NAV_FROM) ?: "unknown"
        return when (type) {
            TYPE_LICENSES -> LicensesFragment.newInstance()
            TYPE_REQUEST_LOGS -> RequestLogFragment.newInstance()
            TYPE_CONNECTED_ACCOUNTS -> ConnectedAccountsFragment.newInstance()
            TYPE_WEB_PAGE -> intent.getStringExtra("extra_url")?.let { WebPageFragment.newInstance(it, navFrom) }
            TYPE_MAGAZINE_INFO -> intent.getStringExtra(EXTRA_SECTION_ID)?.let {
                MagazineInfoFragment.newInstance(FlipboardManager.instance.currentUser.getSectionById(it))
            }
            TYPE_INSTANCE_PICKER -> intent.getStringExtra(EXTRA_SERVICE_ID)?.let { AltavoLoginFragment.newInstance(it) }
            else -> null
        }
    }

    companion object {
        const val TYPE_CONNECTED_ACCOUNTS = 2
        const val TYPE_REQUEST_LOGS = 3
        const val TYPE_MAGAZINE_INFO = 10
        const val TYPE_LICENSES = 15
        const val TYPE_WEB_PAGE = 27
        const val TYPE_INSTANCE_PICKER = 28

        const val EXTRA_TITLE = "extra_title"
        const val EXTRA_PAGE_TYPE = "page_type"
        const val EXTRA_NAV_FROM = "flipboard_nav_from"
        const val EXTRA_SUB_PAGE = "extra_sub_page"
        const val EXTRA_SECTION_ID = "extra_section_id"
        const val EXTRA_SERVICE_ID = "extra_service_id"

        private val log = Logger.create("generic-fragment")

        /**
         * An intent for the page of [pageType] titled [title]; callers add the page's own extras
         * (e.g. "extra_url", "extra_section_id"). [subPage] picks a part of the page, 0 for none.
         */
        @JvmStatic
        @JvmOverloads
        fun createIntent(context: Context, title: String?, pageType: Int, navFrom: String?, subPage: Int = 0): Intent =
            Intent(context, GenericFragmentActivity::class.java).apply {
                putExtra(EXTRA_TITLE, title)
                putExtra(EXTRA_PAGE_TYPE, pageType)
                putExtra(EXTRA_NAV_FROM, navFrom)
                if (subPage != 0) {
                    putExtra(EXTRA_SUB_PAGE, subPage)
                }
            }
    }
}
