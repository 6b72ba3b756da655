/*
 * Rebuilds a cube's valid-data rules for a drop or repair command. collectVersionInfo applies the
 * command to a cube builder inside a writer context and builds a temporary cube from it. It fires
 * an update event for the dimension members the dropped rule covered. The event's skip partitions,
 * the prior resource version and the row count go into the version info. The bitmap overrides pass
 * the temporary cube to the writer, and updateValidDataRuleMetadata applies the same command again
 * through a new writer context.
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
import kd.bos.olapServer2.tools.StringValidator

class ValidDataRuleReBuilder(
        olapWorkspace: OlapWorkspace,
        cubeWorkspace: CubeWorkspace,
        private val rebuildCommandInfo: MetadataCommandInfo) :
        ValidDataRuleAbstractReBuilder(olapWorkspace, cubeWorkspace) {

    override fun collectVersionInfo(): ValidDataRuleVersionInfo {
        val cube = rebuildCubeWorkspace.metadata
        // The version is taken from the current metadata before the command is applied to the
        // builder.
        val validDataRuleResourceVersion = cube.validDataRules.validDataRuleResourceVersion
        val (tmpCube, dimMemberMap) = rebuildCubeWorkspace.metadataStorage.createWriterContext().use { context ->
            val cubeBuilder = context.cubeBuilder
            // The first part of the validated owner name must be the builder's cube name;
            // otherwise require throws IllegalArgumentException.
            val cubeName = StringValidator.validateOwnerUniqueName(cube, rebuildCommandInfo.ownerUniqueName, MetadataTypes.ValidDataRule)[0]
            require(cubeName == cubeBuilder.name)

            val dimMemberMap = when (rebuildCommandInfo.action) {
                CommandTypes.drop -> {

                    val uniqueName = rebuildCommandInfo.name
                    // The members the rule covers are parsed from the unchanged cube before the
                    // rule is dropped from the builder, so they can still be found.
                    val dropDimMemberMap = ValidDataRuleMetadataCommand.parseValidDataRule(cubeBuilder, cube, rebuildCommandInfo.name)
                    ValidDataRuleMetadataCommand.dropValidDataRule(cubeBuilder, uniqueName)
                    dropDimMemberMap
                }
                CommandTypes.repair -> {
                    ValidDataRuleMetadataCommand.repairValidDataRule(cubeBuilder, cube, rebuildCommandInfo)
                    // Repair returns an empty map, so the update event below is created but never
                    // invoked.
                    HashMap<Dimension, Array<Member>>()
                }
                else -> {
                    // Any action other than drop or repair is rejected with the action named in
                    // the message.
                    throw Res.getRuntimeException(Res.commonException_7, rebuildCommandInfo.action)
                }
            }

            Pair(cubeBuilder.build(rebuildCubeWorkspace.metadataStorage.extendCube), dimMemberMap)

        }
        val validDataRuleUpdateEvent = ValidDataRuleUpdateEvent(cube, dimMemberMap)
        // The event is always created so its skipPartitions can be read for the version info, but
        // it is only invoked when members were affected.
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
        rebuildCubeWorkspace.metadataStorage.createWriterContext().use { context ->
            val cubeBuilder = context.cubeBuilder
            val cube = rebuildCubeWorkspace.metadata
            val uniqueName = rebuildCommandInfo.name
            ValidDataRuleMetadataCommand.updateValidDataRuleMetadata(cubeBuilder, cube, uniqueName, rebuildCommandInfo, context)
        }
    }


}
