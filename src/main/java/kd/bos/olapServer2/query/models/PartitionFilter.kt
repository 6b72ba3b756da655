/*
 * Restricts a query to a set of partition ids, as a leaf inside AND/OR filter trees. wrap adds a
 * partition restriction in front of an existing filter, and peelPartitionFilter rebuilds a tree
 * with every PartitionFilter removed. The filter cannot test keys itself, so a tree still holding
 * one cannot be evaluated with match.
 */
package kd.bos.olapServer2.query.models

import kd.bos.olapServer2.common.NotSupportedException
import kd.bos.olapServer2.dataEntities.IDimensionKeys

class PartitionFilter(val partitions: IntArray) : Filter() {
    companion object {

        /**
         * An empty id array returns null even when source is non-null, so the source filter is
         * dropped as well; otherwise the partition filter comes first in the new AndFilter.
         */
        fun wrap(source: Filter?, partitionIds: IntArray): Filter? {
            return when {
                partitionIds.isEmpty() -> null
                else -> {
                    val partitionFilter: Filter = PartitionFilter(partitionIds)
                    if (source == null)
                        partitionFilter
                    else {
                        val filter = AndFilter()
                        filter.add(partitionFilter)
                        filter.add(source)
                        filter
                    }
                }
            }
        }

        /**
         * Recursively rebuilds AND/OR nodes from the peeled results of their children, skipping
         * the ones that peel to null. A single survivor is returned on its own rather than
         * wrapped, and a node with no survivors gives null. Example: And(Partition, Dim a, Dim b)
         * gives And(a', b'), and And(Partition, Dim a) gives just a'. DimensionFilters are cloned;
         * other leaves are reused.
         */
        fun Filter.peelPartitionFilter(): Filter?{
            when {
                this is AndFilter -> {
                    var result: Filter?=null
                    if(hasChildren){
                        for(child in children){
                            val f=child.peelPartitionFilter()
                            if(f==null)
                                continue;
                            if(result==null){
                                result=f
                            }else{
                                // result is either a peeled leaf or an AndFilter built here, so
                                // appending to it never changes a node of the input tree.
                                if(result is AndFilter){
                                    result.add(f)
                                }else{
                                    val t=AndFilter()
                                    t.add(result)
                                    t.add(f)
                                    result=t;
                                }
                            }
                        }
                    }
                    return result;
                }
                this is OrFilter -> {
                    var result: Filter?=null
                    if(hasChildren){
                        for(child in children){
                            val f=child.peelPartitionFilter()
                            if(f==null)
                                continue;
                            if(result==null){
                                result=f
                            }else{
                                if(result is OrFilter){
                                    result.add(f)
                                }else{
                                    val t=OrFilter()
                                    t.add(result)
                                    t.add(f)
                                    result=t;
                                }
                            }
                        }
                    }
                    return result;
                }
                this is PartitionFilter -> return null
                this is DimensionFilter -> return this.clone()
                else -> return this
            }
        }
    }

    /**
     * Reports as a leaf; children and match throw NotSupportedException.
     */
    override val hasChildren: Boolean
        get() {
            return false
        }

    override fun match(key: IDimensionKeys): Boolean {
        throw NotSupportedException()
    }

    override val children: Iterable<Filter>
        get() {
            throw NotSupportedException()
        }

    /**
     * Example: partitions [1, 3] print as "Partition in [1, 3]".
     */
    override fun toString(): String {
        return "Partition in [${partitions.joinToString { it.toString() }}]"
    }
}
