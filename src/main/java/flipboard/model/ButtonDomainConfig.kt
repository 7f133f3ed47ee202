/*
 * Holds link-button settings and decides whether a link opens with the button: its source domain
 * must be listed, its host must not be an excluded subdomain, and no excluded query parameter may
 * appear unless one of its values is a listed exception.
 */
package flipboard.model

data class ButtonDomainConfig(
    val domains: List<String> = listOf(),
    private val excludeParams: List<String> = listOf(),
    private val excludeSubdomains: List<String> = listOf(),
    private val excludeParamsExceptions: Map<String, List<String>> = mapOf(),
    val pubRefParam: String? = null,
    val pubRefMapping: Map<String, String> = mapOf(),
    val requireDisclaimer: Boolean = false
) {
    fun shouldOpenWithButton(
        sourceDomain: String,
        hostName: String,
        queryParameters: Map<String, Collection<String>> = mapOf()
    ): Boolean {
        var excludeParamsException = false
        queryParameters.entries.forEach { entry ->
            val exceptions = excludeParamsExceptions.get(entry.key)
            if (excludeParams.contains(entry.key)) {
                // For example, with excludeParams ["ref"] and exceptions {"ref": ["a"]}, ref=[b]
                // blocks the button while ref=[a] keeps it allowed.
                if (exceptions == null || !entry.value.any { exceptions.contains(it) }) {
                    excludeParamsException = true
                    // This only skips to the next entry; once set, the flag stays true.
                    return@forEach
                }
            }
        }

        return domains.contains(sourceDomain) &&
                !excludeSubdomains.contains(hostName) &&
                !excludeParamsException
    }

    companion object {
        const val PUB_REF_FALLBACK_KEY = "*"
    }
}
