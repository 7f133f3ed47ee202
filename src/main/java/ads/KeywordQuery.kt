/*
 * Holds a single keyword string as a NoInstanceBase subtype, adding no behaviour.
 */
package ads

class KeywordQuery(val keyword: String) : NoInstanceBase()
