/*
 * Declares a shared logger for section view code.
 */
package flipboard.gui.section

import flipboard.util.Logger

val sectionViewLog = Logger.create("section_view_fragment")
