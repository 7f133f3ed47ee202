package flipboard.gui.section

import flipboard.model.Ad
import flipboard.model.BrandSafetyKeys
import flipboard.model.FeedItem
import flipboard.service.AdMetricsReporter
import flipboard.service.Section
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * The flipped feed lays each page out of the items that may follow the page before it: after a
 * page that shows an ad whose brand safety service named words to keep away from, an item with
 * those words waits for a later page.
 */
@RunWith(RobolectricTestRunner::class)
class BrandSafePagesTest {

    private val section = Section("flipboard/topic%2Fgardening", "topic", "Gardening")

    private fun post(title: String) = FeedItem("post").apply {
        id = title
        this.title = title
        sourceDomain = "news.example"
    }

    private fun layOut(previous: Group, candidates: List<FeedItem>): List<String?> =
        SectionPageFactory.layoutPage(section, candidates, listOf(previous), ArrayList(), 1080, 1920, false)
            .first!!.items.map { it.title }

    @Test
    fun anItemThatIsNotBrandSafeForTheAdOnThePageBeforeWaitsForALaterPage() {
        val candidates = listOf(post("Storm damage to greenhouses"), post("Sowing peas in March"), post("Pruning roses"))
        val adItem = post("Seed catalogue").apply {
            adHolder = AdMetricsReporter.AdSlotHolder(Ad().apply { ad_type = "native" }).apply {
                brandSafetyKeys = BrandSafetyKeys().apply { keywords = listOf("storm") }
            }
        }
        val pageWithAd = Group(section, GroupStyle.single, mutableListOf(post("Garden news"), adItem), Group.LoadState.REGULAR)
        val plainPage = Group(section, GroupStyle.single, mutableListOf(post("Garden news")), Group.LoadState.REGULAR)

        val afterAd = layOut(pageWithAd, candidates)
        assertTrue(afterAd.isNotEmpty())
        assertTrue(afterAd.toString(), "Storm damage to greenhouses" !in afterAd)

        // After a page without such an ad, the same item may come first.
        assertEquals("Storm damage to greenhouses", layOut(plainPage, candidates).first())
    }
}
