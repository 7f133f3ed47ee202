/*
 * A base fragment that republishes its lifecycle callbacks as LifecycleEvent values on
 * lifecycleSubject, which lifecycleEvents() exposes to satisfy LifecycleProvider. It also tags
 * every intent it starts with an extra. When the fragment has an options menu, it routes toolbar
 * menu clicks to onOptionsItemSelected.
 */
package flipboard.activities

import Mb.a_2
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import androidx.fragment.app.Fragment
import flipboard.core.R
import flipboard.gui.actionbar.FLToolbar
import lifecycle.LifecycleEvent
import pb.l_2
import rx.LifecycleProvider

open class LifecycleFragment : Fragment(), LifecycleProvider {
    fun getHostActivity(): FlipboardActivity? {
        return requireHostActivity()
    }

    /**
     * The result is null when the fragment is not attached; a host that is not a FlipboardActivity
     * makes the cast throw ClassCastException.
     */
    fun requireHostActivity(): FlipboardActivity? {
        return activity as FlipboardActivity?
    }

    private var isDetached: Boolean = false

    override fun lifecycleEvents(): l_2<LifecycleEvent> {
        return lifecycleSubject.X()
    }
    // ===== lifecycle =====
    private val lifecycleSubject = a_2.V0<LifecycleEvent>()

    /**
     * Setup events (attach, create, start, view created) are emitted after super runs. Teardown
     * events (stop, destroy view, destroy, detach) are emitted before super, so observers see each
     * teardown while the fragment is still intact.
     */
    override fun onAttach(context: Context) {
        super.onAttach(context)
        isDetached = false
        lifecycleSubject.e(LifecycleEvent.ATTACH)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        lifecycleSubject.e(LifecycleEvent.CREATE)
    }

    override fun onDestroy() {
        lifecycleSubject.e(LifecycleEvent.DESTROY)
        super.onDestroy()
    }

    override fun onDestroyView() {
        lifecycleSubject.e(LifecycleEvent.DESTROY_VIEW)
        super.onDestroyView()
    }

    override fun onDetach() {
        isDetached = true
        lifecycleSubject.e(LifecycleEvent.DETACH)
        super.onDetach()
    }

    override fun onStart() {
        super.onStart()
        lifecycleSubject.e(LifecycleEvent.START)
    }

    override fun onStop() {
        lifecycleSubject.e(LifecycleEvent.STOP)
        super.onStop()
    }

    override fun startActivity(intent: Intent) {
        // The extra is added only when absent, so a value the caller already put on the intent is
        // kept.
        if (!intent.hasExtra("launched_by_flipboard_activity")) {
            intent.putExtra("launched_by_flipboard_activity", true)
        }
        super.startActivity(intent)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        lifecycleSubject.e(LifecycleEvent.CREATE_VIEW)

        // The toolbar is looked up first in this fragment's own view, then on the host activity if
        // that toolbar is an FLToolbar. When neither is found, no click listener is added.
        if (hasOptionsMenu()) {
            var toolbar = view.findViewById<FLToolbar?>(R.id.toolbar)
            if (toolbar == null) toolbar = requireHostActivity()?.toolbar as? FLToolbar
            toolbar?.let {
                it.addMenuItemClickListener { menuItem ->
                    onOptionsItemSelected(
                        menuItem
                    )
                }
            }
        }
    }

}
