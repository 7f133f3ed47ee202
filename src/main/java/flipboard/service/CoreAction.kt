package flipboard.service

/**
 * [user] did one of the app's core actions on a section (joined or left its community group, ...):
 * posted through [SectionActions.post] to whoever reacts to them.
 */
class CoreAction(val user: User)
