/*
 * Maps an item to an Int, as maxAndMinOf expects.
 */
package kd.bos.olapServer2.common

fun interface Function1<T> {
    fun invoke(item: T): Int
}
