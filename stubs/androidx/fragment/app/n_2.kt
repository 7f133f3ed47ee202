package androidx.fragment.app

/** Build-time name of AndroidX Fragment's DialogFragment. */
typealias n_2 = DialogFragment
