// Helper of K0.x_2: TextUnit.Unspecified under a JVM name Java can call (a TextUnit is a long there).
@file:JvmName("TextUnits")
package K0

import androidx.compose.ui.unit.TextUnit

@JvmName("unspecified")
internal fun unspecifiedTextUnit(): TextUnit = TextUnit.Unspecified
