/*
 * Shows a first-launch prompt that offers to follow the user named in the current branch session,
 * with that user's name, a proposition line and an avatar. onCreate binds the views and asks the
 * view model for the session. It then either fails out or binds the data and wires the two
 * buttons. Following adds that user's remoteId to LaunchFlow.topics and skipping removes it. Both
 * then open login and record the exit in the view model.
 */
package flipboard.activities

import ads.logNonFatal
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.activity.viewModels
import model.BranchReferralProperties
import flipboard.core.R
import flipboard.gui.bindDimen
import flipboard.gui.section.createDefaultDrawable
import flipboard.model.TopicInfo
import flipboard.util.ImageManager
import androidx.lifecycle.ViewModelProvider
import app.launch.LaunchFlow

/**
 * Offers to follow the user described by the branch properties of the current session.
 * The user may follow that user or skip.
 */
class RecommendedFollowActivity : BaseActivity() {

    private val viewModel  by viewModels<FirstLaunchViewModel>()

    /**
     * Resolved from the dimension resource and used as the pixel size of the fallback avatar
     * drawable.
     */
    private val avatarSize by bindDimen(R.dimen.profile_avatar_size)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.recommended_follow_activity)

        loadingView = findViewById(R.id.recommended_follow_activity_is_loading_view)
        userTitleView = findViewById(R.id.recommended_follow_activity_name_view)
        avatarView = findViewById(R.id.recommended_follow_activity_avatar_view)
        followPropositionView = findViewById(
            R.id.recommended_follow_activity_proposition_view
        )
        skipButton = findViewById(R.id.recommended_follow_activity_skip_view)
        followButton = findViewById(R.id.recommended_follow_activity_follow_button)


        // If there is no session, the activity finishes with RESULT_CANCELED and a
        // "branch_failure" extra, and it returns before any button listener is set.
        val properties = viewModel.getBranchSession(this)
        if (properties == null) {
            onBranchFailure(IllegalStateException("No branch properties given to open recommended follow activity"))
            return
        }
        bindProperties(properties)
        followButton.setOnClickListener { onFollowClicked(properties) }
        skipButton.setOnClickListener {
            onSkipClicked(properties)
        }
        viewModel.trackFirstLaunchEnter()
    }

    private fun onBranchFailure(throwable: Throwable) {
        logNonFatal(throwable)
        throwable.printStackTrace()
        setResult(
            RESULT_CANCELED, Intent().apply {
                putExtra("branch_failure", true)
            }
        )
        finish()
    }

    private fun bindProperties(properties: BranchReferralProperties) {
        // Hides the loading view and reveals both buttons only once there are properties to show.
        loadingView.visibility = View.GONE
        followButton.visibility = View.VISIBLE
        skipButton.visibility = View.VISIBLE

        // A name of several words yields just its first word, which goes into the proposition text
        // and the fallback avatar. A name without spaces is used whole.
        val firstName = properties.fromUserName.split(" ").first()
        userTitleView.text = properties.fromUserName
        // The string resource is formatted with the first name and then the section title, in that
        // order.
        followPropositionView.text = getString(R.string.recommended_follow_proposition).format(
            firstName, properties.sectionTitle
        )

        // Without an image URL, a default drawable is built from the first name at avatarSize.
        if (properties.fromUserImage == null) {
            val drawable = createDefaultDrawable(this, firstName, avatarSize)
            avatarView.setImageDrawable(drawable)
        } else {
            // Shown round: the view clips the picture to its oval background.
            avatarView.clipToOutline = true
            ImageManager.newRequestBuilder(this)
                .withImageUrl(properties.fromUserImage)
                .intoImageView(avatarView)
        }
    }

    private fun onFollowClicked(properties: BranchReferralProperties) {
        // Sets result code 2 before handing off to the login flow.
        setResult(2)
        with (LaunchFlow) {
            // Copies the shared topic list, appends a TopicInfo for the recommended user, and
            // writes the list back. The entry is appended even if that remoteId is already there.
            topics = (
                topics.toMutableList().apply {
                    add(
                        TopicInfo(properties.remoteId, null, true)
                    )
                }
            )
            showLogin(this@RecommendedFollowActivity, getPageName())
        }
        viewModel.trackFirstLaunchExit(true)
    }

    private fun onSkipClicked(branchProperties: BranchReferralProperties) {
        with (LaunchFlow) {
            // Removes every topic whose remoteid matches the recommended user, so an entry added
            // earlier by a follow is dropped again.
            topics = (
                topics.toMutableList().apply { removeIf { it.remoteid == branchProperties.remoteId } }
            )
            showLogin(this@RecommendedFollowActivity, getPageName())
        }
        viewModel.trackFirstLaunchExit(false)
    }

    /**
     * Also passed to showLogin as the page the login flow is opened from.
     */
    override fun getPageName() = "recommended_follow_on_first_launch_activity"

    companion object {
        /**
         * The intent carries no extras, because the data comes from the view model's branch
         * session.
         */
        fun start(activity: FlipboardActivity) {
            activity.startActivity(Intent(activity, RecommendedFollowActivity::class.java))
        }
    }

    /**
     * Assigned at the start of onCreate. Reading any of these before then throws
     * UninitializedPropertyAccessException.
     */
    lateinit var loadingView: View
    lateinit var userTitleView: TextView
    lateinit var followPropositionView: TextView
    lateinit var skipButton: View
    lateinit var followButton: View
    lateinit var avatarView: ImageView

}
