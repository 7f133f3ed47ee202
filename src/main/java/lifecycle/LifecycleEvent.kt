package lifecycle

/** The lifecycle callbacks of a fragment, as published on its lifecycle stream. */
enum class LifecycleEvent {
    ATTACH,
    CREATE,
    CREATE_VIEW,
    START,
    STOP,
    DESTROY_VIEW,
    DESTROY,
    DETACH,
}
