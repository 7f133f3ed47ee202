package flipboard.model

import flipboard.json.ImageLoader

/**
 * One viewability vendor's verification script that the ad server sends with an ad: the vendor's
 * key, the script's URL and the parameters it is run with.
 */
class VendorVerification : ImageLoader() {
    var vendor: String? = null
    var script_url: String? = null
    var params: String? = null
}
