/*
 * Applies create, drop and repair actions for aggregation shield rules to a cube's metadata.
 * execute checks the command type and the owner name, then opens a writer context on the cube's
 * metadata storage. It dispatches on the action to edit the cube builder's rule collection, then
 * saves and notifies the workspace. The repair path records each repaired rule name in upper case.
 * After saving, that list lets the workspace decide whether any cube member still uses a repaired
 * rule. If one does, the workspace is given lambdas to clean and rebuild the dynamic-stored cache
 * around the update.
 */
package kd.bos.olapServer2.metadata

import kd.bos.olapServer2.common.CellSet
import kd.bos.olapServer2.common.CommandTypes
import kd.bos.olapServer2.dataSources.AggShieldRuleBlackListMetadataItem
import kd.bos.olapServer2.dataSources.AggShieldRuleDataPartitionMetadataItem
import kd.bos.olapServer2.dataSources.AggShieldRuleMetadataItem
import kd.bos.olapServer2.dataSources.MetadataCommandInfo
import kd.bos.olapServer2.metadata.builds.AggShieldRuleBuilder
import kd.bos.olapServer2.metadata.builds.CubeBuilder
import kd.bos.olapServer2.storages.CubeWorkspace
import kd.bos.olapServer2.storages.OlapWorkspace
import kd.bos.olapServer2.storages.dynamicCalcAndStored.DSCacheCleaner
import kd.bos.olapServer2.storages.dynamicCalcAndStored.DSCacheRebuilder
import kd.bos.olapServer2.tools.Res
import kd.bos.olapServer2.tools.StringValidator

/**
 * 处理Cube聚合保护规则的创建、删除和修复元数据命令
 */
