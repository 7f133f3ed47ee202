/*
 * Declares a top-level child logger labelled for the home carousel pager.
 */
package ads.reporting

import flipboard.util.Logger

val pagerLogger = Logger.child("home carousel pager")
