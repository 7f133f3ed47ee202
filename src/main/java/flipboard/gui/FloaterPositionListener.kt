/*
 * Callback that receives a floater's position as an integer when it moves.
 */
package flipboard.gui

interface FloaterPositionListener {

    fun onFloaterMoved(floaterPosition: Int)
}
