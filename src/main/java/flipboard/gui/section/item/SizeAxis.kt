/*
 * Enumerates two axis values, HEIGHT and WIDTH.
 */
package flipboard.gui.section.item

enum class SizeAxis {
    HEIGHT, WIDTH
}
