/*
 * UserScopedService is a SectionEvent built from a User, adding no members.
 */
package flipboard.service

class UserScopedService constructor(user: User) : SectionEvent(user)
