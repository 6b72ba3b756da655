/*
 * Attaches storage-side actions to cube metadata change events for one cube whose files live under
 * a single storage path. invokeEvent first lets CommonCubeMetadataStorage bind the event, then
 * bind picks a handler by event type, passes the event to the resource pool, and the event is
 * invoked. Handlers read the row count, split count and data storage from the shared
 * CubeResourcePool and, for partitioned workspaces, the workspace's partition item. Checks that
 * can throw mostly run in before blocks; file deletions, renames and partition retain, delete or
 * rebuild marks are registered on the event, and some file rewrites happen in core or after
 * blocks.
 */
package kd.bos.olapServer2.storages

import java.io.Flushable

import kd.bos.olapServer2.collections.IQueryBitmap
import kd.bos.olapServer2.common.Paths
import kd.bos.olapServer2.common.fileSafeConstructor
import kd.bos.olapServer2.memoryMappedFiles.minBitmapV4.canUpdateBitmap.MutableBitmapContainer
import kd.bos.olapServer2.metadata.Member
import kd.bos.olapServer2.metadata.OlapDataFormats
import kd.bos.olapServer2.metadata.OlapDataTypes
import kd.bos.olapServer2.metadata.builds.DimensionPartitionBuilder
import kd.bos.olapServer2.metadata.events.AlterMeasureEvent
import kd.bos.olapServer2.metadata.events.AlterMemberEvent
import kd.bos.olapServer2.metadata.events.ClearDSCacheEvent
import kd.bos.olapServer2.metadata.events.CreateDimensionEvent
import kd.bos.olapServer2.metadata.events.DropDimensionEvent
import kd.bos.olapServer2.metadata.events.DropMemberEvent
import kd.bos.olapServer2.metadata.events.MetadataEvent
import kd.bos.olapServer2.metadata.events.ValidDataRuleUpdateEvent
import kd.bos.olapServer2.metadata.partitions.IPartitionItem
import kd.bos.olapServer2.query.AllValidQueryBitmap
import kd.bos.olapServer2.tools.Res

/**
 * Every directory and file lookup in the handlers resolves against path, and every row count,
 * split count and data storage read comes from resourcePool.
 */
class CubeMetadataStorage(private val resourcePool: CubeResourcePool, private val path: String) {

    /**
     * 元数据变更事件
     */
    fun invokeEvent(realCubeWorkspace: AbstractCubeWorkspace, event: MetadataEvent) {
        // The common binding runs first, so its actions are attached before this storage's, and
        // only then does invoke run what both attached.
        CommonCubeMetadataStorage.bind(event)
        bind(realCubeWorkspace, event).invoke()
    }

    private fun bindCreateDimension(event: CreateDimensionEvent) {
        val cube = resourcePool.cube
        val dimBuilder = event.dimBuilder
        val rowCount = event.rowCount
        // When no default member is given, allowNull yields Member.Null and otherwise an empty
        // name; an empty name is rejected only if the cube already holds rows, so a cube with
        // rowCount 0 accepts a dimension with no default member.
        event.before {
            val dimName = dimBuilder.name
            val realDefaultMemberName: String
            if (dimBuilder.defaultMemberName.isEmpty()) {
                realDefaultMemberName = if (dimBuilder.allowNull) Member.Null else ""
            } else {
                realDefaultMemberName = dimBuilder.defaultMemberName
            }
            if (realDefaultMemberName.isEmpty() && rowCount > 0) {
                throw Res.getRuntimeException(
                        Res.cubeStorageBasicException_2,
                        cube.name,
                        rowCount, dimName)
            }
            // The builder is looked up in dimBuilder.members by name and stays null when the
            // resolved name is empty.
            event.defaultMemberBuilder = if (realDefaultMemberName.isNotEmpty()) dimBuilder.members[realDefaultMemberName] else null
        }
        event.core {
            //删除多余的dimensionKeys
            val dimensionCount = cube.dimensions.count
            val files = fileSafeConstructor(path).listFiles()
            if (files != null && files.isNotEmpty()) {
                for (file in files) {
                    if (file.isFile) {
                        val fileName = file.name
                        if ((fileName.startsWith("mainUnzip") && fileName.endsWith("key" + dimensionCount))
                                || fileName.startsWith("mainUnzip") && fileName.endsWith("dat" + dimensionCount)) {
                            event.addDeleteDir(file)
                        }
                    }
                }
            }
        }
    }

