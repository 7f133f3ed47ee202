/*
 * A sealed base type with no members, so its direct subclasses must share its package and module.
 */
package ads

sealed class NoInstanceBase
