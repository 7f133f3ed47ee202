package profile

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import ads.reporting.ProfilePageView
import app.di.FragmentComponent
import app.di.FragmentComponentManager
import dagger.hilt.internal.GeneratedComponentManager
import flipboard.service.FlipboardManager

/**
 * The signed-in user's profile page as a fragment: it shows [ProfilePageView] and enters it each
 * time the fragment resumes, with the "flipboard_nav_from" argument as the source. Its members come
 * from the app's dependency graph when it attaches.
 */
class ProfileFragment : Fragment(), GeneratedComponentManager<Any> {

    lateinit var flipboardManager: FlipboardManager

    private var profileView: ProfilePageView? = null

    private val componentManager by lazy { FragmentComponentManager(this) }

    override fun generatedComponent(): Any = componentManager.generatedComponent()

    override fun onAttach(context: Context) {
        super.onAttach(context)
        (generatedComponent() as FragmentComponent).injectProfileFragment(this)
    }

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
