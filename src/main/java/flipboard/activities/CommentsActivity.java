/*
 * Shows the comments for one feed item, found from a section id and an item id passed as intent
 * extras, and lets the user post a comment or a reply. onCreate builds the input field, the send
 * button and the comments view around one CommentaryHandler, which holds the reply target that
 * submitComment reads when it posts. submitComment either sends the user to sign in or posts
 * through the social service, then handles success, relogin and error codes with dialogs and a
 * reload. A draft comment survives recreation through CommentsView's static comment cache, which
 * onSaveInstanceState writes and onResume reads back. On phones the comments sit in a bottom
 * sheet, and its slide moves the input bar.
 */
package flipboard.activities;

import kotlin.Unit;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.view.animation.AccelerateInterpolator;
import android.view.inputmethod.EditorInfo;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.text.HtmlCompat;
import androidx.core.view.ViewCompat;
import androidx.core.view.ViewPropertyAnimatorListenerAdapter;

import ads.ActivityNavigator;
import ads.ShareTextHelper;
import ads.SignInManager;
import ads.UserCommsManager;

import com.flipboard.bottomsheet.BottomSheetLayout;
import com.google.android.material.floatingactionbutton.FloatingActionButton;

import comments.CommentMode;
import comments.CommentaryHandler;

import community.JoinGroupPrompt;

import ui.ViewUtils;

import dialogs.DialogBuilder;

import io.reactivex.rxjava3.schedulers.Schedulers;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;

import rx.EmptyConsumer;
import lifecycle.LifecycleBinder;

import com.jakewharton.rxbinding4.widget.RxTextView;

import io.reactivex.rxjava3.functions.Consumer;
import io.reactivex.rxjava3.functions.Function;

import usage.UsageEventFactory;

import bottomsheet.SheetSlideListener;

import util.DeviceInfo;
import utils.MathUtils;

import flipboard.core.R;
import flipboard.gui.CommentsView;
import flipboard.gui.FLMentionEditText;
import flipboard.model.AdMetricValues;
import flipboard.model.Commentary;
import flipboard.model.ConfigService;
import flipboard.model.FeedItem;
import flipboard.model.FlapObjectResult;
import flipboard.model.ItemFromServer;
import flipboard.model.MentionLink;
import flipboard.model.UserService;
import flipboard.service.Account;
import flipboard.service.AdMetricsReporter;
import flipboard.service.AlertDialogs;
import flipboard.service.AppSettings;
import flipboard.service.FeedItemNavigator;
import flipboard.service.FeedItemResolver;
import flipboard.service.FlipboardManager;
import flipboard.service.Section;
import flipboard.service.ServiceDialogs;
import flipboard.service.User;
import flipboard.toolbox.usage.UsageEvent;
import flipboard.util.SocialHelper;

import java.util.List;
import java.util.Map;

import utils.StringUtils;

/**
 * Activity to show and reply to the comments of a feed item
 */
public final class CommentsActivity extends FlipboardActivity {
    /**
     * Service that comments are posted through; chosen in onCreate from the item, and replaced by
     * the returned service after a successful login in submitComment.
     */
    ConfigService configService;
    Section section;
    /**
     * item is the resolved feed item found in the section; primaryItem is item.getPrimaryItem(),
     * which supplies the service, the reply permission and the default share text.
     */
    FeedItem item;
    FeedItem primaryItem;

    CommentsView commentsView;
    View inputContainer;
    FLMentionEditText commentInput;
    FloatingActionButton commentFab;
    int containerMargin;

    /**
     * Shared reply state, created in onCreate and passed to both the mention watcher and the
     * comments view, so a reply chosen in the list is what submitComment posts against.
     */
    private CommentaryHandler commentComposer;
    /**
     * Set once at construction from the current user's read-only flag; when true, the input is
     * disabled, the input bar is hidden and keyboard focus is never requested.
     */
    private final boolean inputDisabled;

