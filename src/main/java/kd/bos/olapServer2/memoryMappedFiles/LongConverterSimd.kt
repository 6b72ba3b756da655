/*
 * Turns an IntArray of member positions into one long key as a weighted sum, adding carry ×
 * (y[dimensionPosition] − minValue) for each mapping. Every other ILongConverter member is
 * delegated to the LongConverter proxy. A single LongConverterSimd holds at most six mappings,
 * unrolled into fields so that toX needs no loop. For longer mapping arrays, create builds a chain
 * of LinkedLongConverter nodes, each wrapping a LongConverterSimd over up to six mappings, and the
 * nodes' partial sums are added. Build through create rather than the constructor, because the
 * constructor rejects more than six mappings.
 */
package kd.bos.olapServer2.memoryMappedFiles

import kd.bos.olapServer2.collections.ILongConverter
import kd.bos.olapServer2.common.NotSupportedException

class LongConverterSimd(mappings: Array<LongConverter.MemberMap>, proxy: LongConverter) :
    ILongConverter<IntArray> by proxy {

    companion object {
        /**
         * Up to six mappings fit in one unrolled converter; seven or more go to the linked chain.
         */
        fun create(mappings: Array<LongConverter.MemberMap>, toYProxy: LongConverter): ILongConverter<IntArray> {
            if (mappings.size < 7) {
                return LongConverterSimd(mappings, toYProxy)
            }
            return createLinkedConverter(mappings, toYProxy)
        }

        /**
         * Splits the mappings into groups of six recursively. For 14 mappings this builds nodes of
         * 6, 6 and 2; for 12 it builds two nodes of 6, and the second has no next.
         */
        private fun createLinkedConverter(
            mappings: Array<LongConverter.MemberMap>,
            toYProxy: LongConverter
        ): LinkedLongConverter {
            if (mappings.size < 7) {
                return LinkedLongConverter(mappings, toYProxy, null)
            }
            val otherMapping = mappings.copyOfRange(6, mappings.size)
            return LinkedLongConverter(
                mappings.copyOfRange(0, 6),
                toYProxy,
                createLinkedConverter(otherMapping, toYProxy)
            )
        }
    }

    /**
     * size decides how many of the six field triples toX adds up.
     */
    private val size = mappings.size
    private val carry0: Long
    private val position0: Int
    private val minValue0: Int
    private val carry1: Long
    private val position1: Int
    private val minValue1: Int
    private val carry2: Long
    private val position2: Int
    private val minValue2: Int
    private val carry3: Long
    private val position3: Int
    private val minValue3: Int
    private val carry4: Long
    private val position4: Int
    private val minValue4: Int
    private val carry5: Long
    private val position5: Int
    private val minValue5: Int

    /**
     * Slots past size get zero carry, so even when a branch of toX reads them they add nothing to
     * the sum.
     */
    init {
        if (size > 0) {
            carry0 = mappings[0].carry
            position0 = mappings[0].dimensionPosition
            minValue0 = mappings[0].minValue
        } else {
            carry0 = 0
            position0 = 0
            minValue0 = 0
        }
        if (size > 1) {
            carry1 = mappings[1].carry
            position1 = mappings[1].dimensionPosition
            minValue1 = mappings[1].minValue
        } else {
            carry1 = 0
            position1 = 0
            minValue1 = 0
        }
        if (size > 2) {
            carry2 = mappings[2].carry
            position2 = mappings[2].dimensionPosition
            minValue2 = mappings[2].minValue
        } else {
            carry2 = 0
            position2 = 0
            minValue2 = 0
        }
        if (size > 3) {
            carry3 = mappings[3].carry
            position3 = mappings[3].dimensionPosition
            minValue3 = mappings[3].minValue
        } else {
            carry3 = 0
            position3 = 0
            minValue3 = 0
        }
        if (size > 4) {
            carry4 = mappings[4].carry
            position4 = mappings[4].dimensionPosition
            minValue4 = mappings[4].minValue
        } else {
            carry4 = 0
            position4 = 0
            minValue4 = 0
        }
        if (size > 5) {
            carry5 = mappings[5].carry
            position5 = mappings[5].dimensionPosition
            minValue5 = mappings[5].minValue
        } else {
            carry5 = 0
            position5 = 0
            minValue5 = 0
        }
        if (size > 6) {
            throw NotSupportedException()
        }
    }

    /**
     * Picks the shortest unrolled sum for size: below four it adds one to three terms, otherwise
     * four to six. Example: mappings with carry 1 and 10, positions 0 and 1 and minValues 0 and 5,
     * with y = [3, 7], give 1×3 + 10×(7−5) = 23.
     */
    override fun toX(y: IntArray): Long {
        val result = if (size < 4) {
            var r = carry0 * (y[position0] - minValue0)
            if (size == 1) r
            else {
                r += carry1 * (y[position1] - minValue1)
                if (size == 2) r
                else {
                    r + carry2 * (y[position2] - minValue2)
                }
            }
        } else {
            if (size >= 7) {
                throw NotSupportedException()
            } else {
                var r = carry0 * (y[position0] - minValue0) +
                        carry1 * (y[position1] - minValue1) +
                        carry2 * (y[position2] - minValue2) +
                        carry3 * (y[position3] - minValue3)
                if (size == 4) r
                else {
                    r += carry4 * (y[position4] - minValue4)
                    if (size == 5) r
                    else r + carry5 * (y[position5] - minValue5)
                }
            }
        }
        return result
    }

    /**
     * Sums all six terms without checking size; the linked chain calls it only on nodes that are
     * not last.
     */
    private fun toX6(y: IntArray) = carry0 * (y[position0] - minValue0) +
            carry1 * (y[position1] - minValue1) +
            carry2 * (y[position2] - minValue2) +
            carry3 * (y[position3] - minValue3) +
            carry4 * (y[position4] - minValue4) +
            carry5 * (y[position5] - minValue5)

    private class LinkedLongConverter(
        mappings: Array<LongConverter.MemberMap>,
        proxy: LongConverter,
        private val next: LinkedLongConverter?
    ) : ILongConverter<IntArray> by proxy {
        // This node's own group of at most six mappings.
        private val current = LongConverterSimd(mappings, proxy)
        // Walks the chain in a loop and adds every node's partial sum. self is advanced before the
        // sum is chosen, so a null self means c is the last node, and that node gets the
        // size-aware toX.
        override fun toX(y: IntArray): Long {
            var self: LinkedLongConverter? = this
            var result = 0L
            while (self != null) {
                val c = self.current
                self = self.next
                // every converter but the last one holds exactly six mappings
                result += if (self != null) c.toX6(y) else c.toX(y)
            }
            return result
        }
    }
}
