package rx

import lifecycle.LifecycleEvent
import pb.l_2

/** Something with a lifecycle (a fragment, a screen) that publishes its steps as a stream. */
interface LifecycleProvider {
    fun lifecycleEvents(): l_2<LifecycleEvent>
}
