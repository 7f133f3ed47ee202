package http

import android.app.Application

/**
 * Work on the HTTP stack that the application runs once, at start-up.
 */
fun interface ApplicationHook {
    fun onApplicationCreated(application: Application)
}
