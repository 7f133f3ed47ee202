// Stand-in for the Sourcepoint consent SDK (not served here): the privacy regulations ("campaigns")
// a consent message can be for.
package com.sourcepoint.cmplibrary.exception

enum class CampaignType { GDPR, CCPA, USNAT }
