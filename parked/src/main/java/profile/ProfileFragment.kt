package profile

import android.os.Bundle
import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import ads.reporting.ProfilePageView
import flipboard.service.FlipboardManager

/**
 * The signed-in user's profile page as a fragment: it shows [ProfilePageView] and enters it each
 * time the fragment resumes, with the "flipboard_nav_from" argument as the source.
 */
class ProfileFragment : Fragment() {

    lateinit var flipboardManager: FlipboardManager

    private var profileView: ProfilePageView? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): ProfilePageView =
        ProfilePageView(inflater.context).also { profileView = it }

    override fun onResume() {
        super.onResume()
        profileView?.onEnter(null, arguments?.getString("flipboard_nav_from") ?: "profile")
    }

    override fun onDestroyView() {
        super.onDestroyView()
        profileView = null
    }
}
