/*
 * Mutable set of integers that doubles as an integer predicate and iterable.
 */
package kd.bos.olapServer2.metadata

import java.util.function.IntPredicate

internal interface IMutableNumberSet : IntPredicate, Iterable<Int> {
    fun add(index: Int)
    fun remove(index: Int)
    fun runOptimize(): Boolean
}
