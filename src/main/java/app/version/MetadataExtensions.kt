package app.version

import kotlin.metadata.internal.protobuf.ExtensionRegistryLite
import kotlin.metadata.internal.metadata.builtins.BuiltInsProtoBuf

/**
 * The protobuf extensions of the built-ins metadata format (package name, annotations, constant
 * values), which a package fragment's reader must know to read them.
 */
object MetadataExtensions {
    fun register(registry: ExtensionRegistryLite) {
        BuiltInsProtoBuf.registerAllExtensions(registry)
    }
}
