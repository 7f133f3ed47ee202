package flipboard.activities

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.widget.FrameLayout
import android.widget.TextView
import flipboard.core.R

/**
 * A screen that shows one account [Page] under its title: 0 the password change
 * ([UpdatePasswordHandler]), 1 the email change ([ChangeEmailController]). The page finishes the
 * screen once its change is saved; Back leaves it unsaved.
 */
class GenericActivity : FlipboardActivity() {

    /** One page: its title, its id in usage, and its view. */
    interface Page {
        val title: String
        val pageId: String
        val rootView: android.view.View
    }

    lateinit var page: Page
        private set

    override fun getPageName(): String = page.pageId

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.generic_activity)
        page = when (intent.getIntExtra(EXTRA_PAGE, PAGE_UPDATE_PASSWORD)) {
            PAGE_CHANGE_EMAIL -> ChangeEmailController(this)
            else -> UpdatePasswordHandler(this)
        }
        findViewById<TextView>(R.id.generic_activity_title).text = page.title
        findViewById<FrameLayout>(R.id.generic_activity_content).addView(page.rootView)
    }

    companion object {
        const val EXTRA_PAGE = "extra_generic_page"
        const val PAGE_UPDATE_PASSWORD = 0
        const val PAGE_CHANGE_EMAIL = 1

        /** Opens the screen on [page] (PAGE_UPDATE_PASSWORD or PAGE_CHANGE_EMAIL). */
        @JvmStatic
        fun launch(context: Context, page: Int) {
            context.startActivity(
                Intent(context, GenericActivity::class.java)
                    .putExtra(EXTRA_PAGE, page)
                    .putExtra(EXTRA_LAUNCHED_BY_FLIPBOARD_ACTIVITY, true)
            )
        }
    }
}
