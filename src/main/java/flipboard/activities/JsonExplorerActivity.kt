/*
 * Shows the raw JSON behind sections and feed items as a chain of activity instances, each opened
 * by startExplorer with a section, an optional item and an ExplorerRowType carried in the intent.
 * onCreate reads that type and builds either a list screen, whose rows open a further explorer
 * when tapped, or a JSON screen filled off the main thread by loadAndDisplayJson. JSON screens for
 * an item or its commentary add a search box whose matches highlight colors in place. Listeners
 * added to a section or to the lifecycle are kept in fields so onDestroy can remove them.
 */
package flipboard.activities

import android.content.Context
import android.content.Intent
import android.content.pm.ActivityInfo
import android.os.Build
import android.os.Bundle
import android.text.Spannable
import android.text.SpannableString
import android.text.style.BackgroundColorSpan
import android.view.Menu
import android.view.View
import android.widget.Button
import android.widget.ListView
import android.widget.ProgressBar
import android.widget.TextView
import androidx.appcompat.widget.SearchView
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleObserver
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.lifecycleScope
import flipboard.core.R
import flipboard.gui.bindColor
import flipboard.gui.bindView
import flipboard.gui.actionbar.FLToolbar
import flipboard.model.FeedItem
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.service.loadSection
import java.text.Normalizer
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import navigation.ActivityRepository
import utils.MathUtils
import util.ResultObserver
import util.toDisplayText as normalizeTitle

/**
 * An activity to display an object in prettified JSON format. The content of an entire section
 * can be shown, as well as the content for a single [FeedItem].
 */
internal class JsonExplorerActivity : FlipboardActivity() {
    /**
     * Bound to ids in R.layout.json_explorer, which onCreate sets as the content view before any
     * of these views are touched.
     */
    private val explorerToolbar: FLToolbar by bindView(R.id.json_explorer_toolbar)
    private val listView: ListView by bindView(R.id.json_explorer_listview)
    private val loadingIndicator: ProgressBar by bindView(R.id.json_explorer_loading)
    private val searchView: SearchView by bindView(R.id.json_explorer_search)
    private val jsonTextView: TextView by bindView(R.id.json_explorer_json)

    /**
     * Background color applied by highlight to each search match.
     */
    private val searchHighlightColor by bindColor(R.color.search_highlight)

    // These are needed to clean up any listeners on destroy
    private var currentSection: Section? = null
    /**
     * Set only in the SECTION branch when the section has no items yet; onDestroy detaches it from
     * currentSection.
     */
    private var sectionObserver: ResultObserver<Section, Section.SectionMessage, Any>? = null
    /**
     * Set only in the ALL_SECTIONS branch; onDestroy removes it from the lifecycle and clears it.
     */
    private var refresher: LifecycleObserver? = null

    /**
     * Stays false until loadAndDisplayJson has put text in place, so screens that only show a list
     * keep the share item disabled.
     */
    private var shareEnabled = false

    override fun getPageName(): String = "json_explorer"

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // API 33 added the class-typed overload; older releases use the untyped call with a safe
        // cast, so a value of the wrong type also yields null.
        val displayType = if (Build.VERSION.SDK_INT >= 33) {
            intent.getSerializableExtra("extra_display_type", ExplorerRowType::class.java)
        } else {
            intent.getSerializableExtra("extra_display_type") as? ExplorerRowType
        }
        // Without a display type there is nothing to build, so the activity closes before
        // inflating its layout.
        if (displayType == null) {
            finish()
            return
        }

        setContentView(R.layout.json_explorer)
        toolbar = explorerToolbar

        // Share sends whatever jsonTextView holds at tap time, converted to plain text by
        // toString; any other menu id is reported as unhandled.
        explorerToolbar.addMenuItemClickListener { menuItem ->
            if (menuItem.itemId == R.id.json_explorer_menu_share) {
                val intent = Intent(Intent.ACTION_SEND).apply {
                    type = "text/plain"
                    putExtra(Intent.EXTRA_TEXT, jsonTextView.text.toString())
                }

                startActivity(Intent.createChooser(intent, null))
                return@addMenuItemClickListener true
            }

            return@addMenuItemClickListener false
        }

        // Section and item are read back as startExplorer wrote them; either may be null, and each
        // branch below requires only what it uses.
        val section = ActivityRepository.getSection(intent)
        currentSection = section
        val item = ActivityRepository.getItem(intent)

