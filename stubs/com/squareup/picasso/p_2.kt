// Build-time name of Picasso's OkHttp3Downloader (used from Kotlin only), the real class itself.
package com.squareup.picasso

typealias p_2 = OkHttp3Downloader
