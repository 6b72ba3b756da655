/*
 * Lets several observers share one slot by chaining them, so emit forwards each value to every
 * subscriber.
 */
package kd.bos.olapServer2.computingEngine

class CombinedObservable<T>: IObservable<T> {
    private var _currentObserver: IObserver<T>? = null

    val currentObserver: IObserver<T>?
        get() = this._currentObserver

    constructor()

    override fun subscribe(observer: IObserver<in T>) {
        val pre = this._currentObserver
        // Each new subscriber wraps the previous chain, so earlier subscribers receive a value
        // first.
        this._currentObserver = if (pre == null) {
            observer
        } else {
            IObserver {
                pre.onNext(it)
                observer.onNext(it)
            }
        }
    }

    fun emit(value: T) {
        this._currentObserver?.onNext(value)
    }
}
