// Build-time name of Compose's AnnotatedString (used from Kotlin only), the real class itself.
package y0

typealias d_2 = androidx.compose.ui.text.AnnotatedString
