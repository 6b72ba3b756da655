/*
 * Picks aggregation factors by evaluating a tag query over the target dimension's tags. The query
 * node is rebuilt when the tag definitions change.
 */
package kd.bos.olapServer2.metadata.expressions

import kd.bos.olapServer2.common.LongPair
import kd.bos.olapServer2.metadata.Member
import kd.bos.olapServer2.metadata.cacheMetadataPointer
import kd.bos.olapServer2.metadata.extend.ITagNode

/*
    静态表达式单元, 这里不考虑缓动维度
 */
class AggTagExpressionUnit(xId: Int, target: Member, val tags: String) :
    AggStaticExpressionUnit(xId, target) {

    private var _factorBitmap: LongPair<Set<Member>>? = null


    // 标签定义集合变化后重新构建查询节点
    val tagNode: ITagNode? by cacheMetadataPointer({ target.dimension.tagDefinitions }) {
        it.buildTagNode(tags)
    }


    override val factorBitmap: Collection<Member>
        get() {
            val tagCollection = target.dimension.tags
            // The cache pairs a tag version with the matching members, and it is reused only while
            // withTagVersion returns the same version.
            var cache = _factorBitmap
            if (cache != null) {
                val newVersion = tagCollection.withTagVersion(tagNode)
                if (newVersion == cache.key) {
                    return cache.value
                } else {
                    // A stale cache is cleared before recomputing, so a failure in withTag leaves
                    // no outdated entry behind.
                    cache = null
                    _factorBitmap = null
                }
            }
            cache = tagCollection.withTag(tagNode)
            _factorBitmap = cache
            return cache.value
        }


    override val factors: Collection<AggFactor>
        get() {
            // A new wrapper is built on each read, so it always follows the current bitmap.
            return AggFactorCollectionByBitmap(factorBitmap)
        }

}
