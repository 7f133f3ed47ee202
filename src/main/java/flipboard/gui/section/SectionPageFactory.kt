/*
 * Lays out a section feed page by page, grouping feed items into Group objects shaped by page
 * templates. layoutPage first narrows the candidates with paginate, then picks the forced
 * template, the numbered template, a single-item page for albums and section covers, or the
 * best-scoring template from findBestGroup, and gives the group its first display number.
 * findBestGroup scores every allowed template: it subtracts penalties for types shared with recent
 * pages and adds the best score of the following page, one level deep. layoutFranchise calls
 * layoutPage, or a fixed style, until a franchise's children are used up. forcedTemplate is state
 * held by the object, set from the picker dialog and read by layoutPage.
 */
package flipboard.gui.section

import ads.CrashReporter
import ads.paginate
import ads.setUpperCaseTitle
import android.content.Context
import android.content.DialogInterface
import android.content.res.Configuration
import android.util.Log
import display.heightPx
import display.widthPx
import flipboard.core.R
import flipboard.gui.bindDimen
import flipboard.model.FeedItem
import flipboard.model.SectionPageTemplate
import flipboard.model.SidebarGroup
import flipboard.service.AdMetricsReporter
import flipboard.service.FeedItemResolver
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.util.Logger
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import kotlin.math.ceil

/**
 * Main class that figures out which template to use.
 */
internal object SectionPageFactory {
    /**
     * Wraps a blank FeedItem of type "image", tagged with the section's service name, in a
     * default-template group that carries the ad slot holder.
     */
    @JvmStatic
    fun createAdGroup(section: Section, ad: AdMetricsReporter.AdSlotHolder): Group = FeedItem().apply {
        type = "image"
        service = section.serviceName
    }.let { Group(section, defaultTemplate, it, ad) }

    /**
     * Puts one item on a page by itself, using the default template in the REGULAR load state.
     */
    @JvmStatic
    fun createSingleItemGroup(section: Section, adItem: FeedItem): Group {
        return Group(section, defaultTemplate, adItem, Group.LoadState.REGULAR)
    }

