/*
 * Describes the columns of a select result as dimension items and measure items, each built from a
 * name and a data type. build fills it from a SelectCommandInfo and looks measure types up in the
 * cube. Iteration yields the column names, measures first. The Jackson creator rebuilds the same
 * shape from JSON.
 */
package kd.bos.olapServer2.shrek.dataSources

import com.fasterxml.jackson.annotation.JsonCreator
import com.fasterxml.jackson.annotation.JsonIgnore
import com.fasterxml.jackson.annotation.JsonProperty

import kd.bos.olapServer2.dataSources.SelectCommandInfo
import kd.bos.olapServer2.metadata.Cube
import kd.bos.olapServer2.metadata.OlapDataTypes

class SelectMetaData @JsonCreator constructor(@JsonProperty("dimensions")dimensions: ArrayList<DimensionItem>,
                                              @JsonProperty("measures")measures: ArrayList<MeasureItem> ) : Iterable<String> {
    @JsonIgnore
    val dimensions: ArrayList<DimensionItem> = dimensions
    @JsonIgnore
    val measures: ArrayList<MeasureItem> = measures

    /**
     * Starts with empty lists; build uses this and then appends items in command order.
     */
    constructor() : this(ArrayList(), ArrayList())
        @JsonIgnore
    fun addDimensionItem(dimensionItem: DimensionItem) {
        dimensions.add(dimensionItem)
    }

    @JsonIgnore
    fun addMeasure(measureItem: MeasureItem) {
        measures.add(measureItem)
    }

    companion object {
        @JvmStatic
        fun build(cube: Cube, command: SelectCommandInfo, ignoreMeasure: Boolean = false): SelectMetaData {
            val selectMetadata = SelectMetaData()

            // Every dimension column is typed as string here, whatever values the dimension holds.
            for (dimension in command.dimensions) {
                selectMetadata.addDimensionItem(DimensionItem(dimension, OlapDataTypes.string))
            }

            // With ignoreMeasure set, the result lists dimensions only and the cube's measures are
            // never read.
            if (!ignoreMeasure) {
                val mes = cube.measures
                for (measure in command.measures) {
                    selectMetadata.addMeasure(MeasureItem(measure, mes[measure].dataType))
                }
            }
            return selectMetadata
        }
    }

    /**
     * Lazily yields all measure names, then all dimension names, so measures [Amount] and
     * dimensions [Year, Org] give Amount, Year, Org.
     */
    override fun iterator(): Iterator<String> {
        return sequence {
            for (m in measures) {
                yield(m.name)
            }
            for (d in dimensions) {
                yield(d.name)
            }
        }.iterator()
    }

}
