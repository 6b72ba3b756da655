/*
 * Accepts observers that take T or any supertype of it.
 */
package kd.bos.olapServer2.computingEngine

interface IObservable<T> {
    fun subscribe(observer: IObserver<in T>)
}