    /**
     * Returns the highest-scoring group for the next page, or null when no template fits, for
     * example when every allowed template needs more items than remain or was recently overused.
     * It mutates pageboxes: the pagebox chosen for this page is removed from it.
     */
    private fun findBestGroup(
        section: Section,
        items: List<FeedItem>,
        precedingGroups: List<Group>,
        pageboxes: MutableList<SidebarGroup>,
        width: Int,
        height: Int,
        portrait: Boolean,
        lookAhead: Int,
        preserveItemOrderStrictly: Boolean
    ): Group? {
        val allowedTemplates = getAllowedTemplates(section, precedingGroups)
        // Zero-based index of the page being built, since each preceding group is one page.
        val pageIndex = precedingGroups.size

        // if the top box is a pagebox, use that
        var pagebox: SidebarGroup? = null
        var hasModuleData = false
        // Takes the first box that is due by this page and shown inline, skipping boxes with no
        // hints and boxes that have neither items nor module data; hasModuleData then describes
        // the chosen box.
        for (box in pageboxes) {
            val hints = box.pageboxHints ?: continue
            if (hints.pageIndex <= pageIndex && box.showInline) {
                hasModuleData = SidebarGroup.RenderHints.EDU_MODULES.contains(hints.type)
                if (!box.hasItems() && !hasModuleData) {
                    // Move to the next page box. Hopefully it has items.
                    continue
                }
                pagebox = box
                break
            }
        }
        // A module pagebox fills the whole page, so no template is tried, and it is removed so
        // later pages don't show it again.
        if (pagebox != null && hasModuleData) {
            val moduleGroup = Group(section, pagebox)
            pageboxes.remove(pagebox)
            return moduleGroup
        }
        var bestScoredGroup: Group? = null
        // Penalty for sharing a type with the page dist steps back is rowScoreLimits[dist - 1];
        // the walk below stops once dist equals the array length.
        val rowScoreLimits = if (FlipboardManager.instance.isTablet) intArrayOf(500, 100, 120, 400, 10) else intArrayOf(50, 15, 5, 5)
        val logger = logger
        for (template in allowedTemplates) {
            if (template.numberOfItems > items.size) {
                // can't try it out with what we have
                if (logger.isEnabled) {
                    Log.d(if (logger === Logger.main) Logger.tag else "${Logger.tag}: ${logger.name}", "Can't try ${template.name}, not enough items")
                }
            } else {
                // check for overuse
                if (template.maxFrequency > 0) {
                    // Overuse window: ceil(1 / maxFrequency) pages, capped at preceding + 1, and
                    // the range then covers the most recent window - 1 pages. With maxFrequency
                    // 0.25 and ten preceding pages, the window is 4 and pages 9, 8 and 7 are
                    // checked; with maxFrequency 1 the range is empty and nothing is excluded.
                    val groups = ceil((1f / template.maxFrequency).toDouble()).toInt().coerceAtMost(precedingGroups.size + 1)
                    val start = precedingGroups.size - groups
                    val range = (precedingGroups.size - 1 downTo start + 1).map { precedingGroups[it] }
                    if (range.isNotEmpty() && range.any { it.template === template }) {
                        if (logger.isEnabled) {
                            Log.d(if (logger === Logger.main) Logger.tag else "${Logger.tag}: ${logger.name}", "Can't try ${template.name}, it was excluded because it was overused")
                        }
                        continue
                    }
                }

                // The group takes its items from the list and its initial score comes from the
                // Group constructor; everything below only adjusts that score.
                val group = Group(section, template, items, pagebox, portrait, width, height, preserveItemOrderStrictly)
                if (logger.isEnabled) {
                    Log.d(if (logger === Logger.main) Logger.tag else "${Logger.tag}: ${logger.name}", "Trying ${template.name} with ${items.size} items left. Initial score is ${group.score}")
                }

                // on phones, favour the default template for items with captions
                if (FlipboardManager.instance.isPhone && group.template == defaultTemplate) {
                    // Phone bonus of 100 points per caption character, so a 40-character caption
                    // on the first item adds 4000.
                    if (group.items.firstOrNull()?.captionText != null) {
                        group.score += 100 * (group.items.firstOrNull()?.captionText?.length ?: 0)
                    }
                }

                // go backwards through time and make malus score
                var i = precedingGroups.size - 1
                while (i >= 0) {
                    val j = i - 1
                    val prec = precedingGroups[i]

                    // stop once the group is further back than the limits cover
                    val dist = precedingGroups.size - i
                    // With the phone limits (four entries) only pages 1 to 3 back are penalised;
                    // with the tablet limits, pages 1 to 4.
                    if (dist == rowScoreLimits.size) break
                    for (type in template.types) {
                        for (precType in prec.template.types) {
                            if (type == precType) {
                                // Integer division spreads the penalty over the template's types,
                                // and each matching type pair subtracts it once. On a tablet, a
                                // three-type template sharing one type with the previous page
                                // loses 500 / 3 = 166.
                                val malus = rowScoreLimits[dist - 1] / template.types.size
                                group.score -= malus
                            }
                        }
                    }
                    i = j
                }
                // layoutPage passes lookAhead 1, so this recursion goes one page deep and the
                // inner call runs with 0 and doesn't recurse further.
                if (lookAhead > 0) {
                    if (logger.isEnabled) {
                        Log.d(if (logger === Logger.main) Logger.tag else "${Logger.tag}: ${logger.name}", "Score for ${template.name} without looking ahead: ${group.score}")
                    }
                    // we need to pass clones to this recursive call
                    val newItems = ArrayList(items)
                    newItems.removeAll(group.items)
                    // The inner call removes its own pagebox from the list it gets, so it must not
                    // touch the caller's list.
                    val newPageboxes = ArrayList(pageboxes)
                    if (group.pagebox != null) {
                        newPageboxes.remove(group.pagebox)
                    }
                    val nextGroups = ArrayList<Group>(precedingGroups.size + 1)
                    nextGroups.addAll(precedingGroups)
                    nextGroups.add(group)
                    if (logger.isEnabled) {
                        Log.d(if (logger === Logger.main) Logger.tag else "${Logger.tag}: ${logger.name}", "Looking ahead $lookAhead pages")
                    }
                    // Adding the next page's best score makes a template lose if the items it
                    // leaves behind lay out badly.
                    val nextGroup = findBestGroup(section, newItems, nextGroups, newPageboxes, width, height, portrait, lookAhead - 1, preserveItemOrderStrictly)
                    if (nextGroup != null) {
                        group.score += nextGroup.score
                        if (logger.isEnabled) {
                            Log.d(if (logger === Logger.main) Logger.tag else "${Logger.tag}: ${logger.name}", "Score for ${template.name} after looking ahead: ${group.score}")
                        }
                    } else {
                        if (logger.isEnabled) {
                            Log.d(if (logger === Logger.main) Logger.tag else "${Logger.tag}: ${logger.name}", "Nothing to look ahead to for ${template.name}")
                        }
                    }
                }
                // Strict comparison means that on a tie the template earlier in allowedTemplates
                // wins.
                if (bestScoredGroup == null || bestScoredGroup!!.score < group.score) {
                    bestScoredGroup = group
                }
            }
        }
        // The pagebox is removed whether or not the winning group placed it.
        if (pagebox != null) {
            pageboxes.remove(pagebox)
        }
        return bestScoredGroup
    }

