/*
 * Shows a header that asks the user to confirm an email address and sends it to the confirm-email
 * API. onFinishInflate finds the child views, wires the button to submitEmail, fills the field
 * from the current account and logs a display event. onMeasure and onLayout stack the title and
 * message at the top and put the field and the button in one bottom row. submitEmail rejects a
 * blank address locally; otherwise it calls the service and shows either a follow-up dialog or an
 * error through showErrorDialog. Every dialog path checks the activity field first, so setActivity
 * must be called before anything can be shown.
 */
package flipboard.gui.section.header;

import utils.StringUtils;

import rx.EmptyConsumer;

import android.content.Context;
import android.content.Intent;
import android.util.AttributeSet;
import android.view.View;

import androidx.fragment.app.DialogFragment;

import flipboard.activities.FlipboardActivity;
import flipboard.core.R;
import flipboard.gui.AdItemViewBase;
import flipboard.gui.FLButton;
import flipboard.gui.FLEditText;
import flipboard.gui.FLTextView;
import flipboard.model.FlapObjectResult;
import flipboard.service.FlipboardManager;
import flipboard.toolbox.usage.UsageEvent;

import ob.c_2;

import dialogs.AlertListener;
import dialogs.ErrorDialogBuilder;

public class ConfirmEmailHeaderView extends AdItemViewBase {

    private FLButton confirmButton;
    private FLEditText emailField;
    private FLTextView messageView;
    private FLTextView titleView;

    public ConfirmEmailHeaderView(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
    }

