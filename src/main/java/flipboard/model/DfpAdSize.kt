package flipboard.model

/**
 * An ad size in dp; 1x1 stands for a full-bleed ad.
 */
data class DfpAdSize(val width: Int = 0, val height: Int = 0)
