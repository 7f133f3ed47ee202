// kotlin-reflect's KotlinJvmBinaryClass (kotlin.reflect.jvm.internal.impl.load.kotlin) under its
// build-time name: a thin wrapper whose c is loadClassAnnotations, with its visitors under their
// build-time names (c_2 the annotation visitor: b visitAnnotation, a visitEnd).
package Kc

import Rc.b_2
import kotlin.reflect.jvm.internal.impl.descriptors.SourceElement
import kotlin.reflect.jvm.internal.impl.load.kotlin.KotlinJvmBinaryClass
import kotlin.reflect.jvm.internal.impl.name.ClassId

class x_2(val binaryClass: KotlinJvmBinaryClass) {

    interface a_2 : KotlinJvmBinaryClass.AnnotationArgumentVisitor

    interface c_2 {
        fun b(classId: b_2, source: SourceElement): a_2?
        fun a()
    }

    /** loadClassAnnotations: tells [visitor] each annotation of the class. */
    fun c(visitor: c_2, cachedContents: ByteArray?) {
        binaryClass.loadClassAnnotations(object : KotlinJvmBinaryClass.AnnotationVisitor {
            override fun visitAnnotation(classId: ClassId, source: SourceElement) = visitor.b(b_2(classId), source)
            override fun visitEnd() = visitor.a()
        }, cachedContents)
    }
}
