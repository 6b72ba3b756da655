/*
 * Gives the bitwise OR of two or more bitmaps word by word, stopping early once a word has all 64
 * bits set, which is -1.
 */
package kd.bos.olapServer2.query

import kd.bos.olapServer2.collections.IImmutableBitmap

open class ImmutableOrBitmap(private val members: Array<IImmutableBitmap>) : IImmutableBitmap {
    init {
        require(members.size > 1);
    }

    override fun get(index: Long): Long {
        var value = members[0][index];
        val len = members.size;
        for (idx in 1 until len) {
            if (value == -1L) return value;
            value = value or members[idx][index];
        }
        return value;
    }

}
