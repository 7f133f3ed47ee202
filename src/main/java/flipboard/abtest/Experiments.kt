package flipboard.abtest

/**
 * The server's A/B tests the app's screens check by name: each is on for a user in one of its
 * test groups ([AbTestHelper.isInTestGroup]).
 */
object Experiments {
    /** Partner ads settings reachable from the About screen (a long press on the logo). */
    const val PARTNER_ADS_SETTINGS_EXPERIMENT = "partner_ads_settings"

    @JvmStatic
    fun isPartnerAdsSettingsEnabled(): Boolean = AbTestHelper.isInTestGroup(PARTNER_ADS_SETTINGS_EXPERIMENT)
}
