/*
 * Wraps a failure in location retrieval or local topic loading, tagging it with a category that
 * carries a short error code and passing the cause to RuntimeException.
 */
package ads

class FeedErrorException(val errorType: ErrorType, val throwable: Throwable?) : RuntimeException(throwable) {

    enum class ErrorType(val errorString: String) {
        LOCATION_RETRIEVAL_TIMEOUT("client_gps_timeout"),
        LOCATION_RETRIEVAL_ERROR("client_gps_error"),
        LOCAL_TOPIC_ERROR("server_error"),
        LOCAL_TOPIC_TIMEOUT("server_timeout")
    }
}
