/*
 * Stateless launch state; not a data class, so equality is by identity.
 */
package app.launch

class LaunchStateDone : LaunchState()
