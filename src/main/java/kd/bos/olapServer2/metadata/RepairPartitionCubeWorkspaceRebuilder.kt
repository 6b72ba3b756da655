/*
 * Rebuilds a cube workspace so deleted members are dropped and the new partition layout is
 * applied, or no partitioning if partitionBuilder is null. reBuildMetadata strips deleted members,
 * renumbers their dimension and records that dimension in resetFixedNumberDimensions. transform
 * and hasMemberPositionChanged read that set, so they rely on reBuildMetadata having run first.
 * rebuildPartitions turns each target partition's filters into source-cube filters and returns
 * only the new or changed ones. Unchanged keys go into noHandlePartitions. The DS cache tasks are
 * removed in beforeRebuild and rebuilt in endRebuild, but only when some dimension has DStored
 * members.
 */
package kd.bos.olapServer2.metadata

import kd.bos.olapServer2.collections.BitSetEx
import kd.bos.olapServer2.metadata.builds.IMetadataWriterContext
import kd.bos.olapServer2.metadata.builds.PartitionBuilder
import kd.bos.olapServer2.query.models.BitSetFilterMemberCollection
import kd.bos.olapServer2.query.models.DimensionFilter
import kd.bos.olapServer2.storages.CubeWorkspace
import kd.bos.olapServer2.storages.OlapWorkspace
import kd.bos.olapServer2.storages.dynamicCalcAndStored.DSCacheRebuilder

class RepairPartitionCubeWorkspaceRebuilder(
    olapWorkspace: OlapWorkspace,
    source: CubeWorkspace,
    private val partitionBuilder: PartitionBuilder?
) : CubeWorkspaceRebuilder(olapWorkspace, source) {

    override val rebuildMode: RebuildMode
        get() = if (partitionBuilder == null) RebuildMode.GLOBAL_REBUILD else RebuildMode.PARTITION_REBUILD

    override fun beforeRebuild() {
        if (source.metadata.anyDimensionExistAnyDStoredMember) {
            DSCacheRebuilder.removeAllTasks(source)
        }
    }

    /**
     * Holds dimension names upper-cased, so the contains checks here ignore case.
     */
    private val resetFixedNumberDimensions = LinkedHashSet<String>()

    override fun hasMemberPositionChanged(dimensionName: String): Boolean {
        return resetFixedNumberDimensions.contains(dimensionName.uppercase())
    }

    override fun reBuildMetadata(context: IMetadataWriterContext) {
        val builder = context.cubeBuilder
        for (dimension in builder.dimensions) {
            val members = dimension.members
            val deletedMembers = ArrayList<Int>()
            // The lambda records each deleted member's original fixed number before returning its
            // deleted flag. isRemove is true if at least one member went.
            val isRemove = members.removeIf { if (it.isDeleted) deletedMembers.add(it.originalFixedNumber); it.isDeleted }
            if (isRemove) {
                members.resetFixedNumber()
                resetFixedNumberDimensions.add(dimension.name.uppercase())
                // Clears tags held under the removed fixed numbers, for example 3 and 7 if those
                // two members were deleted.
                context.extendCubeBuilder.getExtendDimension(dimension).hardClearTags(deletedMembers.toIntArray())
            }
        }
        builder.partition = partitionBuilder
        // Positions are reset only after the partition is assigned, and the same partitionBuilder
        // is passed in.
        builder.dimensions.resetPosition(partitionBuilder)
    }

    override val rebuildPartitions: List<List<DimensionFilter>>
        get() {
            return singledOutNewPartitions(source.metadata, targetCube)
        }

    private fun singledOutNewPartitions(sourceCube: Cube, targetCube: Cube): List<List<DimensionFilter>> {
        val resultPartitions = ArrayList<List<DimensionFilter>>()
        val sourcePartitionSet = sourceCube.partitionItems
        val targetPartitionSet = targetCube.partitionItems
        for (partition in targetPartitionSet) {
            val newPartition = transform(sourceCube, partition.associatedDimensionsAndMembers)
            val oldPartition = sourcePartitionSet.tryGet(partition.key)
            // A partition is skipped only when its key existed before, its partition metadata
            // lists the same dimension names in the same order, and its filters match the old
            // ones.
            if (oldPartition != null
                && targetCube.getPartitionCubeMetadata(partition).dimensions.joinToString(transform = { it.name })
                == sourceCube.getPartitionCubeMetadata(oldPartition).dimensions.joinToString(transform = { it.name })
                && equal(newPartition, oldPartition.associatedDimensionsAndMembers)
            ) {
                noHandlePartitions.add(partition.key)
            } else {
                resultPartitions.add(newPartition)
            }
        }
        return resultPartitions
    }

    /**
     * Filters are compared pairwise in list order. Each pair needs the same dimension name
     * ignoring case, the same member count, and every member of a contained in b. For example,
     * [Year:{1,2}] against [YEAR:{2,1}] is equal, but swapping two filters' order is not.
     */
    private fun equal(aFilters: List<DimensionFilter>, bFilters: List<DimensionFilter>): Boolean {
        if (aFilters.size != bFilters.size) {
            return false
        }
        val count = aFilters.size
        for (i in 0 until count) {
            val sFilter = aFilters[i]
            val tFilter = bFilters[i]

            if (!sFilter.dimension.name.equals(tFilter.dimension.name, ignoreCase = true)
                || sFilter.members.size != tFilter.members.size
            ) {
                return false
            }
            val unContaned = sFilter.cloneWithoutFrozen().members.asSequence().filter {
                !tFilter.members.contains(it)
            }
            if (unContaned.any()) {
                return false
            }
        }
        return true
    }

    private fun transform(sourceCube: Cube, targetFilters: List<DimensionFilter>): List<DimensionFilter> {
        val resultFilters = ArrayList<DimensionFilter>()
        for (filter in targetFilters) {
            val sourceDimension = sourceCube.dimensions[filter.dimension.name]
            val sourceMembers = sourceDimension.members
            // Renumbered dimensions no longer share positions with the source, so each member is
            // found by name in the source dimension. If a member is at target position 4 but
            // source position 5, bit 5 is set.
            val bitset = if (resetFixedNumberDimensions.contains(filter.dimension.name.uppercase())) {
                val bits = BitSetEx()
                for (member in filter.members) {
                    val sourceMember = sourceMembers[member.name]
                    bits.set(sourceMember.position)
                }
                bits
            } else {
                BitSetEx().also { bits -> filter.members.forEach { bits.set(it.position) } }
            }
            // The resulting filter is bound to the source dimension, so bits index sourceMembers.
            resultFilters.add(DimensionFilter(sourceDimension, BitSetFilterMemberCollection(bitset, sourceMembers)))
        }
        return resultFilters
    }

    override fun endRebuild() {
        // The workspace is fetched again by the source cube's name from olapWorkspace instead of
        // reusing source.
        val rebuildCubeWorkspace = olapWorkspace.getCubeWorkspace(source.metadata.name)
        DSCacheRebuilder.rebuildAll(olapWorkspace, rebuildCubeWorkspace) {
            source.metadata.anyDimensionExistAnyDStoredMember
        }
    }
}
