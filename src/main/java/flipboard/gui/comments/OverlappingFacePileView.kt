/*
 * Shows up to 20 avatars in a row, each overlapping the one before it by avatarOverlap pixels.
 * setFacePileList stores the faces and grows a reusable pool of FLMediaView children as needed. It
 * loads each avatar with the current border color and thickness and hides views left over.
 * onMeasure then hides any avatar that would not fit the available width, and onLayout places the
 * remaining ones left to right at avatarSpacing intervals. setFacePileBorderColor must be called
 * before setFacePileList for the color to reach the loaded avatars.
 */
package flipboard.gui.comments

import android.content.Context
import android.graphics.Color
import android.util.AttributeSet
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import flipboard.core.R
import flipboard.gui.AdItemViewBase
import flipboard.gui.FLMediaView
import flipboard.gui.bindDimen
import flipboard.gui.section.AuthorTextBuilder
import util.LazyDelegate

class OverlappingFacePileView(context: Context, attrs: AttributeSet)
    : AdItemViewBase(context, attrs) {

    class FacePileItem(val displayName: String, val displayUrl: String?)

    /**
     * Read from resources on first access. Assigning a new value later does not resize avatar
     * views already created, because their layout params were fixed when they were added.
     */
    var avatarSize: Int by LazyDelegate { resources.getDimensionPixelSize(R.dimen.facepile_avatar_size) }

    private var avatarOverlap: Int by LazyDelegate { resources.getDimensionPixelSize(R.dimen.facepile_overlap) }

    /**
     * Horizontal step between avatar left edges. A size of 32 and an overlap of 8 give 24, so each
     * avatar covers the last 8 px of its predecessor.
     */
    private val avatarSpacing
        get() = avatarSize - avatarOverlap

    private val borderThicknessProperty = bindDimen(R.dimen.facepile_border_thickness)
    private val borderThicknessPx
        get() = borderThicknessProperty.value

    private var borderColor: Int = Color.WHITE
    private var faces: List<FacePileItem> = emptyList()
    private val faceViews = arrayListOf<FLMediaView>()

    /**
     * The color is used only when setFacePileList loads avatars, so setting it afterwards leaves
     * existing borders unchanged.
     */
    fun setFacePileBorderColor(borderColor: Int) {
        this.borderColor = borderColor
    }

    fun setFacePileList(list: List<FacePileItem>) {
        this.faces = list
        val maxFaces = list.size.coerceAtMost(MAX_FACES)

        // Create only the avatar views that are still missing
        val delta = maxFaces - faceViews.size
        // delta is zero or negative when the pool already has enough views, and repeat then does
        // nothing. The pool never shrinks; extra views are only hidden below.
        repeat(delta) {
            val avatar = FLMediaView(context)
            avatar.layoutParams = ViewGroup.MarginLayoutParams(avatarSize, avatarSize)
            faceViews.add(avatar)
            addView(avatar)
        }

        faceViews.forEachIndexed { index, faceView ->
            if (index < maxFaces) {
                faceView.visibility = View.VISIBLE
                this.faces[index].let {
                    AuthorTextBuilder.loadAvatar(context, it.displayName, it.displayUrl, faceView, avatarSize, borderThicknessPx, borderColor)
                }
            } else {
                faceView.visibility = View.GONE
            }
        }
        requestLayout()
    }

    override fun onLayout(changed: Boolean, l: Int, t: Int, r: Int, b: Int) {
        var x = paddingLeft
        val y = paddingTop
        val contentHeight = b - t - paddingBottom
        faceViews.forEach { avatar ->
            if (avatar.visibility != View.GONE) {
                // Later children draw over earlier ones, so each avatar overlaps the right edge of
                // its left neighbour. contentHeight is passed for vertical centering.
                AdItemViewBase.ChildLayouts.layoutFromLeft(avatar, x, y, contentHeight, Gravity.CENTER)
                x += avatarSpacing
            }
        }
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val width = View.MeasureSpec.getSize(widthMeasureSpec)
        val contentWidth = width - paddingLeft - paddingRight
        // Number of overlapping avatars that fit into the available width
        val maxFaces = (contentWidth.coerceAtLeast(0) - avatarOverlap) / avatarSpacing
        faceViews.forEachIndexed { index, avatar ->
            if (index >= maxFaces) {
                avatar.visibility = View.GONE
            } else if (index < faces.size) {
                avatar.visibility = View.VISIBLE
            }
            if (avatar.visibility != View.GONE) {
                measureView(avatar, widthMeasureSpec, heightMeasureSpec)
            }
        }

        val count = faceViews.count { it.visibility != View.GONE }
        // This is the span of count overlapping avatars: three avatars of 32 px with spacing 24
        // cover 2*24+32 = 80 px, plus padding.
        val measuredWidth = (count -1) * avatarSpacing + avatarSize + paddingLeft + paddingRight
        val measuredHeight = avatarSize + paddingTop + paddingBottom
        setMeasuredDimension(measuredWidth, measuredHeight)
    }

    companion object {
        private const val MAX_FACES = 20
    }
}
