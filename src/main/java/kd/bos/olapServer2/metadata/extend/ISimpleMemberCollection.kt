/*
 * Two-way mapping between simple member names and integer indexes, with counts of entries and
 * removals.
 */
package kd.bos.olapServer2.metadata.extend

interface ISimpleMemberCollection {
    fun indexToName(index: Int): String
    fun nameToIndex(name : String): Int
    fun getOrAdd(name : String): Int
    val count : Int
    val removeCount : Int
}
