// kotlin-reflect's JvmAbi (kotlin.reflect.jvm.internal.impl.load.java.JvmAbi) under its build-time name.
package Bc

import Rc.b_2
import kotlin.reflect.jvm.internal.impl.load.java.JvmAbi

object H_2 {
    /** The meta-annotation the compiler puts on a repeatable annotation's container class. */
    @JvmStatic
    fun a(): b_2 = b_2(JvmAbi.INSTANCE.getREPEATABLE_ANNOTATION_CONTAINER_META_ANNOTATION())
}
