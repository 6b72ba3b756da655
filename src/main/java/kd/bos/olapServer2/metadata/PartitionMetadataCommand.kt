/*
 * Applies a repair command that changes how a cube is partitioned. execute checks the metadata
 * type, the owner name and the action. partitionCube then splits the items into
 * PartitionMetadataItem and SimpleLevelPartitionMetadataItem lists and refuses a mix. It validates
 * the items, builds a PartitionBuilder and compares it with the builder derived from the cube's
 * current partition. Only when the two differ does it run RepairPartitionCubeWorkspaceRebuilder
 * over both workspaces. All checks read cube, which is taken from the cube workspace's metadata
 * when the command is constructed.
 */
package kd.bos.olapServer2.metadata

import java.util.regex.Pattern

import kd.bos.olapServer2.common.CellSet
import kd.bos.olapServer2.common.CommandTypes
import kd.bos.olapServer2.dataSources.MetadataCommandInfo
import kd.bos.olapServer2.dataSources.MetadataItem
import kd.bos.olapServer2.dataSources.PartitionMetadataItem
import kd.bos.olapServer2.dataSources.SimpleLevelPartitionMetadataItem
import kd.bos.olapServer2.metadata.builds.DimensionPartitionBuilder
import kd.bos.olapServer2.metadata.builds.PartitionBuilder
import kd.bos.olapServer2.metadata.builds.SimpleLevelPartitionBuilder
import kd.bos.olapServer2.storages.CubeWorkspace
import kd.bos.olapServer2.storages.OlapWorkspace
import kd.bos.olapServer2.tools.Res
import kd.bos.olapServer2.tools.StringValidator

class PartitionMetadataCommand(private val metadataCmdInfo: MetadataCommandInfo, private val olapWorkspace: OlapWorkspace, private val cubeWorkspace: CubeWorkspace) {
    private val cube: Cube

    init {
        // The metadata is read once here and reused by every check below.
        cube = cubeWorkspace.metadata
    }//#endregion CTOR

    //#region METHODS
    fun execute(): CellSet? {
        // require throws IllegalArgumentException when the command is not a partition command.
        require(metadataCmdInfo.metadataType == MetadataTypes.Partition)
        StringValidator.validateOwnerUniqueName(cubeWorkspace.metadata, metadataCmdInfo.ownerUniqueName, MetadataTypes.Partition)
        val action = metadataCmdInfo.action

        // repair is the only accepted action; it produces no CellSet, so execute returns null.
        if (action == CommandTypes.repair) {
            partitionCube()
            return null
        } else {
            throw Res.getRuntimeException(Res.commonException_7, metadataCmdInfo.action)
        }
    }

    private fun partitionCube() {
        val v1Items = ArrayList<PartitionMetadataItem>()
        val v2Items = ArrayList<SimpleLevelPartitionMetadataItem>()

        for (item in metadataCmdInfo.items) {
            if (item is PartitionMetadataItem) {
                v1Items.add(item)
            } else if (item is SimpleLevelPartitionMetadataItem) {
                v2Items.add(item)
            } else {
                // Any other item type aborts the whole command before anything is built.
                throw Res.getRuntimeException(Res.partitionMetadataCommand_1, item.javaClass.simpleName)
            }
        }

        // Both item kinds in one command are refused, because only one builder kind can describe
        // the partition.
        if (v1Items.isNotEmpty() && v2Items.isNotEmpty()) {
            throw Res.getRuntimeException(Res.partitionMetadataCommand_2, PartitionMetadataItem::class.java.simpleName, SimpleLevelPartitionMetadataItem::class.java.simpleName)
        }

        // When both lists are empty, builder stays null, and that null is what gets compared with
        // the current partition and passed to the rebuilder.
        var builder: PartitionBuilder? = null
        if (v1Items.isNotEmpty()) {
            commonVerify(v1Items)
            // The partition dimensions follow the order of the items.
            builder = DimensionPartitionBuilder()
            (builder).dimensions = v1Items.map{it.name}.toTypedArray()

        } else if (v2Items.isNotEmpty()) {
            commonVerify(v2Items)
            // verifyV2 runs after commonVerify, so every item name is already known to be a cube
            // dimension.
            verifyV2(v2Items)

            builder = SimpleLevelPartitionBuilder.from(v2Items)
        }

        //no change
        if (builder == PartitionBuilder.from(cube.partition)) {
            return
        }

        // use closes the rebuilder even when rebuild throws.
        RepairPartitionCubeWorkspaceRebuilder(olapWorkspace, cubeWorkspace, builder).use { it.rebuild() }
    }

