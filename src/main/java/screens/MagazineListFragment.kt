package screens

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import flipboard.core.R
import flipboard.model.Magazine
import flipboard.service.FlipboardManager
import flipboard.service.User
import kotlinx.coroutines.launch
import magazine.MagazineService
import io.reactivex.rxjava3.disposables.Disposable
import java.io.IOException
import javax.inject.Inject

/**
 * The signed-in user's magazines: those they own, then those they contribute to, as the server
 * lists them. A tap opens a magazine's editor; "Make a magazine" opens an empty one. The list
 * follows the user's magazines, so a magazine made, edited or deleted shows here at once.
 */
class MagazineListFragment : Fragment() {

    @Inject
    lateinit var magazineService: MagazineService

    private var magazinesChanged: Disposable? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        inflater.inflate(R.layout.magazine_list, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        view.findViewById<Button>(R.id.magazine_list_create).setOnClickListener { openEditor(null) }
        val user = FlipboardManager.instance.currentUser
        showMagazines(user)
        magazinesChanged = user.eventBus.events()
            .filter { it == User.Message.MAGAZINES_CHANGED }
            .subscribe { view.post { if (isAdded) showMagazines(user) } }
        load(user)
    }

    override fun onDestroyView() {
        magazinesChanged?.dispose()
        magazinesChanged = null
        super.onDestroyView()
    }

    /** Fetches the user's magazines from the server; they replace the ones the user holds. */
    private fun load(user: User) {
        val uid = user.uid ?: return
        viewLifecycleOwner.lifecycleScope.launch {
            try {
                val (owned, contributed) = magazineService.magazines(uid)
                user.updateMagazines(owned, contributed)
            } catch (e: IOException) {
                showMessage(getString(R.string.magazine_list_load_failed))
            }
        }
    }

    private fun showMagazines(user: User) {
        val root = view ?: return
        val items = root.findViewById<LinearLayout>(R.id.magazine_list_items)
        items.removeAllViews()
        val magazines = user.allMagazines
        for (magazine in magazines) {
            items.addView(TextView(root.context).apply {
                text = if (magazine.isMagazineVisible) {
                    magazine.title
                } else {
                    "${magazine.title} · ${getString(R.string.magazine_list_private)}"
                }
                textSize = 18f
                setPadding(0, PADDING, 0, PADDING)
                setOnClickListener { openEditor(magazine) }
            })
        }
        showMessage(if (magazines.isEmpty()) getString(R.string.magazine_list_empty) else null)
    }

    private fun showMessage(message: String?) {
        val messageView = view?.findViewById<TextView>(R.id.magazine_list_message) ?: return
        messageView.text = message
        messageView.visibility = if (message == null) View.GONE else View.VISIBLE
    }

    /** The editor takes this screen's place; Back comes back to the list. */
    private fun openEditor(magazine: Magazine?) {
        val editor = MagazineEditFragment.newInstance(magazine?.remoteid)
        editor.magazineService = magazineService
        parentFragmentManager.beginTransaction()
            .replace(id, editor)
            .addToBackStack(null)
            .commit()
    }

    private companion object {
        const val PADDING = 24
    }
}
