/*
 * Gives the bitwise AND of two or more bitmaps word by word, reading later members only while the
 * running result is nonzero.
 */
package kd.bos.olapServer2.query

import kd.bos.olapServer2.collections.IImmutableBitmap

class ImmutableAndBitmap(private val members: Array<IImmutableBitmap>) : IImmutableBitmap {
    init {
        require(members.size > 1);
    }

    override fun get(index: Long): Long {
        var value = members[0][index];
        val len = members.size;
        for (idx in 1 until len) {
            if (value == 0L) return 0L;
            value = value and members[idx][index];
        }
        return value;
    }
}
