// Build-time name of Compose's Color (used from Kotlin only), the real class itself.
package d0

typealias v0_2 = androidx.compose.ui.graphics.Color
