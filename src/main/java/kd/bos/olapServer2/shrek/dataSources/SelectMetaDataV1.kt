/*
 * Describes the columns of a select result in the V1 form: each dimension item carries the names
 * of its output members, and measures are kept as bare names. build reads the member lists from
 * the query reader's select fields and copies measure names from the command unchanged. Iteration
 * yields measure names before dimension names. The Jackson creator rebuilds the same shape from
 * JSON.
 */
package kd.bos.olapServer2.shrek.dataSources

import com.fasterxml.jackson.annotation.JsonCreator
import com.fasterxml.jackson.annotation.JsonIgnore
import com.fasterxml.jackson.annotation.JsonProperty

import kd.bos.olapServer2.dataSources.SelectCommandInfo
import kd.bos.olapServer2.selects.IDimensionSelectFieldV1
import kd.bos.olapServer2.selects.IQueryReader

class SelectMetaDataV1 @JsonCreator constructor(@JsonProperty("dimensions")dimensions: ArrayList<DimensionItemV1>,
                                                @JsonProperty("measures")measures: ArrayList<String> ) : Iterable<String> {
    @JsonIgnore
    val dimensions: ArrayList<DimensionItemV1> = dimensions
    @JsonIgnore
    val measures: ArrayList<String> = measures

    constructor() : this(ArrayList(), ArrayList())
    @JsonIgnore
    fun addDimensionItem(dimensionItem: DimensionItemV1) {
        dimensions.add(dimensionItem)
    }

    @JsonIgnore
    fun addMeasure(measureName: String) {
        measures.add(measureName)
    }

    companion object {
        @JvmStatic
        fun build(command: SelectCommandInfo, queryReader: IQueryReader): SelectMetaDataV1 {
            val selectMetadata = SelectMetaDataV1()

            for (dimension in command.dimensions) {
                // The looked-up field must be an IDimensionSelectFieldV1; any other type, or null,
                // makes this cast throw and stops the build.
                val dimField = queryReader.selectFields[dimension] as IDimensionSelectFieldV1
                // Keeps the output members' names in their original order, in a new ArrayList for
                // each dimension.
                val memberNames = dimField.outMembers.map { it.name }.toCollection(ArrayList())
                selectMetadata.addDimensionItem(DimensionItemV1(dimension, memberNames))
            }

            for (measure in command.measures) {
                selectMetadata.addMeasure(measure)
            }
            return selectMetadata
        }
    }

    /**
     * Uses the same order as SelectMetaData, so measures [Qty] and dimensions [Org] give Qty, then
     * Org.
     */
    override fun iterator(): Iterator<String> {
        return sequence {
            for (m in measures) {
                yield(m)
            }
            for (d in dimensions) {
                yield(d.name)
            }
        }.iterator()
    }

}
