/*
 * A single-method callback that receives each value through onNext and can be written as a lambda.
 */
package kd.bos.olapServer2.computingEngine

fun interface IObserver<in T> {
    fun onNext(value: T)
}
