/*
 * Hash set of strings backed by MutableListStringEntry, adding removal by entry index to
 * MutableSetT.
 */
package kd.bos.olapServer2.memoryMappedFiles

import kd.bos.olapServer2.collections.IMutableArrayLong
import kd.bos.olapServer2.common.IEqualityComparer

class MutableSetString(bucket: IMutableArrayLong, private val entryList: MutableListStringEntry, comparer: IEqualityComparer<in String>) :
    MutableSetT<String, LongEntry>(bucket, entryList, comparer){

    /**
     * Only the stored string is overwritten with an empty one; the bucket and the entry's hashcode
     * and next link stay as they are.
     */
    fun remove(index: Long){
        entryList.remove(index)
    }
}
