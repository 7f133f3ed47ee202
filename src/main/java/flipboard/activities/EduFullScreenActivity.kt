/*
 * Shows an educational full-screen user comm built from pages passed in Intent extras.
 * Launcher.start packs the comm id, pages, fallback drawable ids, action title and close-button
 * flag into extras, and the read helpers pull them back out of the intent each time they are
 * needed instead of caching them. One page fills a single sheet layout directly. Several pages go
 * into a ViewPager2 whose adapter inflates that same sheet layout per page, with a TabLayout
 * attached. With no pages the activity finishes. Once ready, the comm is dismissed through
 * UserCommsManager; the primary action accepts it, and the close button dismisses it and finishes.
 */
package flipboard.activities

import ads.UserCommsManager
import ads.getActivity
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.TextView
import androidx.core.text.HtmlCompat
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager2.widget.ViewPager2
import com.google.android.material.tabs.TabLayout
import com.google.android.material.tabs.TabLayoutMediator
import ui.ViewUtils
import flipboard.core.R
import flipboard.gui.IconButton
import flipboard.model.UserCommsPage
import flipboard.util.ImageManager
import java.io.Serializable

class EduFullScreenActivity : FlipboardActivity() {

    /**
     * Derives the name from the comm id extra, and this name is also passed as nextLevel when the
     * single-page action accepts the comm.
     */
    override fun getPageName(): String {
        val intent = intent
        val userCommId = readUserCommId(intent)
        return "edu_full_screen_$userCommId"
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        val intent = intent
        // A null intent or a missing pages extra both give an empty list, which reaches the finish
        // branch; for example, three pages pick the multi-page pager.
        val pages = if (intent == null) emptyList() else readPages(intent)
        when {
            pages.size == 1 -> setupSinglePageSheet(intent)
            pages.size > 1 -> setupMultiPageView(intent)
            else -> finish()
        }

        // The dismissal is handed to runWhenReady instead of being done inside onCreate.
        runWhenReady { markEduSeenOnIdle() }
    }

    /**
     * Dismisses the comm whether or not the user taps anything, so opening the screen counts it as
     * handled.
     */
    private fun markEduSeenOnIdle(): Boolean {
        UserCommsManager.dismissUserComm(readUserCommId(intent))
        return false
    }

    private fun setupSinglePageSheet(intent: Intent) {
        setContentView(R.layout.edu_full_screen_sheet)

        // Pages are read again from the intent; firstOrNull lets page be null, which leaves the
        // title and description text null.
        val page = readPages(intent).firstOrNull()

        val titleTextView = findViewById<TextView>(R.id.edu_full_screen_sheet_title)
        // Title and text are parsed as HTML in legacy mode, so markup in the page strings renders
        // as styled text.
        titleTextView.text = page?.title?.let { HtmlCompat.fromHtml(it, HtmlCompat.FROM_HTML_MODE_LEGACY) }

        val descriptionTextView = findViewById<TextView>(R.id.edu_full_screen_sheet_description)
        descriptionTextView.text = page?.text?.let { HtmlCompat.fromHtml(it, HtmlCompat.FROM_HTML_MODE_LEGACY) }

        val primaryActionDisplay = readActionButtonTitle(intent)

        val primaryActionButton = findViewById<IconButton>(R.id.edu_full_screen_sheet_action_primary)
        primaryActionButton.setText(primaryActionDisplay)
        // Accepting does not finish the activity here; only the close button does.
        primaryActionButton.setOnClickListener {
            UserCommsManager.acceptUserComm(
                userCommId = readUserCommId(intent),
                activityContext = this@EduFullScreenActivity,
                nextLevel = getPageName()
            )
        }

        // In dark mode only darkImage is used, with no fallback to the light image, so a page
        // without a dark image shows the default drawable.
        val imageUrl =
            if (ViewUtils.isDarkMode(this)) page?.darkImage?.mediumURL else page?.image?.mediumURL
        val imageView = findViewById<ImageView>(R.id.edu_full_screen_sheet_image)
        // A blank URL counts as missing here, whereas the pager's bind checks only for null or
        // empty.
        if (imageUrl.isNullOrBlank()) {
            // Takes the first fallback id, so the passed list must not be empty; when the extra is
            // absent the reader supplies a one-item list.
            imageView.setImageResource(readDefaultDrawableIds(intent).first())
        } else {
            val imageRequest = ImageManager.newRequestBuilder(this)
                .withImageUrl(imageUrl)
            imageRequest.intoImageView(imageView)
        }

        val closeButton = findViewById<ImageButton>(R.id.edu_full_screen_close_button)
        // The listener is attached only when the flag is set; otherwise the button is removed from
        // layout with GONE.
        if (readShowCloseButton(intent)) {
            closeButton.setOnClickListener {
                UserCommsManager.dismissUserComm(
                    userCommId = readUserCommId(intent)
                )
                finish()
            }
            closeButton.visibility = View.VISIBLE
        } else {
            closeButton.visibility = View.GONE
        }
    }

