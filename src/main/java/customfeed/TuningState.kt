package customfeed

/**
 * Where the tuning of a custom feed for an item stands: its filters loading, or failed to load;
 * the user changing them (Updating: the update button is on); the change on its way to the server;
 * stored (Done), or not stored (TryAgain).
 */
enum class TuningState {
    Loading,
    Error,
    Updating,
    Submitting,
    Done,
    TryAgain,
}
