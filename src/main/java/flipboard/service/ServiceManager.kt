package flipboard.service

/**
 * What the app knows about the services whose items it shows (the app's own and the social
 * networks a user can connect).
 */
class ServiceManager private constructor() {

    /**
     * Whether acting on an item of [serviceId] (commenting, for one) needs the user's own login
     * with that service. The app's own service uses the app account, so only the others need one.
     */
    fun requiresLogin(serviceId: String?): Boolean = serviceId != null && serviceId != "flipboard"

    companion object {
        @JvmStatic
        val instance: ServiceManager = ServiceManager()
    }
}
