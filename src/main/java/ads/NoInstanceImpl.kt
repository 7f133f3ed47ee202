/*
 * A concrete subclass of the sealed base that adds no members of its own.
 */
package ads

class NoInstanceImpl: NoInstanceBase()
