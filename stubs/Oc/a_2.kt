package Oc

import kotlin.metadata.internal.metadata.deserialization.BinaryVersion

/**
 * Build-time name of the Kotlin metadata library's BinaryVersion (kotlin-metadata-jvm): a version
 * of the metadata format. [h] is its isCompatibleWithCurrentCompilerVersion, [f] its
 * isCompatibleTo.
 */
abstract class a_2(vararg numbers: Int) : BinaryVersion(*numbers) {
    abstract fun h(): Boolean

    override fun isCompatibleWithCurrentCompilerVersion(): Boolean = h()

    protected fun f(ourVersion: BinaryVersion): Boolean = isCompatibleTo(ourVersion)
}
