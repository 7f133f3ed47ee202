package util

import android.app.Activity
import android.app.Application
import android.os.Bundle
import io.reactivex.rxjava3.subjects.PublishSubject
import pb.l_2

/**
 * Whether the app is in the foreground (one of its activities is started), and a stream of the
 * moves between foreground and background. [init] registers it with the Application at start.
 *
 * While the user is on a page the app opened elsewhere (a Custom Tab, between [onNavigationStart]
 * and [onNavigationEnd]) the app still counts as in the foreground, and leaving it is no move to
 * the background.
 */
object AppLifecycle {

    sealed class LifecycleMessage(private val activity: Activity) {
        /** The activity whose start or stop made the move. */
        fun activity(): Activity = activity

        /** The app came to the foreground: [activity] started while no other one was. */
        class ForegroundMessage(activity: Activity) : LifecycleMessage(activity)

        /** The app went to the background: [activity] was the last started one and stopped. */
        class BackgroundMessage(activity: Activity) : LifecycleMessage(activity)
    }

    private val subject = PublishSubject.create<LifecycleMessage>().toSerialized()

    @Volatile
    private var startedCount = 0

    @Volatile
    private var navigating = false

    @Volatile
    private var changingConfigurations = false

    private var registered = false

    private var resumed: java.lang.ref.WeakReference<Activity>? = null

    @JvmStatic
    fun init(application: Application) {
        if (registered) return
        registered = true
        application.registerActivityLifecycleCallbacks(Callbacks)
    }

    @JvmStatic
    fun isInForeground(): Boolean = startedCount > 0 || navigating

    /** The app hands the screen to a page it opened (a Custom Tab), and stays in the foreground meanwhile. */
    @JvmStatic
    fun onNavigationStart() {
        navigating = true
    }

    /** The page the app opened is closed. */
    @JvmStatic
    fun onNavigationEnd() {
        navigating = false
    }

    /** The activity in front of the user (resumed), if any. */
    @JvmStatic
    fun resumedActivity(): Activity? = resumed?.get()

    /** Foreground and background moves from now on, on the main thread. */
    @JvmStatic
    fun events(): l_2<LifecycleMessage> = l_2.wrap(subject.hide())

    private object Callbacks : Application.ActivityLifecycleCallbacks {
        override fun onActivityStarted(activity: Activity) {
            startedCount++
            if (startedCount == 1 && !navigating && !changingConfigurations) {
                subject.onNext(LifecycleMessage.ForegroundMessage(activity))
            }
            changingConfigurations = false
        }

        override fun onActivityStopped(activity: Activity) {
            startedCount = (startedCount - 1).coerceAtLeast(0)
            changingConfigurations = activity.isChangingConfigurations
            if (startedCount == 0 && !navigating && !activity.isChangingConfigurations) {
                subject.onNext(LifecycleMessage.BackgroundMessage(activity))
            }
        }

        override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {}
        override fun onActivityResumed(activity: Activity) {
            resumed = java.lang.ref.WeakReference(activity)
        }

        override fun onActivityPaused(activity: Activity) {
            if (resumed?.get() === activity) resumed = null
        }
        override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}
        override fun onActivityDestroyed(activity: Activity) {}
    }
}
