package flipboard.model

/** The body of an ad report: the reported ad as JSON, sent as is. */
class AdReportingBodyFlapWrapper(val adJson: String?)
