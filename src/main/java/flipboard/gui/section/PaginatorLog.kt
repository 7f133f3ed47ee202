package flipboard.gui.section

import flipboard.util.Logger

/** The log channel of a flipped section's pagination ([SectionPaginator]). */
internal val paginatorLog: Logger = Logger.create("paginator")
