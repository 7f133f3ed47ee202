/*
 * Root of the launch states; sealed, so a when over Done, Idle and Onboarding can be exhaustive.
 */
package app.launch

sealed class LaunchState {
}
