/*
 * Partition builders come in two kinds, each wrapping an XObject whose system field "type" names
 * the kind. select(XObject) reads that field and wraps the object in the matching builder.
 * select(builder) writes the field back and returns the object, so the two calls round-trip. from
 * maps runtime partition metadata to a builder, and empty metadata gives null. Subclasses supply
 * equality, hashing and build, which turns the stored data into partition metadata for the given
 * runtime dimensions.
 */
package kd.bos.olapServer2.metadata.builds

import com.fasterxml.jackson.annotation.JsonIgnore
import com.fasterxml.jackson.annotation.JsonSubTypes
import com.fasterxml.jackson.annotation.JsonTypeInfo
import kd.bos.olapServer2.common.NotSupportedException
import kd.bos.olapServer2.common.Version
import kd.bos.olapServer2.metadata.DimensionCollection
import kd.bos.olapServer2.metadata.partitions.DimensionPartitionMetadata
import kd.bos.olapServer2.metadata.partitions.EmptyCubePartitionMetadata
import kd.bos.olapServer2.metadata.partitions.ICubePartitionMetadata
import kd.bos.olapServer2.metadata.partitions.SimpleLevelPartitionMetadata
import kd.bos.olapServer2.metadata.xObjectStorages.XField
import kd.bos.olapServer2.metadata.xObjectStorages.XObject
import kd.bos.olapServer2.metadata.xObjectStorages.XSystemFieldContainer
import kd.bos.olapServer2.tools.Res

@JsonTypeInfo(
    use = JsonTypeInfo.Id.NAME,
    include = JsonTypeInfo.As.PROPERTY,
    property = "type"
)

@JsonSubTypes(
    value = [
        JsonSubTypes.Type(DimensionPartitionBuilder::class, name = "dimensionPartition.v1"),
        JsonSubTypes.Type(SimpleLevelPartitionBuilder::class, name = "simpleLevelPartition.v1")
    ]
)

abstract class PartitionBuilder(@JsonIgnore val x: XObject) {
    companion object {
        /**
         * Registered once with the companion as a not-null string system field. getType and
         * setType both read and write this same field.
         */
        val TYPE_FIELD: XField = XSystemFieldContainer.registerNotNullStringField("type", 251)

        /**
         * The cast relies on the field being registered as a not-null string.
         */
        private fun getType(xObject: XObject): String = xObject.getValue(TYPE_FIELD) as String

        private fun setType(xObject: XObject, value: String) = xObject.setValue(TYPE_FIELD, value)

        /**
         * A null object gives null. An unrecognised type name throws a not-supported exception
         * that carries the current version string.
         */
        fun select(xObj: XObject?): PartitionBuilder? {
            if (xObj == null)
                return null
            val type = getType(xObj)
            return when (type) {
                "dimensionPartition.v1" -> DimensionPartitionBuilder(xObj)
                "simpleLevelPartition.v1" -> SimpleLevelPartitionBuilder(xObj)
                else -> throw Res.getNotSupportedException(Res.commonException_10, Version.currentVersion.toString())
            }
        }

        /**
         * This is the inverse of the select above. The names written are the same ones that select
         * and the JsonSubTypes list recognise, and any other subclass throws.
         */
        fun select(builder: PartitionBuilder?): XObject? {
            if (builder == null) return null
            when (builder) {
                is DimensionPartitionBuilder -> setType(builder.x, "dimensionPartition.v1")
                is SimpleLevelPartitionBuilder -> setType(builder.x, "simpleLevelPartition.v1")
                else -> throw NotSupportedException()
            }
            return builder.x
        }

        /**
         * Null here means the cube has no partition. Metadata kinds other than the three listed
         * throw.
         */
        fun from(source: ICubePartitionMetadata): PartitionBuilder? {
            return when (source) {
                is EmptyCubePartitionMetadata -> null
                is DimensionPartitionMetadata<*> -> DimensionPartitionBuilder(source)
                is SimpleLevelPartitionMetadata -> SimpleLevelPartitionBuilder(source)
                else -> {
                    throw NotSupportedException()
                }
            }
        }
    }

    /**
     * Declared abstract so that every subclass must define its own value equality and matching
     * hash.
     */
    abstract override fun equals(other: Any?): Boolean

    abstract override fun hashCode(): Int

    abstract fun build(runtimeDimensions: DimensionCollection): ICubePartitionMetadata

    /**
     * Writes the type name of this builder into x again, so that the stored partition reads back
     * as the same subclass.
     */
    fun repair() {
        // The returned object is discarded. Only the side effect of writing the type field
        // matters.
        select(this)
    }
}
