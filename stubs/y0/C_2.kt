// Build-time name of Compose's SpanStyle (used from Kotlin only), the real class itself.
package y0

typealias C_2 = androidx.compose.ui.text.SpanStyle