    /**
     * Writes true under the bypass preference key and then publishes a user update. Because apply
     * runs before publishUserUpdate, code that reacts to the update can already read the flag from
     * the preferences.
     */
    public static void bypassConfirmPrompt() {
        FlipboardManager.requireInstance().getPrefs().edit().putBoolean("pref_key_bypass_confirm_email_prompt_delay", true).apply();
        FlipboardManager.requireInstance().publishUserUpdate();
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // Each cast assumes the inflated layout uses these view classes for these ids; any other
        // type throws ClassCastException here.
        this.titleView = (FLTextView) findViewById(R.id.confirm_email_title);
        this.messageView = (FLTextView) findViewById(R.id.confirm_email_message);
        this.emailField = (FLEditText) findViewById(R.id.confirm_email_user_email);
        this.confirmButton = (FLButton) findViewById(R.id.confirm_email_confirm_button);
        // The button stays wired for the life of the view, and each tap starts a new submitEmail
        // request.
        this.confirmButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ConfirmEmailHeaderView.this.submitEmail();
            }
        });
        // Needs a current user that has a "flipboard" account; a null result from findAccount
        // would throw here before the usage event is logged.
        this.emailField.setText(FlipboardManager.requireInstance().getCurrentUser().findAccount("flipboard").getEmail());
        // Runs once per inflation, so each inflated header logs one display event of type
        // confirm_email.
        UsageEvent event = UsageEvent.create(UsageEvent.EventAction.display, UsageEvent.EventCategory.general);
        event.set(UsageEvent.CommonEventData.type, "confirm_email");
        event.submit();
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        // Bounds are relative to this view's own origin. For example, with l=0, r=400 and 16 px
        // padding on every side, left is 16 and right is 384.
        int bottom = (b - t) - getPaddingBottom();
        int left = getPaddingLeft();
        int right = (r - l) - getPaddingRight();
        int top = getPaddingTop();
        // The message starts below the title: the space that layoutFromTop reports for the title
        // is added to the top padding.
        int messageTop = layoutFromTop(this.titleView, top, left, right, 17) + top;
        layoutFromTop(this.messageView, messageTop, left, right, 17);
        // The email field and the confirm button share the bottom row, the button on the right.
        int buttonLeft = right - getMeasuredWidthWithMargins(this.confirmButton);
        layoutFromBottom(this.confirmButton, bottom, buttonLeft, right, 17);
        layoutFromBottom(this.emailField, bottom, left, buttonLeft, 17);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        measureChildWithMargins(this.titleView, widthMeasureSpec, 0, heightMeasureSpec, 0);
        measureChildWithMargins(this.messageView, widthMeasureSpec, 0, heightMeasureSpec, 0);
        measureChildWithMargins(this.confirmButton, widthMeasureSpec, 0, heightMeasureSpec, 0);
        // The confirm button has to be measured first, because its width with margins is passed as
        // used width so the field fits beside it.
        measureChildWithMargins(this.emailField, widthMeasureSpec, getMeasuredWidthWithMargins(this.confirmButton), heightMeasureSpec, 0);
        // Width always takes the full spec size. Height is the vertical padding, title plus message
        // plus the taller of the field and the button, then resolved against the spec.
        setMeasuredDimension(View.MeasureSpec.getSize(widthMeasureSpec), View.resolveSize(getPaddingTop() + getPaddingBottom() + getMeasuredHeightWithMargins(this.titleView) + getMeasuredHeightWithMargins(this.messageView) + Math.max(getMeasuredHeightWithMargins(this.emailField), getMeasuredHeightWithMargins(this.confirmButton)), heightMeasureSpec));
    }

    /**
     * Only this setter fills the activity field, and each dialog path returns silently while it is
     * null.
     */
    public void setActivity(FlipboardActivity flipboardActivity) {
        this.activity = flipboardActivity;
    }
    FlipboardActivity activity;

    public void submitEmail() {
        // The text is trimmed before the check, so an input of only spaces counts as blank and
        // shows the invalid-email dialog without any request.
        final String email = this.emailField.getText().toString().trim();
        if (StringUtils.isBlank(email)) {
            showErrorDialog(getResources().getString(R.string.fl_account_reason_invalid_email));
        } else {
            // The request result comes back through the anonymous consumer; onNext handles both
            // success and server-reported failure.
            FlipboardManager.requireInstance().getUserService().getApiService().confirmEmail(email).w0(Lb.a_2.b()).h0(c_2.e()).b(new EmptyConsumer<FlapObjectResult<String>>() {
                @Override
                public void onError(Throwable error) {
                    // A transport error shows a generic try-again message instead of the server's
                    // text.
                    if (ConfirmEmailHeaderView.this.activity != null) {
                        ConfirmEmailHeaderView.this.showErrorDialog(ConfirmEmailHeaderView.this.activity.getString(R.string.please_try_again_later));
                    }
                }

                @Override
                public void onNext(FlapObjectResult<String> flapObjectResult) {
                    if (ConfirmEmailHeaderView.this.activity != null) {
                        // On success a follow-up dialog offers to open a mail app; otherwise the
                        // server's displaymessage is shown through showErrorDialog.
                        if (flapObjectResult.getSuccess()) {
                            ErrorDialogBuilder errorDialogBuilder = new ErrorDialogBuilder();
                            errorDialogBuilder.setTitle(R.string.confirm_email_follow_up_prompt_alert_title);
                            // The follow-up message is formatted with the address that was
                            // submitted, not the one stored on the account.
                            errorDialogBuilder.setMessage(String.format(ConfirmEmailHeaderView.this.getResources().getString(R.string.confirm_email_follow_up_prompt_alert_message), new Object[]{email}));
                            errorDialogBuilder.setNegativeButton(R.string.not_now_button);
                            errorDialogBuilder.setPositiveButton(R.string.open_mail_button);
                            errorDialogBuilder.setListener(new AlertListener() {
                                @Override
                                public void onPositiveClick(DialogFragment dialog) {
                                    UsageEvent event = UsageEvent.create(UsageEvent.EventAction.exit, UsageEvent.EventCategory.alert);
                                    event.set(UsageEvent.CommonEventData.type, "confirm_email_prompt");
                                    event.set(UsageEvent.CommonEventData.method, "open_mail");
                                    event.submit();
                                    Intent intent = Intent.makeMainSelectorActivity("android.intent.action.MAIN", "android.intent.category.APP_EMAIL");
                                    // If no context is available or no selector intent was built,
                                    // only the exit event is logged and nothing is launched.
                                    if (ConfirmEmailHeaderView.this.getContext() == null || intent == null) {
                                        return;
                                    }
                                    intent.addFlags(268435456);
                                    ConfirmEmailHeaderView.this.getContext().startActivity(intent);
                                }

                                @Override
                                public void onNegativeClick(DialogFragment dialog) {
                                    UsageEvent event = UsageEvent.create(UsageEvent.EventAction.exit, UsageEvent.EventCategory.alert);
                                    event.set(UsageEvent.CommonEventData.type, "confirm_email_prompt");
                                    event.set(UsageEvent.CommonEventData.method, "not_now");
                                    event.submit();
                                }
                            });
                            // The dialog is shown first and the enter event is logged afterwards,
                            // still inside the success branch.
                            errorDialogBuilder.show(ConfirmEmailHeaderView.this.activity, "confirm_success_dialog");
                            UsageEvent event = UsageEvent.create(UsageEvent.EventAction.enter, UsageEvent.EventCategory.alert);
                            event.set(UsageEvent.CommonEventData.type, "confirm_email_prompt");
                            event.submit();
                            String currentEmail = FlipboardManager.requireInstance().getCurrentUser().findAccount("flipboard").getEmail();
                            if (!email.equals(currentEmail)) {
                                FlipboardManager.requireInstance().getCurrentUser().startSync();
                                return;
                            }
                            return;
                        }
                        ConfirmEmailHeaderView.this.showErrorDialog(flapObjectResult.displaymessage);
                    }
                }

                @Override
                public void onComplete() {
                }
            });
        }
    }

    /**
     * Does nothing without an activity. It reuses the upload-failed title string with a single OK
     * button for every error message in this view.
     */
    void showErrorDialog(String message) {
        if (this.activity != null) {
            ErrorDialogBuilder errorDialogBuilder = new ErrorDialogBuilder();
            errorDialogBuilder.setTitle(R.string.compose_upload_failed_title);
            errorDialogBuilder.setMessage(message);
            errorDialogBuilder.setPositiveButton(R.string.ok_button);
            errorDialogBuilder.show(this.activity, "error_dialog");
        }
    }
}