    /**
     * Builds one page and returns it together with the group's items, where list items are
     * expanded into the items they refer to. Returns (null, empty list) when paginate leaves
     * nothing, logging a non-fatal report if there were candidates.
     */
    @JvmStatic
    fun layoutPage(
        section: Section,
        candidates: List<FeedItem>,
        precedingGroups: List<Group>,
        pageboxes: MutableList<SidebarGroup>,
        width: Int,
        height: Int,
        preserveItemOrderStrictly: Boolean
    ): Pair<Group?, List<FeedItem>> {
        // The items that may go on this page, as the brand safety of the ads around it allows.
        val items = candidates.asSequence().paginate(precedingGroups).toList()
        if (items.isEmpty()) {
            if (candidates.isNotEmpty()) {
                CrashReporter.logNonFatal(IllegalStateException("Brand safety checks caused potential section loading issue"), "There are ${candidates.size} non-brand safe items. Section EOF: ${section.eof}. There are ${precedingGroups.size} pages.")
            }
            return Pair(null, emptyList())
        }
        val actionBarHeight = actionBarHeight
        // Templates are laid out in the height left below the action bar.
        val adjustedHeight = height - actionBarHeight
        val isPortrait = FlipboardManager.instance.run { resources.configuration.orientation == Configuration.ORIENTATION_PORTRAIT }
        val alwaysUsedTemplate = forcedTemplate
        // A forced template is only used when there are enough items; that path skips pageboxes,
        // scoring and display numbering.
        if (alwaysUsedTemplate != null && alwaysUsedTemplate.numberOfItems <= items.size) {
            val currentGroup = Group(section, alwaysUsedTemplate, items, null, isPortrait, width, adjustedHeight, preserveItemOrderStrictly)
            val remainingItems = flattenListItems(currentGroup)
            return Pair(currentGroup, remainingItems)
        }
        var currentGroup: Group? = null
        // Numbered sections always use numberedTemplate, which on phones is the default template.
        if (section.meta.numbered) {
            val tmpl = numberedTemplate
            currentGroup = Group(section, tmpl, items, null, isPortrait, width, adjustedHeight, preserveItemOrderStrictly)
        } else {
            val firstItem = items[0]
            // Albums and section covers get a page to themselves, before any scoring.
            if (firstItem.isAlbum || firstItem.isSectionCover) {
                currentGroup = Group(section, defaultTemplate, firstItem, Group.LoadState.REGULAR)
            }
            if (currentGroup == null) {
                // Look ahead one page when choosing.
                currentGroup = findBestGroup(section, items, precedingGroups, pageboxes, width, adjustedHeight, isPortrait, 1, preserveItemOrderStrictly)
            }
        }
        if (currentGroup != null) {
            // Set new firstItemDisplayNumber using previous group:
            var nextDisplayNumber = 0
            // Walks back to the most recent group with a positive display number and continues
            // after its last item. A group starting at 4 with 3 items ends at 6, so this page
            // starts at 7; if none is found, numbering starts at 1.
            var i = precedingGroups.size - 1
            while (i >= 0 && nextDisplayNumber == 0) {
                val lastGroup = precedingGroups[i]
                if (lastGroup.firstItemDisplayNumber > 0) {
                    nextDisplayNumber = lastGroup.firstItemDisplayNumber + (if (lastGroup.items.size > 0) lastGroup.items.size - 1 else 0)
                }
                i--
            }
            currentGroup.firstItemDisplayNumber = nextDisplayNumber + 1
        }
        if (currentGroup == null) {
            // Fallback when findBestGroup found nothing: the first item alone, which gets no
            // display number from this method.
            currentGroup = Group(section, defaultTemplate, items.first(), Group.LoadState.REGULAR)
        }
        val remainingItems = flattenListItems(currentGroup)
        if (logger.isEnabled) {
            // Debug-only: logs the score of each item against its template area, matching areas to
            // items by index.
            val cardWidth = widthPx()
            val cardHeight = heightPx()
            val areas = currentGroup.template.getAreas(isPortrait)
            if (logger.isEnabled) {
                Log.d(if (logger === Logger.main) Logger.tag else "${Logger.tag}: ${logger.name}", "template: ${currentGroup.template.name} - ${currentGroup.template.description}")
            }
            currentGroup.items.forEachIndexed { i, feedItem ->
                val outString = StringBuilder()
                val score = Group.scoreItem(cardWidth, cardHeight, areas[i], section, feedItem, isPortrait, outString)
                if (logger.isEnabled) {
                    Log.d(if (logger === Logger.main) Logger.tag else "${Logger.tag}: ${logger.name}", "item score: ${feedItem.hashCode()}, $score, ${feedItem.type}, ${feedItem.id}, ${feedItem.title}, $outString")
                }
            }
            if (logger.isEnabled) {
                Log.d(if (logger === Logger.main) Logger.tag else "${Logger.tag}: ${logger.name}", "group score: ${currentGroup.score}")
            }
        }
        return Pair(currentGroup, remainingItems)
    }

