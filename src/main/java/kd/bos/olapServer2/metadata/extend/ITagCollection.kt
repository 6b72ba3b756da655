/*
 * Links tags to integer member ids through add, remove and clear, and answers tag-expression
 * queries with member sets paired with a long; version also exposes a long.
 */
package kd.bos.olapServer2.metadata.extend

import kd.bos.olapServer2.common.LongPair
import kd.bos.olapServer2.metadata.Member

interface ITagCollection {
    fun add(tag : Tag, vararg members : Int)
    fun remove(tag : Tag, members : IntArray)
    fun clear(members : IntArray?) : Unit
    fun withTag(tagNode: ITagNode?) : LongPair<Set<Member>>
    fun withTagVersion(tagNode: ITagNode?) : Long
    fun getTags(member : Int) : List<Tag>
    val version : Long
}
