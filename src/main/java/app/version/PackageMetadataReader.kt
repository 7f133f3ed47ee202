/*
 * Reads a Version header from the stream, then parses a package fragment only when that version
 * passes its h check.
 */
package app.version

import kotlin.metadata.internal.metadata.ProtoBuf
import kotlin.metadata.internal.protobuf.ExtensionRegistryLite
import java.io.InputStream

fun InputStream.readMetadata(): Pair<ProtoBuf.PackageFragment?, Version> {
    // The use block closes the stream on both return paths and on exceptions.
    use {
        val version = Version.read(it)

        return if (version.h()) {
            val inflater = ExtensionRegistryLite.newInstance()
            // The registry has the extensions registered before parsing so that extension fields
            // can be read.
            MetadataExtensions.register(inflater)
            ProtoBuf.PackageFragment.parseFrom(it, inflater) to version
        } else {
            // Returns a null fragment but still reports the version that was read.
            null to version
        }
    }
}
