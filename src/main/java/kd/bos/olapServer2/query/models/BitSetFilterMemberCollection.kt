/*
 * A mutable set of members kept as a bitset, where a member's position is its bit index. It also
 * acts as an integer set filter over raw position values. Bulk operations use whole-bitset ops
 * when the other side is bitset-backed or roaring-backed, and otherwise fall back to per-element
 * loops. Iteration maps set bits back to members by indexing the members collection. After freeze,
 * every mutator throws and clone returns the same instance.
 */
package kd.bos.olapServer2.query.models

import kd.bos.olapServer2.collections.BitSetEx
import kd.bos.olapServer2.collections.INumberSetFilter
import kd.bos.olapServer2.common.NotSupportedException
import kd.bos.olapServer2.metadata.Member
import kd.bos.olapServer2.metadata.MetadataCollection

internal class BitSetFilterMemberCollection private constructor(
    private val _bitSet: BitSetEx,
    private val members: MetadataCollection<Member>,
    private var _isFrozen: Boolean
) : MutableSet<Member>, INumberSetFilter {

    constructor(members: MetadataCollection<Member>) : this(BitSetEx(), members, false)

    constructor(bitSet: BitSetEx, members: MetadataCollection<Member>) : this(
        bitSet,
        members,
        false
    )

    /**
     * The number of set bits, which is the number of members held.
     */
    override val size: Int get() = this._bitSet.cardinality

    /**
     * The iterator and retainAll read members[index], so a member at position p must sit at index
     * p of members.
     */
    private fun memberToIndex(element: Member) = element.position

    override fun contains(element: Member): Boolean {
        return this._bitSet[memberToIndex(element)]
    }

    override fun match(value: Int): Boolean {
        return this._bitSet[value]
    }

    // Bit i of the result is set when values[start + i] is in the set.
    override fun match(values: IntArray, start: Int, size: Int): Long {
        // Example: values [3, 7, 9], start 0, size 3, with bits 3 and 9 set, gives binary 101,
        // which is 5.
        var re: Long = 0
        for (i in 0 until size) {
            if (this._bitSet[values[start + i]]) {
                re = re or (1L shl i)
            }
        }
        return re
    }

    override fun containsAll(elements: Collection<Member>): Boolean {
        // An empty argument counts as contained and skips the type dispatch.
        if (elements.isEmpty()) {
            return true
        }

        // Bitset-backed arguments are compared whole, and the roaring one is converted to a bitset
        // first.
        when (elements) {
            is BitSetFilterMemberCollection -> return _bitSet.containsAll(elements._bitSet)
            is ImmutableRoaringBitmapFilterMemberCollection -> return _bitSet.containsAll(elements.toBitSet())
        }

        // Any other collection is checked member by member, failing at the first position not set.
        for (other in elements) {
            if (!_bitSet[memberToIndex(other)]) {
                return false
            }
        }
        return true
    }

    override fun isEmpty(): Boolean {
        return this._bitSet.isEmpty()
    }

    override fun add(element: Member): Boolean {
        checkIsFrozen()
        _bitSet.set(memberToIndex(element))
        // Reports true whether or not the bit was already set.
        return true
    }

    override fun addAll(elements: Collection<Member>): Boolean {
        checkIsFrozen()
        // An empty argument returns false with no change. Otherwise true is returned without
        // checking whether any bit changed.
        if (elements.isEmpty()) {
            return false
        }

        when (elements) {
            is BitSetFilterMemberCollection -> _bitSet.or(elements._bitSet)
            is ImmutableRoaringBitmapFilterMemberCollection -> _bitSet.or(elements.toBitSet())
            else -> for (other in elements) {
                _bitSet.set(memberToIndex(other))
            }
        }
        return true
    }

    override fun clear() {
        checkIsFrozen()
        this._bitSet.clear()
    }

    override fun iterator(): MutableIterator<Member> {
        return Itr(_bitSet, members)
    }

    override fun remove(element: Member): Boolean {
        checkIsFrozen()
        // Reports true even when the member was absent.
        this._bitSet.clear(memberToIndex(element))
        return true
    }

    override fun removeAll(elements: Collection<Member>): Boolean {
        checkIsFrozen()
        // Same empty-argument rule as addAll.
        if (elements.isEmpty()) {
            return false
        }
        when (elements) {
            is BitSetFilterMemberCollection -> _bitSet.andNot(elements._bitSet)
            is ImmutableRoaringBitmapFilterMemberCollection -> _bitSet.andNot(elements.toBitSet())
            else -> for (other in elements) {
                _bitSet.clear(memberToIndex(other))
            }
        }
        return true
    }

    override fun retainAll(elements: Collection<Member>): Boolean {
        checkIsFrozen()
        // There is no empty shortcut here, so an empty plain collection reaches the loop and
        // clears every bit.
        when (elements) {
            is BitSetFilterMemberCollection -> _bitSet.and(elements._bitSet)
            is ImmutableRoaringBitmapFilterMemberCollection -> _bitSet.and(elements.toBitSet())
            else -> {
                // Visits only the set bits and maps each index to a member, clearing that bit when
                // elements lacks the member. Clearing bit i before searching from i + 1 leaves the
                // forward scan intact.
                var i = _bitSet.nextSetBit(0)
                while (i >= 0) {
                    val o = this.members[i]

                    if (!elements.contains(o)) {
                        _bitSet.clear(i)
                    }

                    i = _bitSet.nextSetBit(i + 1)
                }
            }
        }
        return true
    }

    /**
     * One-way: nothing here unsets _isFrozen. Use cloneWithoutFrozen to get a mutable set.
     */
    fun freeze() {
        if (!this._isFrozen) {
            this._isFrozen = true
        }
    }

    val isFrozen: Boolean
        get() = this._isFrozen

    /**
     * Every mutator calls this first, and it throws IllegalArgumentException naming this set when
     * the set is frozen.
     */
    private fun checkIsFrozen() {
        if (isFrozen) {
            val s: String = "$this is isFrozen."
            require(!isFrozen) { s }
        }
    }

    /**
     * Returns the bitset's clone rather than the backing bitset field.
     */
    fun toBitSet(): BitSetEx {
        return this._bitSet.clone()
    }

    fun toLongArray(): LongArray {
        return this._bitSet.toLongArray()
    }

    /**
     * The lowest member position, negative when the set is empty, as the loops here assume.
     */
    val first: Int
        get() = this._bitSet.nextSetBit(0)

    /**
     * The highest member position, taken as the bitset length minus one.
     */
    val last: Int
        get() = this._bitSet.length - 1

    override fun toString(): String {
        return DimensionFilter.toDebugString(this)
    }

    fun clone(): BitSetFilterMemberCollection {
        return clone(isFrozen)
    }

    private fun clone(newFilterIsFrozen: Boolean): BitSetFilterMemberCollection {
        // A frozen source is returned as is, since no mutator can change it. Asking for a frozen
        // result from an unfrozen source fails the require.
        val r = if (newFilterIsFrozen) {
            require(this.isFrozen)
            this
        } else {
            BitSetFilterMemberCollection(this._bitSet.clone(), this.members, false)
        }

        return r
    }

    fun cloneWithoutFrozen(): BitSetFilterMemberCollection {
        return clone(false)
    }

    /**
     * Walks the set bits in ascending order. i is the index the next search starts from and moves
     * one past each returned bit.
     */
    private class Itr(private val bitSet: BitSetEx, private val members: MetadataCollection<Member>) :
        MutableIterator<Member> {
        private var i: Int = 0

        override fun hasNext(): Boolean {
            // Each call searches again from i, so the set must not change between hasNext and
            // next.
            return this.bitSet.nextSetBit(this.i) >= 0
        }

        override fun next(): Member {
            this.i = this.bitSet.nextSetBit(this.i)
            // Calling next when no set bit is left fails this require.
            require(this.i >= 0)

            return this.members[this.i++]
        }

        override fun remove() {
            // Removing through the iterator is not supported; callers remove through the set
            // itself.
            throw NotSupportedException()
        }
    }
}
