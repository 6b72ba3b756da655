/*
 * Describes the cache partition (id 1, key "(DSCache)", no dimension marks) and strips that key
 * prefix from combined keys.
 */
package kd.bos.olapServer2.metadata.partitions

import kd.bos.olapServer2.metadata.Dimension
import kd.bos.olapServer2.metadata.Member
import kd.bos.olapServer2.query.models.DimensionFilter

import kotlin.collections.emptyList

object CachePartitionItem : IPartitionItem {

    override val id: Int
        get() = 1

    override val key: String = "(DSCache)"

    override val markDimensionsAndMembers: List<Pair<Dimension, Member>>
        get() = emptyList()

    override val associatedDimensions: List<Dimension>
        get() = emptyList()

    override val associatedDimensionsAndMembers: List<DimensionFilter>
        get() = emptyList()


    /**
     * "(DSCache)" is 9 characters, so the bare key gives null, while a longer key loses the prefix
     * and one separator; for example "(DSCache)&Y" gives "Y". Other keys come back unchanged.
     */
    fun peelDSCachePartition(key:String?):String?{
        if(key == null){
            return null
        }
        return if(key.startsWith("(DSCache)")){
            if(key.length == 9) null
            else key.substring(10)
        }else{
            key
        }
    }
}
