/*
 * Rebuilds the valid-set metadata of one valid-data rule in the rebuild cube workspace and
 * supplies the results to the base rebuilder's bitmap refresh. collectVersionInfo parses and then
 * applies an alter, drop or repair command on a cube builder inside a writer context, and builds a
 * temporary cube. It fires an update event only when the parse step reports affected members, and
 * returns the event's skip partitions with the version info. setBitMap and refreshSetBitMap pass
 * the given cube to the writer, and updateValidDataRuleMetadata writes the rule metadata through
 * its own writer context.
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

class ValidSetReBuilder(olapWorkspace: OlapWorkspace, cubeWorkspace: CubeWorkspace,
                        private val rebuildCommandInfo: MetadataCommandInfo,
                        private val ruleName: String): ValidDataRuleAbstractReBuilder (olapWorkspace,cubeWorkspace) {
    override fun collectVersionInfo(): ValidDataRuleVersionInfo {

        // Returns the built cube paired with the dimension-to-members map from the parse call; use
        // closes the writer context even when the action is rejected and throws.
        fun generate(cube: Cube, ruleName: String): Pair<Cube, Map<Dimension, Array<Member>>> {
            return rebuildCubeWorkspace.metadataStorage.createWriterContext().use { context ->
                val builder = context.cubeBuilder
                // the member map comes from the parse step; the apply step only mutates the builder
                val dimMem = when (rebuildCommandInfo.action) {
                    CommandTypes.alter -> {
                        // The also block runs the mutating call after the parse call has finished,
                        // and only the second element of the parse result is kept.
                        ValidSetMetadataCommand.parseAlterValidSet(builder, cube, ruleName, rebuildCommandInfo).also {
                            ValidSetMetadataCommand.alterValidSet(builder, cube, ruleName, rebuildCommandInfo)
                        }.second
                    }
                    CommandTypes.drop -> {
                        // The drop and repair mutators take the valid-set name read from the
                        // command, not the parse result.
                        val validSetName = rebuildCommandInfo.name
                        ValidSetMetadataCommand.parseDropValidSet(builder, cube, ruleName, rebuildCommandInfo).also {
                            ValidSetMetadataCommand.dropValidSet(builder, cube,ruleName, validSetName)
                        }.second
                    }
                    CommandTypes.repair -> {
                        val validSetName = rebuildCommandInfo.name
                        ValidSetMetadataCommand.parseRepairValidSet(builder, cube, ruleName, rebuildCommandInfo).also {
                            ValidSetMetadataCommand.repairValidSet(builder, cube, ruleName, validSetName, rebuildCommandInfo)
                        }.second
                    }
                    else -> throw Res.getRuntimeException(Res.commonException_7, rebuildCommandInfo.action)
                }
                // Build runs against the storage's extend cube only after the command has changed
                // the builder.
                builder.build(rebuildCubeWorkspace.metadataStorage.extendCube) to dimMem
            }
        }

        val metadata = rebuildCubeWorkspace.metadata
        // The resource version is captured before generate applies the command.
        val resourceVersion = metadata.validDataRules.validDataRuleResourceVersion
        val (tmpCube, dimMem) = generate(metadata, this.ruleName)
        // The event is created even when nothing will be invoked, so skipPartitions is always
        // available; with an empty map it is returned exactly as the event was constructed.
        val event = ValidDataRuleUpdateEvent(metadata, dimMem)
        if (dimMem.isNotEmpty()) {
            rebuildCubeWorkspace.metadataStorage.invokeEvent(event)
        }
        // The row count is read from the rebuild workspace, not computed from the temporary cube.
        return ValidDataRuleVersionInfo(resourceVersion,
                tmpCube, rebuildCubeWorkspace.rowCount,event.skipPartitions)
    }

    override fun setBitMap(writer: IInvalidDataBitmapRefreshWriter, tmpCube: Cube, skipPartitions: BitSet) {
        writer.setBitMap(tmpCube,skipPartitions)
    }

    override fun refreshSetBitMap(writer: IInvalidDataBitmapRefreshWriter, tmpCube: Cube) {
        writer.refreshSetBitMap(tmpCube)
    }

    /**
     * This uses a writer context separate from the one in collectVersionInfo and passes that
     * context so the command can write through it.
     */
    override fun updateValidDataRuleMetadata() {
        fun updateRuleMetadata(cube:Cube){
            rebuildCubeWorkspace.metadataStorage.createWriterContext().use { context ->
                val builder = context.cubeBuilder
                ValidSetMetadataCommand.updateValidDataRuleMetadata(builder, cube, ruleName,rebuildCommandInfo,context)
            }
        }
        val metadata = rebuildCubeWorkspace.metadata
        updateRuleMetadata(metadata)
    }


}
