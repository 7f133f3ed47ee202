package app.ads

object ImageFitChecker {

    /**
     * Checks that an image scaled by [scale] exceeds the target size by no more than
     * twice the scaled safe zone in each dimension
     */
    @JvmStatic
    fun fitsSafeZone(imageWidth: Int, imageHeight: Int, targetWidth: Int, targetHeight: Int,
            scale: Float, safeZone: Int): Boolean {
        // Example: scale 0.5 and safeZone 20 allow 20; a 680-wide image scales to 340, 20 over a
        // 320 target, so it fits.
        val maxOverlap = 2.0f * scale * safeZone
        return (scale * imageWidth - targetWidth <= maxOverlap)
                && (scale * imageHeight - targetHeight <= maxOverlap)
    }

}
