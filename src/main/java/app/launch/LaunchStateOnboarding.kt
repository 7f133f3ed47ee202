/*
 * Launch state holding one private flag that outside code cannot read.
 */
package app.launch

class LaunchStateOnboarding(private val shouldShowOnboardingActivity: Boolean) : LaunchState()
