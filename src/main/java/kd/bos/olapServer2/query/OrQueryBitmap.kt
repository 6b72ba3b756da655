/*
 * Treats several query bitmaps as one OR bitmap. Its index scanner joins the members' scanners and
 * is built anew on each access. afterValueIsZero holds only when every member is zero from index 0
 * onward.
 */
package kd.bos.olapServer2.query

import kd.bos.olapServer2.collections.IImmutableBitmap
import kd.bos.olapServer2.collections.IIndexScanner
import kd.bos.olapServer2.collections.IQueryBitmap

class OrQueryBitmap(private val members: Array<IQueryBitmap>) : ImmutableOrBitmap(members as Array<IImmutableBitmap>), IQueryBitmap {
    override val indexScanner: IIndexScanner
        get() {
            val length = members.size
            val scanners: Array<IIndexScanner> = Array(length) { i -> members[i].indexScanner }

            return OrIndexScanner(scanners)
        }

    override fun afterValueIsZero(start: Long): Boolean {
        // Only a start of 0 is accepted.
        require(start == 0L)
        for (node in members) {
            if (!node.afterValueIsZero(0L)) return false
        }
        return true
    }
}
