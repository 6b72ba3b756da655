/*
 * Extension operators for chaining observables. transform, filter, map and mapNotNull each create
 * a new CombinedObservable, subscribe to the source straight away, and pass each incoming value on
 * to the channel's currentObserver. A value that arrives while currentObserver is null is dropped,
 * so a downstream observer must subscribe before the source emits. onEach attaches a final
 * observer and returns it, and producer creates an empty channel to start a chain.
 */
package kd.bos.olapServer2.computingEngine

fun <T, R> IObservable<out T>.transform(transform: (IObserver<R>, T) -> Unit): IObservable<R> {
    val channel = CombinedObservable< R>()
    this.subscribe(object :
        IObserver<T> {
        override fun onNext(value: T) {
            // transform is given the downstream observer itself, so it may emit zero, one or
            // several values for each input.
            channel.currentObserver?.let { transform(it,value) }
        }
    })
    return channel
}

fun <T> IObservable<out T>.filter(predicate: (T) -> Boolean): IObservable<T> {
    val channel = CombinedObservable<T>()
    this.subscribe(object :
        IObserver<T> {

        override fun onNext(value: T) {
            channel.currentObserver?.let { filterObserver ->
                if (predicate(value)) {
                    filterObserver.onNext(value)
                }
            }
        }
    })
    return channel
}

fun <T, R> IObservable<out T>.map(transform: (T) -> R): IObservable<R> {
    val channel = CombinedObservable<R>()
    this.subscribe(object :
        IObserver<T> {

        override fun onNext(value: T) {
            channel.currentObserver?.let { mapObserver ->
                mapObserver.onNext(transform(value))
            }
        }
    })
    return channel
}

fun <T, R : Any> IObservable<out T>.mapNotNull(transform: (T) -> R?): IObservable<R> {
    val channel = CombinedObservable<R>()
    this.subscribe(object :
        IObserver<T> {

        override fun onNext(value: T) {
            channel.currentObserver?.let { mapNotNullObserver ->
                val transformed = transform(value)
                // A null result is skipped, which lets the output channel be typed as non-null R.
                if (transformed != null) mapNotNullObserver.onNext(transformed)
            }
        }
    })
    return channel
}

fun <T> IObservable<out T>.onEach(observer: IObserver<T>): IObserver<T> {
    this.subscribe(observer)
    return observer
}

fun <T> producer(): CombinedObservable<T> {
    return CombinedObservable<T>()
}
