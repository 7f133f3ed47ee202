package provider

interface Provider {
    /**
     * getDefault never returns an instance, so callers must handle null.
     */
    companion object {
        /**
         * Always returns null; no provider is available.
         */
        fun getDefault(): Provider? = null
    }
}
