/*
 * Runs a first-launch topic picker where the user must select at least three recommended topics
 * before continuing, or can log in instead. On each start, loadTopics requests recommended boards
 * through the flap client and passes RecommendedBoardsConsumer and ErrorConsumer into the chain.
 * The success path puts the Branch referral topic first and preselects it. The error path empties
 * the list, shows a toast and exposes a retry button. TopicPickerViewModel's selection map is
 * shared by the row holders, the tap listener, the continue button state and the exit event.
 * Subclasses can override navFrom, the topic source and the continue and relaunch steps.
 */
package flipboard.activities

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import board.TopicList
import board.TopicRowView
import com.flipboard.branch.BranchProvider
import flipboard.core.R
import flipboard.gui.IconButton
import flipboard.gui.TopicTagView
import flipboard.gui.bindColor
import flipboard.gui.bindView
import flipboard.gui.section.setupLegalInfo
import flipboard.model.TopicInfo
import flipboard.model.flapresponse.RecommendedBoards
import flipboard.service.FlipboardManager
import flipboard.toolbox.usage.UsageEvent
import app.launch.LaunchFlow
import rx.EmptyConsumer
import pb.l_2
import ads.CrashReporter
import rxutil.observeOnMain
import rxutil.subscribeOnIo
import sb.e_2
import io.reactivex.rxjava3.functions.Function
import ui.ViewUtils

/**
 * Same value as View.GONE, so views set to it take no layout space.
 */
private const val GONE_VISIBILITY = 8
/**
 * Number of selected topics needed to enable continue. It also fills the countdown strings in
 * updateContinueButton.
 */
private const val MIN_TOPIC_SELECTION = 3

open class TopicPickerActivity : BaseActivity() {

    private val loginButton: View by bindView(R.id.topic_picker_login_button)
    private val continueButton: IconButton by bindView(R.id.topic_picker_continue_button)
    private val legalInfoTextView: TextView by bindView(R.id.topic_picker_tos_and_privacy_policy)
    private val retryButton: View by bindView(R.id.topic_picker_retry_button)

    /**
     * Continue button tint when enabled; brandRed50Color is the tint while it is disabled.
     */
    private val brandRedColor by bindColor(R.color.brand_red)
    private val brandRed50Color by bindColor(R.color.brand_red_50)

    /**
     * Scoped to this activity through ViewModelProvider, so the selections outlive view
     * recreation. Consumers reach it through the activity reference they hold.
     */
    protected val viewModel: TopicPickerViewModel by lazy {
        ViewModelProvider(this).get(TopicPickerViewModel::class.java)
    }
    /**
     * Assigned in onCreate and read in onStart, which relies on the lifecycle order.
     */
    private lateinit var topicPickerAdapter: TopicPickerAdapter

    override fun getPageName(): String = "topic_picker"

    override fun getPageStateHolder(): TopicPickerViewModel = viewModel

    /**
     * Passed to LaunchFlow, account login, the legal text and every usage event, so all of them
     * report the same origin.
     */
    protected open val navFrom: String = "firstlaunch"
    /**
     * A getter, so each access builds a new request. The chain ends with EditorialBoardsMapper,
     * which turns a RecommendedBoards response into a TopicInfo list.
     */
    protected open val recommendedTopics: l_2<List<TopicInfo>>
        get() = FlipboardManager.instance.flapClient
            .service
            .getRecommendedBoards()
            .subscribeOnIo()
            .observeOnMain()
            .e0(EditorialBoardsMapper.instance)

    /**
     * Copies the selection into LaunchFlow, in HashMap iteration order rather than tap order. A
     * referring Branch session with a fromUserId leads to RecommendedFollowActivity. No session,
     * or no fromUserId, leads to login.
     */
    protected open fun continueWithTopics() {
        LaunchFlow.topics = viewModel.selectedTopics.values.toList()
        if (viewModel.getBranchSession(this)?.fromUserId != null) {
            RecommendedFollowActivity.start(this)
        } else {
            LaunchFlow.showLogin(this, navFrom)
        }
    }

    protected fun saveLoginState(isLogin: Boolean) {
        LaunchFlow.handleLoginComplete(isLogin, navFrom)
    }

    /**
     * Records the login result, then starts LaunchActivity with the task cleared. This means back
     * navigation cannot return to the picker.
     */
    protected open fun launchLaunchActivity(isLogin: Boolean) {
        saveLoginState(isLogin)
        val intent = LaunchActivity.createIntent(this, navFrom)
        intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
        intent.putExtra("from_first_launch", true)
        startActivity(intent)
    }

