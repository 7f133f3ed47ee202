package Tc

/** Build-time name of the Kotlin metadata library's protobuf ExtensionRegistryLite (kotlin-metadata-jvm). */
typealias g_2 = kotlin.metadata.internal.protobuf.ExtensionRegistryLite
