// Stand-in for the Branch SDK's link properties (Branch's SDK is not served here): the control
// parameters a shared link carries.
package kb

class e_2 {
    private val controlParams = LinkedHashMap<String, String?>()

    /** Adds a control parameter. */
    fun a(key: String, value: String?): e_2 {
        controlParams[key] = value
        return this
    }

    /** The control parameters added so far. */
    fun e(): Map<String, String?> = controlParams
}
