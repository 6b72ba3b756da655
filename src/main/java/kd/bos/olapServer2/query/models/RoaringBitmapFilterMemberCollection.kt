/*
 * Mutable set of Members stored as member indices in a MutableRoaringBitmap, layered on the
 * immutable read-only view. Every mutator checks the frozen flag first; freeze compacts the bitmap
 * and makes the set read-only. Bulk operations use bitmap AND/OR/ANDNOT when the other collection
 * is bitmap-backed and fall back to per-member index updates otherwise. A frozen instance is
 * returned as-is by clone, while an unfrozen clone copies the bitmap.
 */
package kd.bos.olapServer2.query.models

import kd.bos.olapServer2.collections.INumberSetFilter
import kd.bos.olapServer2.common.NotSupportedException
import kd.bos.olapServer2.metadata.Member
import kd.bos.olapServer2.metadata.MetadataCollection
import org.roaringbitmap.buffer.MutableRoaringBitmap

/**
 *
内部使用RoaringBitmap存储。
 *
多个树可以共享一个_bitSet
 *
线程不安全
 */
class RoaringBitmapFilterMemberCollection private constructor(
        private val _bitSet: org.roaringbitmap.buffer.MutableRoaringBitmap,
        members: MetadataCollection<Member>, private var _isFrozen: Boolean)
    : ImmutableRoaringBitmapFilterMemberCollection(_bitSet, members), INumberSetFilter, MutableSet<Member> {
    /**
     * Iterator removal is rejected; use remove(element) instead.
     */
    private class MutableItr(bitSet: MutableRoaringBitmap, members: MetadataCollection<Member>)
        : ImmutableRoaringBitmapFilterMemberCollection.Itr(bitSet, members), MutableIterator<Member> {
        override fun remove() {
            throw NotSupportedException()
        }
    }

    /**
     * Returns true whether or not the index was already set.
     */
    override fun add(element: Member): Boolean {
        checkIsFrozen()
        _bitSet.add(memberToIndex(element))
        return true
    }

    override fun addAll(elements: Collection<Member>): Boolean {
        checkIsFrozen()

        if (elements.isEmpty()) {
            return false
        }
        when (elements) {
            is ImmutableRoaringBitmapFilterMemberCollection -> {
                // When first and last are equal, the single index is added directly and skipped if
                // negative; otherwise the whole bitmap is OR-ed in through the companion's
                // extension.
                val l = elements.first
                val h = elements.last
                if (l == h) {
                    if (l >= 0) {
                        _bitSet.add(l)
                    }
                } else {
                    with(ImmutableRoaringBitmapFilterMemberCollection) { _bitSet.or(elements) }
                }
            }
            is BitSetFilterMemberCollection -> {
                // The BitSet words are turned into a roaring bitmap before the OR.
                _bitSet.or(org.roaringbitmap.buffer.BufferBitSetUtil.bitmapOf(elements.toLongArray()))
            }
            else -> {
                for (m in elements) {
                    _bitSet.add(memberToIndex(m))
                }
            }
        }

        return true
    }

    override fun clear() {
        checkIsFrozen()
        _bitSet.clear()
    }

    /**
     * runOptimize switches containers to run-length form where that is smaller; calling freeze
     * again does nothing.
     */
    fun freeze() {
        if (!_isFrozen) {
            _bitSet.runOptimize()
            _isFrozen = true
        }
    }

    val isFrozen: Boolean
        get() = _isFrozen

    private fun checkIsFrozen() {
        require(!isFrozen) { "$this is isFrozen." }
    }

    fun clone(): RoaringBitmapFilterMemberCollection {
        return clone(isFrozen)
    }

    fun cloneWithoutFrozen(): RoaringBitmapFilterMemberCollection {
        return clone(false)
    }

    /**
     * A frozen set cannot change, so sharing the same instance is enough; the require only holds
     * because clone() passes true just for frozen sets. cloneWithoutFrozen always copies the
     * bitmap, giving an independent mutable set even from a frozen source.
     */
    private fun clone(newFilterIsFrozen: Boolean): RoaringBitmapFilterMemberCollection {
        return if (newFilterIsFrozen) {
            require(isFrozen)
            this
        } else {
            val bitmap = _bitSet.clone()
            RoaringBitmapFilterMemberCollection(bitmap, members, false)
        }
    }

    override fun iterator(): MutableIterator<Member> {
        return MutableItr(_bitSet, members)
    }

    override fun remove(element: Member): Boolean {
        checkIsFrozen()

        _bitSet.remove(memberToIndex(element))
        return true
    }

    /**
     * An empty argument returns false; otherwise true is returned even if no index was present.
     */
    override fun removeAll(elements: Collection<Member>): Boolean {
        checkIsFrozen()
        if (elements.isEmpty()) {
            return false
        }
        when (elements) {
            is ImmutableRoaringBitmapFilterMemberCollection -> {
                with(ImmutableRoaringBitmapFilterMemberCollection) { _bitSet.andNot(elements) }
            }
            is BitSetFilterMemberCollection -> {
                _bitSet.andNot(org.roaringbitmap.buffer.BufferBitSetUtil.bitmapOf(elements.toLongArray()))
            }
            else -> {
                for (m in elements) {
                    _bitSet.remove(memberToIndex(m))
                }
            }
        }
        return true
    }

    /**
     * There is no empty check here: an empty plain collection builds an empty bitmap, and the AND
     * clears the whole set.
     */
    override fun retainAll(elements: Collection<Member>): Boolean {
        checkIsFrozen()
        when (elements) {
            is ImmutableRoaringBitmapFilterMemberCollection -> {
                with(ImmutableRoaringBitmapFilterMemberCollection) { _bitSet.and(elements) }
            }
            is BitSetFilterMemberCollection -> {
                _bitSet.and(org.roaringbitmap.buffer.BufferBitSetUtil.bitmapOf(elements.toLongArray()))
            }
            else -> {
                val bitSet2 = MutableRoaringBitmap()
                for (m in elements) {
                        bitSet2.add(memberToIndex(m))
                }
                _bitSet.and(bitSet2)
            }
        }

        return true
    }

    /**
     * Starts empty and unfrozen.
     */
    constructor(members: MetadataCollection<Member>) : this(MutableRoaringBitmap(), members, false)

    /**
     * Wraps the given bitmap without copying, so changes made through this set also change the
     * caller's bitmap.
     */
    constructor(bitSet: MutableRoaringBitmap, members: MetadataCollection<Member>) : this(bitSet, members, false)
}