    private fun verifyV2(v2Items: List<SimpleLevelPartitionMetadataItem>) {
        for (item in v2Items) {
            //members must can not be null

            val members = cube.dimensions.get(item.name).members
            val groups = item.groups
            if (groups != null) {
                for (kv in groups) {
                    val groupName = kv.key
                    val groupMembers = kv.value
                    StringValidator.validate(groupName)
                    // A group name must not match an existing member or start with the dimension
                    // name plus "_Hash"; in dimension Region, both "Region_Hash1" and an existing
                    // member name are refused.
                    if (members.tryGet(groupName) != null || groupName.startsWith(item.name + "_Hash")) {
                        throw Res.getRuntimeException(Res.partitionMetadataCommand_7, groupName)
                    }

                    verifyFilter(groupMembers)
                }
            }

            val drillDownFilter = item.drillDownFilter
            if (drillDownFilter != null) {
                verifyFilter(drillDownFilter)
            }
        }
    }

    private fun verifyFilter(groupMembers: Array<String>) {
        for (groupMember in groupMembers) {
            // Only entries wrapped in braces with something inside are checked as regular
            // expressions; "{^A.*}" compiles "^A.*", while "{}" and plain member names are not
            // checked here.
            if (groupMember.length > 2 && groupMember.startsWith("{") && groupMember.endsWith("}")) {
                try {
                    val pattern = groupMember.substring(1, groupMember.length - 1)
                    Pattern.compile(pattern)
                } catch (ex: Throwable) {
                    throw Res.getRuntimeException(Res.partitionMetadataCommand_8, groupMember, ex.message)
                }

            }
        }
    }

    private fun <T : MetadataItem> commonVerify(items: List<T>) {
        if (items.isEmpty()) {
            return
        }

        // The set holds resolved dimensions, so two items that name the same dimension are caught
        // as a duplicate.
        val partitionSet = HashSet<Dimension>()
        for (elem in items) {
            val dimension = cube.dimensions.tryGet(elem.name)
            if (dimension == null) {
                throw Res.getRuntimeException(Res.partitionMetadataCommand_3, elem.name)
            }

            //check dup set
            if (!partitionSet.add(dimension)) {
                throw Res.getRuntimeException(Res.partitionMetadataCommand_4, elem.name)
            }
        }

        //number equal total dimension
        if (partitionSet.size == cube.dimensions.count) {
            throw Res.getRuntimeException(Res.partitionMetadataCommand_5)
        }

        checkSimpleMember(partitionSet)
        checkDSPartition(partitionSet.toTypedArray())
    }

    private fun checkSimpleMember(partitionSet: Set<Dimension>) {
        if (partitionSet.isEmpty()) {
            return
        }

        for (dimension in partitionSet) {
            // A dimension that supports simple members cannot be a partition dimension.
            if (dimension.isSupportSimpleMember) {
                throw Res.getRuntimeException(Res.partitionMetadataCommand_9, dimension.name)
            }
        }
    }

    /**
     * 分区维度不支持动态存储维度.
     * @param partitionDimensions 分区维度
     */
    private fun checkDSPartition(partitionDimensions: Array<Dimension>) {
        if (partitionDimensions.isEmpty()) {
            return
        }

        for (dimension in partitionDimensions) {
            for (member in dimension.members) {
                // A single member stored as DynamicCalcAndStored is enough to reject the whole
                // dimension.
                if (member.storageType === MemberStorageTypes.DynamicCalcAndStored) {
                    throw Res.getRuntimeException(Res.partitionMetadataCommand_6, dimension.name)
                }
            }
        }
    }
    //#endregion METHODS
}
