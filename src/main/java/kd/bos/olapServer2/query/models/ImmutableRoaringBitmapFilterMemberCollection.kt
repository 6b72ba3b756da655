/*
 * Presents a read-only Roaring bitmap of member positions as a Set<Member> and as an integer
 * filter. Lookups turn a Member into its position and test that bit. Iteration walks the set bits
 * in ascending order and looks each one up in members, so members must hold an entry at every
 * stored position. The companion extensions let a MutableRoaringBitmap combine with the wrapped
 * bitmap by or, andNot and and.
 */
package kd.bos.olapServer2.query.models

import kd.bos.olapServer2.collections.BitSetEx
import kd.bos.olapServer2.collections.INumberSetFilter
import kd.bos.olapServer2.metadata.Member
import kd.bos.olapServer2.metadata.MetadataCollection

import org.roaringbitmap.buffer.BufferBitSetUtil
import org.roaringbitmap.buffer.ImmutableRoaringBitmap
import org.roaringbitmap.buffer.MutableRoaringBitmap

open class ImmutableRoaringBitmapFilterMemberCollection 
(
    private val _bitSet :ImmutableRoaringBitmap,
    protected val members : MetadataCollection<Member>) : Set<Member>, INumberSetFilter {

    companion object {
        fun MutableRoaringBitmap.or(other: ImmutableRoaringBitmapFilterMemberCollection) {
            this.or(other._bitSet)
        }
        fun MutableRoaringBitmap.andNot(other: ImmutableRoaringBitmapFilterMemberCollection) {
            this.andNot(other._bitSet)
        }
        fun MutableRoaringBitmap.and(other: ImmutableRoaringBitmapFilterMemberCollection) {
            this.and(other._bitSet)
        }
    }


    // Size is the bitmap cardinality, so it counts stored positions whether or not members
    // resolves them.
    override val size : Int get() 
    {
        return _bitSet.cardinality;
    }

    // The position used here must be the same index that Itr uses in members[i], or contains and
    // iteration disagree.
    protected fun memberToIndex(element : Member) : Int
    {
        return element.position;
    }
    override fun contains(element : Member): Boolean
    {
        return _bitSet.contains(this.memberToIndex(element));
    }

    override fun match(value : Int) : Boolean
    {
        return _bitSet.contains(value);
    }

    // bit i of the result is set when values[start + i] is in the set
    override fun match(values : IntArray,start : Int ,  size : Int ) : Long
    {
        var l = 0L;
        for( item in  0 until size)
        {
            if( this.match(values[start + item]))
            {
                l = l or 1L.shl(item);
            }
        }
        return l;
    }

    override fun containsAll(elements : Collection<Member>): Boolean {
        // An empty argument is contained in every set, including an empty one.
        if (elements.isEmpty()) return true;
        if (elements is ImmutableRoaringBitmapFilterMemberCollection)
        {
            // The same class is checked with one bitmap subset test, without visiting members.
            return _bitSet.contains(elements._bitSet);
        }
        else if (elements is BitSetFilterMemberCollection)
        {
            // The other collection's long words are turned into a bitmap, so the check stays a
            // bitmap subset test.
            return _bitSet.contains(BufferBitSetUtil.bitmapOf(elements.toLongArray()));
        }
        // Any other collection is checked element by element and stops at the first position not
        // in the bitmap.
        for(element in elements)
        {
            if( !_bitSet.contains(this.memberToIndex(element)))
                return false;
        }
        return true;
    }

    override fun isEmpty(): Boolean {
        return _bitSet.isEmpty;
    }


    fun toBitSet():BitSetEx {
        // Capacity is taken from the largest stored index, or 0 when the set is empty.
        val result  = BitSetEx(if (_bitSet.isEmpty) 0 else _bitSet.last());
        val itr = _bitSet.intIterator
        while (itr.hasNext())
        {
            result.set(itr.next());
        }
        return result;
    }

    override fun iterator(): Iterator<Member> {
        return Itr(_bitSet,members);
    }

    protected open class Itr(bitSet:ImmutableRoaringBitmap, private val members :MetadataCollection<Member>) : Iterator<Member>{

        /**
         * The bitmap's int iterator yields positions in ascending order, so members come out in
         * position order.
         */
        private val proxy = bitSet.intIterator

        override fun hasNext(): Boolean {
            return proxy.hasNext()
        }

        override fun next(): Member {
            val i = proxy.next()
            return this.members[i]

        }
    }


    // -1 stands for an empty set. Otherwise the result is the largest stored position, and first
    // below gives the smallest.
    val last:Int  get   () {
        return if (_bitSet.isEmpty) -1 else _bitSet.last()
    }
    val first: Int get() {
        return if (_bitSet.isEmpty) -1 else _bitSet.first()
    }

    override fun toString(): String
    {
        return DimensionFilter.toDebugString(this);
    }
}
