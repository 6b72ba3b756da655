/*
 * Rebuilds a cube's valid-data rules when a dimension, or a filter item, is dropped from one valid
 * set of one named rule. The init block accepts only drop commands on valid-data rules.
 * collectVersionInfo parses the affected members from the current cube, applies the drop to a cube
 * builder and builds a temporary cube. It fires an update event when any members were affected.
 * The event's skip partitions, the prior resource version and the row count form the version info.
 * updateValidDataRuleMetadata later repeats the same drop, chosen by actionType, through a new
 * writer context.
 */
package kd.bos.olapServer2.metadata

import java.util.BitSet

import kd.bos.olapServer2.common.CommandTypes
import kd.bos.olapServer2.dataSources.MetadataCommandInfo
import kd.bos.olapServer2.metadata.events.ValidDataRuleUpdateEvent
import kd.bos.olapServer2.storages.CubeWorkspace
import kd.bos.olapServer2.storages.OlapWorkspace
import kd.bos.olapServer2.storages.invalidData.IInvalidDataBitmapRefreshWriter
import kd.bos.olapServer2.tools.Res

class ValidSetDimFilterReBuilder(olapWorkspace: OlapWorkspace,
                                 cubeWorkspace: CubeWorkspace,
                                 private val rebuildCommandInfo: MetadataCommandInfo,
                                 private val actionType: ValidDataRuleActionType,
                                 private val ruleName: String,
                                 private val validSetName: String) :
        ValidDataRuleAbstractReBuilder(olapWorkspace, cubeWorkspace) {

    init {
        // Any other metadata type or action fails construction with IllegalArgumentException,
        // before any rebuild step can run.
        require(rebuildCommandInfo.metadataType == MetadataTypes.ValidDataRule && rebuildCommandInfo.action == CommandTypes.drop)
    }

    override fun collectVersionInfo(): ValidDataRuleVersionInfo {
        val cube = rebuildCubeWorkspace.metadata
        val validDataRuleResourceVersion = cube.validDataRules.validDataRuleResourceVersion
        val (tmpCube, dimMemberMap) = rebuildCubeWorkspace.metadataStorage.createWriterContext().use { context ->
            val cubeBuilder = context.cubeBuilder
            val dimMemberMap = when (actionType) {
                ValidDataRuleActionType.ValidSetDim -> {
                    // Only the second part of the parse result, the dimension-to-members map, is
                    // kept. It is read from the unchanged cube before the builder drops the
                    // dimension.
                    val dropDimMemberMap = ValidSetDimFilterMetadataCommand.parseDropValidSetDim(cube, ruleName, validSetName, rebuildCommandInfo).second
                    ValidSetDimFilterMetadataCommand.dropValidSetDim(cubeBuilder, cube, ruleName, validSetName, rebuildCommandInfo)
                    dropDimMemberMap
                }
                ValidDataRuleActionType.ValidSetFilterItem -> {
                    // This works the same way as the dimension case above, but it works on a
                    // single filter item of the valid set.
                    val dropDimMemberMap = ValidSetDimFilterMetadataCommand.parseDropValidSetDimFilterItem(cube, ruleName, validSetName, rebuildCommandInfo).second
                    ValidSetDimFilterMetadataCommand.dropValidSetDimFilterItem(cubeBuilder, cube, ruleName, validSetName, rebuildCommandInfo)
                    dropDimMemberMap
                }
                else -> {
                    // Other action types are rejected; the message reports the command's action,
                    // not actionType.
                    throw Res.getRuntimeException(Res.commonException_7, rebuildCommandInfo.action)
                }
            }

            Pair(cubeBuilder.build(rebuildCubeWorkspace.metadataStorage.extendCube), dimMemberMap)

        }
        // The event reads rebuildCubeWorkspace.metadata again rather than the cube captured above.
        // It is created even for an empty map so skipPartitions is available below.
        val validDataRuleUpdateEvent = ValidDataRuleUpdateEvent(rebuildCubeWorkspace.metadata, dimMemberMap)
        if (dimMemberMap.isNotEmpty())
            rebuildCubeWorkspace.metadataStorage.invokeEvent(validDataRuleUpdateEvent)
        return ValidDataRuleVersionInfo(validDataRuleResourceVersion, tmpCube,
                rebuildCubeWorkspace.rowCount,
                validDataRuleUpdateEvent.skipPartitions)
    }

    override fun setBitMap(writer: IInvalidDataBitmapRefreshWriter, tmpCube: Cube, skipPartitions: BitSet) =
            writer.setBitMap(tmpCube, skipPartitions)


    override fun refreshSetBitMap(writer: IInvalidDataBitmapRefreshWriter, tmpCube: Cube) =
            writer.refreshSetBitMap(tmpCube)

    override fun updateValidDataRuleMetadata() {
        // The cube is read before the writer context opens, then passed along with ruleName,
        // validSetName and actionType. The same drop chosen at construction is applied again.
        val cube = rebuildCubeWorkspace.metadata
        rebuildCubeWorkspace.metadataStorage.createWriterContext().use { context ->
            val cubeBuilder = context.cubeBuilder
            ValidSetDimFilterMetadataCommand.updateValidDataRuleMetadata(cubeBuilder, cube, ruleName, validSetName, rebuildCommandInfo, actionType, context)
        }
    }


}
