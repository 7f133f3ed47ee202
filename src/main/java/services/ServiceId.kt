package services

/** The service a group of sources comes from. */
enum class ServiceId {
    flipboard,
}
