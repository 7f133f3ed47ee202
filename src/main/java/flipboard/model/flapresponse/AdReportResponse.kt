package flipboard.model.flapresponse

/** The answer to an ad report: where to upload a screenshot of the ad, when one was asked for. */
class AdReportResponse : FlipboardBaseResponse() {
    var signedUrl: String? = null
}
