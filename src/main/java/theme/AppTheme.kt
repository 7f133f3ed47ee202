/*
 * AppTheme nests three layers: the Material theme, then a Material 3 theme built from the same
 * Colors, then a provider of content colour and text style for both libraries, so components from
 * either library share one palette and one default style. appColors reads the colour resources,
 * and appColorScheme copies that Colors into a ColorScheme and adds three Material 3 roles. The
 * TextStyles values are fixed type-scale styles that can be read outside composition; only
 * placeholder needs the composition's resources.
 */
package theme

import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.material.Colors
import androidx.compose.material.MaterialTheme
import androidx.compose.material.Typography
import androidx.compose.material.darkColors
import androidx.compose.material.lightColors
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.ReadOnlyComposable
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.text.TextStyle
import com.flipboard.ui.core.R
import typography.AppTextStyles
import typography.TypeScale
import ui.textview.AppFonts
import androidx.compose.material.LocalContentColor as MaterialContentColor
import androidx.compose.material.LocalTextStyle as MaterialTextStyle
import androidx.compose.material3.LocalContentColor as Material3ContentColor
import androidx.compose.material3.LocalTextStyle as Material3TextStyle
import androidx.compose.material3.MaterialTheme as Material3Theme

/**
 * The app's Compose theme, for the Material (and Material 3) components of its screens.
 * The colours are the app's colour resources (values/colors.xml, with the dark ones in
 * values-night), so they follow the app's light or dark mode like the View screens do. Text without
 * a colour of its own is drawn in the primary text colour, and in the app's font.
 */
@Composable
fun AppTheme(content: @Composable () -> Unit) {
    // isSystemInDarkTheme reads the configuration's night mode, the same setting that picks the
    // values-night colours, so the chosen builder agrees with the resources read below.
    val dark = isSystemInDarkTheme()
    val colors = appColors(dark)
    val bodyStyle = TypeScale.body
    // Typography's defaultFontFamily puts the app font on every Material style; only button is
    // replaced, by the 14sp semi-bold style on 20sp lines.
    MaterialTheme(
        colors = colors,
        typography = Typography(defaultFontFamily = AppFonts.fontFamily, button = AppTextStyles.Button.regular),
    ) {
        // Nested inside the Material theme because appColorScheme takes the Colors built above as
        // its input.
        Material3Theme(colorScheme = appColorScheme(dark, colors)) {
            // Provided inside both themes so these values override each theme's own defaults: text
            // without a colour gets onBackground (text_primary), and text without a style gets
            // TypeScale.body, 16sp on 22sp lines in the app font.
            CompositionLocalProvider(
                MaterialContentColor provides colors.onBackground,
                Material3ContentColor provides colors.onBackground,
                MaterialTextStyle provides bodyStyle,
                Material3TextStyle provides bodyStyle,
                content = content,
            )
        }
    }
}

@Composable
private fun appColors(dark: Boolean): Colors {
    val brand = colorResource(R.color.brand_red)
    val onBrand = colorResource(R.color.white)
    // The background colour also serves as onSecondary, so content over secondary-coloured areas
    // is drawn in the page background colour.
    val background = colorResource(R.color.background_default)
    val surface = colorResource(R.color.surface_primary)
    val text = colorResource(R.color.text_primary)
    val secondary = colorResource(R.color.text_secondary)
    // Both branches pass the same resources, which already switch through values-night; the
    // branches differ only in the isLight flag that darkColors and lightColors set.
    return if (dark) {
        darkColors(
            primary = brand, primaryVariant = brand, onPrimary = onBrand,
            secondary = secondary, secondaryVariant = secondary, onSecondary = background,
            background = background, onBackground = text,
            surface = surface, onSurface = text,
            error = brand, onError = onBrand,
        )
    } else {
        lightColors(
            primary = brand, primaryVariant = brand, onPrimary = onBrand,
            secondary = secondary, secondaryVariant = secondary, onSecondary = background,
            background = background, onBackground = text,
            surface = surface, onSurface = text,
            error = brand, onError = onBrand,
        )
    }
}

/**
 * Copies each Material role into its Material 3 counterpart. Only surfaceVariant, onSurfaceVariant
 * and outline come from resources of their own; every other Material 3 role keeps the library
 * default.
 */
@Composable
private fun appColorScheme(dark: Boolean, colors: Colors): ColorScheme {
    val surfaceVariant = colorResource(R.color.surface_tertiary)
    val outline = colorResource(R.color.border_stroke)
    val onSurfaceVariant = colorResource(R.color.text_secondary)
    // The branch chooses which mode's library defaults fill the Material 3 roles that are not
    // passed.
    return if (dark) {
        darkColorScheme(
            primary = colors.primary, onPrimary = colors.onPrimary,
            secondary = colors.secondary, onSecondary = colors.onSecondary,
            background = colors.background, onBackground = colors.onBackground,
            surface = colors.surface, onSurface = colors.onSurface,
            surfaceVariant = surfaceVariant, onSurfaceVariant = onSurfaceVariant, outline = outline,
            error = colors.error, onError = colors.onError,
        )
    } else {
        lightColorScheme(
            primary = colors.primary, onPrimary = colors.onPrimary,
            secondary = colors.secondary, onSecondary = colors.onSecondary,
            background = colors.background, onBackground = colors.onBackground,
            surface = colors.surface, onSurface = colors.onSurface,
            surfaceVariant = surfaceVariant, onSurfaceVariant = onSurfaceVariant, outline = outline,
            error = colors.error, onError = colors.onError,
        )
    }
}

/** The theme's text styles, read as AppTheme.TextStyles.body and so on. */
object AppTheme {

    /**
     * These are plain fields rather than composables, so they can be read anywhere; they carry no
     * colour, so the provided content colour or a Text's colour argument applies.
     */
    object TextStyles {
        val body: TextStyle = TypeScale.body
        /**
         * label is 14sp Medium on 20sp lines; smallLabel is 12sp Normal on 16sp lines.
         */
        val label: TextStyle = TypeScale.smallMedium
        val smallLabel: TextStyle = TypeScale.caption

        /** The hint shown in an empty text field, in the tertiary text colour. */
        @Composable
        @ReadOnlyComposable
        fun placeholder(): TextStyle = TypeScale.body.copy(color = colorResource(R.color.text_tertiary))
    }
}
