package Mc

/** Build-time name of the Kotlin metadata library's ProtoBuf.PackageFragment (kotlin-metadata-jvm). */
typealias m_2 = kotlin.metadata.internal.metadata.ProtoBuf.PackageFragment
