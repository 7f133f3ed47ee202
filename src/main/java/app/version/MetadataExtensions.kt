package app.version

import Tc.g_2
import kotlin.metadata.internal.metadata.builtins.BuiltInsProtoBuf

/**
 * The protobuf extensions of the built-ins metadata format (package name, annotations, constant
 * values), which a package fragment's reader must know to read them.
 */
object MetadataExtensions {
    fun register(registry: g_2) {
        BuiltInsProtoBuf.registerAllExtensions(registry)
    }
}
