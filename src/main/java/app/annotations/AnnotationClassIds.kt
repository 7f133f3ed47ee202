/*
 * Holds a fixed set of b_2 ids built from six I_2 constants and one more id built from I_2.j. It
 * also tests whether an x_2 reports the class id returned by H_2.a().
 */
package app.annotations

import Bc.H_2
import Bc.I_2
import Kc.x_2
import Rc.b_2
import kotlin.reflect.jvm.internal.impl.descriptors.SourceElement

object AnnotationClassIds {
    private val TARGET_ANNOTATIONS: Set<b_2>
    private val REPEATABLE_ANNOTATION_ID: b_2

    init {
        val listOf = listOf(
                I_2.a,
                I_2.l,
                I_2.m,
                I_2.d,
                I_2.f,
                I_2.i
        )
        TARGET_ANNOTATIONS = listOf.mapTo(mutableSetOf()) { b_2.c(it) }
        REPEATABLE_ANNOTATION_ID = b_2.c(I_2.j)
    }

    fun getRepeatableAnnotationId(): b_2 {
        return REPEATABLE_ANNOTATION_ID
    }

    fun getTargetAnnotations(): Set<b_2> {
        return TARGET_ANNOTATIONS
    }

    /**
     * The local visitor sets found when any reported class id equals H_2.a(). found is read right
     * after klass.c returns, so only matches reported during that call count.
     */
    fun hasRepeatableAnnotation(klass: x_2): Boolean {
        var found = false

        // Visits the class annotations and records whether the marker annotation is among them
        class AnnotationPresenceFinder : x_2.c_2 {

            override fun b(
                    classId: b_2,
                    source: SourceElement
            ): x_2.a_2? {
                if (classId == H_2.a()) {

                    found = true
                }
                return null
            }

            override fun a() {}
        }

        klass.c(AnnotationPresenceFinder(), null)
        return found
    }
}
