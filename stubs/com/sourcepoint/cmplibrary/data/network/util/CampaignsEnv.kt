// Stand-in for the Sourcepoint consent SDK (not served here): the consent service's environment.
package com.sourcepoint.cmplibrary.data.network.util

enum class CampaignsEnv { STAGE, PUBLIC }