    /**
     * Dark mode is read once here and fixed for the adapter's lifetime. The tab mediator sets no
     * text or icon on the tabs, so they only mirror the page count and selection.
     */
    private fun setupMultiPageView(intent: Intent) {
        setContentView(R.layout.edu_multipage_container)

        val viewPager: ViewPager2 = findViewById(R.id.edu_multipage_viewpager)
        val tabLayout: TabLayout = findViewById(R.id.edu_multipage_tablayout)

        // Setup adapter
        viewPager.adapter =
            EduPagesAdapter(
                readUserCommId(intent),
                readActionButtonTitle(intent),
                readDefaultDrawableIds(intent),
                ViewUtils.isDarkMode(this),
                readShowCloseButton(intent),
                readPages(intent),
                onCloseClicked = { finish() }
            )

        // Link the tabs to the pager
        TabLayoutMediator(tabLayout, viewPager) { _, _ ->
            // Tabs are left as they are
        }.attach()
    }

    /**
     * On Tiramisu and later, casting Any::class.java to Class<Serializable> accepts any
     * Serializable value. The cast to a list of pages is unchecked, so element types are not
     * verified when the list is read.
     */
    @Suppress("UNCHECKED_CAST")
    private fun readPages(intent: Intent): List<UserCommsPage> {
        val serializable =
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                intent.getSerializableExtra(
                    "intentExtraKeyEduFullScreenPages",
                    Any::class.java as Class<Serializable>
                )
            } else {
                @Suppress("DEPRECATION")
                intent.getSerializableExtra("intentExtraKeyEduFullScreenPages")
            }
        return (serializable as List<UserCommsPage>?) ?: emptyList()
    }

    /**
     * Defaults to false, so the close button is hidden unless the launcher set the flag.
     */
    private fun readShowCloseButton(intent: Intent): Boolean =
        intent.getBooleanExtra("intentExtraKeyEduFullScreenShowCloseButton", false)

    /**
     * A missing id becomes an empty string rather than null.
     */
    private fun readUserCommId(intent: Intent): String =
        intent.getStringExtra("intentExtraKeyEduUserCommId").orEmpty()

    @Suppress("UNCHECKED_CAST")
    private fun readDefaultDrawableIds(intent: Intent): List<Int> {
        val serializable =
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                intent.getSerializableExtra(
                    "intentExtraKeyEduFullScreenImageDrawableId",
                    Any::class.java as Class<Serializable>
                )
            } else {
                @Suppress("DEPRECATION")
                intent.getSerializableExtra("intentExtraKeyEduFullScreenImageDrawableId")
            }
        // An absent extra yields a one-item list holding the platform transparent background
        // drawable.
        return (serializable as List<Int>?) ?: listOf(android.R.drawable.screen_background_light_transparent)
    }

    private fun readActionButtonTitle(intent: Intent): String =
        intent.getStringExtra("intentExtraKeyEduFullScreenActionButtonTitle") ?: ""

    /**
     * Holds the immutable launch values for the pager; the shared values go to every holder at
     * creation, and the per-page data is applied at bind time.
     */
    private class EduPagesAdapter(
        private val eduId: String,
        private val actionText: String,
        private val defaultImageResIds: List<Int>,
        private val isInDarkTheme: Boolean,
        private val showCloseButton: Boolean,
        private val pages: List<UserCommsPage>,
        private val onCloseClicked: () -> Unit
    ) : RecyclerView.Adapter<EduPageViewHolder>() {

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): EduPageViewHolder {
            val view = LayoutInflater.from(parent.context).inflate(R.layout.edu_full_screen_sheet, parent, false)
            return EduPageViewHolder(
                eduId = eduId,
                actionText = actionText,
                defaultImageResIds = defaultImageResIds,
                showCloseButton = showCloseButton,
                onCloseClicked = onCloseClicked,
                itemView = view
            )
        }

        /**
         * The action button shows only on the last page; with three pages, positions 0 and 1 hide
         * it and position 2 shows it.
         */
        override fun onBindViewHolder(holder: EduPageViewHolder, position: Int) {
            holder.bind(
                page = pages[position],
                position = position,
                isInDarkTheme = isInDarkTheme,
                showActionButton = position == pages.size - 1
            )
        }

        override fun getItemCount(): Int = pages.size
    }

    /**
     * Each holder looks up its views once and is reused by RecyclerView for different positions,
     * so bind must reset every view it touches.
     */
    private class EduPageViewHolder(
        private val eduId: String,
        private val actionText: String,
        private val defaultImageResIds: List<Int>,
        private val showCloseButton: Boolean,
        private val onCloseClicked: () -> Unit,
        itemView: View,
    ) : RecyclerView.ViewHolder(itemView) {

        private val titleView: TextView = itemView.findViewById(R.id.edu_full_screen_sheet_title)
        private val descriptionView: TextView = itemView.findViewById(R.id.edu_full_screen_sheet_description)
        private val imageView: ImageView = itemView.findViewById(R.id.edu_full_screen_sheet_image)
        private val actionButton: IconButton = itemView.findViewById(R.id.edu_full_screen_sheet_action_primary)
        private val closeButton: ImageButton = itemView.findViewById(R.id.edu_full_screen_close_button)

        private fun onPrimaryActionClick(view: View) =
            UserCommsManager.acceptUserComm(
                userCommId = eduId,
                activityContext = itemView.getActivity(),
                nextLevel = itemView.getActivity().getPageName()
            )

        /**
         * Dismisses the comm, then runs the activity's callback, which finishes it.
         */
        private fun onCloseButtonClick(view: View) {
            UserCommsManager.dismissUserComm(eduId)
            onCloseClicked()
        }

        fun bind(
            page: UserCommsPage,
            position: Int,
            isInDarkTheme: Boolean,
            showActionButton: Boolean
        ) {
            titleView.text = page.title?.let { HtmlCompat.fromHtml(it, HtmlCompat.FROM_HTML_MODE_LEGACY) }
            descriptionView.text = page.text?.let { HtmlCompat.fromHtml(it, HtmlCompat.FROM_HTML_MODE_LEGACY) }

            val imageUrl = if (isInDarkTheme) page.darkImage?.mediumURL else page.image?.mediumURL
            if (imageUrl.isNullOrEmpty()) {
                // Fallback images are matched by position, unlike the single-page sheet, which
                // always uses the first id; with defaults [a] and three image-less pages, page 0
                // shows a and pages 1 and 2 show nothing.
                val defaultImageResId = defaultImageResIds.getOrNull(position)
                if (defaultImageResId != null) {
                    imageView.setImageResource(defaultImageResId)
                } else {
                    // Clearing is needed because a recycled holder would otherwise keep the
                    // previous page's image.
                    imageView.setImageDrawable(null)
                }
            } else {
                ImageManager.newRequestBuilder(itemView.context)
                    .withImageUrl(imageUrl)
                    .intoImageView(imageView)
            }

            if (showActionButton) {
                actionButton.setText(actionText)
                actionButton.setOnClickListener(::onPrimaryActionClick)
                actionButton.visibility = View.VISIBLE
            } else {
                // INVISIBLE keeps the button's layout space, unlike the close button, which uses
                // GONE.
                actionButton.visibility = View.INVISIBLE
            }

            if (showCloseButton) {
                closeButton.setOnClickListener(::onCloseButtonClick)
                closeButton.visibility = View.VISIBLE
            } else {
                closeButton.visibility = View.GONE
            }
        }
    }

    /**
     * Entry point that packs every setting into extras whose keys must match the activity's read
     * helpers.
     */
    companion object Launcher {
        fun start(
            context: Context,
            userCommId: String,
            pages: List<UserCommsPage>?,
            defaultDrawableResId: List<Int>,
            primaryActionDisplay: String,
            showCloseButton: Boolean,
        ) {
            // Null or empty pages start nothing, so the activity's own finish branch for no pages
            // is reached only through an intent built elsewhere.
            if (pages.isNullOrEmpty()) return

            val intent = Intent(context, EduFullScreenActivity::class.java)
                .apply {
                    // The list is cast to Serializable so it can travel as an extra;
                    // readDefaultDrawableIds casts it back to a list of ints.
                    putExtra("intentExtraKeyEduFullScreenImageDrawableId", defaultDrawableResId as Serializable)
                    putExtra("intentExtraKeyEduFullScreenActionButtonTitle", primaryActionDisplay)
                    putExtra("intentExtraKeyEduUserCommId", userCommId)
                    putExtra("intentExtraKeyEduFullScreenPages", pages as Serializable)
                    putExtra("intentExtraKeyEduFullScreenShowCloseButton", showCloseButton)
                }

            context.startActivity(intent)
        }
    }
}