    public CommentsActivity() {
        this.inputDisabled = FlipboardManager.requireInstance().getCurrentUser().isReadOnly();
    }

    /**
     * Resets the input: hides the keyboard, drops tracked mentions and empties the text. Then, if
     * the service allows default share text, it puts that text in with the cursor at its end, so
     * typing appends to it.
     */
    private void prefillInput() {
        ViewUtils.hideKeyboard(this);
        commentInput.clearMentions();
        Editable currentText = commentInput.getText();
        if (currentText != null) {
            currentText.clear();
        }
        if (configService.defaultShareTextEnabled) {
            String prefillText = ShareTextHelper.getDefaultText(primaryItem);
            commentInput.setText(prefillText);
            commentInput.setSelection(prefillText.length());
        }
    }

    /**
     * Builds the launch intent and marks the item read as a side effect; the extras written here
     * are the keys onCreate reads back. from_user and show_preview are not set here, so onCreate
     * sees null and false for them.
     */
    public static Intent createIntent(Context context, Section section, FeedItem feedItem, String navFrom, boolean focusOnKeyboard) {
        FeedItemNavigator.markItemRead(section, feedItem);
        Intent intent = new Intent(context, CommentsActivity.class);
        intent.putExtra("sid", section.getRemoteId());
        intent.putExtra("item_id_string", feedItem.getIdString());
        intent.putExtra("flipboard_nav_from", navFrom);
        intent.putExtra("show_keyboard", focusOnKeyboard);
        return intent;
    }