    /**
     * Return a list of items, "flattening" any feed item lists.
     * @param group The group containing the items
     */
    private fun flattenListItems(group: Group): List<FeedItem> = mutableListOf<FeedItem>().apply {
        // A list item is replaced by its referred items and contributes nothing when there are
        // none; an empty group gives an empty list.
        for (item in group.items) {
            if (item.isType("list")) {
                val listItems = item.referredByItems
                if (listItems != null) {
                    addAll(listItems)
                }
            } else {
                add(item)
            }
        }
    }

    /**
     * Lays out the items of a franchise item into groups until there are no items left.
     */
    @JvmStatic
    fun layoutFranchise(
        section: Section,
        franchiseItem: FeedItem,
        precedingGroups: List<Group>,
        width: Int,
        height: Int
    ): List<Group> {
        // Children are visited in order; muted ones are left out, but every child, muted or not,
        // gets the franchise as its parent group.
        val groups = mutableListOf<Group>()
        val groupItems = ArrayList<FeedItem>(franchiseItem.items?.size ?: 0)
        franchiseItem.items?.forEach {
            if (!section.isItemMuted(it)) {
                // In "likes" franchises, the current user's activity items are resolved to the
                // item they point at, keeping the original when the resolver returns null.
                if ("likes" == franchiseItem.groupType && it.isActivityItem && section.supportsActivity() && section.isCurrentUser(it.userid)) {
                    groupItems += FeedItemResolver.resolve(it) ?: it
                } else {
                    groupItems += it
                }
            }
            it.parentGroup = franchiseItem
        }
        var itemNumber = 0
        // Each pass must shrink groupItems: the fixed styles clear it, and the layoutPage branch
        // removes what it used or clears it.
        while (groupItems.isNotEmpty()) {
            // The equal stack needs enough items and all of them video; the group gets every
            // remaining item, and the list is then cleared, so these styles end the loop after one
            // group.
            val isStack = "equalStack" == franchiseItem.groupRenderHints?.preferredLayoutStyle && groupItems.size >= GroupStyle.equalStack.numberOfItems && groupItems.all { it.isVideo }
            val isFeatureWithRail = franchiseItem.groupRenderHints?.let { it.preferredLayoutStyle == "threeUpCover" && groupItems.size >= GroupStyle.threeUpCover.numberOfItems } == true
            val isFourUpGrid = franchiseItem.groupRenderHints?.let { it.preferredLayoutStyle == "fourUpGrid" && groupItems.size >= GroupStyle.fourUpGrid.numberOfItems } == true
            val newGroup = when {
                isStack -> {
                    Group(section, GroupStyle.equalStack, groupItems, null, true, width, height, true).also { groupItems.clear() }
                }
                isFeatureWithRail -> {
                    Group(section, GroupStyle.threeUpCover, groupItems, null, true, width, height, true).also { groupItems.clear() }
                }
                isFourUpGrid -> {
                    Group(section, GroupStyle.fourUpGrid, groupItems, null, true, width, height, true).also { groupItems.clear() }
                }
                else -> {
                    // No pageboxes and strict item order; the same precedingGroups is passed on
                    // every pass.
                    val result = layoutPage(section, groupItems, precedingGroups, ArrayList(), width, height, true)
                    // Removing items in result from groupItems so they won't be used again
                    groupItems.removeAll(result.second)
                    val laidOutGroup = result.first
                    // A null page means nothing could be placed, so clearing stops the loop.
                    if (laidOutGroup != null) groupItems.removeAll(laidOutGroup.items) else groupItems.clear()
                    result.first
                }
            }
            // Attach franchise metadata
            newGroup?.let {
                // Each group gets its own tracker, numbered 0, 1, 2 in creation order; the total
                // count is filled in once the loop ends.
                it.franchiseMeta = AdCampaignTracker(franchiseItem).apply {
                    title = franchiseItem.title
                    franchiseItem.detailSectionLink?.let { fsl ->
                        remoteId = fsl.remoteid
                        detailTitle = fsl.title
                    }
                    index = itemNumber++
                }
                it.openMeasurementVerification = franchiseItem.adHolder?.ad?.vendor_verification_scripts
                groups.add(it)
            }
        }
        // once all groups are laid out, tell each one how many there are
        groups.forEach { group ->
            group.franchiseMeta?.count = groups.size
        }
        return groups
    }