    /**
     * Resolved once, on the first event in onCreate, so the enter and exit events share one
     * category even if the Branch state changes later.
     */
    private val eventCategory: UsageEvent.EventCategory by lazy {
        when {
            viewModel.isFirstLaunch -> UsageEvent.EventCategory.branch_firstlaunch
            else -> UsageEvent.EventCategory.firstlaunch
        }
    }

    /**
     * number_items counts every topic id bound into a row, while tap_count counts current
     * selections. For example, 12 topics shown and 3 picked gives 12 and 3. The login path reports
     * existing_user and the continue path reports unknown.
     */
    private fun trackExit(isLogin: Boolean) {
        val usageEvent = UsageEvent.create(UsageEvent.EventAction.exit, eventCategory)
        usageEvent.set(UsageEvent.CommonEventData.type, UsageEvent.EventDataType.category_selector)
        usageEvent.set(
            UsageEvent.CommonEventData.method,
            if (isLogin) UsageEvent.MethodEventData.existing_user else UsageEvent.MethodEventData.unknown
        )
        usageEvent.set(UsageEvent.CommonEventData.number_items, viewModel.selectedTopicIds.size)
        usageEvent.set(UsageEvent.CommonEventData.tap_count, viewModel.selectedTopics.size)
        usageEvent.set(UsageEvent.CommonEventData.nav_from, navFrom)
        usageEvent.set(UsageEvent.CommonEventData.success, 1)
        usageEvent.submit()
    }

    /**
     * selectedTopics is keyed by remoteid and is the source of the selection state. Ids are only
     * ever added to selectedTopicIds as rows are bound.
     */
    class TopicPickerViewModel(private val branchProvider: BranchProvider) : PageStateHolder() {
        val selectedTopics = hashMapOf<String, TopicInfo>()
        val selectedTopicIds = hashSetOf<String>()

        fun getBranchSession(context: Context) = branchProvider.getReferringParams(context)

        val isFirstLaunch: Boolean
            get() = branchProvider.isFirstLaunchViaBranch()

        /**
         * Builds a TopicInfo from the referring params' remoteId and sectionTitle, or returns null
         * when there is no Branch session.
         */
        fun getBranchTopic(context: Context) = getBranchSession(context)?.let {
            TopicInfo(
                it.remoteId,
                it.sectionTitle,
                true
            )
        }
    }

    /**
     * Translates raw EditorialResults responses into TopicInfo objects.
     */
    private class EditorialBoardsMapper : Function<RecommendedBoards, List<TopicInfo>> {
        companion object {
            val instance: EditorialBoardsMapper by lazy { EditorialBoardsMapper() }
        }

        /**
         * A null editorialResults becomes an empty list. RecommendedBoardsConsumer then rejects
         * that list by throwing.
         */
        override fun apply(boardsResults: RecommendedBoards): List<TopicInfo> = boardsResults.editorialResults ?: listOf()
    }

    /** Shows rows of topics, a loading row or an empty row. */
    internal inner class TopicPickerAdapter : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
        /**
         * TopicList splits the topics into rows of up to MAX_TOPICS_PER_ROW and reports different
         * rows depending on its mode.
         */
        private val rows = TopicList(this@TopicPickerActivity, MAX_TOPICS_PER_ROW)

        override fun getItemCount() = rows.getRows().size

        /**
         * Does not notify the adapter; callers follow it with showTopicsList, which calls
         * notifyDataSetChanged.
         */
        fun setTopics(mainListTopics: List<TopicInfo>) {
            this.rows.setTopics(mainListTopics)
        }

        fun showEmpty() {
            rows.setMode(TopicList.Mode.HIDE_ALL)
            notifyDataSetChanged()
        }

        fun showLoading() {
            rows.setMode(TopicList.Mode.LOADING)
            notifyDataSetChanged()
        }

