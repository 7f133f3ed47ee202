package ats.helper

/** Error handling */
// dispatches the error
internal fun LRAtsManagerHelper.dispatchError(exception: AtsException) {
    // Every dispatched error flushes the queued events.
    flushPendingEvents()
}
