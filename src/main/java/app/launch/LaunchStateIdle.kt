/*
 * Stateless launch state with no fields; two instances are never equal.
 */
package app.launch

class LaunchStateIdle : LaunchState()
