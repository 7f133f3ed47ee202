// kotlin-reflect's ClassId (kotlin.reflect.jvm.internal.impl.name.ClassId) under its build-time name:
// a thin wrapper, equal when the ids are, with ClassId.topLevel as c.
package Rc

import kotlin.reflect.jvm.internal.impl.name.ClassId
import kotlin.reflect.jvm.internal.impl.name.FqName

class b_2(val classId: ClassId) {
    override fun equals(other: Any?): Boolean = other is b_2 && other.classId == classId

    override fun hashCode(): Int = classId.hashCode()

    override fun toString(): String = classId.toString()

    companion object {
        /** ClassId.topLevel: the id of the top-level class [fqName]. */
        @JvmStatic
        fun c(fqName: FqName): b_2 = b_2(ClassId.topLevel(fqName))
    }
}
