/*
 * Defines a partition by an ordered list of dimension names. The list is held as one comma-joined
 * string field on the XObject, and a parsed array is cached beside it. build resolves the names
 * against runtime dimensions and requires them to sit in the last positions, which is the layout
 * resetPosition produces. Equality is by the ordered names only.
 */
package kd.bos.olapServer2.metadata.builds

import com.fasterxml.jackson.annotation.JsonCreator
import com.fasterxml.jackson.annotation.JsonGetter
import com.fasterxml.jackson.annotation.JsonSetter

import kd.bos.olapServer2.metadata.Dimension
import kd.bos.olapServer2.metadata.DimensionCollection
import kd.bos.olapServer2.metadata.partitions.DimensionPartitionMetadata
import kd.bos.olapServer2.metadata.partitions.EmptyCubePartitionMetadata
import kd.bos.olapServer2.metadata.partitions.ICubePartitionMetadata
import kd.bos.olapServer2.metadata.xObjectStorages.XField
import kd.bos.olapServer2.metadata.xObjectStorages.XObject
import kd.bos.olapServer2.metadata.xObjectStorages.XSystemFieldContainer

class DimensionPartitionBuilder : PartitionBuilder {
    companion object {
        val DIMENSIONS_FIELD: XField = XSystemFieldContainer.registerStringField("dimensions", 301)
    }

    @JsonCreator
    constructor() : this(XObject()) {
        select(this)
    }
    constructor(x: XObject) : super(x)
    /**
     * Copies the source's partition dimension names as one comma-joined string while the XObject
     * loads under the source's xId.
     */
    constructor(source: DimensionPartitionMetadata<*>) : this(XObject()) {
        XObject.loading(x, source.xId) {
            select(this)

            this.dimensionsString = source.partitionDims.joinToString(",", transform = { it.name })
        }
    }


    /**
     * Parsed form of the stored string; it is cleared whenever that string is written.
     */
    private var _dimensionsArrayCache: Array<String>? = null

    @get:JsonGetter("dimensions")
    @set:JsonSetter("dimensions")
    var dimensions: Array<String>
        get() {
            var result = _dimensionsArrayCache

            if (result == null) {
                if (dimensionsString.isNullOrEmpty()) {
                    result = emptyArray()
                } else {
                    // For example, the stored string "A,B" reads as ["A", "B"].
                    result = dimensionsString!!.split(',').toTypedArray()
                }

                _dimensionsArrayCache = result
            }

            return result
        }
        set(value) {
            // Writing dimensionsString then clears this cache again, so the next read re-splits
            // the stored string. An empty array is stored as null and reads back as empty.
            _dimensionsArrayCache = value

            dimensionsString = if (value.isEmpty()) null else value.joinToString(",")
        }

    private var dimensionsString: String?
        get() = x.getValueWithNull(DIMENSIONS_FIELD) as String?
        set(value) {
            x.setValue(DIMENSIONS_FIELD, value)
            _dimensionsArrayCache = null
        }

    override fun build(runtimeDimensions: DimensionCollection): ICubePartitionMetadata {
        if (dimensions.isNotEmpty()) {
            // With 5 runtime dimensions and partition [X, Y], the offset is 3. X must be at
            // position 3 and Y at 4, or require throws IllegalArgumentException.
            val subCubeDimensionSize = runtimeDimensions.count - dimensions.size

            return DimensionPartitionMetadata.create(
                x.id,
                dimensions.mapIndexed { index, name ->
                    val dim = runtimeDimensions[name]
                    require(dim.position == subCubeDimensionSize + index)
                    dim
                }.toTypedArray()
            )
        }
        else {
            // No partition dimensions means the cube is unpartitioned.
            return EmptyCubePartitionMetadata
        }
    }

    /**
     * The comparison is order-sensitive, so [A, B] does not equal [B, A].
     */
    override fun equals(other: Any?): Boolean {
        if (other is DimensionPartitionBuilder) {
            if (other.dimensions.size != this.dimensions.size) return false
            for (i in this.dimensions.indices) {
                if (other.dimensions[i] != this.dimensions[i]) return false
            }

            return true
        }

        return false
    }

    /**
     * Summing the name hashes ignores order, but arrays that are equal still give equal sums, so
     * the hash agrees with equals.
     */
    override fun hashCode(): Int {
        var sum: Int = 0
        for (s in dimensions) {
            sum += s.hashCode()
        }


        return sum
    }
}
