/*
 * On any dispatched event, calls flushPendingEvents() on the caller's thread.
 */
package ats.helper

import com.selmemex.ats.model.LREvent

// dispatches the event
internal fun LRAtsManagerHelper.dispatchEvent(event: LREvent) {
    flushPendingEvents()
}
