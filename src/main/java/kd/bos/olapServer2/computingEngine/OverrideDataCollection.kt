/*
 * Lists dimension-key combinations for a computing unit. For each dimension, the unit's
 * non-negative target position is held fixed. Otherwise the dimension takes the positions from its
 * filter; with no filter, it takes all members when includeDynamicMemberWhenNullFilter is set, or
 * only stored members when it is not. current always returns the same dimensionKeys array that was
 * given to the builder, so its contents are whatever the sequence last left there. Callers must
 * copy it if they need to keep a combination.
 */
package kd.bos.olapServer2.computingEngine

import kd.bos.olapServer2.collections.IIterator
import kd.bos.olapServer2.collections.IReferenceIterator
import kd.bos.olapServer2.metadata.Cube
import kd.bos.olapServer2.metadata.MemberStorageTypes

internal class OverrideDataCollection(
        cube: Cube,
        filter: DimensionFilterCollection,
        includeDynamicMemberWhenNullFilter: Boolean,
        unit: IComputingUnit
) : IReferenceIterator<IntArray> {

    private val dimensionKeys: IntArray
    private val seq: IIterator

    init {
        val dims = cube.dimensions
        this.dimensionKeys = IntArray(dims.count)
        val builder = IntArraySequenceBuilder(dimensionKeys)

        for (k in 0 until dims.count) {
            val dim = dims[k]
            val targetValue = unit.target[k]
            // A target value below zero means the unit does not pin this dimension, so the set of
            // positions to enumerate comes from the branches below.
            if (targetValue > -1) {
                builder.setFixedValue(k, targetValue)
            } else {
                val findFilter = filter[dim]
                if (findFilter != null) {
                    builder.setArrayValue(k, findFilter.members.map { it.position }.toIntArray())
                } else if (includeDynamicMemberWhenNullFilter) {
                    builder.setArrayValue(k, dim.members.map { it.position }.toIntArray())
                } else {
                    // With no filter and the flag off, only members whose storage type is Stored
                    // are enumerated.
                    val stored = dim.members.filter { it.storageType == MemberStorageTypes.Stored }
                    builder.setArrayValue(k, stored.map { it.position }.toIntArray())
                }
            }
        }

        this.seq = builder.build()
    }

    override fun next(): Boolean {
        return this.seq.next()
    }

    override val current: IntArray
        get() = this.dimensionKeys
}
