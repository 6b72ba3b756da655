/*
 * Handles valid-data-rule metadata commands for one cube. execute reads the owner unique name to
 * pick one of four actions: drop or repair of the rules themselves, or work on a valid set, a set
 * dimension or a filter item, and it hands the last three to other command classes. Drop and
 * repair edit a CubeBuilder inside the cube's metadata write lock and persist through the writer
 * context's save. When the cube already holds rows, a drop raises a ValidDataRuleUpdateEvent, and
 * unless that event is marked as metadata-only, ValidDataRuleReBuilder runs after the lock is
 * released. The companion functions hold the shared builder edits and turn rule filter items into
 * dimension-to-member maps.
 */
package kd.bos.olapServer2.metadata

import java.util.HashSet
import java.util.UUID

import kd.bos.olapServer2.common.CellSet
import kd.bos.olapServer2.common.CommandTypes
import kd.bos.olapServer2.common.NotSupportedException
import kd.bos.olapServer2.dataSources.DefaultValidDataRuleMetadataItem
import kd.bos.olapServer2.dataSources.MetadataCommandInfo
import kd.bos.olapServer2.dataSources.ValidDataRuleMetadataItem
import kd.bos.olapServer2.metadata.builds.CubeBuilder
import kd.bos.olapServer2.metadata.builds.DefaultValidDataRuleBuilder
import kd.bos.olapServer2.metadata.builds.IMetadataWriterContext
import kd.bos.olapServer2.metadata.builds.ValidDataRuleBuilder
import kd.bos.olapServer2.metadata.events.ValidDataRuleUpdateEvent
import kd.bos.olapServer2.storages.CubeWorkspace
import kd.bos.olapServer2.storages.OlapWorkspace
import kd.bos.olapServer2.storages.invalidData.InvalidDataBitmapCleaner
import kd.bos.olapServer2.tools.Res
import kd.bos.olapServer2.tools.StringValidator

/**
 * Its only state is the three constructor values, none of which is reassigned, so each call to
 * execute works on the same command and workspaces.
 */
