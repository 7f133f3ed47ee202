/*
 * Pairs an error message with a predicate that isValid applies to input.
 */
package flipboard.gui

class InputValidator(val errorMessage: String, private val validatorCheck: (String) -> Boolean) {
    fun isValid(input: String): Boolean {
        return validatorCheck(input)
    }
}
