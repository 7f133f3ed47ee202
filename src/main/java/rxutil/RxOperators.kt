package rxutil

import io.reactivex.rxjava3.core.Observable
import pb.l_2

/** This stream seen as a plain Observable: subscribers can't reach the subject or relay behind it. */
fun <T : Any> Observable<T>.asObservable(): l_2<T> = l_2.wrap(hide())

/** This stream, ending quietly (completing) instead of failing when it reports an error. */
fun <T : Any> Observable<T>.ignoreErrors(): l_2<T> = l_2.wrap(onErrorResumeNext { Observable.empty() })
