package modifiers

import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp

/** The shape every source chip of the custom feed builder shares: corners rounded by 8dp, so its ripple and fill stay inside. */
fun Modifier.chipModifier(): Modifier = clip(RoundedCornerShape(8.dp))