    @JvmStatic
    fun getDefaultTemplate() = defaultTemplate

    /**
     * Null means no forcing; set only by onTemplateChosen and kept for as long as this object
     * lives.
     */
    private var forcedTemplate: SectionPageTemplate? = null

    private val defaultTemplate = GroupStyle.single
    /**
     * Chosen once, when the object is first initialised: large tablets use numberedLarge, other
     * non-phones numbered, phones the default template.
     */
    private val numberedTemplate = when {
        !FlipboardManager.instance.isPhone -> when {
            FlipboardManager.instance.resources.getBoolean(R.bool.is_tablet_large) -> GroupStyle.numberedLarge
            else -> GroupStyle.numbered
        }
        else -> defaultTemplate
    }
    private val logger = Logger.create("templates")

    /**
     * Sections from these four services only ever get single-item pages. Otherwise the first page
     * may only use templates allowed as a first page, and on tablets the nytimes and ft content
     * services lose the default template on every page. The order follows sectionPageTemplates,
     * which decides ties in findBestGroup.
     */
    private fun getAllowedTemplates(section: Section, precedingGroups: List<Group>): List<SectionPageTemplate> {
        if (section.serviceName == "activity" || section.serviceName == "bluesky" || section.serviceName == "altavo" || section.serviceName == "mastodon") {
            return listOf(GroupStyle.single)
        }
        val sectionRequiresFancyFirstPageForTablets = section.contentService == "nytimes" || section.contentService == "ft"
        val disallowDefaultTemplate = if (FlipboardManager.instance.isTablet) sectionRequiresFancyFirstPageForTablets else false
        return FlipboardManager.instance.sectionPageTemplates.filter {
            // only templates allowed as a first page may start the section
            (precedingGroups.isNotEmpty() || it.isAllowedAsFirstPage(sectionRequiresFancyFirstPageForTablets))
        }.filterNot { disallowDefaultTemplate && it === defaultTemplate }
    }

    private fun onTemplateChosen(choices: Array<String>, onSelected: (String) -> Unit, di: DialogInterface, i: Int) {
        val name = choices[i]
        // Index 0 is "(Not forced)", which clears the forced template; any other choice is looked
        // up by name.
        forcedTemplate = if (name == "(Not forced)") null else FlipboardManager.instance.findTemplateByName(name)
        onSelected(name)
    }

    fun createLoadingGroup() = Group(Group.LoadState.LOADING)

    fun createNoContentGroup() = Group(Group.LoadState.NO_CONTENT)

    fun getForcedTemplate() = forcedTemplate

    fun getNumberedTemplate() = numberedTemplate

    /**
     * Read in layoutPage and subtracted from the available page height.
     */
    private val actionBarHeight by FlipboardManager.instance.resources.bindDimen(R.dimen.action_bar_height)

    fun showTemplatePicker(context: Context, onSelected: (String) -> Unit) {
        // "(Not forced)" comes first, so dialog index i maps straight into choices and index 0
        // means no forcing.
        val choices = mutableListOf("(Not forced)").also {
            it.addAll(FlipboardManager.instance.sectionPageTemplates.map { it.name })
        }.toTypedArray()
        MaterialAlertDialogBuilder(context).setUpperCaseTitle("Force section template\n(applies until app killed)").setItems(choices) { di, i -> onTemplateChosen(choices, onSelected, di, i) }.show()
    }
}
