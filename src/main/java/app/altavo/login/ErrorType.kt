/*
 * Instance selection failure kinds; NONE is the selector state's default.
 */
package app.altavo.login

public enum class ErrorType {
  NONE,
  UNKNOWN,
  CONNECTION,
  NO_INSTANCE,
}
