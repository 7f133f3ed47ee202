// Stand-in for the Sourcepoint consent SDK (not served here): `spConsentLibLazy { }` makes the
// consent library on first use from its configuration, activity and client.
package com.sourcepoint.cmplibrary.creation.delegate

import android.app.Activity
import com.sourcepoint.cmplibrary.SpClient
import com.sourcepoint.cmplibrary.SpConsentLib
import com.sourcepoint.cmplibrary.creation.SpConfig

class SpConsentLibBuilder {
    private var spConfig: SpConfig? = null
    private var authId: String? = null
    private var activity: Activity? = null
    private var spClient: SpClient? = null

    fun setSpConfig(spConfig: SpConfig) = apply { this.spConfig = spConfig }
    fun setAuthId(authId: String?) = apply { this.authId = authId }
    fun setActivity(activity: Activity) = apply { this.activity = activity }
    fun setSpClient(spClient: SpClient) = apply { this.spClient = spClient }

    fun build(): SpConsentLib {
        return SpConsentLib(
            checkNotNull(spConfig) { "spConfig is required" },
            checkNotNull(activity) { "activity is required" },
            checkNotNull(spClient) { "spClient is required" },
        )
    }
}

fun spConsentLibLazy(block: SpConsentLibBuilder.() -> Unit): Lazy<SpConsentLib> =
    lazy { SpConsentLibBuilder().apply(block).build() }
