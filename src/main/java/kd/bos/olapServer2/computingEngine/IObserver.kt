package kd.bos.olapServer2.computingEngine

interface IObserver<T> {
    /**
     * Receives each value the observed source pushes.
     */
    fun onNext(value: T)
}
