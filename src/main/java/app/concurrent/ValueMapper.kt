/*
 * Type for a one-argument function mapping a P to an R.
 */
package app.concurrent

interface ValueMapper<P,R> : (P) -> R
