/*
 * Copies the current member position of each dimension select field into an int row-key array, one
 * slot per cube dimension. The companion derives from filters a per-dimension array that holds
 * either a fixed member position or -1. The reader then refreshes only the -1 slots, and initCache
 * writes the fixed positions into cached row keys beforehand so those slots stay correct without
 * being rewritten. The same array also yields the indexes to ignore and the set of dimensions
 * fixed to an ALL member.
 */
package kd.bos.olapServer2.computingEngine.batchTasks

import kd.bos.olapServer2.common.emptyIntArray
import kd.bos.olapServer2.computingEngine.MutableKeyValueEntry
import kd.bos.olapServer2.metadata.Cube
import kd.bos.olapServer2.metadata.DimensionCollection
import kd.bos.olapServer2.query.models.AndFilter
import kd.bos.olapServer2.query.models.DimensionFilter
import kd.bos.olapServer2.query.models.Filter
import kd.bos.olapServer2.selects.IDimensionSelectField
import kd.bos.olapServer2.storages.SimpleRowKey

class RowKeyReader(val cube:Cube,private val fields:Array<IDimensionSelectField>,oneMemberDimensions: IntArray?){
    companion object{
        /**
         * Returns null unless the filter is an AndFilter whose children are all DimensionFilters.
         * Otherwise each dimension's slot holds the position returned by onlyOneMember, or -1 when
         * there is none.
         */
        private fun getOneMembersArrayInFilter(cube: Cube, filter: Filter?): IntArray? {
            return when(filter){
                is AndFilter -> {
                    val result=IntArray(cube.dimensions.count){ -1 }
                    for (dimFilter in filter.children) {
                        when(dimFilter){
                            is DimensionFilter -> {
                                val oneMember=dimFilter.onlyOneMember()
                                if(oneMember!=null){
                                    result[dimFilter.dimension.position]=oneMember.position
                                }
                            }
                            else -> {
                                return null
                            }
                        }
                    }
                    result
                }
                else -> null
            }
        }
        /**
         * Has the same shape as the method above but records only dimensions whose filter lists
         * exactly one member and that member is an ALL member, storing the position of the member
         * named "ALL".
         */
        private fun getOnlyALLMemberArrayInFilter(cube: Cube, filter: Filter?): IntArray? {
            return when(filter){
                is AndFilter -> {
                    val result=IntArray(cube.dimensions.count){ -1 }
                    for (dimFilter in filter.children) {
                        when(dimFilter){
                            is DimensionFilter -> {
                                if(dimFilter.members.size==1 && dimFilter.members.first().isALLMember){
                                    result[dimFilter.dimension.position]=dimFilter.dimension.members["ALL"].position
                                }
                            }
                            else -> {
                                return null
                            }
                        }
                    }
                    result
                }
                else -> null
            }
        }
        /**
         * Merges the two arrays slot by slot; either array alone is used when the other is null.
         * For example, expanded [3,-1,-1] with original [5,-1,2] gives [5,-1,2].
         */
        fun getOneMemberDimensions(cube: Cube, sourceFilter:Filter?, newFilter:Filter?): IntArray? {
            val oneMemberDimensionsInExpandFilter= getOneMembersArrayInFilter(cube,newFilter)
            val onlyALLMemberDimensionsInOriginalFilter= getOnlyALLMemberArrayInFilter(cube,sourceFilter)
            return if(onlyALLMemberDimensionsInOriginalFilter==null){
                oneMemberDimensionsInExpandFilter
            }else if(oneMemberDimensionsInExpandFilter==null){
                onlyALLMemberDimensionsInOriginalFilter
            }else{
                // a fixed ALL member from the original filter takes precedence over the expanded filter
                oneMemberDimensionsInExpandFilter.zip(onlyALLMemberDimensionsInOriginalFilter).map { (a, b) ->
                    if (a < 0) b else if (b < 0) a else b
                }.toIntArray()
            }
        }
        /**
         * Collects the indexes of fixed slots. For example, [-1,4,-1,0] gives [1,3], and null
         * gives an empty array.
         */
        fun buildIgnoreDimensionFields(oneMemberDimensions: IntArray?): IntArray {
            return oneMemberDimensions?.mapIndexed { index, value -> if (value >= 0) index else null }?.filterNotNull()?.toIntArray() ?: emptyIntArray
        }
        /**
         * Looks up each fixed value in that dimension's member list, so every non-negative value
         * must be a valid member position.
         */
        fun buildOnlyALLMemberDimensionFields(oneMemberDimensions: IntArray?, dimensions: DimensionCollection): Set<Int> {
            return oneMemberDimensions?.mapIndexed { index, value -> if (value >= 0 && dimensions[index].members[value].isALLMember) index else null }?.filterNotNull()?.toSet()
                ?: emptySet()
        }
        /**
         * Writes every fixed position into each cached row key; optimizedFill skips those slots
         * and relies on them already being set.
         */
        fun initCache(oneMemberDimensions: IntArray?, rowsCache: Array<out MutableKeyValueEntry<SimpleRowKey,Any?>>){
            oneMemberDimensions?.let {
                for(fieldIndex in oneMemberDimensions.indices){
                    if(oneMemberDimensions[fieldIndex]>=0){
                        for(row in rowsCache){
                            row.key.array[fieldIndex]= oneMemberDimensions[fieldIndex]
                        }
                    }
                }
            }
        }
    }

    // positions of the fields that are not fixed to a single member
    private val validFieldIndexes:IntArray
    constructor(cube: Cube, fields:Array<IDimensionSelectField>):this(cube,fields,null)
    init {
        for(i in fields.indices){
            // Fields must match the cube dimensions by position, so index i in every key array
            // means dimension i.
            require(fields[i].name==cube.dimensions[i].name)
        }
        // When there is no fixed array, every field index is refreshed.
        validFieldIndexes= if(oneMemberDimensions==null){ IntArray(fields.size){it} }else{
            val validPos:ArrayList<Int> = arrayListOf()
            for(i in fields.indices){
                if(oneMemberDimensions[i]<0){
                    validPos.add(i)
                }
            }
            validPos.toIntArray()
        }
    }

    fun fill(keys:IntArray){
        require(keys.size==fields.size)
        for(i in keys.indices){
            keys[i]=fields[i].current
        }
    }

    /**
     * Writes only the non-fixed slots and has no size check, so keys must already hold the fixed
     * positions, for example through initCache.
     */
    fun optimizedFill(keys:IntArray){
        for(i in validFieldIndexes){
            keys[i]=fields[i].current
        }
    }
}
