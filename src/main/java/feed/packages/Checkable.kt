package feed.packages

/** A feed entry that keeps a checked state. */
interface Checkable {
    fun setChecked(checked: Boolean)

    fun isChecked(): Boolean
}
