/*
 * Applies an alter, drop or repair of valid sets inside one valid data rule of a cube. execute
 * checks the action and, under the metadata write lock, that the rule exists. For a cube with no
 * rows it edits the rule through a writer context's CubeBuilder and saves; for any other cube it
 * hands the command to ValidSetReBuilder after the lock is released. Each action has a pair of
 * public companion functions: a parse one that gathers the members touched, with a flag for
 * whether the target set existed, and one that edits the rule builder and validates it.
 * updateValidDataRuleMetadata picks the edit by action, then saves.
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
import kd.bos.olapServer2.metadata.builds.XDimensionFilterBuilder
import kd.bos.olapServer2.metadata.builds.XValidSetBuilder
import kd.bos.olapServer2.storages.CubeWorkspace
import kd.bos.olapServer2.storages.OlapWorkspace
import kd.bos.olapServer2.tools.Res
import kd.bos.olapServer2.tools.StringValidator

/**
 * Changes one valid set of a valid data rule; the owner is "cube.rule". alter replaces the filters
 * of the sets given as items, drop removes the set named by the command, repair replaces that set
 * (or adds it) with the item of the same name. A cube without rows only has its metadata changed;
 * otherwise ValidSetReBuilder refreshes the invalid data as well.
 */
class ValidSetMetadataCommand(
    private val metadataCmdInfo: MetadataCommandInfo,
    private val olapWorkspace: OlapWorkspace,
    private val cubeWorkspace: CubeWorkspace
) {
    /**
     * Second segment of ownerUniqueName: "sales.rule1" gives "rule1", "a.b.c" gives "b", and a
     * name without a dot throws here at construction.
     */
    private val ruleName: String = metadataCmdInfo.ownerUniqueName.split('.')[1]

    fun execute(): CellSet? {
        // The action is checked before any lock is taken, so an unsupported action fails without
        // touching the workspace.
        when (metadataCmdInfo.action) {
            CommandTypes.alter, CommandTypes.drop, CommandTypes.repair -> {
            }
            else -> throw Res.getRuntimeException(Res.commonException_7, metadataCmdInfo.action)
        }

        // Stays true unless the empty-cube branch completes; the rebuild is then started after the
        // write lock is released.
        var isNeedRebuild = true
        cubeWorkspace.metadataLock.enterWrite {
            val cube = cubeWorkspace.metadata
            // The rule is looked up on the runtime Cube here; getRule looks it up again on the
            // builder.
            if (cube.validDataRules.tryGet(ruleName) == null) {
                throw Res.getRuntimeException(Res.validDataRuleMetadataCommandException_3, ruleName)
            }
            // Only a row count of exactly 0 changes metadata alone.
            if (cubeWorkspace.rowCount == 0L) {
                // use closes the writer context even when the edit or save throws; the exception
                // then leaves execute before the rebuild check.
                cubeWorkspace.metadataStorage.createWriterContext().use { context ->
                    updateValidDataRuleMetadata(context.cubeBuilder, cube, ruleName, metadataCmdInfo, context)
                }
                isNeedRebuild = false
                // Runs after the context has saved and closed, still inside the write lock.
                cubeWorkspace.onMetadataUpdated()
            }
        }

        if (isNeedRebuild) {
            ValidSetReBuilder(olapWorkspace, cubeWorkspace, metadataCmdInfo, ruleName).build()
        }
        // Every path that does not throw returns null.
        return null
    }

    companion object {

        private fun getRule(cubeBuilder: CubeBuilder, ruleName: String): DefaultValidDataRuleBuilder {
            val rule = cubeBuilder.validDataRules.tryGet(ruleName)
                ?: throw Res.getRuntimeException(Res.validDataRuleMetadataCommandException_3, ruleName)
            // A rule builder of another type fails this cast with ClassCastException.
            return rule as DefaultValidDataRuleBuilder
        }

        private fun getValidSetItems(commandInfo: MetadataCommandInfo): List<DefaultValidSetItem> {
            // The whole list is built before any edit starts, so a single item of another type
            // fails the command before the rule changes.
            return commandInfo.items.map {
                it as? DefaultValidSetItem
                    ?: throw Res.getRuntimeException(Res.validDataRuleMetadataCommandException_1, commandInfo.ownerUniqueName, commandInfo)
            }
        }

        /**
         * A valid set built from a command item, its members stored by global id.
         */
        private fun createValidSet(cube: Cube, item: DefaultValidSetItem, commandInfo: MetadataCommandInfo): XValidSetBuilder {
            // The name must pass StringValidator and at least one filter is required.
            StringValidator.validate(item.name)
            if (item.filters.isEmpty())
                throw Res.getRuntimeException(Res.defaultValidDataRuleMetadataItemException_2, commandInfo)
            val validSetBuilder = XValidSetBuilder(item.name)
            item.filters.forEach { filter ->
                val dimensionFilter = DefaultValidDataRuleBuilder.buildDimensionFilter(cube, filter, commandInfo)
                validSetBuilder.filterItems.add(XDimensionFilterBuilder().apply {
                    this.dimension = dimensionFilter.dimension.name
                    // Members are kept as globalID strings; collectMembers reads them back with
                    // toUUIDs.
                    this.members = dimensionFilter.members.map { it.globalID.toString() }.toTypedArray()
                })
            }
            return validSetBuilder
        }

        /**
         * Adds the members of every filter of validSet to map, by dimension name.
         */
        private fun collectMembers(cube: Cube, validSet: XValidSetBuilder, map: HashMap<String, HashSet<UUID>>) {
            validSet.filterItems.forEach { filterItem ->
                map.getOrPut(cube.dimensions[filterItem.dimension].name) { HashSet() }.addAll(ValidDataRuleMetadataCommand.toUUIDs(filterItem.members))
            }
        }

        private fun collectMembers(cube: Cube, item: DefaultValidSetItem, commandInfo: MetadataCommandInfo, map: HashMap<String, HashSet<UUID>>) {
            item.filters.forEach { filter ->
                val dimensionFilter = DefaultValidDataRuleBuilder.buildDimensionFilter(cube, filter, commandInfo)
                map.getOrPut(dimensionFilter.dimension.name) { HashSet() }.addAll(dimensionFilter.members.map { it.globalID })
            }
        }

        /**
         * The members of the sets before and after the alter; first is false when a set to alter
         * does not exist.
         */
        fun parseAlterValidSet(cubeBuilder: CubeBuilder, cube: Cube, ruleName: String, commandInfo: MetadataCommandInfo): Pair<Boolean, Map<Dimension, Array<Member>>> {
            val rule = getRule(cubeBuilder, ruleName)
            // Old and new members share one map, and the HashSets drop duplicates.
            val map = HashMap<String, HashSet<UUID>>()
            var allExist = true
            for (item in getValidSetItems(commandInfo)) {
                val old = rule.validSets.tryGet(item.name)
                // A missing set only clears the flag; its new members are still collected. Items A
                // (exists) and B (missing) give false with A's old and new members plus B's new
                // ones.
                if (old == null) allExist = false else collectMembers(cube, old, map)
                collectMembers(cube, item, commandInfo, map)
            }
            return allExist to ValidDataRuleMetadataCommand.transform(cube, map)
        }

        fun alterValidSet(cubeBuilder: CubeBuilder, cube: Cube, ruleName: String, commandInfo: MetadataCommandInfo) {
            val rule = getRule(cubeBuilder, ruleName)
            for (item in getValidSetItems(commandInfo)) {
                // Unlike the parse step, alter requires every named set to exist.
                val old = rule.validSets.tryGet(item.name)
                    ?: throw Res.getRuntimeException(Res.validSetMetadataCommandException_1)
                val newSet = createValidSet(cube, item, commandInfo)
                // The existing set object is kept and only its filter list is replaced, with fresh
                // filter builders holding newSet's dimension names and members.
                old.filterItems.clear()
                newSet.filterItems.forEach { old.filterItems.add(XDimensionFilterBuilder().apply {
                    this.dimension = it.dimension
                    this.members = it.members
                }) }
            }
            // The rule is validated once, after every item has been applied.
            rule.validate(cube)
        }

        /**
         * The members of the set to drop; first is false when it does not exist.
         */
        fun parseDropValidSet(cubeBuilder: CubeBuilder, cube: Cube, ruleName: String, commandInfo: MetadataCommandInfo): Pair<Boolean, Map<Dimension, Array<Member>>> {
            val rule = getRule(cubeBuilder, ruleName)
            val map = HashMap<String, HashSet<UUID>>()
            // Drop and repair name their target set by commandInfo.name, not by item names.
            val old = rule.validSets.tryGet(commandInfo.name)
            if (old != null) collectMembers(cube, old, map)
            // A missing set gives false and the transform of an empty map.
            return (old != null) to ValidDataRuleMetadataCommand.transform(cube, map)
        }

        fun dropValidSet(cubeBuilder: CubeBuilder, cube: Cube, ruleName: String, validSetName: String) {
            val rule = getRule(cubeBuilder, ruleName)
            if (!rule.validSets.contains(validSetName)) {
                throw Res.getRuntimeException(Res.validSetMetadataCommandException_1)
            }
            // remove runs only after contains has confirmed the set is there.
            rule.validSets.remove(validSetName)
            rule.validate(cube)
        }

        /**
         * The members of the set before and after the repair; first is false when the set is new.
         */
        fun parseRepairValidSet(cubeBuilder: CubeBuilder, cube: Cube, ruleName: String, commandInfo: MetadataCommandInfo): Pair<Boolean, Map<Dimension, Array<Member>>> {
            val rule = getRule(cubeBuilder, ruleName)
            val map = HashMap<String, HashSet<UUID>>()
            val old = rule.validSets.tryGet(commandInfo.name)
            if (old != null) collectMembers(cube, old, map)
            for (item in getValidSetItems(commandInfo)) {
                // Members of every item are collected, whatever its name.
                collectMembers(cube, item, commandInfo, map)
            }
            return (old != null) to ValidDataRuleMetadataCommand.transform(cube, map)
        }

        fun repairValidSet(cubeBuilder: CubeBuilder, cube: Cube, ruleName: String, validSetName: String, commandInfo: MetadataCommandInfo) {
            val rule = getRule(cubeBuilder, ruleName)
            val items = getValidSetItems(commandInfo)
            // The match ignores case; the first matching item wins and any others are not used.
            val item = items.firstOrNull { it.name.equals(validSetName, true) }
                ?: throw Res.getRuntimeException(Res.validSetMetadataCommandException_1)
            val newSet = createValidSet(cube, item, commandInfo)
            // Any set of that name is removed before the new one is added, so the rule ends up
            // holding newSet under that name.
            rule.validSets.remove(validSetName)
            rule.validSets.add(newSet)
            rule.validate(cube)
        }

        /**
         * Applies the command to the rule in cubeBuilder and saves.
         */
        fun updateValidDataRuleMetadata(cubeBuilder: CubeBuilder, cube: Cube, ruleName: String, commandInfo: MetadataCommandInfo, context: IMetadataWriterContext) {
            when (commandInfo.action) {
                CommandTypes.alter -> alterValidSet(cubeBuilder, cube, ruleName, commandInfo)
                CommandTypes.drop -> dropValidSet(cubeBuilder, cube, ruleName, commandInfo.name)
                CommandTypes.repair -> repairValidSet(cubeBuilder, cube, ruleName, commandInfo.name, commandInfo)
                else -> throw Res.getRuntimeException(Res.commonException_7, commandInfo.action)
            }
            // save is reached only when the edit returned normally; an exception from it skips the
            // save.
            context.save()
        }
    }
}
