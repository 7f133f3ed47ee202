package flipboard.activities

/**
 * What the account screen ([AccountLoginActivity]) was opened for, shown in its heading: [title]
 * names it and [type] says what it is (0 nothing in particular, 1 a section, 2 a topic). A null
 * title leaves the plain heading.
 */
open class SectionItem(val type: Int, val title: String?)

/** The account screen opened to follow the section titled [title]. */
class SectionTitleItem(title: String?) : SectionItem(1, title)

/** The account screen opened for nothing in particular, with an optional heading. */
class LoginOptions(title: String?) : SectionItem(0, title)
