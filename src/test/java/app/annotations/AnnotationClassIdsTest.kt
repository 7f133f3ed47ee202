package app.annotations

import Kc.x_2
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import kotlin.reflect.jvm.internal.impl.descriptors.runtime.components.ReflectKotlinClass

/** A repeatable annotation's container class is told apart by the meta-annotation the compiler puts on it. */
class AnnotationClassIdsTest {

    @Repeatable
    annotation class Tag(val name: String)

    /** The library's view of a compiled class (its companion, Factory, is a static field to Kotlin here). */
    private fun binaryClass(name: String): x_2 {
        val factory = ReflectKotlinClass::class.java.getField("Factory").get(null) as ReflectKotlinClass.Factory
        return x_2(factory.create(Class.forName(name))!!)
    }

    @Test
    fun aRepeatableAnnotationsContainerCarriesTheMetaAnnotation() {
        val tag = Tag::class.java.name
        assertTrue(AnnotationClassIds.hasRepeatableAnnotation(binaryClass("$tag\$Container")))
        assertFalse(AnnotationClassIds.hasRepeatableAnnotation(binaryClass(tag)))
    }
}