    /**
     * Posts the input text. force is passed through to the social service and is true only when
     * the user chose to post anyway after the toxic-comment warning. Without an account for
     * configService, nothing is posted and the user is sent to sign in.
     */
    public void submitComment(boolean force) {
        Account account = getFlipboardManager().getCurrentUser().findAccount(configService.id);
        if (account == null) {
            // For the flipboard service with pending account details, this opens account login and
            // retries the submit, unforced, once sign-up or login completes; the retry reads
            // whatever is in the input at that time.
            if ("flipboard".equals(configService.id) && SignInManager.isPendingAccountDetails()) {
                AccountLoginActivity.startForResult(
                        this,
                        "social_card_view",
                        new TopicItem(null),
                        false,
                        false,
                        false,
                        true,
                        false,
                        2421,
                        loginResult -> {
                            if (loginResult.isSignUpOrLoginCompleted()) {
                                submitComment(false);
                            }
                            return Unit.INSTANCE;
                        });
            } else {
                // If not logged in to the account, try to login
                SocialHelper.loginToService(CommentsActivity.this, configService, (loggedIn, service) -> {
                    // A successful login only swaps in the returned service; the comment is not
                    // sent, so the user has to tap send again.
                    if (loggedIn) {
                        configService = service;
                    }
                });
            }
        } else {
            // Mentions and text are captured before the request, so the callbacks can put the text
            // back even though prefillInput clears the field right after subscribing.
            final List<MentionLink> userIDs = commentInput.getMentions();
            final String message = commentInput.getStrippedText();
            // A reply item set in the composer takes precedence; otherwise the comment goes to the
            // primary item.
            ItemFromServer feedItem = commentComposer.getReplyItem();
            if (feedItem == null) {
                feedItem = primaryItem;
            }

            Commentary replyingTo = commentComposer.getReplyComment();
            String replyId = null;
            // Example: replying to comment c2 whose parent is c1 posts with replyId c1, and
            // replying to the top-level comment c1 also posts with c1.
            if (commentComposer.getReplyTarget() == CommentMode.REPLY_TO_COMMENT && replyingTo != null) {
                // If `parentCommentId` exists, user replied to a comment within a sub-thread, so use that.
                // If it is null, then the comment is replied to in the first level.
                replyId = replyingTo.getParentCommentId() == null ? replyingTo.getId() : replyingTo.getParentCommentId();
            }
            // The request runs on the io scheduler, and its callbacks run on the main thread
            // because they touch views and show dialogs.
            FlipboardManager.requireInstance().getUserService().getSocialService().replyToComment(feedItem.getSocialActivityId(),
                            String.valueOf(message),
                            userIDs,
                            replyId, force).
                    subscribeOn(Schedulers.io()).
                    observeOn(AndroidSchedulers.mainThread()).
                    subscribe(new EmptyConsumer<FlapObjectResult<Map<String, Object>>>() {
                        @Override
                        public void onNext(FlapObjectResult<Map<String, Object>> mapFlapObjectResult) {
                            // Success logs a comment usage event, records the ad comment metric
                            // when the item has ad metrics, and reloads the comments view.
                            if (mapFlapObjectResult.getSuccess()) {
                                UsageEvent commentUsageItem = UsageEventFactory.create(
                                        UsageEvent.EventCategory.item,
                                        UsageEvent.EventAction.comment,
                                        section,
                                        primaryItem,
                                        primaryItem.getService(),
                                        -1);
                                if (item.isSection() && item.getSection() != null) {
                                    commentUsageItem.set(UsageEvent.CommonEventData.method, item.getSection().getRemoteid());
                                }
                                // Add tapCount event to indicate there is an @mention when posting comment
                                commentUsageItem.set(UsageEvent.CommonEventData.tap_count, userIDs.size());
                                commentUsageItem.submit(true);

                                AdMetricValues metrics = item.getAdMetricValues();
                                if (metrics != null) {
                                    AdMetricsReporter.trackMetric(metrics.getComment(), item.getFlintAd(), true, false);
                                }
                                // The reload passes the from_user extra again, the same value show
                                // received in onCreate.
                                commentsView.reload(true, getIntent().getStringExtra("from_user"));
                            } else if (mapFlapObjectResult.getResult() != null) {
                                Map<String, Object> result = mapFlapObjectResult.getResult();
                                // A relogin action opens the service login screen; any other
                                // unsuccessful result that carries a map is ignored.
                                if ("relogin".equals(result.get("action"))) {
                                    // Prompt the login activity
                                    Intent loginIntent = new Intent(CommentsActivity.this, ServiceLoginActivity.class);
                                    loginIntent.putExtra("service", configService.id);
                                    loginIntent.putExtra("extra_usage_login_opened_from", "usageSocialLoginOriginRelogin");
                                    startActivity(loginIntent);
                                    return;
                                }
                            } else {
                                // Error code 1108 puts the original text back, since prefillInput
                                // has already cleared the field, and asks the user whether to edit
                                // the comment or post it anyway.
                                if (mapFlapObjectResult.getErrorcode() == 1108) {
                                    commentInput.setText(message);
                                    // With the user comms API disabled, a local dialog is built
                                    // here; otherwise UserCommsManager shows the warning and
                                    // reports the chosen button to onToxicPostResult.
                                    if (AppSettings.get().getDisableUserCommsApi()) {
                                        // The exit event is created now but submitted only when
                                        // the dialog is dismissed, after onEditClicked may have
                                        // tagged it with the accept target.
                                        UsageEvent event = UsageEvent.create(UsageEvent.EventAction.exit, UsageEvent.EventCategory.user_comm);
                                        event.set(UsageEvent.CommonEventData.item_type, UsageEvent.ItemType.toxic_warning_dialog);
                                        event.set(UsageEvent.CommonEventData.type, UsageEvent.EventDataType.dialog);
                                        commentInput.setText(message);
                                        AlertDialog dialog = new DialogBuilder(CommentsActivity.this)
                                                .setTitle(R.string.toxic_comment_confirmation_title)
                                                .setMessage(HtmlCompat.fromHtml(getString(R.string.toxic_comment_confirmation_message, AppSettings.get().getCommunityGuidelinesURLString()), 0))
                                                .setNegativeButton(R.string.toxic_comment_confirmation_post_anyway_button, (dialog1, which) -> onPostAnywayClicked(dialog1, which))
                                                .setPositiveButton(R.string.edit_button, (dialog1, which) -> onEditClicked(event, message, dialog1, which))
                                                .setOnDismissListener(dialog1 -> onToxicDialogDismissed(event, dialog1))
                                                .create();
                                        dialog.show();
                                        // The message view is looked up only after show(); giving
                                        // it LinkMovementMethod makes the community guidelines
                                        // link in the HTML message tappable.
                                        View textView = dialog.findViewById(android.R.id.message);
                                        if (textView instanceof TextView) {
                                            ((TextView) textView).setMovementMethod(LinkMovementMethod.getInstance());
                                        }
                                        UsageEvent enterEvent = UsageEvent.create(UsageEvent.EventAction.enter, UsageEvent.EventCategory.user_comm);
                                        enterEvent.set(UsageEvent.CommonEventData.item_type, UsageEvent.ItemType.toxic_warning_dialog);
                                        enterEvent.set(UsageEvent.CommonEventData.type, UsageEvent.EventDataType.dialog);
                                        enterEvent.submit();
                                    } else {
                                        UserCommsManager.INSTANCE.showToxicWarning(CommentsActivity.this, (hiddenInfoUrl, result) ->
                                                onToxicPostResult(message, hiddenInfoUrl, result));
                                    }
                                } else if (mapFlapObjectResult.getErrorcode() == 1109) {
                                    // Error code 1109 shows the confirm-email prompt with the
                                    // account's email, then clears focus from the input and hides
                                    // the keyboard.
                                    UserService userService = account.getUserService();
                                    ServiceDialogs.INSTANCE.showConfirmEmailPrompt(CommentsActivity.this, section.getRemoteId(), section.getService(), userService.getEmail(), "comment",
                                            "social_card");
                                    commentInput.clearFocus();
                                   ViewUtils.hideKeyboard(CommentsActivity.this);
                                }
                            }
                        }

                        // Post anyway: submits again with force set, reading the input as it is
                        // now, which the 1108 branch restored to the rejected text.
                        private void onPostAnywayClicked(DialogInterface d, int w) {
                            submitComment(true);
                        }

                        // Edit: tags the exit event as accepted, moves the cursor to the end of
                        // the restored text and shows the keyboard.
                        private void onEditClicked(UsageEvent event, String message, DialogInterface d, int w) {
                            event.set(UsageEvent.CommonEventData.target_id, UsageEvent.CommonEventData.accept);
                            commentInput.setSelection(message.length());
                            ViewUtils.showKeyboard(commentInput);
                        }

                        private void onToxicDialogDismissed(UsageEvent event, DialogInterface d) {
                            event.submit();
                        }

                        // Maps the button reported by UserCommsManager: positive behaves like
                        // Edit, negative like Post anyway, and null or any other value does
                        // nothing.
                        private Unit onToxicPostResult(String message, String hiddenInfoUrl, Integer result) {
                            if (result != null) {
                                if (result == DialogInterface.BUTTON_POSITIVE) {
                                    commentInput.setSelection(message.length());
                                    ViewUtils.showKeyboard(commentInput);
                                } else if (result == DialogInterface.BUTTON_NEGATIVE) {
                                    submitComment(true);
                                }
                            }
                            return Unit.INSTANCE;
                        }

                        @Override
                        public void onError(Throwable e) {
                            // The message depends on connectivity at the time of the failure; the
                            // title is the same in both cases.
                            String errorMessage;
                            String errorTitle;
                            boolean isNetworkAvailable = FlipboardManager.requireInstance().getNetworkService().isConnected();
                            if (isNetworkAvailable) {
                                errorMessage = getString(R.string.reply_to_error_generic);
                                errorTitle = getString(R.string.social_action_reply_to_error_title);
                            } else {
                                errorMessage = getString(R.string.reply_to_error_offline);
                                errorTitle = getString(R.string.social_action_reply_to_error_title);
                            }
                            AlertDialogs.show(CommentsActivity.this, errorTitle, errorMessage, false);
                        }
                    });
            // Runs right after subscribing, before the response arrives, so the field is cleared,
            // or refilled with default text, while the request is in flight.
            prefillInput();
        }
    }

