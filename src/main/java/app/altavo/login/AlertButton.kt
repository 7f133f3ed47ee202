package app.altavo.login

/** A button of the instance picker's error overlay: its label and what a tap does. */
data class AlertButton(
    val text: String,
    val onClick: () -> Unit,
)
