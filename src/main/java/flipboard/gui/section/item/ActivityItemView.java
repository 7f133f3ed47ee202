/*
 * Shows one activity row, either a comment or a like, above a nested child view that renders the
 * item it refers to. bind picks one of three looks from the item's plain text and like subtype,
 * sets flags on the referred item and then binds the child to it. onMeasure sizes the avatar,
 * optional icon, title, comment and divider, and gives the rest of the height to the child;
 * onLayout places them from left to right and then from top to bottom in the same order.
 * setChildView has to run before bind, measuring, layout or setOnClickListener, because each of
 * them uses childView.
 */
package flipboard.gui.section.item;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.core.content.res.ResourcesCompat;

import flipboard.core.R;
import flipboard.gui.AdItemViewBase;
import flipboard.gui.FLTextView;
import flipboard.model.FeedItem;
import flipboard.model.Image;
import flipboard.service.FlipboardManager;
import flipboard.service.Section;
import flipboard.util.ImageManager;

public class ActivityItemView extends AdItemViewBase implements StatusItemViewContract {
    private ImageView avatarView;
    /**
     * Set only through setChildView; its view is added as a child of this group and lays out below
     * the divider.
     */
    private StatusItemViewContract childView;
    private FLTextView commentView;
    private View dividerView;
    private ImageView iconView;
    private FeedItem item;
    /**
     * Left margins for the title and comment: spaceNormal when no icon is shown, spaceSmall next
     * to an icon. Both are read in onFinishInflate.
     */
    private int spaceNormal;
    private int spaceSmall;
    private FLTextView titleView;

    public ActivityItemView(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
    }

    /**
     * Sets the same left margin on both the title and the comment, so the two text lines stay
     * aligned. The new margins take effect on the next measure pass.
     */
    private void setIcon(Drawable drawable) {
        ViewGroup.MarginLayoutParams marginLayoutParams = (ViewGroup.MarginLayoutParams) this.titleView.getLayoutParams();
        ViewGroup.MarginLayoutParams marginLayoutParams2 = (ViewGroup.MarginLayoutParams) this.commentView.getLayoutParams();
        if (drawable == null) {
            marginLayoutParams2.leftMargin = this.spaceNormal;
            marginLayoutParams.leftMargin = this.spaceNormal;
            this.iconView.setVisibility(8);
        } else {
            marginLayoutParams2.leftMargin = this.spaceSmall;
            marginLayoutParams.leftMargin = this.spaceSmall;
            this.iconView.setVisibility(0);
        }
        this.iconView.setImageDrawable(drawable);
    }

    /**
     * When visible, a missing image or one without a valid URL uses the default avatar at once;
     * otherwise the image is loaded with the default as placeholder.
     */
    private void setAvatar(boolean visible, Image image) {
        if (visible) {
            if (image == null || !image.hasValidUrl()) {
                this.avatarView.setImageResource(R.drawable.avatar_default);
            } else {
                ImageManager.newRequestBuilder(getContext()).withDefaultBorder().placeholderRes(R.drawable.avatar_default).withImage(image).intoImageView(this.avatarView);
            }
            this.avatarView.setVisibility(0);
            return;
        }
        this.avatarView.setVisibility(8);
    }

    @Override
    public boolean setTopOffset(int offset) {
        return false;
    }

    @Override
    public FeedItem getItem() {
        return this.item;
    }

    @Override
    public View getView() {
        return this;
    }

    /**
     * Three cases. Text present: avatar, author name and comment. Empty text on a like: heart icon
     * and author name. Other empty text: title only.
     */
    @Override
    public void bind(Section section, Section section2, FeedItem feedItem) {
        this.item = feedItem;
        String plainText = feedItem.getPlainText();
        boolean hideAvatar = false;
        // A null plain text also counts as empty here, so the comment view's visibility is
        // switched off in both empty-text branches.
        if (TextUtils.isEmpty(plainText)) {
            if (feedItem.isLikeSubtype()) {
                setAvatar(false, null);
                setIcon(ResourcesCompat.getDrawable(FlipboardManager.requireInstance().getResources(), R.drawable.ic_blnc_heart_filled, null));
                this.titleView.setText(feedItem.getAuthorDisplayName());
            } else {
                setAvatar(false, null);
                setIcon(null);
                this.titleView.setText(feedItem.getTitle());
            }
            this.commentView.setVisibility(8);
        } else {
            setAvatar(true, feedItem.getAuthorImage());
            setIcon(null);
            this.titleView.setText(feedItem.getAuthorDisplayName());
            this.commentView.setText(plainText);
            this.commentView.setVisibility(0);
            // Set only in the comment case, where this row already shows the author's avatar; the
            // referred item is then told to hide its own.
            hideAvatar = true;
        }
        if (feedItem.getRefersTo() != null) {
            // The referred item is told to hide its caption whenever this row shows a comment
            // line.
            feedItem.getRefersTo().setHideCaptionInAttribution(this.commentView.getVisibility() != 8);
            feedItem.getRefersTo().setHideAvatar(hideAvatar);
        }
        // The child is bound even when getRefersTo is null, in which case it receives null.
        this.childView.bind(section, section2, feedItem.getRefersTo());
    }

