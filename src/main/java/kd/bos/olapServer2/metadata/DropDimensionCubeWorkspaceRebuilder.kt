/*
 * Rebuilds a cube's workspace after one dimension is removed. reBuildMetadata takes the dimension
 * out of the cube builder, its partition list and the aggregation shield rules, then recomputes
 * dimension positions. beforeRebuild clears the pending DS cache tasks, and endRebuild rebuilds
 * the DS caches on the rebuilt workspace. Fact values whose keys become identical once the
 * dimension is gone are merged by a summing strategy.
 */
package kd.bos.olapServer2.metadata

import kd.bos.olapServer.grammar.DragonEngine
import kd.bos.olapServer2.collections.IAddOrUpdateStrategy
import kd.bos.olapServer2.common.ignoreValue
import kd.bos.olapServer2.common.undefined
import kd.bos.olapServer2.common.NotSupportedException
import kd.bos.olapServer2.dataEntities.IMeasureValues
import kd.bos.olapServer2.metadata.builds.DimensionPartitionBuilder
import kd.bos.olapServer2.metadata.builds.IMetadataWriterContext
import kd.bos.olapServer2.storages.CubeWorkspace
import kd.bos.olapServer2.storages.OlapWorkspace
import kd.bos.olapServer2.storages.StaticMeasureValueCollection
import kd.bos.olapServer2.storages.dynamicCalcAndStored.DSCacheRebuilder

internal class DropDimensionCubeWorkspaceRebuilder(
        olapWorkspace: OlapWorkspace,
        source: CubeWorkspace,
        private val dropDimension: Dimension,
        private val isPartitionDimension: Boolean)
    : CubeWorkspaceRebuilder(olapWorkspace, source) {

    override fun reBuildMetadata(context: IMetadataWriterContext) {
        val builder = context.cubeBuilder
        // Fetched before removal because this builder is still needed at the end to clear its
        // extended-dimension tags.
        val dimensionBuilder = builder.dimensions[dropDimension.name]
        dimensionBuilder.members.size
        builder.dimensions.remove(dropDimension.name)

        if (isPartitionDimension) {
            // Only dimension-based partitioning can be edited here; any other partition kind makes
            // the drop fail.
            if (builder.partition !is DimensionPartitionBuilder) throw NotSupportedException()
            val partitionBuilder = builder.partition as DimensionPartitionBuilder
            // For example, partition dimensions [A, B] minus B leave [A]; dropping the only
            // partition dimension leaves an empty array, so partitioning is removed.
            val newPartitionDimensions = partitionBuilder.dimensions.filter { it != dropDimension.name }.toTypedArray()
            if (newPartitionDimensions.isEmpty()) {
                builder.partition = null
            } else {
                partitionBuilder.dimensions = newPartitionDimensions
            }
        }
        DimensionMetadataCommand.removeDimensionInAggShieldBuilder(builder.aggShieldRules, dropDimension.name)
        // Runs after the partition update so positions are computed against the final partition,
        // which may now be null.
        builder.dimensions.resetPosition(builder.partition)
        context.extendCubeBuilder.getExtendDimension(dimensionBuilder).hardClearTags(null)
    }

    override fun beforeRebuild() {
        DSCacheRebuilder.removeAllTasks(source)
    }

    /**
     * Dropping a whole dimension leaves the members of the remaining dimensions where they were.
     */
    override fun hasMemberPositionChanged(dimensionName: String): Boolean {
        return false
    }

    override fun createAddOrUpdateStrategy(): IAddOrUpdateStrategy<IMeasureValues> = DropDimensionAddOrUpdateStrategy()

    // Values that land on the same key once the dimension is gone are summed up.
    private class DropDimensionAddOrUpdateStrategy : IAddOrUpdateStrategy<IMeasureValues> {
        // Merges by measure index: ignored or undefined new values are skipped, an undefined
        // current value takes the new one, and otherwise both are added; e.g. current [5,
        // undefined] with new [3, 7] gives [8, 7].
        override fun modifiedValue(index: Long, originalValue: IMeasureValues, newValue: IMeasureValues): IMeasureValues {
            val count = originalValue.count
            val result = StaticMeasureValueCollection(count)
            for (i in 0 until count) {
                val currentValue = originalValue.getMeasureValue(i)
                val newMeasureValue = newValue.getMeasureValue(i)
                if (newMeasureValue === ignoreValue || newMeasureValue === undefined) continue
                if (currentValue === undefined) {
                    result[i] = newMeasureValue
                    continue
                }
                result[i] = DragonEngine.add(currentValue, newMeasureValue)
            }
            return result
        }
    }

    override fun endRebuild() {
        val rebuildCubeWorkspace = olapWorkspace.getCubeWorkspace(source.metadata.name)
        // The condition lambda is always true here, whereas the member-drop rebuilder ties it to
        // D-stored members.
        DSCacheRebuilder.rebuildAll(olapWorkspace, rebuildCubeWorkspace) { true }
    }
}
