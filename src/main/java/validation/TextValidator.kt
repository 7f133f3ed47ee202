package validation

/**
 * Checks a text field's content. [isValid] says whether the text passes and may set
 * [errorMessage] to the reason it does not, which the field then shows.
 */
abstract class TextValidator(var errorMessage: String) {
    /** [isEmpty] tells whether the field holds no text at all. */
    abstract fun isValid(charSequence: CharSequence, isEmpty: Boolean): Boolean
}
