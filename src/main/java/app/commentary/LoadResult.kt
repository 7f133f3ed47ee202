/*
 * Holds load state as Idle, Done, or Failure with an ErrorReason.
 */
package app.commentary

sealed class LoadResult {

    object Idle : LoadResult()

    object Done : LoadResult()

    class Failure(val failureReason: ErrorReason) : LoadResult()
}
