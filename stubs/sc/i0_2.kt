// kotlin-reflect's SourceElement under its build-time name.
package sc

typealias i0_2 = kotlin.reflect.jvm.internal.impl.descriptors.SourceElement
