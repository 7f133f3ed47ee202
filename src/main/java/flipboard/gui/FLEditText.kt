package flipboard.gui

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Canvas
import android.graphics.drawable.Drawable
import android.text.Editable
import android.text.TextPaint
import android.util.AttributeSet
import android.view.MotionEvent
import androidx.appcompat.widget.AppCompatEditText
import androidx.core.content.ContextCompat
import flipboard.core.R
import validation.TextValidator

/**
 * The app's text field. Over dark backgrounds (`inverted`) its text and hint are light. With
 * `showClearButton` a clear icon sits at its end while it holds text, and a tap on the icon empties
 * it. A line of helper text can be shown under the text (for example why the input is not
 * valid); with a [TextValidator] set, the input is checked on every change and the validator's
 * message shown there while it fails.
 */
open class FLEditText @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = androidx.appcompat.R.attr.editTextStyle
) : AppCompatEditText(context, attrs, defStyleAttr) {

    private val inverted: Boolean
    private val showClearButton: Boolean
    private var clearIcon: Drawable? = null

    private var validator: TextValidator? = null
    private var helperText: CharSequence? = null
    private val helperPaint = TextPaint(TextPaint.ANTI_ALIAS_FLAG).apply {
        textSize = resources.displayMetrics.scaledDensity * 12
        color = ContextCompat.getColor(context, R.color.gray_medium)
    }
    private val helperSpacing = (resources.displayMetrics.density * 4).toInt()
    /** The bottom padding the layout asked for, before room for the helper line was added. */
    private var basePaddingBottom = paddingBottom

    init {
        val a = context.obtainStyledAttributes(attrs, R.styleable.FLEditText)
        inverted = a.getBoolean(R.styleable.FLEditText_inverted, false)
        showClearButton = a.getBoolean(R.styleable.FLEditText_showClearButton, false)
        a.recycle()
        if (inverted) {
            setTextColor(ContextCompat.getColor(context, R.color.white))
            setHintTextColor(ContextCompat.getColor(context, R.color.white_50))
            helperPaint.color = ContextCompat.getColor(context, R.color.white_75)
        }
        if (showClearButton) {
            clearIcon = ContextCompat.getDrawable(context, R.drawable.edit_text_clear)?.mutate()?.apply {
                setBounds(0, 0, intrinsicWidth, intrinsicHeight)
            }
        }
        addTextChangedListener(object : SimpleTextWatcher() {
            override fun afterTextChanged(editable: Editable) {
                updateClearIcon()
                if (validator != null) validateInput()
            }
        })
        updateClearIcon()
    }

    fun setValidator(validator: TextValidator?) {
        this.validator = validator
    }

    /**
     * Runs the validator on the current text: a failing check shows the validator's message as
     * helper text, a passing one removes it. Without a validator the input is valid.
     */
    open fun validateInput(): Boolean {
        val validator = validator ?: return true
        val current = text ?: ""
        val valid = validator.isValid(current, current.isEmpty())
        if (valid) {
            setHelperText(null)
        } else {
            setHelperTextColor(ContextCompat.getColor(context, R.color.brand_red))
            setHelperText(validator.errorMessage)
        }
        return valid
    }

    /** One line under the text; null or empty removes it and the room it took. */
    fun setHelperText(text: CharSequence?) {
        helperText = text?.takeIf { it.isNotEmpty() }
        val extra = if (helperText != null) helperLineHeight() + helperSpacing else 0
        super.setPadding(paddingLeft, paddingTop, paddingRight, basePaddingBottom + extra)
        invalidate()
    }

    fun setHelperTextColor(color: Int) {
        helperPaint.color = color
        invalidate()
    }

    override fun setPadding(left: Int, top: Int, right: Int, bottom: Int) {
        basePaddingBottom = bottom
        val extra = if (helperText != null) helperLineHeight() + helperSpacing else 0
        super.setPadding(left, top, right, bottom + extra)
    }

    private fun helperLineHeight(): Int = helperPaint.fontMetricsInt.let { it.descent - it.ascent }

    private fun updateClearIcon() {
        if (!showClearButton) return
        val drawables = compoundDrawablesRelative
        val end = if (!text.isNullOrEmpty()) clearIcon else null
        if (drawables[2] !== end) setCompoundDrawablesRelative(drawables[0], drawables[1], end, drawables[3])
    }

    @SuppressLint("ClickableViewAccessibility")
    override fun onTouchEvent(event: MotionEvent): Boolean {
        val icon = clearIcon
        if (showClearButton && icon != null && compoundDrawablesRelative[2] === icon) {
            val isRtl = layoutDirection == LAYOUT_DIRECTION_RTL
            val x = event.x
            val onIcon = if (isRtl) x <= paddingLeft + icon.bounds.width() else x >= width - paddingRight - icon.bounds.width()
            if (onIcon) {
                if (event.action == MotionEvent.ACTION_UP) setText("")
                return true
            }
        }
        return super.onTouchEvent(event)
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        val helper = helperText ?: return
        val baseline = height - basePaddingBottom - helperPaint.fontMetricsInt.descent
        val save = canvas.save()
        canvas.translate(scrollX.toFloat(), scrollY.toFloat())
        val line = android.text.TextUtils.ellipsize(helper, helperPaint, (width - paddingLeft - paddingRight).toFloat(), android.text.TextUtils.TruncateAt.END)
        canvas.drawText(line, 0, line.length, paddingLeft.toFloat(), baseline.toFloat(), helperPaint)
        canvas.restoreToCount(save)
    }
}
