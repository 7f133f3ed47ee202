package devserver

import flipboard.app.FlipboardApplication
import flipboard.service.FlapSettings
import flipboard.service.FlipboardManager
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/**
 * The topic picker's list comes from the content server: the app's own client (as the Application
 * creates it) fetches the recommended topics from the local stand-in server over HTTP, and a change
 * to the server's data shows in the next fetch.
 */
@RunWith(RobolectricTestRunner::class)
class RecommendedTopicsTest {

    @After
    fun resetServer() {
        DevServer.reset()
    }

    @Test
    fun recommendedTopicsComeFromTheServerAndFollowItsData() {
        val app = RuntimeEnvironment.getApplication() as FlipboardApplication
        val baseUrl = DevServer.start(app)
        assertTrue(baseUrl.startsWith("http://127.0.0.1:"))
        assertEquals(baseUrl, FlapSettings.flapBaseUrl())

        val service = FlipboardManager.instance.flapClient.service
        val first = service.getRecommendedBoards().blockingFirst()
        assertTrue(first.success)
        assertEquals(
            listOf("Gardening", "Astronomy", "Home Cooking", "Cycling", "Woodworking", "Birdwatching"),
            first.editorialResults!!.map { it.title },
        )
        assertEquals("flipboard/topic%2Fgardening", first.editorialResults!!.first().remoteid)

        // An editor adds a pick on the server; the next fetch brings it.
        DevServer.edit { it.editorialTopicIds += "flipboard/topic%2Fchess" }
        val second = service.getRecommendedBoards().blockingFirst()
        assertEquals(7, second.editorialResults!!.size)
        assertEquals("Chess", second.editorialResults!!.last().title)

        // Both fetches went over HTTP through the app's network stack (its request log saw them).
        val logged = FlipboardManager.instance.requestLog.entries()
            .filter { it.url.startsWith(baseUrl) && "/v1/flipboard/recommendBoards/" in it.url }
        assertEquals(listOf(200, 200), logged.map { it.code })
    }
}