    /**
     * An event matching none of the types gets no storage-specific actions but still reaches
     * resourcePool.bind; the same event object is returned.
     */
    fun bind(realCubeWorkspace: AbstractCubeWorkspace, event: MetadataEvent): MetadataEvent {
        if (event is CreateDimensionEvent) {
            bindCreateDimension(event)
        } else if (event is DropDimensionEvent) {
            bindDropDimension(event)
        } else if (event is DropMemberEvent) {
            bindDropMember(realCubeWorkspace, event)
        } else if (event is AlterMeasureEvent) {
            bindAlterMeasure(event)
        } else if (event is ValidDataRuleUpdateEvent) {
            bindValidDataRuleUpdateEvent(realCubeWorkspace, event)
        } else if (event is AlterMemberEvent) {
            bindAlterMember(realCubeWorkspace, event)
        } else if (event is ClearDSCacheEvent) {
            bindClearDSCache(event)
        }
        resourcePool.bind(event)
        return event
    }

    private fun bindClearDSCache(event: ClearDSCacheEvent) {
        // The whole storage directory is registered for deletion, and only when it exists.
        event.before {
            val partitionDir = fileSafeConstructor(path)
            if (partitionDir.exists()) {
                event.addDeleteDir(partitionDir)
            }
        }

    }

    private fun bindAlterMember(realCubeWorkspace: AbstractCubeWorkspace, event: AlterMemberEvent) {
        // Only renames on a partition dimension with a newName property act; a partition directory
        // name holds the partition's member names joined by "&", in the order of
        // markDimensionsAndMembers.
        if (event.isPartitionDimension) {
            event.before {
                val alterProperties = event.propertyBag
                for (newMemberBuilder in event.alterMembers) {
                    if (alterProperties.contains("newName")) {
                        // Throws IllegalArgumentException when the cube's partition builder is
                        // something other than a DimensionPartitionBuilder or null.
                        require(event.cubeBuilder.partition is DimensionPartitionBuilder?)
                        val newName = alterProperties["newName"]
                        val oldName = newMemberBuilder.name
                        val item = getPartitionItem(realCubeWorkspace)
                        // index is null for a non-partitioned workspace and -1 when no mark pairs
                        // this dimension with the old member name; both skip the rename.
                        val index = item?.markDimensionsAndMembers?.indexOfFirst {
                            it.first.name == event.dimBuilder.name &&
                                    it.second.name == oldName
                        }

                        if (index != null && index >= 0) {
                            val partitionDir = fileSafeConstructor(path)
                            if (partitionDir.exists()) {
                                val name = partitionDir.name
                                val partitionMembers = name.split("&").toMutableList()
                                // For directory "A&B" with index 1, renaming B to C registers a
                                // rename to "A&C"; if the segment at index is not the old name,
                                // nothing is registered.
                                if (partitionMembers[index] == oldName) {
                                    partitionMembers[index] = newName
                                    event.addRenameDir(partitionDir, partitionMembers.joinToString("&"))
                                }
                            }
                        }
                    }
                }
            }
        }

    }

    private fun bindDropMember(
            realCubeWorkspace: AbstractCubeWorkspace,
            event: DropMemberEvent
    ) {
        // Only drops on a partition dimension act. The partition item is required, so a
        // non-partitioned workspace throws here even if the directory is missing.
        if (event.isPartitionDimension) {
            event.before {
                val partitionDir = fileSafeConstructor(path)
                val partitionItem = requireNotNull(getPartitionItem(realCubeWorkspace))
                if (partitionDir.exists()) {
                    // A partition with no rows is deleted outright, without any reference check.
                    if (resourcePool.rowCount == 0L) {
                        event.addDeletePartition(partitionItem.key)
                        return@before
                    }
                    val dropMembers = event.dropMembers
                    // Looks for the mark entry whose dimension equals the one losing members.
                    val mark = partitionItem.markDimensionsAndMembers.firstOrNull { it.first == event.dimension }
                    if (mark != null) {
                        // Dropping the partition's own mark member checks references across all
                        // rows and then deletes the partition; dropping other members of that
                        // dimension retains it.
                        if (dropMembers.contains(mark.second)) {
                            checkRowReferenced(event, true)
                            event.addDeletePartition(partitionItem.key)
                            return@before
                        } else {
                            event.addRetainPartition1(partitionItem.key)
                            return@before
                        }
                    } else {
                        // The dimension is not a mark of this partition, so references are checked
                        // only for the dropped members' bitmap.
                        checkRowReferenced(event, false)

                        //关联成员在本分区没有数据时保留分区, 否则重建分区
                        val associateMembers = event.associateMembers.value
                        val queryBitmap = resourcePool.dataStorage
                                .createQueryBitmap(event.dimension, associateMembers, resourcePool.splitCount, resourcePool.rowCount)
                        if (queryBitmap.afterValueIsZero(0)) {
                            event.addRetainPartition2(partitionItem.key)
                            return@before
                        } else {
                            // Marked for rebuild when the associated-members bitmap is not zero
                            // from position 0.
                            event.addRebuildPartition(partitionItem.key)
                        }
                    }
                }
            }
        }
    }