        fun showTopicsList() {
            rows.setMode(TopicList.Mode.TOPICS_LIST)
            notifyDataSetChanged()
        }

        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            // Only topic-row holders are bound, and the cast assumes that a row reaching one is a
            // Topic row.
            if (holder is TopicRowViewHolder) holder.bindTopicRow(rows.getRows()[position] as TopicList.Row.Topic)
        }

        /**
         * Every view type other than 1 gets a topic-row holder, including the row types used in
         * other modes.
         */
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
            // View type 1 is the loading row
            return if (viewType == 1) LoadingViewHolder(parent) else TopicRowViewHolder(MAX_TOPICS_PER_ROW)
        }

        override fun getItemViewType(position: Int): Int {
            return rows.getRows()[position].viewType
        }
    }

    /**
     * Manages topic button view bindings.
     * Controls topic button states which include topic button appearance bindings and registers listeners to topic buttons.
     */
    private inner class TopicRowViewHolder(maxTopicsPerRow: Int) :
        RecyclerView.ViewHolder(TopicRowView(this@TopicPickerActivity, maxTopicsPerRow)) {

        private val topicTagViews: List<TopicTagView> = (itemView as TopicRowView).topicTagViews

        /**
         * Listeners are attached once per holder. Each tap finds its topic through the view tag
         * set in bindTopicRow.
         */
        init {
            topicTagViews.forEach {
                it.setOnClickListener(topicClickListener)
                it.setTouchScalingEnabled(true)
            }
        }

        /** Binds this row view holder to the specific row of topics. */
        fun bindTopicRow(topicRow: TopicList.Row.Topic) {
            val childTopics = topicRow.topics

            // Each slot below the row's topic count shows a topic, and the rest are hidden. For
            // example, 4 slots with 2 topics show slots 0 and 1 and hide slots 2 and 3.
            topicTagViews.forEachIndexed { index, childTopicTagView ->
                if (index < childTopics.size) {
                    // Records the id as shown for the exit event. The selected state is read from
                    // the view model, so recycled views match earlier taps.
                    childTopics[index].let { topic ->
                        viewModel.selectedTopicIds.add(topic.remoteid)

                        // Read back by topicClickListener to know which topic was tapped.
                        childTopicTagView.tag = topic
                        childTopicTagView.setTopicText(topic.title)
                        childTopicTagView.isSelected = viewModel.selectedTopics.containsKey(topic.remoteid)
                        childTopicTagView.visibility = View.VISIBLE
                    }
                } else {
                    // Views are reused, so clear out and hide the ones without a topic.
                    childTopicTagView.text = null
                    childTopicTagView.visibility = GONE_VISIBILITY
                }
            }
        }
    }

    private class LoadingViewHolder(parent: ViewGroup) : RecyclerView.ViewHolder(
        LayoutInflater.from(parent.context)
            .inflate(R.layout.user_list_row_loading, parent, false)
    )

    /**
     * Pending account details open login right away, but the picker is still set up underneath.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (LaunchFlow.hasPendingAccountDetails()) {
            LaunchFlow.showLoginForFirstLaunch(this, navFrom)
        }

        skipEnterAnimation = false
        setContentView(R.layout.topic_picker)

        topicPickerAdapter = TopicPickerAdapter()
        findViewById<RecyclerView>(R.id.topic_picker_list).run {
            layoutManager = LinearLayoutManager(this@TopicPickerActivity, RecyclerView.VERTICAL, false)
            adapter = topicPickerAdapter
        }

        /**
         * Called before any topics load, so the button starts disabled with the choose-at-least
         * text.
         */
        updateContinueButton()
        continueButton.setOnClickListener(onContinueClickListener)
        loginButton.setOnClickListener(onLoginButtonClickListener)

        legalInfoTextView.setupLegalInfo(navFrom)

        /**
         * Records entering the picker.
         */
        val usageEvent = UsageEvent.create(UsageEvent.EventAction.enter, eventCategory)
        usageEvent.set(UsageEvent.CommonEventData.type, UsageEvent.EventDataType.category_selector)
        usageEvent.set(UsageEvent.CommonEventData.nav_from, navFrom)
        usageEvent.submit()
    }

    /**
     * Loads on every start, so returning to the activity fetches the topics again and shows the
     * loading row first.
     */
    override fun onStart() {
        super.onStart()
        loadTopics(topicPickerAdapter, false)
    }

    /**
     * Hides retry and shows the loading row before the request. wasRetry only changes the message
     * that ErrorConsumer logs.
     */
    private fun loadTopics(topicPickerAdapter: TopicPickerAdapter, wasRetry: Boolean) {
        retryButton.visibility = GONE_VISIBILITY
        topicPickerAdapter.showLoading()
        recommendedTopics
            .observeOnMain()
            .E(RecommendedBoardsConsumer(this, topicPickerAdapter))
            .C(ErrorConsumer(topicPickerAdapter, this, wasRetry))
            .b(EmptyConsumer())
    }

    /**
     * Logs the exit as a non-login before moving on.
     */
    private val onContinueClickListener = View.OnClickListener {
        trackExit(false)
        continueWithTopics()
    }

    /**
     * Logs a login exit, then opens account login. The app relaunches only when sign-up or login
     * completes; otherwise the picker stays open.
     */
    private val onLoginButtonClickListener = View.OnClickListener {
        trackExit(true)
        AccountLoginActivity.startForResult(
            this,
            navFrom,
            loginOnly = true,
            fromFirstLaunch = true,
            showSkipButton = false,
            requestCode = 24242,
            callback = {
                if (it.isSignUpOrLoginCompleted) {
                    launchLaunchActivity(true)
                }
            }
        )
    }

    /**
     * The view's selected flag drives the toggle and the map follows it. For example, a third pick
     * makes the size 3, which enables continue.
     */
    private val topicClickListener = View.OnClickListener { view ->
        (view.tag as TopicInfo).let {
            if (view.isSelected) {
                view.isSelected = false
                viewModel.selectedTopics.remove(it.remoteid)
            } else {
                view.isSelected = true
                viewModel.selectedTopics[it.remoteid] = it
            }
            updateContinueButton()
        }
    }

    /**
     * The button text counts down to the minimum. 0 selected shows "at least 3", 1 selected shows
     * 3 − 1 = 2 more, and 3 or more shows continue.
     */
    private fun updateContinueButton() {
        if (viewModel.selectedTopics.size < MIN_TOPIC_SELECTION) {
            if (viewModel.selectedTopics.size == 0) {
                continueButton.text = getString(R.string.choose_at_least_n_to_continue, MIN_TOPIC_SELECTION)
            } else {
                continueButton.text = getString(R.string.choose_n_more_to_continue, MIN_TOPIC_SELECTION - viewModel.selectedTopics.size)
            }
            continueButton.setBackgroundTintColor(brandRed50Color)
            continueButton.isEnabled = false
        } else {
            continueButton.setText(R.string.continue_button)
            continueButton.isEnabled = true
            continueButton.setBackgroundTintColor(brandRedColor)
        }
    }

    /** Shows the loaded topics, with the Branch topic first and selected; throws when there are none. */
    internal class RecommendedBoardsConsumer<T>(
        private val activity: TopicPickerActivity,
        private val topicPickerAdapter: TopicPickerAdapter,
    ) : e_2<T> {

        override fun accept(recommendedBoardsResults: T) {
            showRecommendedBoards(recommendedBoardsResults as List<TopicInfo>)
        }

        /**
         * An empty result throws instead of showing topics. A Branch topic is preselected, any
         * copy is removed by remoteid, and it is inserted at index 0. For example, [A, B, C] with
         * Branch topic B becomes [B, A, C].
         */
        private fun showRecommendedBoards(recommendedBoardsResults: List<TopicInfo>) {
            val resultList = recommendedBoardsResults
                .takeIf { it.isNotEmpty() }
                ?.toMutableList()
            if (resultList != null) {
                activity.viewModel.getBranchTopic(activity)?.let {
                    activity.viewModel.selectedTopics[it.remoteid] = it
                    activity.updateContinueButton()
                    resultList.removeIf(FilterPredicate { topic: Any? -> (topic as TopicInfo).remoteid == it.remoteid })
                    resultList.add(0, it)
                }
                topicPickerAdapter.setTopics(resultList)
                topicPickerAdapter.showTopicsList()
            } else {
                throw IllegalArgumentException("No results for editorial boards in multi-topic picker")
            }
        }

        companion object {
            /** The test of a [FilterPredicate]: [function] answers whether [value] is the one sought. */
            @JvmStatic
            fun testTopic(function: (Any?) -> Boolean, value: Any?): Boolean = function(value)
        }
    }

    /** Shows the error state with a retry button when loading the topics fails. */
    private class ErrorConsumer<T>(
        private val topicPickerAdapter: TopicPickerAdapter,
        private val activity: TopicPickerActivity,
        private val wasRetry: Boolean,
    ) : e_2<T> {

        override fun accept(throwable: T) {
            showLoadError(throwable as Throwable)
        }

        /**
         * Logs a non-fatal error wrapping the cause and shows the retry button. Each failure sets
         * a new click listener, which replaces the one set before.
         */
        private fun showLoadError(throwable: Throwable) {
            topicPickerAdapter.showEmpty()
            ViewUtils.showToast(activity, R.string.please_try_again_later)
            val errorMessage = if (wasRetry) "No topics to display in multi-topic picker after retry" else "No topics to display in multi-topic picker"
            CrashReporter.logNonFatal(IllegalStateException(errorMessage, throwable))
            activity.retryButton.also { retryButton ->
                retryButton.visibility = View.VISIBLE
                retryButton.setOnClickListener { onRetryClick(activity, topicPickerAdapter, it) }
            }
        }

        /**
         * Reloads with wasRetry true, so any further failure logs the after-retry message.
         */
        private fun onRetryClick(topicPickerActivity: TopicPickerActivity, topicPickerAdapter: TopicPickerAdapter, view: View) {
            topicPickerActivity.loadTopics(topicPickerAdapter, true)
        }
    }

    companion object {
        /**
         * Starts the picker with a plain intent and no flags.
         */
        fun start(context: Context) {
            val intent = Intent(context, TopicPickerActivity::class.java)
            context.startActivity(intent)
        }
    }
}

/**
 * Number of topic slots in each TopicRowView and the largest row size in TopicList.
 */
internal const val MAX_TOPICS_PER_ROW = 4
