package extensions

import io.reactivex.rxjava3.core.Observable
import pb.l_2

/** [format] with [args] filled in (String.format in the default locale). */
fun format(format: String, vararg args: Any?): String = String.format(format, *args)

/** Only the first result of a request stream (a request answers once), completing right after it. */
fun <T : Any> Observable<T>.toSingleResult(): l_2<T> = l_2.wrap(take(1))