    private fun checkRowReferenced(event: DropMemberEvent, isMarkMember: Boolean) {
        // A hit needs both the row-valid bitmap and the query bitmap, over resourcePool.rowCount
        // rows, as judged by CubeMetadataBinding.memberHasReference.
        val rowValidBitmap = resourcePool.dataStorage.rowValidBitmaps.createQueryMutableBitmap(MutableBitmapContainer.ROW_VALID_UUID)
        // For a mark member the query bitmap is AllValidQueryBitmap rather than a lookup of the
        // dropped members.
        val queryBitmap = if (isMarkMember) {
            AllValidQueryBitmap
        } else {
            resourcePool.dataStorage.createQueryBitmap(event.dimension, event.dropMembers, resourcePool.splitCount, resourcePool.rowCount)
        }
        if (CubeMetadataBinding.memberHasReference(resourcePool.rowCount, queryBitmap, rowValidBitmap, event)) {
            // A referenced member fails the drop with the dimension name and the comma-joined
            // dropped names, unless the event allows it; then the event is only marked as
            // referenced.
            if (!event.allowDropMemberWhenRowReferenced) {
                throw Res.getRuntimeException(
                        Res.memberMetadataCommandException_3, event.dimension.name,
                        event.dropMembers.joinToString { it.name });
            } else {
                event.markHasReference()
            }
        }
    }

    /**
     * 更改有效数据规则值
     */
    private fun bindValidDataRuleUpdateEvent(realCubeWorkspace: AbstractCubeWorkspace, event: ValidDataRuleUpdateEvent) {
        event.before {
            // The workspace's data read lock is added to the event's resources in the before step,
            // ahead of the core step.
            event.resources.add(realCubeWorkspace.dataLock.readLock)
        }
        event.core {
            val item = getPartitionItem(realCubeWorkspace)
            // With partitioning enabled the workspace must be a PartitionCubeWorkspace, or require
            // throws.
            if (event.enabledPartition) {
                require(item != null)
                partitionDimMembersReference(event, item)
            } else {
                basicDimMembersReference(event)
            }
        }
    }

    /**
     * Returns null for any workspace that is not a PartitionCubeWorkspace; callers needing an item
     * enforce non-null with require or requireNotNull.
     */
    internal fun getPartitionItem(workspace: AbstractCubeWorkspace) =
            if (workspace is PartitionCubeWorkspace) workspace.partitionItem else null

    /**
     * 非分区情况下: 所有规则成员的查询位图都为空时跳过分区, 否则标记需设置位图
     */
    private fun basicDimMembersReference(event: ValidDataRuleUpdateEvent) {
        // Without partitions the single data set is addressed as partition position 0.
        val splitCount = resourcePool.splitCount
        val rowCount = resourcePool.rowCount
        val dimMembers = event.dimMembers
        val queryBitmaps = ArrayList<IQueryBitmap>()

        for ((dimension, members) in dimMembers) {
            val queryBitmap = resourcePool.dataStorage
                    .createQueryBitmap(dimension, members, splitCount, rowCount)
            queryBitmaps.add(queryBitmap)
        }

        // An event with no dimension members builds no bitmaps and falls through to marking
        // position 0 for setting bitmaps.
        if (queryBitmaps.isNotEmpty()) {
            if (queryBitmaps.all { it.afterValueIsZero(0) }){
                event.markSkipPartitions(0)
                return
            }
        }
        event.markSetBitMapPartitions(0)
    }

    /**
     * 分区情况下:
     * 1.分区维度的分区成员包含在规则成员中(分区目录存在且有数据), 则标记需设置位图
     * 2.普通维度的查询位图都为空时跳过分区, 否则标记需设置位图
     */
    private fun partitionDimMembersReference(event: ValidDataRuleUpdateEvent, item: IPartitionItem) {
        // The partition item's id is the position passed to the skip and set-bitmap marks.
        val position = item.id
        val splitCount = resourcePool.splitCount
        val rowCount = resourcePool.rowCount
        val dimMembers = event.dimMembers
        val queryBitmaps = ArrayList<IQueryBitmap>()
        val markDimMembers = item.markDimensionsAndMembers

        for ((dimension, members) in dimMembers) {
            // Matches a rule dimension to a partition mark by reference identity, not equality.
            val partitionDimensionMember = markDimMembers.firstOrNull { it.first === dimension }
            if (partitionDimensionMember != null){
                val partitionDir = fileSafeConstructor(path)
                // The mark member is looked up by name in the rule's dimension; the first rule
                // containing it marks set-bitmap and returns, so later dimensions build no
                // bitmaps.
                if (partitionDir.exists() && resourcePool.rowCount > 0L){
                    val partitionMember = dimension.members[partitionDimensionMember.second.name]
                    if (members.contains(partitionMember)){
                        event.markSetBitMapPartitions(position)
                        return
                    }
                }
            } else {
                val queryBitmap = resourcePool.dataStorage
                        .createQueryBitmap(dimension, members, splitCount, rowCount)
                queryBitmaps.add(queryBitmap)
            }
        }

        // A mark dimension whose member is not in its rule adds no bitmap, so if only such
        // dimensions appear the list is empty and set-bitmap is marked.
        if (queryBitmaps.isNotEmpty()) {
            if (queryBitmaps.all { it.afterValueIsZero(0) }) {
                event.markSkipPartitions(position)
                return
            }
        }
        event.markSetBitMapPartitions(position)
    }

