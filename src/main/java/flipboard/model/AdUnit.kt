package flipboard.model

/** An ad unit of the ad server (its id, e.g. "/1234/app/topic"), as a section's ad hints name it. */
class AdUnit {
    var unit_id: String? = null
    /** The targeting keys and values the server set for the unit, sent with each request to it. */
    var kvs: Map<String, Any>? = null
}
