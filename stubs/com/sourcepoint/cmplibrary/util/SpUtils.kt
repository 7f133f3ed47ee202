// Stand-in for the Sourcepoint consent SDK (not served here): what the library keeps on the device.
// The consent service cannot be reached from here, so no campaign applies and no consent is stored.
package com.sourcepoint.cmplibrary.util

import android.content.Context
import com.sourcepoint.cmplibrary.exception.CampaignType
import com.sourcepoint.cmplibrary.model.exposed.SPConsents

/** The user's stored consents. */
fun userConsents(context: Context): SPConsents = SPConsents()

/** Whether [campaign] applies to this user (as the consent service last said). */
fun campaignApplies(context: Context, campaign: CampaignType): Boolean = false

/** Removes what the library stored on the device. */
fun clearAllData(context: Context) {}
