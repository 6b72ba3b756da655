/*
 * Presents a member collection as a read-only collection of PLUS factors without copying it: size
 * and emptiness come straight from the bitmap.
 */
package kd.bos.olapServer2.metadata.expressions

import kd.bos.olapServer2.computingEngine.multiDimensionAgg.AggOperators
import kd.bos.olapServer2.metadata.Member

/**
 * 只读视图：将位图中的每个成员视为一个 PLUS 汇总因子
 */
class AggFactorCollectionByBitmap(private val bitmap: Collection<Member>) : Collection<AggFactor> {
    override val size: Int
        get() = bitmap.size

    override fun isEmpty(): Boolean {
        return bitmap.isEmpty()
    }

    override fun iterator(): Iterator<AggFactor> {
        // Each pass lazily builds new AggFactor objects, each with xId -1, so the objects differ
        // between passes but still compare equal.
        return sequence {
            for (member in bitmap) {
                yield(AggFactor(member, AggOperators.PLUS))
            }
        }.iterator()
    }

    override fun containsAll(elements: Collection<AggFactor>): Boolean {
        for (it in elements) {
            if (!contains(it))
                return false
        }
        return true
    }

    override fun contains(element: AggFactor): Boolean {
        // Non-PLUS factors are never contained, and xId and id are ignored, so a PLUS factor with
        // xId 5 still matches its member.
        if (element.operator == AggOperators.PLUS) {
            return bitmap.contains(element.factor)
        } else {
            return false
        }
    }
}