    @Override
    public boolean isSelectable() {
        return false;
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        this.avatarView = (ImageView) findViewById(R.id.activity_item_avatar);
        this.iconView = (ImageView) findViewById(R.id.activity_item_icon);
        this.titleView = (FLTextView) findViewById(R.id.activity_item_title);
        this.commentView = (FLTextView) findViewById(R.id.activity_item_comment);
        this.dividerView = findViewById(R.id.activity_item_divider_bottom);
        this.spaceNormal = getResources().getDimensionPixelSize(R.dimen.item_space);
        this.spaceSmall = getResources().getDimensionPixelSize(R.dimen.item_space_small);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int paddingLeft = getPaddingLeft();
        int paddingRight = (r - l) - getPaddingRight();
        int paddingTop = getPaddingTop();
        // Each layoutFrom call returns the space it used. The avatar's right edge is therefore
        // paddingLeft plus that width, and the icon starts there.
        int avatarRight = layoutFromLeft(this.avatarView, paddingLeft, paddingTop, getMeasuredHeightWithMargins(this.avatarView) + paddingTop, 16) + paddingLeft;
        // The icon's box spans the title and comment heights together, which matches the square
        // size set in onMeasure.
        int textLeft = avatarRight + layoutFromLeft(this.iconView, avatarRight, paddingTop, getMeasuredHeightWithMargins(this.titleView) + paddingTop + getMeasuredHeightWithMargins(this.commentView), 16);
        // The title and comment start after the avatar and icon; the divider and child span the
        // full inner width from paddingLeft.
        int commentTop = paddingTop + layoutFromTop(this.titleView, paddingTop, textLeft, paddingRight, 8388611);
        int dividerTop = commentTop + layoutFromTop(this.commentView, commentTop, textLeft, paddingRight, 8388611);
        int childTop = dividerTop + layoutFromTop(this.dividerView, dividerTop, paddingLeft, paddingRight, 8388611);
        layoutFromTop(this.childView.getView(), childTop, paddingLeft, paddingRight, 1);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // When the icon is visible, the title and comment are measured twice. The first pass gives
        // the height used to size the icon; the second leaves room for it. For example, title 40
        // plus comment 30 makes a 70×70 icon.
        measureView(this.avatarView, widthMeasureSpec, heightMeasureSpec);
        int avatarWidth = getMeasuredWidthWithMargins(this.avatarView);
        measureChildWithMargins(this.titleView, widthMeasureSpec, avatarWidth, heightMeasureSpec, 0);
        measureChildWithMargins(this.commentView, widthMeasureSpec, avatarWidth, heightMeasureSpec, 0);
        if (this.iconView.getVisibility() != 8) {
            // The icon is square and as tall as the title and comment together.
            int makeMeasureSpec = View.MeasureSpec.makeMeasureSpec(this.titleView.getMeasuredHeight() + this.commentView.getMeasuredHeight(), 1073741824);
            this.iconView.measure(makeMeasureSpec, makeMeasureSpec);
            int usedWidth = avatarWidth + getMeasuredWidthWithMargins(this.iconView);
            measureChildWithMargins(this.titleView, widthMeasureSpec, usedWidth, heightMeasureSpec, 0);
            measureChildWithMargins(this.commentView, widthMeasureSpec, usedWidth, heightMeasureSpec, 0);
        }
        measureView(this.dividerView, widthMeasureSpec, heightMeasureSpec);
        // This view always reports the height spec's size, whatever its content needs. The child
        // is measured against what is left after the padding and the header.
        int size = View.MeasureSpec.getSize(heightMeasureSpec);
        int textHeight = getMeasuredHeightWithMargins(this.titleView) + getMeasuredHeightWithMargins(this.commentView);
        int headerHeight = Math.max(getMeasuredHeightWithMargins(this.avatarView), textHeight) + getMeasuredHeightWithMargins(this.dividerView);
        // For example, with padding 10 and 10 and a header of 120, usedHeight is 140, so under a
        // 600 spec the child has 460 px.
        int usedHeight = getPaddingTop() + headerHeight + getPaddingBottom();
        measureChildWithMargins(this.childView.getView(), widthMeasureSpec, 0, heightMeasureSpec, usedHeight);
        setMeasuredDimension(View.MeasureSpec.getSize(widthMeasureSpec), size);
    }

    public StatusItemViewContract getChildView() {
        return this.childView;
    }

    /**
     * Adds the child's view to this group at once; later calls to bind, measure, layout and
     * setOnClickListener go through this reference.
     */
    public void setChildView(StatusItemViewContract statusItemViewContract) {
        this.childView = statusItemViewContract;
        addView(this.childView.getView());
    }

    /**
     * The same listener is set on this row and on the child view, so a tap on either one runs it.
     */
    @Override
    public void setOnClickListener(View.OnClickListener onClickListener) {
        super.setOnClickListener(onClickListener);
        this.childView.getView().setOnClickListener(onClickListener);
    }
}
