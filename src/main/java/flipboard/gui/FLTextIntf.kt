package flipboard.gui

/**
 * What code that only shows text needs from the app's text views, whichever view class an XML
 * layout uses for them.
 */
interface FLTextIntf {
    fun setText(text: CharSequence?)

    fun setTextColor(color: Int)

    fun setVisibility(visibility: Int)
}
