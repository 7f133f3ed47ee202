package flipboard.model

import flipboard.json.JsonParser

/** What a user's report of an ad says about the ad: what it showed, who placed it, and where. */
data class AdReportingBody(
    val title: String?,
    val description: String?,
    val advertiser: String?,
    val mediationAdapterClassName: String?,
    val imageUrl: String?,
    val clickUrl: String?,
    val impressionUrl: String?,
    val flintAdId: String?,
    val orderId: String?,
    val unitId: String?,
) {
    /** The report as the report call's body (the report as JSON). */
    val wrapper: AdReportingBodyFlapWrapper get() = AdReportingBodyFlapWrapper(JsonParser.toJson(this))
}
