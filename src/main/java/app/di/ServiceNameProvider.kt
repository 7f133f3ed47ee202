package app.di

/** Gives the display name of a connected service (by its id), or null for an unknown one. */
interface ServiceNameProvider {
    fun getDisplayName(serviceId: String): String?
}