    /**
     * 修改度量属性时有可能会进行以下操作.
     *
     * 1: 度量数据类型进行变更, 删除度量文件重建
     * 2: 度量数据格式改为新格式的话要进行转换
     */
    private fun bindAlterMeasure(event: AlterMeasureEvent) {
        // Each altered property is applied to every altered measure, in the order of the two
        // lists.
        for ((alterProperty, newProperty) in event.alterProperties) {
            for (alterMeasure in event.alterMeasures) {
                val measure = alterMeasure.first
                if (alterProperty == "dataType") {
                    val newDataType = OlapDataTypes.valueOf(newProperty)
                    AlterMeasureEvent.onAlterProperty(
                            measure.dataType,
                            newDataType,
                            OlapDataTypes.decimal,
                            OlapDataTypes.`object`
                    ) {
                        // Deletes flags.dat and main.dat in the measure's own subdirectory after
                        // the event; && short-circuits, so if flags.dat cannot be deleted main.dat
                        // is not tried, and either failure, including a missing file, throws.
                        event.after {
                            val flagPath = Paths.get(path, "${measure.name}/flags.dat").toString()
                            val mainPath = Paths.get(path, "${measure.name}/main.dat").toString()
                            if (fileSafeConstructor(flagPath).delete() && fileSafeConstructor(mainPath).delete()) {

                            } else {
                                throw Res.getRuntimeException(
                                        Res.measureMetadataCommandException_3,
                                        measure.name,
                                        event.cubeWorkspace.metadata.name
                                )
                            }
                        }
                    }
                } else if (alterProperty == "dataFormat") {
                    // The format is resolved by indexing OlapDataFormats with the new property
                    // value.
                    val newDataFormat = OlapDataFormats[newProperty]
                    AlterMeasureEvent.onAlterProperty(
                            measure.dataFormat,
                            newDataFormat,
                            OlapDataFormats.MeasureFormat_Object,
                            OlapDataFormats.MeasureFormat_ObjectV3
                    ) {
                        // With no rows there is no index to convert, so no core action is
                        // attached.
                        val rowCount = resourcePool.rowCount
                        if (rowCount > 0) {
                            event.core {
                                val list = resourcePool.dataStorage.createMutableMeasureIndex(measure, rowCount)
                                val count = list.count
                                var i = 0L
                                // Every zero entry in the mutable measure index is replaced by the
                                // fixed constant; non-zero entries stay as they are.
                                while (i < count) {
                                    if (list[i] == 0L) {
                                        list[i] = 5764607523034234880L
                                    }
                                    ++i
                                }
                                // The index is flushed only when its implementation is Flushable.
                                if (list is Flushable) {
                                    list.flush()
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * 删除维度
     */
    private fun bindDropDimension(dropDimensionEvent: DropDimensionEvent) {
        dropDimensionEvent.core {
            // Nothing is deleted when the drop is part of a rebuild; otherwise the same mainUnzip
            // key and dat suffix rule as for dimension creation applies, using the count read in
            // the core step.
            if (!dropDimensionEvent.isRebuild) {
                //删除多余的dimensionKeys
                val cube = resourcePool.cube
                val dimensionCount = cube.dimensions.count
                val files = fileSafeConstructor(path).listFiles()
                if (files != null && files.isNotEmpty()) {
                    for (file in files) {
                        if (file.isFile) {
                            val fileName = file.name
                            if ((fileName.startsWith("mainUnzip") && fileName.endsWith("key" + dimensionCount))
                                    || (fileName.startsWith("mainUnzip") && fileName.endsWith("dat" + dimensionCount))) {
                                dropDimensionEvent.addDeleteDir(file)
                            }
                        }
                    }
                }
            }
        }
    }
}
