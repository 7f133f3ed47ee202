package flipboard.activities

// Represents the onboarding steps, each with its index and usage name
internal enum class LoginStep(val index: Int, val usageName: String) {
    /**
     * Index values run 0 to 3 in declaration order, the same as each ordinal.
     */
    BUTTONS(0, "connect"),
    EMAIL_INPUT(1, "enter_credential"),
    DETAILS_INPUT(2, "create_profile"),
    LOGIN_LINK_CHECK_EMAIL(3, "login_link");
}