internal class AggShieldRuleMetadataCommand(
        private val metadataCommandInfo: MetadataCommandInfo,
        private val olapWorkspace: OlapWorkspace,
        private val cubeWorkspace: CubeWorkspace
) {

    /**
     * Upper-cased names of the rules replaced by repair. Only repairAggShieldRule fills it and
     * only the cache condition in execute reads it, so it stays empty for create and drop.
     */
    private val ruleNames: MutableList<String> = mutableListOf()

    fun execute(): CellSet? {
        require(metadataCommandInfo.metadataType == MetadataTypes.AggShieldRule)
        val ctxCube = cubeWorkspace.metadata
        // Only the first element of the validated owner name is used, as the cube name in error
        // messages.
        val parentElements = StringValidator.validateOwnerUniqueName(ctxCube, metadataCommandInfo.ownerUniqueName, MetadataTypes.AggShieldRule)
        val cubeName = parentElements[0]
        // use closes the writer context even when an action throws. save is reached only if every
        // item was processed without an exception.
        cubeWorkspace.metadataStorage.createWriterContext().use { writerContext ->
            val cubeBuilder = writerContext.cubeBuilder
            when (metadataCommandInfo.action) {
                CommandTypes.create -> createAggShieldRule(cubeBuilder, cubeName)
                CommandTypes.drop -> dropAggShieldRule(cubeBuilder, cubeName)
                CommandTypes.repair -> repairAggShieldRule(cubeBuilder, cubeName)
                else -> throw Res.getRuntimeException(Res.commonException_7, metadataCommandInfo.action)
            }
            writerContext.save()
            // The condition short-circuits: it scans members only for a repair and only when
            // anyDimensionExistAnyDStoredMember holds. The clean-all and rebuild-all lambdas are
            // handed to the workspace together with it.
            cubeWorkspace.onMetadataUpdatedWithDSCache(
                    condition = {
                        metadataCommandInfo.action == CommandTypes.repair
                                && cubeWorkspace.metadata.anyDimensionExistAnyDStoredMember
                                && aggShieldRuleMemberRefrence(cubeWorkspace.metadata, ruleNames)
                    },
                    before = {
                        DSCacheCleaner(cubeWorkspace).cleanAll()
                    },
                    after = {
                        DSCacheRebuilder.directRebuildAll(olapWorkspace, cubeWorkspace)
                    }
            )
        }

        return null
    }

    private fun createAggShieldRule(cubeBuilder: CubeBuilder, cubeName: String) {
        // Items are added one at a time, so a name repeated within the same command fails the
        // duplicate check on its second occurrence. Any item that is not a shield-rule item aborts
        // the command.
        metadataCommandInfo.items.forEach {
            if (it is AggShieldRuleMetadataItem)
                cubeBuilder.aggShieldRules.add(createAggShieldRuleBuilder(cubeName, cubeBuilder, it))
            else
                throw Res.getRuntimeException(Res.aggShieldRuleMetadataCommandException_4, metadataCommandInfo)
        }

    }

    /**
     * Validates the name and rejects one already present in the builder, then lets the concrete
     * item type build its rule. Only blacklist and data-partition items are supported; any other
     * subtype throws.
     */
    private fun createAggShieldRuleBuilder(cubeName: String, cubeBuilder: CubeBuilder, it: AggShieldRuleMetadataItem): AggShieldRuleBuilder {
        val ruleName = it.name
        StringValidator.validate(ruleName)
        if (cubeBuilder.aggShieldRules.contains(ruleName))
            throw Res.getRuntimeException(Res.aggShieldRuleMetadataCommandException_1, cubeName, ruleName)
        return when (it) {
            is AggShieldRuleBlackListMetadataItem -> it.createBuilder(cubeBuilder, metadataCommandInfo)
            is AggShieldRuleDataPartitionMetadataItem -> it.createBuilder(cubeBuilder, metadataCommandInfo)
            else -> throw Res.getRuntimeException(Res.aggShieldRuleMetadataCommandException_4, metadataCommandInfo)
        }
    }

    private fun dropAggShieldRule(cubeBuilder: CubeBuilder, cubeName: String) {
        metadataCommandInfo.items.forEach {
            if (it is AggShieldRuleMetadataItem) {
                val ruleName = it.name
                StringValidator.validate(ruleName)

                // A rule can be dropped only while no dimension member in the builder references
                // it. Names compare case-insensitively, so a member using rule "r1" blocks
                // dropping "R1".
                if (cubeBuilder.aggShieldRules.contains(ruleName) == false)
                    throw Res.getRuntimeException(Res.aggShieldRuleMetadataCommandException_5, cubeName, ruleName)

                cubeBuilder.dimensions.forEach { dim ->
                    dim.members.forEach { mem ->
                        if (ruleName.equals(mem.aggShieldRule, true))
                            throw Res.getRuntimeException(Res.aggShieldRuleMetadataCommandException_6, cubeName, dim.name, mem.name, ruleName)
                    }
                }

                cubeBuilder.aggShieldRules.remove(ruleName)
            } else
                throw Res.getRuntimeException(Res.aggShieldRuleMetadataCommandException_4, metadataCommandInfo)
        }
    }

    private fun repairAggShieldRule(cubeBuilder: CubeBuilder, cubeName: String) {
        metadataCommandInfo.items.forEach {
            if (it is AggShieldRuleMetadataItem) {
                val ruleName = it.name
                StringValidator.validate(ruleName)
                if (cubeBuilder.aggShieldRules.contains(ruleName) == false)
                    throw Res.getRuntimeException(Res.aggShieldRuleMetadataCommandException_5, cubeName, ruleName)
                // The old rule must be removed before rebuilding, because
                // createAggShieldRuleBuilder throws if the name is still present.
                cubeBuilder.aggShieldRules.remove(ruleName)
                val newRuleBuilder = createAggShieldRuleBuilder(cubeName, cubeBuilder, it)
                cubeBuilder.aggShieldRules.add(newRuleBuilder)
                // Upper-cased so that the membership test in aggShieldRuleMemberRefrence is
                // case-insensitive.
                ruleNames.add(ruleName.uppercase())
            } else
                throw Res.getRuntimeException(Res.aggShieldRuleMetadataCommandException_4, metadataCommandInfo)
        }
    }

    /**
     * Scans the saved cube, not the builder. Returns true at the first member whose rule name,
     * upper-cased, is among the repaired names.
     */
    private fun aggShieldRuleMemberRefrence(cube: Cube, ruleNames: List<String>): Boolean {
        cube.dimensions.forEach { dim ->
            dim.members.forEach { mem ->
                if (ruleNames.contains(mem.aggShieldRule.name.uppercase()))
                    return true
            }
        }
        return false
    }
}
