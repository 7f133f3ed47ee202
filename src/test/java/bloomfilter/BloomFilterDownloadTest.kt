/*
 * Exercises the bloom-filter provider and repository against the dev server. DeviceDownloads
 * shadows DownloadManager so that enqueue performs the HTTP fetch synchronously and sets the
 * request's status before returning. The test first shows that a provider built without an API key
 * gets null for the active filters. It then lists the filters with a key. For each deal it saves a
 * row, downloads the file through the provider and records the returned path. At the end it checks
 * the file's location and content, and checks that removing one deal leaves the other.
 */
package bloomfilter

import android.app.DownloadManager
import android.net.Uri
import ats.helper.AtsPlacementConfiguration
import ats.helper.ConfigurationProvider
import ats.network.RetrofitClient
import com.google.gson.JsonParser
import com.selmemex.ats.database.DatabaseManager
import com.selmemex.ats.model.BloomFilterData
import com.selmemex.ats.model.LRAtsConfiguration
import devserver.DevServer
import devserver.DevServerTest
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowDownloadManager
import java.io.File
import java.net.HttpURLConnection
import java.net.URL

/**
 * The envelope SDK's bloom filters: the active ones are listed by the SDK's service (the stand-in
 * server, which wants the SDK's key), each deal's filter file is downloaded through the device's
 * download manager into the SDK's folder, and the repository keeps each deal with its file.
 */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [BloomFilterDownloadTest.DeviceDownloads::class])
class BloomFilterDownloadTest : DevServerTest() {

    /** The device's download service: a request is fetched at once (with its headers) into the cache. */
    @Implements(DownloadManager::class)
    class DeviceDownloads : ShadowDownloadManager() {
        /**
         * The request's destination is replaced with a fresh cache file named by System.nanoTime,
         * so successive downloads do not write to the same file. The shadow's enqueue registers
         * the request and yields the id that is returned.
         */
        @Implementation
        override fun enqueue(request: DownloadManager.Request): Long {
            val shadow = Shadow.extract<ShadowRequest>(request)
            val file = File(RuntimeEnvironment.getApplication().cacheDir, "download-${System.nanoTime()}")
            request.setDestinationUri(Uri.fromFile(file))
            val id = super.enqueue(request)
            val connection = URL(shadow.uri.toString()).openConnection() as HttpURLConnection
            // Headers the provider put on the request are copied onto the real connection, so the
            // server sees the request as the provider built it.
            shadow.requestHeaders.forEach { connection.setRequestProperty(it.first, it.second) }
            // Only a 200 response is copied into the file and marked STATUS_SUCCESSFUL; any other
            // code leaves the file unwritten and marks the request STATUS_FAILED.
            if (connection.responseCode == 200) {
                connection.inputStream.use { input -> file.outputStream().use { input.copyTo(it) } }
                shadow.status = DownloadManager.STATUS_SUCCESSFUL
            } else {
                shadow.status = DownloadManager.STATUS_FAILED
            }
            return id
        }
    }

    /**
     * Each call builds a new provider. It is wired to the dev server through RetrofitClient, to
     * the DownloadManager service (shadowed above) and to a bloomfilters folder under filesDir. A
     * null apiKey gives a provider with no key.
     */
    private fun provider(apiKey: String?): BloomFilterNetworkProvider {
        val app = RuntimeEnvironment.getApplication()
        val placement = AtsPlacementConfiguration(true, AtsPlacementConfiguration.SyncConfiguration(false))
        return BloomFilterNetworkProvider(
            ConfigurationProvider(placement), LRAtsConfiguration("app", apiKey = apiKey, configID = "config-1"),
            RetrofitClient(DevServer.start(app)), app.getSystemService(DownloadManager::class.java),
            app.contentResolver, File(app.filesDir, "bloomfilters"),
        )
    }

    @Test
    fun activeFiltersAreDownloadedAndKeptPerDeal() {
        // Without the SDK's key the service refuses: no filters.
        assertNull(runBlocking { provider(null).getActiveBloomFiltersData() })

        val provider = provider("local-key")
        val repository = BloomFilterRepository(DatabaseManager())
        val filters = runBlocking { provider.getActiveBloomFiltersData() }!!
        assertEquals(listOf("deal-garden", "deal-cycling"), filters.map { it.dealId })
        // The row is saved before the download because updateFilePath changes an existing deal's
        // row.
        for (filter in filters) runBlocking {
            repository.saveBloomFilter(BloomFilterData(filter.dealId, filter.url))
            var path: String? = null
            provider.downloadFile(filter.url, object : DownloadCallback {
                override fun onDownloadFinished(success: Boolean, filePath: String?) {
                    if (success) path = filePath
                }
            })
            // The callback must have run before downloadFile returned inside runBlocking;
            // otherwise path is still null and !! throws here.
            repository.updateFilePath(filter.dealId, path!!)
        }

        val garden = runBlocking { repository.getBloomFilter("deal-garden") }!!
        // The provider's stored path is dealId plus .json under its file directory, not the cache
        // file that enqueue wrote.
        assertEquals(File(provider.getFileDir(), "deal-garden.json").path, garden.filePath)
        // Both sides are compared as parsed JSON, so differences in whitespace or formatting do
        // not count.
        assertEquals(DevServer.state.staticFiles["bloomfilters/deal-garden.json"], JsonParser.parseString(File(garden.filePath!!).readText()))
        runBlocking { repository.removeDeal("deal-garden") }
        assertEquals(listOf("deal-cycling"), runBlocking { repository.getAllBloomFilters() }!!.map { it.dealId })
    }
}
