// Build-time name of OkHttp's Protocol (used from Kotlin only), the real enum itself.
package Rd

typealias A_2 = okhttp3.Protocol
