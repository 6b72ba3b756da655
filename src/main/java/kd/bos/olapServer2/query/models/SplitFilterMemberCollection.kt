/*
 * Splits a set of members into two inner sets by position: members below split go to a, and all
 * others go to b. Add, remove, lookup and match calls compare a position or value with split and
 * send the call to one of the two sets. Bulk calls first find the highest position in their input:
 * if it is below split, the whole batch goes to a in one call, and otherwise each member is sent
 * on its own. first, last, match, toBitSet and freeze only work when the inner sets are
 * BitSetFilterMemberCollection or RoaringBitmapFilterMemberCollection, and they throw
 * NotSupportedException for any other type.
 */
package kd.bos.olapServer2.query.models

import kd.bos.olapServer2.collections.BitSetEx
import kd.bos.olapServer2.collections.INumberSetFilter
import kd.bos.olapServer2.common.NotSupportedException
import kd.bos.olapServer2.metadata.Member

/**
 * Members with a position below [split] are kept in [a], all others in [b].
 */
class SplitFilterMemberCollection (private val a : MutableSet<Member>,
                                   private val b : MutableSet<Member>,
                                   private val split : Int) : MutableSet<Member>, INumberSetFilter
{

    // Sum of both inner sizes, since add places each member in only one of a or b.
    override val size
        get() = a.size + b.size

    // a holds the lower positions, so the lowest member comes from a (or from b when a is empty)
    // and the highest from b.
    val first : Int
        get() = when (val s = if (a.isEmpty()) b else a) {
                    is BitSetFilterMemberCollection -> s.first
                    is RoaringBitmapFilterMemberCollection -> s.first
                    else -> throw NotSupportedException()
                }

    val last : Int
        get() = when (val s = if (b.isEmpty()) a else b) {
                    is BitSetFilterMemberCollection -> s.last
                    is RoaringBitmapFilterMemberCollection -> s.last
                    else -> throw NotSupportedException()
                }

    override fun clear() {
        a.clear()
        b.clear()
    }

    override fun isEmpty(): Boolean {
        return a.isEmpty() && b.isEmpty()
    }

    // Walks a fully and then b. The iterator for b is only created inside hasNext, so once a is
    // used up, hasNext must be called before next.
    override fun iterator(): MutableIterator<Member> {
        class MemberIterator : MutableIterator<Member> {

            private val aIterator = a.iterator()
            private var currentIterator : MutableIterator<Member> = aIterator

            override fun hasNext(): Boolean {
                if (currentIterator.hasNext()) {
                    return true
                }
                // switch over to the second set once the first one is exhausted
                if (aIterator === currentIterator) {
                    currentIterator = b.iterator()
                    return currentIterator.hasNext()
                }
                return false
            }

            override fun next(): Member {
                return currentIterator.next()
            }

            /**
             * Removes from whichever inner set currentIterator belongs to at that moment.
             */
            override fun remove() {
                currentIterator.remove()
            }
        }
        return MemberIterator()
    }

    // Each inner set is filtered against a set copy of elements, and the result is true whether or
    // not anything was removed.
    override fun retainAll(elements: Collection<Member>): Boolean {
        a.retainAll(elements.toSet())
        b.retainAll(elements.toSet())
        return true
    }

    override fun removeAll(elements: Collection<Member>): Boolean {
        // The member with the highest position picks the path, and an empty collection returns
        // false without touching either set. Example: with split 100, positions 3 and 40 give a
        // max of 40, so only a changes; positions 3 and 150 send each member through remove.
        var max = elements.maxByOrNull{ it.position } ?: return false
        // all elements lie below the split, so only the first set is affected
        if (max.position < split) {
            a.removeAll(elements.toSet())
        } else {
            elements.forEach {
                this.remove(it)
            }
        }
        return true
    }

    // A member below split can only live in a, so only that set is touched; the result is true in
    // both branches.
    override fun remove(element: Member): Boolean {
        if (element.position < split) {
            a.remove(element)
        } else {
            b.remove(element)
        }
        return true
    }

    override fun containsAll(elements: Collection<Member>): Boolean {
        // An empty collection returns true. If every position is below split, a alone answers;
        // otherwise each member is checked through contains.
        val max = elements.maxByOrNull{ it.position } ?: return true
        if (max.position < split) {
            return a.containsAll(elements)
        }
        elements.forEach {
            if (!this.contains(it)) return false
        }
        return true
    }

    override fun contains(element: Member): Boolean {
        return a.contains(element) || b.contains(element)
    }

    // Uses the same max-position routing as removeAll. An empty collection returns false, and any
    // other input returns true.
    override fun addAll(elements: Collection<Member>): Boolean {
        val max = elements.maxByOrNull{ it.position } ?: return false
        if (max.position < split) {
            a.addAll(elements)
            return true
        }
        elements.forEach {
            this.add(it)
        }
        return true
    }

    override fun add(element: Member): Boolean {
        if (element.position < split) {
            a.add(element)
            return true
        } else {
            b.add(element)
            return true
        }
    }

    // value is compared with split the same way add compares a position, and the chosen half
    // answers the match.
    override fun match(value: Int): Boolean {
        val target = if (value < split) a else b
        return when (target) {
            is BitSetFilterMemberCollection -> target.match(value)
            is RoaringBitmapFilterMemberCollection -> target.match(value)
            else -> throw NotSupportedException()
        }
    }

    // Tests size values starting at start and sets bit i of the result for each hit, so size can
    // be at most 64. Example: values [5, 200, 7], with 5 and 7 present and 200 absent, give 0b101,
    // which is 5.
    override fun match(values: IntArray, start: Int, size: Int): Long {
        var flag = 0L
        for (i in 0 until size) {
            if (match(values[start + i]))
                flag = flag or ( 1L shl i )
        }
        return flag
    }

    // Builds a bitmap from each half, ORs the bits of b into the bitmap from a, and returns that
    // bitmap.
    fun toBitSet(): BitSetEx {
        val aBitSet = when (a) {
                        is BitSetFilterMemberCollection -> a.toBitSet()
                        is RoaringBitmapFilterMemberCollection -> a.toBitSet()
                        else -> throw NotSupportedException()
                      }
        val bBitSet = when (b) {
                        is BitSetFilterMemberCollection -> b.toBitSet()
                        is RoaringBitmapFilterMemberCollection -> b.toBitSet()
                        else -> throw NotSupportedException()
                      }
        aBitSet.or(bBitSet)
        return aBitSet
    }

    // Freezes a and then b, and each must be one of the two supported collection types.
    fun freeze() {
        when (a) {
            is BitSetFilterMemberCollection -> a.freeze()
            is RoaringBitmapFilterMemberCollection -> a.freeze()
            else -> throw NotSupportedException()
        }
        when (b) {
            is BitSetFilterMemberCollection -> b.freeze()
            is RoaringBitmapFilterMemberCollection -> b.freeze()
            else -> throw NotSupportedException()
        }
    }

}