class ValidDataRuleMetadataCommand(
        private val metadataCmdInfo: MetadataCommandInfo,
        private val olapWorkspace: OlapWorkspace,
        private val cubeWorkspace: CubeWorkspace) {

    /**
     * Fails with an IllegalArgumentException unless the command targets valid data rules.
     * Rule-level actions return null; the other actions return whatever the delegated command
     * returns.
     */
    fun execute(): CellSet? {
        require(metadataCmdInfo.metadataType == MetadataTypes.ValidDataRule)
        val actionType = parseExecuteActionType()
        return when (actionType) {
            ValidDataRuleActionType.ValidRule -> {
                StringValidator.validateOwnerUniqueName(cubeWorkspace.metadata, metadataCmdInfo.ownerUniqueName, MetadataTypes.ValidDataRule)
                when (metadataCmdInfo.action) {
                    CommandTypes.drop -> drop()
                    CommandTypes.repair -> repair()
                    else -> throw Res.getRuntimeException(Res.commonException_7, metadataCmdInfo.action)
                }
                // Drop and repair on the rule itself produce no result set.
                null
            }
            ValidDataRuleActionType.ValidSet -> {
                ValidSetMetadataCommand(metadataCmdInfo, olapWorkspace, cubeWorkspace).execute()
            }
            else -> {
                // This branch covers ValidSetDim and ValidSetFilterItem, so actionType is passed
                // on to tell the delegate which of the two it is handling.
                ValidSetDimFilterMetadataCommand(metadataCmdInfo, olapWorkspace, cubeWorkspace, actionType).execute()
            }
        }
    }

    private fun drop() {
        val ruleName = metadataCmdInfo.name
        if (!isDropValidRuleContinue(ruleName)) {
            return
        }
        // Starts as true and is cleared only when the metadata edit alone is enough. It is read
        // again after the write lock has been released.
        var isNeedRebuild = true
        cubeWorkspace.metadataLock.enterWrite {
            val cube = cubeWorkspace.metadata
            cubeWorkspace.metadataStorage.createWriterContext().use { context ->
                val cubeBuilder = context.cubeBuilder
                // A cube with no rows has no stored cells whose validity could change, so the rule
                // is simply removed and saved.
                if (cubeWorkspace.rowCount == 0L) {
                    updateValidDataRuleMetadata(cubeBuilder, cube, ruleName, metadataCmdInfo, context)
                    isNeedRebuild = false
                } else {
                    // The map is read from the builder before the rule is removed, so it lists the
                    // dimension members that the dropped rule referenced.
                    val dimMemberMap = parseValidDataRule(cubeBuilder, cube, ruleName)
                    val validDataRuleUpdateEvent = ValidDataRuleUpdateEvent(cube, dimMemberMap)
                    // A rule with no filter items gives an empty map. No event is raised, and the
                    // rebuild path is taken.
                    if (dimMemberMap.isNotEmpty()) {
                        cubeWorkspace.metadataStorage.invokeEvent(validDataRuleUpdateEvent)
                        // The flag is only read here; listeners that handle the event decide
                        // whether a metadata-only update is enough.
                        if (validDataRuleUpdateEvent.onlyUpdateMetadata) {
                            updateValidDataRuleMetadata(cubeBuilder, cube, ruleName, metadataCmdInfo, context)
                            isNeedRebuild = false
                        }
                    }
                }
            }
            // Fires only when this method has saved the metadata itself, and it fires while the
            // write lock is still held.
            if (!isNeedRebuild) {
                cubeWorkspace.onMetadataUpdated()
            }
        }

        // The rebuild runs outside the write lock.
        if (isNeedRebuild) {
            ValidDataRuleReBuilder(olapWorkspace, cubeWorkspace, metadataCmdInfo).build()
        }
    }

    /**
     * Throws when the named rule does not exist. Returns false when the rule is the only one left:
     * all rules and the invalid-data bitmap are then cleared, and drop does no further work.
     */
    private fun isDropValidRuleContinue(ruleName: String) = cubeWorkspace.metadataLock.enterWrite {
        val rules = cubeWorkspace.metadata.validDataRules
        val rule = rules.tryGet(ruleName)
        if (rule == null) {
            throw Res.getRuntimeException(Res.validDataRuleMetadataCommandException_3, ruleName)
        }
        // For example, with one rule, dropping it leaves no rule at all, so clearing everything
        // replaces any rebuild.
        if (rules.count == 1) {
            cleanInvalidDataBitmap()
            return@enterWrite false
        }
        return@enterWrite true
    }

    private fun repair() {
        if (isRepairContinue()) {
            ValidDataRuleReBuilder(olapWorkspace, cubeWorkspace, metadataCmdInfo).build()
        }
    }

    /**
     * No existing rules and no items means there is nothing to do. No items with rules present
     * means every rule is cleared. Any other case goes on to a full rebuild.
     */
    private fun isRepairContinue() = cubeWorkspace.metadataLock.enterWrite {
        val beforeCount = cubeWorkspace.metadata.validDataRules.count
        if (beforeCount == 0 && metadataCmdInfo.items.size == 0) {
            return@enterWrite false
        }
        if (metadataCmdInfo.items.size == 0) {
            cleanInvalidDataBitmap()
            return@enterWrite false
        }
        return@enterWrite true
    }

    // A name without '.' addresses the rule itself; "cube.rule" a valid set; three parts a set dimension or filter item
    private fun parseExecuteActionType(): ValidDataRuleActionType {
        return when {
            metadataCmdInfo.ownerUniqueName.indexOf('.') == -1 -> {
                StringValidator.validateOwnerUniqueName(cubeWorkspace.metadata, metadataCmdInfo.ownerUniqueName, MetadataTypes.ValidDataRule)
                ValidDataRuleActionType.ValidRule
            }
            else -> {
                // For example, "cube1.rule1" gives ValidSet. "cube1.rule1.x" gives ValidSetDim or
                // ValidSetFilterItem, depending on whether the command name is set; the third
                // segment is not checked here.
                val splitArray : Array<String>  = metadataCmdInfo.ownerUniqueName.split('.').toTypedArray()
                require(splitArray.size >= 2)
                val cubeName = splitArray[0]
                val ruleName = splitArray[1]
                StringValidator.validate(cubeName)
                // The first segment must match this workspace's cube name exactly, using
                // case-sensitive equality.
                require(cubeWorkspace.metadata.name == cubeName)
                StringValidator.validate(ruleName)
                when (splitArray.size) {
                    2 -> ValidDataRuleActionType.ValidSet
                    3 -> {
                        val dimName = metadataCmdInfo.name
                        // A non-empty name addresses a dimension and requires no items. An empty
                        // name addresses filter items and requires at least one item.
                        if (dimName.isNotEmpty()) {
                            StringValidator.validate(dimName)
                            require(metadataCmdInfo.items.isEmpty()) { "metadataCmdInfo.Items must be empty" }
                            ValidDataRuleActionType.ValidSetDim
                        } else {
                            require(metadataCmdInfo.items.isNotEmpty()) { "error,metadataCmdInfo.Items is empty" }
                            ValidDataRuleActionType.ValidSetFilterItem
                        }
                    }
                    else -> throw NotSupportedException("not support validRuleLevel,split '.' too much")
                }
            }
        }
    }

    /**
     * Both callers run this inside the metadata write lock. The rule removal is saved before the
     * bitmap cleaner runs.
     */
    private fun cleanInvalidDataBitmap() {
        cubeWorkspace.metadataStorage.createWriterContext().use { context ->
            val cubeBuilder = context.cubeBuilder
            // The names are copied into a list first, so that removing rules does not change the
            // collection being iterated.
            val removeRules = cubeBuilder.validDataRules.map { it.name }
            for (ruleName in removeRules) {
                cubeBuilder.validDataRules.remove(ruleName)
            }
            require(cubeBuilder.validDataRules.isEmpty())

            context.save()
        }
        InvalidDataBitmapCleaner(olapWorkspace, cubeWorkspace).clean()
    }

    companion object {
        /**
         * Merges the filter items of every valid set into one UUID set per dimension name. For
         * example, sets filtering A by {u1,u2} and by {u2,u3} give A -> {u1,u2,u3}. An unknown
         * rule gives an empty map, and a builder that is not a DefaultValidDataRuleBuilder fails
         * the cast.
         */
        fun parseValidDataRule(cubeBuilder: CubeBuilder, cube: Cube, ruleName: String): Map<Dimension, Array<Member>> {
            val map = hashMapOf<String, HashSet<UUID>>()
            val rule = cubeBuilder.validDataRules.tryGet(ruleName) ?: return hashMapOf()
            (rule as DefaultValidDataRuleBuilder).validSets.forEach { validSet ->
                validSet.filterItems.forEach { filterItem ->
                    map[filterItem.dimension]?.apply {
                        // apply returns the existing set, which is never null, so put runs only
                        // the first time a dimension name is seen.
                        this.addAll(toUUIDs(filterItem.members))
                    } ?: map.put(filterItem.dimension, toUUIDs(filterItem.members).toHashSet())
                }
            }

            val realMap = transform(cube, map)
            return realMap
        }

        fun toUUIDs(members: Array<String>): Sequence<UUID> {
            // The sequence is lazy, so a malformed member string throws IllegalArgumentException
            // from UUID.fromString only when the sequence is consumed.
            return members.asSequence().map { UUID.fromString(it) }
        }

        /**
         * Looks up each Dimension by name and rejects dimensions that support simple members. An
         * empty UUID set maps to an empty array; otherwise each dimension builds its UUID lookup
         * map once and resolves every member through it.
         */
        fun transform(cube: Cube, dimMemberMap: Map<String, HashSet<UUID>>): Map<Dimension, Array<Member>> {
            if (dimMemberMap.isEmpty()) {
                return hashMapOf()
            }

            val realMap = hashMapOf<Dimension, Array<Member>>()
            dimMemberMap.forEach { (dim, members) ->
                val dimension = cube.dimensions[dim]
                require(!dimension.isSupportSimpleMember)
                if (members.isEmpty()) {
                    realMap[dimension] = arrayOf()
                } else {
                    val membersMap = MemberCollection.buildUuidMap(dimension.members)
                    val memberArray = members.map { MemberCollection.getByUUID(membersMap, it) }.toTypedArray()
                    realMap[dimension] = memberArray
                }
            }

            return realMap
        }

        /**
         * Only DefaultValidDataRuleMetadataItem is accepted. isMerge chooses between merging into
         * an existing rule and creating a new one; any other item type throws.
         */
        fun createOrMergeValidDataRule(cube: Cube, cubeBuilder: CubeBuilder, metadataCmdInfo: MetadataCommandInfo, item: ValidDataRuleMetadataItem, isMerge: Boolean): ValidDataRuleBuilder {
            return when (item) {
                is DefaultValidDataRuleMetadataItem -> {
                    if (isMerge) {
                        DefaultValidDataRuleBuilder.merge(item, cube, cubeBuilder, metadataCmdInfo)
                    } else {
                        DefaultValidDataRuleBuilder.create(item, cube, cubeBuilder, metadataCmdInfo)
                    }
                }
                else -> throw Res.getRuntimeException(Res.validDataRuleMetadataCommandException_1, cubeBuilder.name, metadataCmdInfo)
            }
        }

        /**
         * Does nothing when the name is not found. Otherwise it removes every rule whose name
         * matches, ignoring case.
         */
        fun dropValidDataRule(cubeBuilder: CubeBuilder, ruleName: String) {
            val existRuleName = cubeBuilder.validDataRules.tryGet(ruleName)
            existRuleName?.run {
                cubeBuilder.validDataRules.removeIf {
                    it.name.equals(ruleName, ignoreCase = true)
                }
            }
        }

        /**
         * Every item is built and validated before any existing rule is removed from the builder,
         * so a bad item throws while the builder's rule list still holds its old rules. After
         * that, the whole list is replaced by the new rules.
         */
        fun repairValidDataRule(cubeBuilder: CubeBuilder, cube: Cube, metadataInfo: MetadataCommandInfo) {
            val rules = arrayListOf<ValidDataRuleBuilder>()
            for (item in metadataInfo.items) {
                if (item is ValidDataRuleMetadataItem) {
                    val ruleName = item.name
                    StringValidator.validate(ruleName)
                    val builder = createOrMergeValidDataRule(cube, cubeBuilder, metadataInfo, item, false)
                    builder.validate(cube)
                    rules.add(builder)
                } else {
                    throw Res.getRuntimeException(Res.validDataRuleMetadataCommandException_1, cubeBuilder.name, metadataInfo)
                }
            }
            val removeRules = cubeBuilder.validDataRules.map { it.name }
            for (ruleName in removeRules) {
                cubeBuilder.validDataRules.removeIf {
                    it.name.equals(ruleName, ignoreCase = true)
                }
            }
            require(cubeBuilder.validDataRules.size == 0)
            cubeBuilder.validDataRules.addAll(rules)
        }

        /**
         * Saves only after the drop or repair edit has succeeded; an unsupported action throws
         * before save is reached.
         */
        fun updateValidDataRuleMetadata(cubeBuilder: CubeBuilder, cube: Cube, ruleName: String, commandInfo: MetadataCommandInfo, context: IMetadataWriterContext) {
            when (commandInfo.action) {
                CommandTypes.drop -> dropValidDataRule(cubeBuilder, ruleName)
                CommandTypes.repair -> repairValidDataRule(cubeBuilder, cube, commandInfo)
                else -> throw Res.getRuntimeException(Res.commonException_7, commandInfo.action)
            }

            context.save()
        }
    }
}
