package flipboard.service

/**
 * Fetches [section]'s newest items ([SectionActions.updateSections]): at once when [force], else
 * only when its items are old; [isPrefetch] for a fetch the user did not ask for; [limit] items at
 * most (0 or less: as many as the server sends).
 */
fun updateSection(section: Section, force: Boolean, isPrefetch: Boolean, limit: Int = -1) {
    SectionActions.updateSections(listOf(section), force, isPrefetch, if (limit > 0) limit else -1)
}
