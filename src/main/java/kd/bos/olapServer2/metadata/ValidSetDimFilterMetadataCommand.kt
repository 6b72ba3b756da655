/*
 * Carries out a drop command on one valid set of a valid data rule. The constructor splits the
 * owner name, and execute takes the metadata write lock. If the cube has no rows, execute edits
 * and saves the cube builder directly; otherwise it passes the change to
 * ValidSetDimFilterReBuilder after the lock is released. The companion's parse functions work on
 * the built Cube and report which members a drop removes. The drop functions apply the drop to the
 * builder's valid set and then validate the rule.
 */
package kd.bos.olapServer2.metadata

import java.util.UUID

import kd.bos.olapServer2.common.CellSet
import kd.bos.olapServer2.common.CommandTypes
import kd.bos.olapServer2.dataSources.DefaultValidSetItem
import kd.bos.olapServer2.dataSources.MetadataCommandInfo
import kd.bos.olapServer2.metadata.builds.CubeBuilder
import kd.bos.olapServer2.metadata.builds.DefaultValidDataRuleBuilder
import kd.bos.olapServer2.metadata.builds.IMetadataWriterContext
import kd.bos.olapServer2.metadata.builds.XValidSetBuilder
import kd.bos.olapServer2.storages.CubeWorkspace
import kd.bos.olapServer2.storages.OlapWorkspace
import kd.bos.olapServer2.tools.Res

/**
 * Drops part of one valid set; the owner is "cube.rule.set". For ValidSetDim the command names the
 * dimension whose filter is dropped from the set; for ValidSetFilterItem the items (valid set items)
 * list, per dimension, the members dropped from the set's filters. A cube without rows only has its
 * metadata changed; otherwise ValidSetDimFilterReBuilder refreshes the invalid data as well.
 */
