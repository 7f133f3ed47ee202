/*
 * A fragment whose view is a ProfilePageView that it creates in onCreateView and drops in
 * onDestroyView. On each resume it calls onEnter with the navigation source taken from its
 * arguments.
 */
package flipboard.activities

import android.os.Bundle
import android.view.LayoutInflater
import android.view.ViewGroup
import ads.reporting.ProfilePageView

class ContentGuideFragment : BaseFragment() {
    private var guideView: ProfilePageView? = null

    override fun onFragmentResume(isResuming: Boolean) {
        super.onFragmentResume(isResuming)
        var bundle: Bundle? = arguments
        // Uses the nav-from argument when present, otherwise "simple_content_guide". When no view
        // exists, the safe call skips onEnter entirely.
        guideView?.onEnter(null, bundle?.getString("flipboard_nav_from") ?: "simple_content_guide")
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): ProfilePageView {
        val context = inflater.context
        val profilePageView = ProfilePageView(context)
        guideView = profilePageView
        return profilePageView
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Clearing the reference keeps the fragment from holding a destroyed view across its
        // back-stack lifetime.
        guideView = null
    }
}