    @Override
    public void finish() {
        super.finish();
        // On phones the exit transition is suppressed after super.finish().
        if (FlipboardManager.requireInstance().isPhone()) {
            overridePendingTransition(0, 0);
        }
    }

    @Override
    public String getPageName() {
        return "social_card";
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // On SDK O and later the window starts with the keyboard hidden and resizes for it; the
        // show_keyboard extra may switch this to visible at the end of onCreate.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            getWindow().setSoftInputMode(
                    WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN |
                            WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        }
        setSwipeBackEnabled(false);
        setContentView(R.layout.comments_screen);

        // Inflate the content section
        ViewStub contentContainer = (ViewStub) findViewById(R.id.comments_content_stub);
        // Phones inflate a content layout here and later place the comments view in a bottom
        // sheet; tablets inflate the commentary layout into the stub and later look up the
        // comments view by id.
        int contentRes = FlipboardManager.requireInstance().isPhone() ? R.layout.comments_content : R.layout.commentary_view;

        contentContainer.setLayoutResource(contentRes);
        contentContainer.inflate();

        if (FlipboardManager.requireInstance().isTablet()) {
            setFinishOnTouchOutside(false);
        }

        inputContainer = findViewById(R.id.comments_input_container);
        commentInput = (FLMentionEditText) findViewById(R.id.comments_input);
        commentInput.setEnabled(!inputDisabled);
        commentFab = (FloatingActionButton) findViewById(R.id.comments_input_fab);
        commentFab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                submitComment(false);
            }
        });
        containerMargin = getResources().getDimensionPixelSize(R.dimen.container_margin);
        setupToolbar(false, false);

        Intent intent = getIntent();
        String sid = intent.getStringExtra("sid");
        // A null sid leaves section null, which makes the activity finish below.
        if (sid != null) {
            section = getFlipboardManager().getCurrentUser().findSection(sid);
            if (section == null) {
                // Create a section for items outside of the user's section list
                section = new Section(sid, null, null, "flipboard", null, false);
                FlipboardManager.requireInstance().getCurrentUser().addSection(section);
            }
        }

        String fromUser = intent.getStringExtra("from_user");
        if (!TextUtils.isEmpty(fromUser)) {
            commentInput.setHint(String.format(getString(R.string.reply_to_user_button_title), fromUser));
        }
        commentInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                boolean handled = actionId == EditorInfo.IME_ACTION_DONE;
                if (handled) {
                    submitComment(false);
                }
                return handled;
            }
        });

        String itemId = intent.getStringExtra("item_id_string");
        // The found item is passed through FeedItemResolver before use; a missing id or section
        // leaves item null.
        if (itemId != null && section != null) {
            item = section.findItem(itemId);
            item = FeedItemResolver.resolve(item);
        }

        // Without both a section and an item there is nothing to show, so the activity finishes;
        // everything after this point uses both.
        if (item == null || section == null) {
            finish();
        } else {
            primaryItem = item.getPrimaryItem();
            // Items with no social context that are not Google Reader items post through the
            // flipboard service; all others use the primary item's own service.
            if (!item.hasSocialContext() && !item.isGoogleReaderItem()) {
                configService = FlipboardManager.requireInstance().getConfigService("flipboard");
            } else {
                configService = FlipboardManager.requireInstance().getConfigService(primaryItem.getService());
            }

            // Show the input container if the primary item supports commenting
            if (primaryItem.getCanReply() && !inputDisabled) {
                inputContainer.setVisibility(View.VISIBLE);
                // prefillInput runs here only when the input bar is shown.
                prefillInput();
            } else {
                inputContainer.setVisibility(View.GONE);
                commentFab.setVisibility(View.GONE);
            }

            // The composer is created before the input watches for mentions and before show(), so
            // the mention search, the comments view and the input share the same reply state.
            commentComposer = new CommentaryHandler(commentInput);
            commentInput.watchMentions(this, primaryItem.getService(), commentComposer);

            boolean previewAvailable = intent.getBooleanExtra("show_preview", false);
            // sheet is non-null only on phones, and that null is what selects the tablet path
            // below.
            BottomSheetLayout sheet = FlipboardManager.requireInstance().isPhone() ? (BottomSheetLayout) findViewById(R.id.comments_bottomsheet) : null;
            commentsView = (CommentsView) (FlipboardManager.requireInstance().isPhone() ? getLayoutInflater().inflate(R.layout.commentary_view, sheet, false) : findViewById(R.id.comments_view_global));
            commentsView.show(section, item, fromUser, commentComposer, previewAvailable);
            commentsView.setPreviewClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ActivityNavigator.openFeedItem(CommentsActivity.this, item, "social_card");
                }
            });

            final BottomSheetLayout sheet2 = sheet;
            if (sheet != null) {
                // The sheet first peeks at two thirds of the screen height with integer division;
                // for example, a 1600 px screen gives a 1066 px translation.
                sheet.setPeekSheetTranslation(DeviceInfo.screenHeight() * 2 / 3);
                sheet.setShouldDimContentView(true);
                // The send button starts fully transparent and fades in as the sheet slides.
                commentFab.setAlpha(0f);
                // Showing the sheet is posted to the sheet's queue, so it runs after onCreate has
                // returned.
                sheet.post(new Runnable() {
                    @Override
                    public void run() {
                        sheet2.showWithSheetView(
                                commentsView,
                                new SheetSlideListener(){
                                    @Override
                                    public void onSheetSlide(float y, float off, float current, BottomSheetLayout parent, View view) {
                                        // When the input bar is hidden there is nothing to move.
                                        if (inputContainer.getVisibility() == View.GONE) {
                                            return;
                                        }
                                        // ratio is how far the sheet has slid, clamped to 0..1,
                                        // and the bar is shifted down by its height times (1 -
                                        // ratio). For example, a 120 px bar at ratio 0.25 sits 90
                                        // px down, and the button is at alpha 0.25.
                                        float ratio = MathUtils.clamp(y / current, 0f, 1f);
                                        inputContainer.setTranslationY(inputContainer.getHeight() - (inputContainer.getHeight() * ratio));
                                        commentFab.setAlpha(ratio);
                                    }
                                }
                        );
                    }
                });

                sheet.n(new BottomSheetLayout.j_2() {
                    @Override
                    public void a(BottomSheetLayout.k_2 state) {
                        // When the sheet reports the HIDDEN state, the activity finishes.
                        if (state == BottomSheetLayout.k_2.HIDDEN) {
                            finish();
                            sheet2.E(this);
                        }
                    }
                });
            }

            // Logs the card view with the nav source taken from the launch intent.
            String nav_from = getIntent().getStringExtra("flipboard_nav_from");
            UsageEvent usageEvent = UsageEventFactory.create(
                    UsageEvent.EventCategory.item,
                    UsageEvent.EventAction.social_card_view,
                    this.section,
                    primaryItem,
                    null,
                    -1
                    );
            usageEvent.set(UsageEvent.CommonEventData.nav_from, nav_from);
            usageEvent.submit(true);

            commentInput.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View v, boolean hasFocus) {
                    // Prompt if the account details are pending or the section is a group the user doesn't belong to
                    if (hasFocus) {
                        User user = FlipboardManager.requireInstance().getCurrentUser();
                        user.findAccount("flipboard");
                        // Either prompt takes focus and the keyboard away, so the user can't type
                        // until the prompt is dealt with.
                        if (user.needsAccountDetails()) {
                            ServiceDialogs.INSTANCE.showMakeProfilePublicPrompt(CommentsActivity.this, "comment");
                            commentInput.clearFocus();
                           ViewUtils.hideKeyboard(CommentsActivity.this);
                        } else if (section.isGroup() && !section.getMeta().isMember()) {
                            JoinGroupPrompt.INSTANCE.showJoinPrompt(CommentsActivity.this, section, "social_card");
                            commentInput.clearFocus();
                            ViewUtils.hideKeyboard(CommentsActivity.this);
                        }
                    }
                }
            });

            final AccelerateInterpolator interpolator = new AccelerateInterpolator();
            // Text changes are mapped to an empty flag and deduplicated, so the button animates
            // only when the field switches between empty and non-empty; LifecycleBinder ties the
            // subscription to the activity's lifecycle.
            RxTextView.textChanges(commentInput).map(new Function<CharSequence, Boolean>() {
                @Override
                public Boolean apply(CharSequence charSequence) {
                    return TextUtils.isEmpty(charSequence);
                }
            }).distinctUntilChanged()
                    .compose(LifecycleBinder.<Boolean>bind(this))
                    .subscribe(new Consumer<Boolean>() {
                        @Override
                        public void accept(Boolean empty) {
                            if (empty) {
                                // Empty: the button shrinks to nothing, then it is hidden and its
                                // scale is reset to 1.
                                ViewCompat.animate(commentFab).scaleX(0).scaleY(0).setDuration(100).setInterpolator(interpolator).setListener(new ViewPropertyAnimatorListenerAdapter() {
                                    @Override
                                    public void onAnimationEnd(View v) {
                                        commentFab.setVisibility(View.INVISIBLE);
                                        commentFab.setScaleX(1f);
                                        commentFab.setScaleY(1f);
                                    }
                                }).start();
                            } else {
                                // Non-empty: any running shrink is cancelled, since its end
                                // listener would hide the button. The button then grows from 0
                                // with the listener cleared, so the earlier hide callback can't
                                // fire.
                                ViewCompat.animate(commentFab).cancel();
                                commentFab.setScaleX(0f);
                                commentFab.setScaleY(0f);
                                commentFab.setVisibility(View.VISIBLE);
                                ViewCompat.animate(commentFab).scaleX(1f).scaleY(1f).setDuration(100).setInterpolator(interpolator).setListener(null).start();
                            }
                        }
                    });

            boolean focusOnKeyboard = intent.getBooleanExtra("show_keyboard", false);
            // Keyboard focus is requested only when the caller asked for it and the input is
            // enabled.
            if (focusOnKeyboard && !inputDisabled) {
                commentInput.requestFocus();
                getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        CommentsView.CachedComment cachedComment = CommentsView.getCommentCache();
        // A cached draft is restored only if it belongs to this item, together with the thread it
        // was replying to.
        if (cachedComment != null && cachedComment.getSocialCardItem().equals(item)) {
            commentInput.setText(cachedComment.getComment());
            commentComposer.setReplyToThread(cachedComment.getItemReplyingTo());
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        String currentComment = commentInput.getStrippedText();
        CommentsView.CachedComment cachedComment = CommentsView.getCommentCache();
        // A non-empty stripped draft is cached with the item and the reply item; an empty one
        // clears the cache so that an older draft isn't restored.
        if (!StringUtils.isEmpty(currentComment)) {
            cachedComment = new CommentsView.CachedComment(item, currentComment, commentComposer.getReplyItem());
            CommentsView.setCommentCache(cachedComment);
        } else {
            CommentsView.setCommentCache(null);
        }
    }

    @Override
    public void lockOrientation() {
        // Phones use the base class's orientation lock; tablets follow the user's rotation
        // setting.
        if (FlipboardManager.requireInstance().isPhone()) {
            super.lockOrientation();
        } else {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER);
        }
    }
}
