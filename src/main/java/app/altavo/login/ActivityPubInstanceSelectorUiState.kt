/*
 * Instance selector screen state; defaults mean idle, NONE error, no server message.
 */
package app.altavo.login

public data class ActivityPubInstanceSelectorUiState(
  val isLoading: Boolean = false,
  val error: ErrorType = ErrorType.NONE,
  val errorMessageFromServer: String? = null,
)
