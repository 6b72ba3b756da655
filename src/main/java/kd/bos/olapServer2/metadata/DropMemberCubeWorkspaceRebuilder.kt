/*
 * Rebuilds a cube workspace partition by partition after some members of one dimension are
 * dropped. The constructor marks the first retained list as partitions to skip and maps the named
 * rebuild partitions to their dimension filters. beforeRebuild clears DS cache tasks and copies
 * the second retained list to a temporary folder. reBuildMetadata removes the members and their
 * references, and endRebuild rebuilds the DS caches.
 */
package kd.bos.olapServer2.metadata

import kd.bos.olapServer2.metadata.builds.IMetadataWriterContext
import kd.bos.olapServer2.query.models.DimensionFilter
import kd.bos.olapServer2.storages.CubeWorkspace
import kd.bos.olapServer2.storages.OlapWorkspace
import kd.bos.olapServer2.storages.dynamicCalcAndStored.DSCacheRebuilder

internal class DropMemberCubeWorkspaceRebuilder(
        olapWorkspace: OlapWorkspace,
        source: CubeWorkspace,
        private val dimension: Dimension,
        private val dropMembers: Array<Member>,
        retainPartitions1: List<String>?,
        private val retainPartitions2: List<String>?,
        rebuildPartitions: List<String>?) : CubeWorkspaceRebuilder(olapWorkspace, source) {

    override val rebuildMode: RebuildMode
        get() = RebuildMode.PARTITION_REBUILD

    /**
     * Runs before _rebuildPartitions is initialised because it is declared first; a null or empty
     * list adds nothing.
     */
    init {
        if (!retainPartitions1.isNullOrEmpty()) {
            noHandlePartitions.addAll(retainPartitions1!!)
        }
    }

    /**
     * Each named partition is looked up in the source metadata; a null list means no partitions
     * are rebuilt.
     */
    private val _rebuildPartitions: List<List<DimensionFilter>> =
        rebuildPartitions?.map { source.metadata.partitionItems[it].associatedDimensionsAndMembers } ?: listOf()

    override val rebuildPartitions: List<List<DimensionFilter>>
        get() = _rebuildPartitions

    override fun beforeRebuild() {
        // Tasks are cleared only when some dimension has a D-stored member; endRebuild passes the
        // same condition.
        if (source.metadata.anyDimensionExistAnyDStoredMember) {
            DSCacheRebuilder.removeAllTasks(source)
        }
        // Source metadata is refreshed before the copy and target metadata after it.
        if (retainPartitions2 != null && retainPartitions2.isNotEmpty()) {
            source.onMetadataUpdated()
            reBuilderFolder.copyToTemp(retainPartitions2)
            target.onMetadataUpdated(true)
        }
    }

    override fun reBuildMetadata(context: IMetadataWriterContext) {
        val builder = context.cubeBuilder
        val dimBuilder = builder.dimensions[dimension.name]
        val memberBuilders = dimBuilder.members
        // Name indexes must exist before the lookups by name below.
        memberBuilders.buildNameIndexes()
        // Each dropped member must be simple and must actually be removed, otherwise require
        // throws IllegalArgumentException.
        dropMembers.forEach { member ->
            require(member.isSimpleMember)
            val memberBuilder = memberBuilders[member.name]
            require(memberBuilders.remove(memberBuilder.name))
        }
        require(!memberBuilders.any { it.isDeleted })
        memberBuilders.resetFixedNumber()

        val dropMemberNames = dropMembers.map { it.name }.toHashSet()
        // A default member that was dropped is reset to the empty name.
        if (dimBuilder.defaultMemberName.isNotEmpty() && dropMemberNames.contains(dimBuilder.defaultMemberName)) {
            dimBuilder.defaultMemberName = ""
        }
        MemberMetadataCommand.deleteFactorInExp(dimBuilder, dropMemberNames)
        dimBuilder.slowEvolvingProfiles.removeByMembers(dropMemberNames)

        val extendDimension = context.extendCubeBuilder.getExtendDimension(dimBuilder)
        // Tags are cleared by the positions of the dropped members as held on the Member objects
        // passed in.
        extendDimension.hardClearTags(dropMembers.map { it.position }.toIntArray())
    }

    /**
     * Case-insensitive, so only the dimension that lost members reports changed positions.
     */
    override fun hasMemberPositionChanged(dimensionName: String) = dimensionName.equals(dimension.name, true)

    override fun endRebuild() {
        val rebuildCubeWorkspace = olapWorkspace.getCubeWorkspace(source.metadata.name)
        DSCacheRebuilder.rebuildAll(olapWorkspace, rebuildCubeWorkspace)
        { source.metadata.anyDimensionExistAnyDStoredMember }
    }
}