        when (displayType) {
            ExplorerRowType.TOP -> {
                requireNotNull(section) { "Missing section metadata" }
                requireNotNull(item) { "Missing item metadata" }

                explorerToolbar.setTitle(R.string.json_explorer)

                // Row order decides what each list position opens; the commentary row appears only
                // when the item has global or profile metrics commentary.
                val rows = buildList {
                    add(ExplorerRowType.ALL_SECTIONS)
                    add(ExplorerRowType.SECTION)
                    add(ExplorerRowType.ITEM)

                    if (item.commentary.global != null || item.commentary.profileMetrics != null) {
                        add(ExplorerRowType.ITEM_COMMENTARY)
                    }
                }

                val explorerAdapter = ExplorerAdapter(section, item, rows)
                listView.adapter = explorerAdapter
                // No header view is added on this screen, so the tapped position indexes the
                // adapter rows directly.
                listView.setOnItemClickListener { _, _, position, _ ->
                    startExplorer(this, section, item, explorerAdapter.getItem(position))
                }
            }
            ExplorerRowType.ALL_SECTIONS -> {
                explorerToolbar.setTitle(R.string.json_explorer)

                val sectionListAdapter = SectionListAdapter(FlipboardManager.instance.sections)
                listView.adapter = sectionListAdapter
                listView.setOnItemClickListener { _, _, position, _ ->
                    startExplorer(this, sectionListAdapter.getItem(position), null, ExplorerRowType.SECTION)
                }

                // Redraws the section list each time this screen resumes, for example after
                // returning from a child explorer.
                val sectionRefresher = object : DefaultLifecycleObserver {
                    override fun onResume(owner: LifecycleOwner) {
                        sectionListAdapter.notifyDataSetChanged()
                    }
                }
                lifecycle.addObserver(sectionRefresher)
                refresher = sectionRefresher
            }
            ExplorerRowType.SECTION -> {
                requireNotNull(section) { "Missing section metadata" }

                explorerToolbar.setTitle(section.title)

                // Opens ITEM with a null item, which makes that screen show the section's own
                // rawJson instead of an item.
                val button = Button(this).apply {
                    setText(R.string.json_explorer_section_metadata_button_text)
                    setOnClickListener {
                        startExplorer(this@JsonExplorerActivity, section, null, ExplorerRowType.ITEM)
                    }
                }

                // The header shifts list positions by one, which is why showItems resolves taps
                // through parent.getItemAtPosition rather than raw positions.
                listView.addHeaderView(button)

                val items = section.items

                // Items might still need to download, so show a loading indicator and ensure listener is cleaned up
                if (items.isEmpty()) {
                    loadingIndicator.visibility = View.VISIBLE

                    // Listen for the end of the update, then show the items on the main thread
                    val observer = object : ResultObserver<Section, Section.SectionMessage, Any> {
                        // All section messages other than END_UPDATE are ignored; view changes are
                        // posted through runOnMainThread.
                        override fun onResult(result: Section, type: Section.SectionMessage, msg: Any?) {
                            if (type == Section.SectionMessage.END_UPDATE) {
                                FlipboardManager.instance.runOnMainThread {
                                    loadingIndicator.visibility = View.GONE
                                    // Reads section.items again rather than the empty list
                                    // captured earlier, so the freshly loaded items are what gets
                                    // shown.
                                    showItems(section, section.items)
                                }
                            }
                        }
                    }
                    sectionObserver = observer
                    // The listener is registered before loadSection starts, so an update that ends
                    // quickly is not missed.
                    section.addListener(observer)

                    loadSection(section, true, false)
                } else {
                    showItems(section, items)
                }
            }
            ExplorerRowType.ITEM -> {
                requireNotNull(section) { "Missing section metadata" }

                // Three cases: no item shows the section JSON, a group item lists its children,
                // and any other item shows its own JSON with search.
                if (item == null) {
                    loadAndDisplayJson(section.rawJson)
                    explorerToolbar.setTitle(section.title)
                } else if (item.isGroup) {
                    explorerToolbar.setTitle(item.title)

                    // A null child list becomes an empty list, so the screen shows no rows instead
                    // of failing.
                    val groupItems = item.items.orEmpty()
                    showItems(section, groupItems)
                } else {
                    // Untitled items fall back to a placeholder string.
                    val title = item.title?.normalizeTitle() ?: getString(R.string.json_explorer_item_title_empty)
                    explorerToolbar.setTitle(title)

                    loadAndDisplayJson(item)

                    searchView.visibility = View.VISIBLE
                    searchView.setOnQueryTextListener(object : SearchView.OnQueryTextListener {
                        override fun onQueryTextSubmit(query: String): Boolean {
                            // Ignore submit events, just listen for text change
                            return true
                        }

                        // Blank input or input shorter than three characters leaves the current
                        // text and any existing highlights as they are.
                        override fun onQueryTextChange(newText: String): Boolean {
                            // Only highlight non-blank terms of the minimum search length
                            if (newText.isNotBlank() && newText.length >= 3) {
                                jsonTextView.text = jsonTextView.text?.let { text ->
                                    highlight(text, newText, searchHighlightColor)
                                }
                            }

                            return true
                        }
                    })
                }
            }
            // Same title fallback and search behavior as a plain item, but the JSON shown is the
            // item's commentary object.
            ExplorerRowType.ITEM_COMMENTARY -> {
                requireNotNull(item) { "Missing item metadata" }

                val title = item.title?.normalizeTitle() ?: getString(R.string.json_explorer_item_title_empty)
                explorerToolbar.setTitle(title)

                loadAndDisplayJson(item.commentary)

                searchView.visibility = View.VISIBLE
                searchView.setOnQueryTextListener(object : SearchView.OnQueryTextListener {
                    override fun onQueryTextSubmit(query: String): Boolean {
                        // Ignore submit events, just listen for text change
                        return true
                    }

                    override fun onQueryTextChange(newText: String): Boolean {
                        // Only highlight non-blank terms of the minimum search length
                        if (newText.isNotBlank() && newText.length >= 3) {
                            jsonTextView.text = jsonTextView.text?.let { text ->
                                highlight(text, newText, searchHighlightColor)
                            }
                        }

                        return true
                    }
                })
            }
        }
    }

    private fun loadAndDisplayJson(json: Any?) {
        // Runs in lifecycleScope, so the work is cancelled if the activity is destroyed before
        // pretty printing finishes.
        lifecycleScope.launch {
            canAnimate = false
            // The list is hidden because on this screen the JSON text is the content.
            listView.visibility = View.GONE
            loadingIndicator.visibility = View.VISIBLE

            val jsonText = withContext(Dispatchers.IO) {
                // Pretty printing runs on the IO dispatcher; a null result is replaced with the
                // loading-failed message.
                MathUtils.prettyPrint(json)
            } ?: getString(R.string.json_explorer_json_loading_failed)

            jsonTextView.text = jsonText

            loadingIndicator.visibility = View.GONE

            // Sharing becomes enabled only after text is in place. onPrepareOptionsMenu reads this
            // flag to enable the share item, and runs again for a menu already prepared.
            shareEnabled = true
            invalidateOptionsMenu()
        }
    }

    private fun showItems(section: Section, itemList: List<FeedItem>) {
        // Each tap opens an ITEM explorer for the tapped item within the same section.
        listView.adapter = FeedItemAdapter(itemList)
        listView.setOnItemClickListener { parent, _, position, _ ->
            val feedItem = parent.getItemAtPosition(position) as FeedItem
            startExplorer(this, section, feedItem, ExplorerRowType.ITEM)
        }
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.json_explorer_menu, menu)
        return true
    }

    override fun onDestroy() {
        // Clean up any lingering observers
        sectionObserver?.let {
            currentSection?.removeListener(it)
        }
        refresher?.let {
            lifecycle.removeObserver(it)
            refresher = null
        }

        super.onDestroy()
    }

    override fun onPrepareOptionsMenu(menu: Menu): Boolean {
        // Recomputed each time the menu is prepared, which is why loadAndDisplayJson calls
        // invalidateOptionsMenu after setting the flag.
        menu.findItem(R.id.json_explorer_menu_share)?.isEnabled = shareEnabled
        return super.onPrepareOptionsMenu(menu)
    }

    override fun lockOrientation() {
        // Follow the user's preferred orientation
        requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_USER
    }

    companion object {
        /** Opens the explorer on [item] of [section]: its rows lead to all sections, the section and the item. */
        @JvmStatic
        fun start(context: Context, section: Section, item: FeedItem) {
            // Every explorer chain begins at the TOP screen, which requires both section and item
            // to be non-null.
            startExplorer(context, section, item, ExplorerRowType.TOP)
        }

        /**
         * Opens a new JSON Explorer activity with the given [Section] and [FeedItem] metadata.
         * Displays the [displayType] rows from the object.
         */
        internal fun startExplorer(context: Context, section: Section?, item: FeedItem?, displayType: ExplorerRowType) {
            // Each call starts a fresh activity; the display type travels as a Serializable extra
            // under the key that onCreate reads.
            val intent = Intent(context, JsonExplorerActivity::class.java).apply {
                ActivityRepository.putSection(this, section)
                ActivityRepository.putItem(this, item)
                putExtra("extra_display_type", displayType)
            }
            context.startActivity(intent)
        }

        // Highlights each match of the term found in the lowercased, accent-stripped text
        private fun highlight(sequence: CharSequence, term: String, color: Int): CharSequence {
            // Matching runs on a copy decomposed to NFD with combining marks removed and then
            // lowercased, while spans go on the original sequence at the copy's indices. For
            // example, "Café" becomes "Cafe", lowercases to "cafe", and the term "caf" gives one
            // span covering positions 0 to 3.
            val source = Normalizer.normalize(sequence, Normalizer.Form.NFD).replace("\\p{InCombiningDiacriticalMarks}+".toRegex(), "")

            val locale = Locale.getDefault()
            val sourceLower = source.lowercase(locale)
            val termLength = term.length
            var index = sourceLower.indexOf(term)

            return if (index < 0) {
                // With no match the original sequence is returned unchanged.
                sequence
            } else {
                var lastIndex = 0
                val result: Spannable = SpannableString(sequence)

                while (index >= 0) {
                    lastIndex = index + termLength

                    result.setSpan(BackgroundColorSpan(color), index, lastIndex, Spannable.SPAN_INCLUSIVE_EXCLUSIVE)
                    // The search resumes at the end of the last match, so matches never overlap:
                    // in "aaaa" the term "aa" gets spans over 0 to 2 and 2 to 4, and the next
                    // search from 4 returns -1.
                    index = sourceLower.indexOf(term, lastIndex)
                }

                result
            }
        }
    }
}
