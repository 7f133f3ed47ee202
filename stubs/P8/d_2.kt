// Build-time name of RxBinding 4's ViewLayoutChangeEvent (used from Kotlin only), the real class itself.
package P8

typealias d_2 = com.jakewharton.rxbinding4.view.ViewLayoutChangeEvent
