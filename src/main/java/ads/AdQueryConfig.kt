package ads

/**
 * What a banner query asks for: the section it shows in, the ad unit (none: no banner), whether
 * the ad may be personalised, and the sizes that fit the slot.
 */
data class AdQueryConfig(
    val sectionId: String,
    val adUnitId: String?,
    val isAdPersonalizationAllowed: Boolean,
    val sizes: List<AdSize>
)
