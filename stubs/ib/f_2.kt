// Stand-in for the Branch SDK's error (Branch's SDK is not served here).
package ib

class f_2(private val message: String) {
    /** The error's message. */
    fun a(): String = message

    override fun toString(): String = message
}
