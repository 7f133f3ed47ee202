// kotlin-reflect's JvmAnnotationNames (kotlin.reflect.jvm.internal.impl.load.java) under its build-time
// name: the annotation names the included code reads, handed on from the library.
package Bc

import kotlin.reflect.jvm.internal.impl.load.java.JvmAnnotationNames
import kotlin.reflect.jvm.internal.impl.name.FqName

object I_2 {
    val a: FqName get() = JvmAnnotationNames.METADATA_FQ_NAME
    val d: FqName get() = JvmAnnotationNames.TARGET_ANNOTATION
    val f: FqName get() = JvmAnnotationNames.RETENTION_ANNOTATION
    val i: FqName get() = JvmAnnotationNames.DOCUMENTED_ANNOTATION
    val j: FqName get() = JvmAnnotationNames.REPEATABLE_ANNOTATION
    val l: FqName get() = JvmAnnotationNames.JETBRAINS_NOT_NULL_ANNOTATION
    val m: FqName get() = JvmAnnotationNames.JETBRAINS_NULLABLE_ANNOTATION
}
