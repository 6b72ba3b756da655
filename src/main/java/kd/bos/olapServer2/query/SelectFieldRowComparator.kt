/*
 * Orders row arrays lexicographically over the slots in valueIndexes, each key with its own
 * direction. Comparison uses DragonEngine.less and larger; a key where neither holds passes to the
 * next key, and a tie on every key returns 0.
 */
package kd.bos.olapServer2.query

import java.util.Comparator
import kd.bos.olapServer.grammar.DragonEngine
import kd.bos.olapServer2.dataSources.OrderBy

/**
 * index compare by valueIndex order
 */
class SelectFieldRowComparator(private val valueIndexes: IntArray, private val orderTypes: Array<OrderBy>) : Comparator<Array<Any?>> {
    init {
        require(valueIndexes.size == orderTypes.size)
    }
    override fun compare(a: Array<Any?>, b: Array<Any?>): Int {
        require(a.size == b.size)
        return compareMeasure(a, b, 0, valueIndexes, orderTypes)
    }


    private fun compareMeasure(a: Array<Any?>, b: Array<Any?>, count: Int, valueIndexes: IntArray, orderTypes: Array<OrderBy>): kotlin.Int {
        if (count == orderTypes.size) {
            return 0
        }
        val index = valueIndexes[count]
        val order = orderTypes[count]

        val v1 = a[index]
        val v2 = b[index]

        return when {
            // Example, keys [2, 0] with [DESC, ASC]: a[2] = b[2] = 10 ties, so a[0] = 1 against
            // b[0] = 3 is less, and ASC gives -1.
            DragonEngine.less(v1, v2) -> {
                return when (order) {
                    // DESC inverts the sign, so the larger value sorts first.
                    OrderBy.DESC -> 1
                    OrderBy.ASC -> -1
                }
            }
            DragonEngine.larger(v1, v2) -> {
                return when (order) {
                    OrderBy.DESC -> -1
                    OrderBy.ASC -> 1
                }
            }
            else -> {
                return compareMeasure(a, b, count + 1, valueIndexes, orderTypes)
            }
        }
    }
}