class ValidSetDimFilterMetadataCommand(
    private val metadataCmdInfo: MetadataCommandInfo,
    private val olapWorkspace: OlapWorkspace,
    private val cubeWorkspace: CubeWorkspace,
    private val actionType: ValidDataRuleActionType
) {
    /**
     * Both names are fixed when the command is built, from parts 1 and 2 of the owner name.
     */
    private val ruleName: String
    private val validSetName: String

    init {
        // An owner name with fewer than three parts throws here. Extra dot-separated parts are
        // ignored.
        val names = metadataCmdInfo.ownerUniqueName.split('.')
        ruleName = names[1]
        validSetName = names[2]
    }

    fun execute(): CellSet? {
        // Only drop is accepted, and any other action throws before the lock is taken.
        if (metadataCmdInfo.action != CommandTypes.drop) {
            throw Res.getRuntimeException(Res.commonException_7, metadataCmdInfo.action)
        }

        // This stays true unless the no-rows branch handles the change inside the lock, which
        // keeps the rebuild outside the write lock.
        var isNeedRebuild = true
        cubeWorkspace.metadataLock.enterWrite {
            val cube = cubeWorkspace.metadata
            // With no rows, there is no stored data to refresh, so only the builder is changed and
            // saved, and onMetadataUpdated is raised while still under the lock.
            if (cubeWorkspace.rowCount == 0L) {
                // use closes the writer context even when the drop or validation throws.
                cubeWorkspace.metadataStorage.createWriterContext().use { context ->
                    updateValidDataRuleMetadata(context.cubeBuilder, cube, ruleName, validSetName, metadataCmdInfo, actionType, context)
                }
                isNeedRebuild = false
                cubeWorkspace.onMetadataUpdated()
            }
        }

        // The rebuild starts only after the write lock has been released.
        if (isNeedRebuild) {
            ValidSetDimFilterReBuilder(olapWorkspace, cubeWorkspace, metadataCmdInfo, actionType, ruleName, validSetName).build()
        }
        // Neither path returns a cell set.
        return null
    }

    companion object {

        /**
         * This throws when the rule or the set is missing. The cast requires the rule to be a
         * DefaultValidDataRule.
         */
        private fun getValidSet(cube: Cube, ruleName: String, validSetName: String): XValidSet {
            val rule = cube.validDataRules.tryGet(ruleName)
                ?: throw Res.getRuntimeException(Res.validDataRuleMetadataCommandException_3, ruleName)
            return (rule as DefaultValidDataRule).validSets.tryGet(validSetName)
                ?: throw Res.getRuntimeException(Res.validSetMetadataCommandException_1)
        }

        /**
         * This is the same lookup on the builder side, where filter items hold dimension names and
         * member ids as strings.
         */
        private fun getValidSet(cubeBuilder: CubeBuilder, ruleName: String, validSetName: String): XValidSetBuilder {
            val rule = cubeBuilder.validDataRules.tryGet(ruleName)
                ?: throw Res.getRuntimeException(Res.validDataRuleMetadataCommandException_3, ruleName)
            return (rule as DefaultValidDataRuleBuilder).validSets.tryGet(validSetName)
                ?: throw Res.getRuntimeException(Res.validSetMetadataCommandException_1)
        }

        /**
         * Every command item must be a DefaultValidSetItem, and the first one that is not throws
         * with the owner name.
         */
        private fun getValidSetItems(commandInfo: MetadataCommandInfo): List<DefaultValidSetItem> {
            return commandInfo.items.map {
                it as? DefaultValidSetItem
                    ?: throw Res.getRuntimeException(Res.validDataRuleMetadataCommandException_1, commandInfo.ownerUniqueName, commandInfo)
            }
        }

        /**
         * The members the set's filter on the named dimension holds; first is the dimension.
         */
        fun parseDropValidSetDim(cube: Cube, ruleName: String, validSetName: String, commandInfo: MetadataCommandInfo): Pair<Dimension, Map<Dimension, Array<Member>>> {
            val validSet = getValidSet(cube, ruleName, validSetName)
            val dimension = cube.dimensions[commandInfo.name]
            // Dimensions are matched by identity. A member held by several filter items on the
            // dimension is listed once.
            val members = validSet.filterItems.filter { it.dimension === dimension }.flatMap { it.members }.distinct()
            return dimension to mapOf(dimension to members.toTypedArray())
        }

        fun dropValidSetDim(cubeBuilder: CubeBuilder, cube: Cube, ruleName: String, validSetName: String, commandInfo: MetadataCommandInfo) {
            val validSet = getValidSet(cubeBuilder, ruleName, validSetName)
            // The dimension name is taken from the built cube's dimension. Builder items are then
            // matched against it ignoring case.
            val dimensionName = cube.dimensions[commandInfo.name].name
            // Every filter item on that dimension is removed, and then the whole rule is validated
            // against the cube.
            validSet.filterItems.removeIf { it.dimension.equals(dimensionName, true) }
            (cubeBuilder.validDataRules[ruleName] as DefaultValidDataRuleBuilder).validate(cube)
        }

        /**
         * The members the items drop that the set's filters hold, by dimension; first is the number
         * of those members.
         */
        fun parseDropValidSetDimFilterItem(cube: Cube, ruleName: String, validSetName: String, commandInfo: MetadataCommandInfo): Pair<Int, Map<Dimension, Array<Member>>> {
            val validSet = getValidSet(cube, ruleName, validSetName)
            val result = HashMap<Dimension, Array<Member>>()
            var count = 0
            for (item in getValidSetItems(commandInfo)) {
                for (filter in item.filters) {
                    val dimensionFilter = DefaultValidDataRuleBuilder.buildDimensionFilter(cube, filter, commandInfo)
                    val dimension = dimensionFilter.dimension
                    // held is recomputed for each filter, so members the set does not hold are
                    // never reported as dropped.
                    val held = validSet.filterItems.filter { it.dimension === dimension }.flatMap { it.members }.toSet()
                    val dropped = dimensionFilter.members.filter { it in held }
                    val old = result[dimension]
                    // If an earlier filter on the same dimension gave [a, b] and this one gives
                    // [b, c], the array becomes [a, b, c] and count grows by 3 - 2 = 1. count
                    // therefore ends as the number of distinct members across all arrays.
                    val members = if (old == null) dropped.toTypedArray() else (old.asList() + dropped).distinct().toTypedArray()
                    count += members.size - (old?.size ?: 0)
                    result[dimension] = members
                }
            }
            return count to result
        }

        fun dropValidSetDimFilterItem(cubeBuilder: CubeBuilder, cube: Cube, ruleName: String, validSetName: String, commandInfo: MetadataCommandInfo) {
            val validSet = getValidSet(cubeBuilder, ruleName, validSetName)
            for (item in getValidSetItems(commandInfo)) {
                for (filter in item.filters) {
                    val dimensionFilter = DefaultValidDataRuleBuilder.buildDimensionFilter(cube, filter, commandInfo)
                    val dimensionName = dimensionFilter.dimension.name
                    // Builder members are global ids stored as UUID strings, so each stored string
                    // is parsed for the comparison. A string that is not a UUID throws.
                    val dropped = dimensionFilter.members.map { it.globalID }.toHashSet()
                    validSet.filterItems.forEach { filterItem ->
                        if (filterItem.dimension.equals(dimensionName, true)) {
                            filterItem.members = filterItem.members.filter { UUID.fromString(it) !in dropped }.toTypedArray()
                        }
                    }
                    // A filter left without members is dropped with them.
                    validSet.filterItems.removeIf { it.members.isEmpty() }
                }
            }
            (cubeBuilder.validDataRules[ruleName] as DefaultValidDataRuleBuilder).validate(cube)
        }

        /**
         * Applies the drop to the rule in cubeBuilder and saves.
         */
        fun updateValidDataRuleMetadata(cubeBuilder: CubeBuilder, cube: Cube, ruleName: String, validSetName: String,
                                        commandInfo: MetadataCommandInfo, actionType: ValidDataRuleActionType, context: IMetadataWriterContext) {
            // actionType chooses the drop. Any other type throws before context.save is reached.
            when (actionType) {
                ValidDataRuleActionType.ValidSetDim -> dropValidSetDim(cubeBuilder, cube, ruleName, validSetName, commandInfo)
                ValidDataRuleActionType.ValidSetFilterItem -> dropValidSetDimFilterItem(cubeBuilder, cube, ruleName, validSetName, commandInfo)
                else -> throw Res.getRuntimeException(Res.commonException_7, commandInfo.action)
            }
            // Saving comes last, after the drop has been applied and the rule validated.
            context.save()
        }
    }
}
