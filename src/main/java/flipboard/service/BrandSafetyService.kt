package flipboard.service

import flipboard.model.BrandSafetyKeys
import flipboard.json.JsonParser
import okhttp3.Request
import pb.l_2

/** The ad's brand safety service: what an ad must not be shown beside. */
object BrandSafetyService {

    /** Reads the keys at [url] (an ad's brandsafety address), on the IO scheduler's thread. */
    @JvmStatic
    fun getBrandSafetyKeys(url: String): l_2<BrandSafetyKeys> = l_2.V {
        FlipboardManager.instance.getNetworkService().getClient().newCall(Request.Builder().url(url).build()).execute().use { response ->
            if (!response.isSuccessful) throw java.io.IOException("Brand safety keys: HTTP ${response.code}")
            JsonParser.gson().fromJson(response.body!!.charStream(), BrandSafetyKeys::class.java)
        }
    }
}
