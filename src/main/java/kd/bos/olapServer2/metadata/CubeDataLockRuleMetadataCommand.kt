/*
 * Applies one metadata command to a cube's data lock scopes: creating, altering, dropping or
 * repairing whole scopes, or adding and removing member sets inside them. `execute` checks the
 * owner name and opens a writer context. It then dispatches on whether the owner names only the
 * cube or a cube and a scope, and on the command action. Last, it saves the context and notifies
 * the workspace. Every scope operation first builds name indexes on the cube builder's dimensions
 * and their members. It then builds a `SliceScopeV2Encoding` whose dimension order comes from a
 * scope, and item filters must list the same dimensions in that same order.
 */
package kd.bos.olapServer2.metadata

import kd.bos.olapServer2.collections.IntHashSet
import kd.bos.olapServer2.common.CellSet
import kd.bos.olapServer2.common.CommandTypes
import kd.bos.olapServer2.common.OlapConfigItem
import kd.bos.olapServer2.dataSources.MetadataCommandInfo
import kd.bos.olapServer2.dataSources.MetadataItem
import kd.bos.olapServer2.dataSources.SliceScopeItemV2
import kd.bos.olapServer2.metadata.builds.CubeBuilder
import kd.bos.olapServer2.metadata.builds.CubeDataScopeBuilder
import kd.bos.olapServer2.metadata.builds.DimensionBuilder
import kd.bos.olapServer2.metadata.builds.MemberBuilder
import kd.bos.olapServer2.metadata.builds.SliceScopeV2Builder
import kd.bos.olapServer2.metadata.xObjectStorages.IXObjectView
import kd.bos.olapServer2.storages.CubeWorkspace
import kd.bos.olapServer2.tools.Res
import kd.bos.olapServer2.tools.StringValidator

/**
 * Each instance wraps a single command and the workspace whose metadata it rewrites.
 */
class CubeDataLockRuleMetadataCommand(private val metadataCommandInfo: MetadataCommandInfo, private val cubeWorkspace: CubeWorkspace) {
    /**
     * Returns null in every case. At cube level an action outside create, drop, alter and repair
     * is silently ignored, while at scope level anything but create or drop throws.
     */
    fun execute(): CellSet? {
        require(metadataCommandInfo.metadataType == MetadataTypes.CubeLockRule)
        // Yields one part for a cube-level rule command and two parts (cube, scope) for a command
        // that edits members of one existing scope.
        val splitNames = StringValidator.validateOwnerUniqueName(cubeWorkspace.metadata, metadataCommandInfo.ownerUniqueName, MetadataTypes.CubeLockRule)
        // Changes reach `save` only if every step inside the block returns without throwing. An
        // exception skips both `save` and `onMetadataUpdated`.
        cubeWorkspace.metadataStorage.createWriterContext().use { context ->
            val cubeBuilder = context.cubeBuilder
            if (splitNames.size == 1) {
                val cubeName = splitNames[0]
                when (metadataCommandInfo.action) {
                    CommandTypes.create -> createCubeDataLockRule(cubeBuilder, cubeName)
                    CommandTypes.drop -> dropCubeDataLockRule(cubeBuilder, cubeName)
                    CommandTypes.alter -> alterCubeDataLockRule(cubeBuilder, cubeName)
                    CommandTypes.repair -> repairCubeDataLockRule(cubeBuilder, cubeName)
                    else -> {}
                }
            } else {
                // Any owner name that is neither one nor two parts fails here, after the writer
                // context has been opened.
                require(splitNames.size == 2)
                val cubeName = splitNames[0]
                val scopeName = splitNames[1]
                when (metadataCommandInfo.action) {
                    CommandTypes.create -> createScopeDimensionMembers(cubeBuilder, cubeName, scopeName)
                    CommandTypes.drop -> dropScopeDimensionMembers(cubeBuilder, cubeName, scopeName)
                    else -> throw Res.getRuntimeException(Res.commonException_7, *arrayOf<Any?>(metadataCommandInfo.action))
                }
            }
            // Must run inside the `use` block, before the context is closed.
            context.save()
        }
        // Runs only after the writer context has been saved and closed.
        cubeWorkspace.onMetadataUpdated()
        return null
    }

    /**
     * Clears every scope, then rebuilds them from the command items. If the command has no items,
     * `createCubeDataLockRule` returns at once, so a repair with no items leaves the cube with no
     * lock scopes at all.
     */
    private fun repairCubeDataLockRule(cubeBuilder: CubeBuilder, cubeName: String) {
        cubeBuilder.cubeDataLockScopes = null
        createCubeDataLockRule(cubeBuilder, cubeName)
    }

    /**
     * With a non-empty command name, exactly one item is required, and it rewrites the scope with
     * that name. With an empty name, each item rewrites the scope named by the item itself. An
     * empty item list or an empty scope collection changes nothing, but a missing collection
     * throws.
     */
    private fun alterCubeDataLockRule(cubeBuilder: CubeBuilder, cubeName: String) {
        val items = metadataCommandInfo.items
        if (items.isEmpty()) {
            return
        }
        val scopeName = metadataCommandInfo.name
        val collection = getCubeDataLockScopes(cubeBuilder, cubeName, scopeName)
        if (collection.dataScopes.isEmpty()) {
            return
        }
        // The first scope's dimension order drives the encoding for all items.
        // `checkAlterScopeAndMetaItem` still compares each item against its target scope's own
        // dimension list.
        val dimensionNames = (collection.dataScopes[0] as SliceScopeV2Builder).dimensions
        buildNameIndex(dimensionNames, cubeBuilder)
        val encoding = createSliceScopeV2Encoding(cubeBuilder, dimensionNames)
        if (scopeName.isNotEmpty()) {
            val alterSingleItem = checkAlterSingleItem(cubeName)
            alterScope(cubeBuilder, cubeName, collection, alterSingleItem, scopeName, encoding)
        } else {
            val dataScopes = collection.dataScopes
            // Built before the loop looks scopes up by name.
            dataScopes.buildNameIndexes()
            for (dataLockItem in items) {
                alterScope(cubeBuilder, cubeName, collection, dataLockItem, dataLockItem.name, encoding)
            }
        }
    }

    /**
     * Validates the item against the target scope and checks its member lists. It then re-encodes
     * the members and replaces the scope's content. The scope takes the item's name, which in the
     * single-item form can differ from the name given on the command.
     */
    private fun alterScope(cubeBuilder: CubeBuilder, cubeName: String, collection: BitMapCubeDataLockScopesBuilder, metadataItem: MetadataItem, scopeName: String, encoding: SliceScopeV2Encoding<DimensionBuilder, MemberBuilder>) {
        val data = checkAlterScopeAndMetaItem(collection, metadataItem, cubeName, scopeName, true)
        val metaitem = data.first
        val scope = data.second
        checkFilterMembers(metaitem, cubeName, scopeName)
        val newMembersData = metaitem.formatMembersData(encoding, cubeBuilder)
        scope.replace(metaitem.name, newMembersData)
    }

    /**
     * The `dataLockRemoveMember` flag chooses between removing members from scopes and dropping
     * whole scopes by name. An empty item list is a no-op, and a missing scope collection throws.
     */
    private fun dropCubeDataLockRule(cubeBuilder: CubeBuilder, cubeName: String) {
        val items = metadataCommandInfo.items
        if (items.isEmpty()) {
            return
        }
        val collection = getScopes(cubeBuilder, cubeName)
        if (metadataCommandInfo.dataLockRemoveMember) {
            removeScopeMember(cubeBuilder, cubeName, items, collection)
        } else {
            dropScope(cubeBuilder, collection)
        }
    }

    /**
     * Throws when the cube has no lock scopes, and requires the bitmap builder type that all later
     * casts depend on.
     */
    private fun getScopes(cubeBuilder: CubeBuilder, cubeName: String): BitMapCubeDataLockScopesBuilder {
        val cubeDataLockScopes = cubeBuilder.cubeDataLockScopes
            ?: throw Res.getRuntimeException(Res.cubeLockRuleMetadataCommandException_8, *arrayOf<Any?>(cubeName))
        require(cubeDataLockScopes is BitMapCubeDataLockScopesBuilder)
        return cubeDataLockScopes
    }

    /**
     * An item named "*" targets every scope that holds any of its listed members, and any other
     * item targets the scope of that name. When `removeScopeBuildrMembers` returns null, the scope
     * has no members left. Such a scope is queued in `removeScopes` and skipped by later items.
     * For example, if item 1 empties scope A and item 2 names A, item 2 gets an empty target
     * array.
     */
    private fun removeScopeMember(cubeBuilder: CubeBuilder, cubeName: String, items: List<MetadataItem>, collection: BitMapCubeDataLockScopesBuilder) {
        if (collection.dataScopes.isEmpty()) {
            return
        }
        val dataScopes = collection.dataScopes
        dataScopes.buildNameIndexes()
        val dimensionNames = (collection.dataScopes[0] as SliceScopeV2Builder).dimensions
        buildNameIndex(dimensionNames, cubeBuilder)
        val encoding = createSliceScopeV2Encoding(cubeBuilder, dimensionNames)
        // Removal waits until after the loop. The "*" branch uses indexes from the workspace's
        // current metadata as positions in `collection.dataScopes`, and deleting inside the loop
        // would shift those positions.
        val removeScopes: MutableMap<String, SliceScopeV2Builder> = LinkedHashMap()
        for (metadataItem in items) {
            val metaitem: SliceScopeItemV2
            val scopes: Array<SliceScopeV2Builder>
            if (metadataItem.name == "*") {
                metaitem = checkMetaItem(metadataItem, false, false)
                checkDropMemberItemFilters(metaitem, cubeName, metadataItem)
                checkItemDimensionNames(dimensionNames, metaitem, cubeName)
                // Maps each matching index to a scope in the builder's collection, dropping scopes
                // already queued for removal.
                scopes = getContainsAnyMemberScopeNames(metaitem).map { collection.dataScopes[it] as SliceScopeV2Builder }.filter { !removeScopes.contains(it.name) }.toTypedArray()
            } else {
                val data = checkAlterScopeAndMetaItem(collection, metadataItem, cubeName, metadataItem.name, true)
                metaitem = data.first
                checkDropMemberItemFilters(metaitem, cubeName, metadataItem)
                scopes = if (removeScopes.contains(data.second.name)) {
                    arrayOf()
                } else {
                    arrayOf(data.second)
                }
            }
            for (scope in scopes) {
                val newMembersData = metaitem.removeScopeBuildrMembers(encoding, cubeBuilder, scope.members)
                if (newMembersData == null) {
                    removeScopes[scope.name] = scope
                } else {
                    scope.replace(scope.name, newMembersData)
                }
            }
        }
        // Scopes are removed in the order they were first emptied, as kept by the `LinkedHashMap`.
        for (scope in removeScopes.values) {
            collection.dataScopes.remove(scope)
        }
    }

    /**
     * Reads the workspace's current metadata, not the builder being edited. It unions, across
     * filters, the scope indexes that contain any listed member of that filter's dimension.
     * Filters with no values add nothing, so an item whose filters are all empty matches no scope.
     */
    private fun getContainsAnyMemberScopeNames(item: SliceScopeItemV2): IntHashSet {
        val forCell = cubeWorkspace.metadata
        val dimensions = forCell.dimensions
        val cubeDataLockScopes = forCell.cubeDataLockScopes
        var indexSet = IntHashSet()
        for (filter in item.filters) {
            if (filter.values.isNotEmpty()) {
                val dim = dimensions[filter.name]
                val members = filter.values.map { it -> dim.members[it] }
                val set = cubeDataLockScopes.getContainsAnyMemberScopeNames(dim, members)
                indexSet = indexSet.union(set)
            }
        }
        return indexSet
    }

    /**
     * The comparison is order-sensitive. For example, filters [Year, Entity] against scope
     * dimensions [Entity, Year] throw even though the sets are equal.
     */
    private fun checkItemDimensionNames(dimensionNames: Array<String>, item: SliceScopeItemV2, cubeName: String) {
        val v1 = item.filters.map { obj -> obj.name }.toTypedArray<String>()
        if (!dimensionNames.contentEquals(v1)) {
            throw Res.getRuntimeException(Res.cubeLockRuleMetadataCommandException_17, *arrayOf<Any?>(cubeName, dimensionNames.joinToString(",")))
        }
    }

    /**
     * Member removal needs explicit member names, so a "*" value in any filter is refused.
     */
    private fun checkDropMemberItemFilters(item: SliceScopeItemV2, cubeName: String, metadataItem: MetadataItem) {
        for (filter in item.filters) {
            if (filter.values.contains("*")) {
                throw Res.getRuntimeException(Res.cubeLockRuleMetadataCommandException_14, *arrayOf<Any?>(cubeName, metadataItem.name))
            }
        }
    }

    /**
     * Drop items are checked only for type and name, not for filters. When the last scope is gone,
     * the collection itself is cleared, so later drops, alters and appends on this cube throw
     * until a create makes a new collection.
     */
    private fun dropScope(cubeBuilder: CubeBuilder, collection: BitMapCubeDataLockScopesBuilder) {
        for (dataLockRuleObject in metadataCommandInfo.items) {
            checkMetaItem(dataLockRuleObject, true, true)
            collection.dataScopes.remove(dataLockRuleObject.name)
        }
        if (collection.dataScopes.size == 0) {
            cubeBuilder.cubeDataLockScopes = null
        }
    }

    /**
     * Handles the "cube.scope" owner form: exactly one item, whose filter dimensions must match
     * the named scope in order. Its members are merged into the scope's existing member data. The
     * item's own name is not validated here.
     */
    private fun createScopeDimensionMembers(cubeBuilder: CubeBuilder, cubeName: String, scopeName: String) {
        val metadataItem = checkAlterSingleItem(cubeName)
        val collection = getCubeDataLockScopes(cubeBuilder, cubeName, scopeName)
        val triple = checkAlterScopeAndMetaItem(collection, metadataItem, cubeName, scopeName, false)
        val metaitem = triple.first
        val scope = triple.second
        val dimensionNames = triple.third
        buildNameIndex(dimensionNames, cubeBuilder)
        val newMembersData = metaitem.addScopeBuildrMembers(createSliceScopeV2Encoding(cubeBuilder, dimensionNames), cubeBuilder, scope.members)
        scope.replace(scope.name, newMembersData)
    }

    /**
     * Same shape as `createScopeDimensionMembers`, but it refuses "*" values. It deletes the whole
     * scope when removal leaves no members.
     */
    private fun dropScopeDimensionMembers(cubeBuilder: CubeBuilder, cubeName: String, scopeName: String) {
        val metadataItem = checkAlterSingleItem(cubeName)
        val collection = getCubeDataLockScopes(cubeBuilder, cubeName, scopeName)
        val triple = checkAlterScopeAndMetaItem(collection, metadataItem, cubeName, scopeName, false)
        val metaitem = triple.first
        val scope = triple.second
        val dimensionNames = triple.third
        for (filter in metaitem.filters) {
            if (filter.values.contains("*")) {
                throw Res.getRuntimeException(Res.cubeLockRuleMetadataCommandException_14, *arrayOf<Any?>(cubeName, scopeName))
            }
        }
        buildNameIndex(dimensionNames, cubeBuilder)
        val encoding = createSliceScopeV2Encoding(cubeBuilder, dimensionNames)
        val newMembersData = metaitem.removeScopeBuildrMembers(encoding, cubeBuilder, scope.members)
        if (newMembersData == null) {
            collection.dataScopes.remove(scope)
        } else {
            scope.replace(scope.name, newMembersData)
        }
    }

    /**
     * The scope is found by `scopeName`, which may differ from the item's name. The item's filter
     * names must equal the scope's dimensions in count and order. Returns the typed item, the
     * scope and that dimension list.
     */
    private fun checkAlterScopeAndMetaItem(collection: BitMapCubeDataLockScopesBuilder, metadataItem: MetadataItem, cubeName: String, scopeName: String, checkItemName: Boolean): Triple<SliceScopeItemV2, SliceScopeV2Builder, Array<String>> {
        val metaitem = checkMetaItem(metadataItem, false, checkItemName)
        if (!collection.dataScopes.contains(scopeName)) {
            throw Res.getRuntimeException(Res.cubeLockRuleMetadataCommandException_6, *arrayOf<Any?>(cubeName, scopeName))
        }
        val scope = collection.dataScopes[scopeName] as SliceScopeV2Builder
        val dimensionNames = scope.dimensions
        val v1 = metaitem.filters.map { obj -> obj.name }.toTypedArray<String>()
        if (!dimensionNames.contentEquals(v1)) {
            throw Res.getRuntimeException(Res.cubeLockRuleMetadataCommandException_3, *arrayOf<Any?>(cubeName, scope.name, dimensionNames.joinToString(",")))
        }
        return Triple(metaitem, scope, dimensionNames)
    }

    /**
     * Same check as `getScopes`, but the error message also names the scope.
     */
    private fun getCubeDataLockScopes(cubeBuilder: CubeBuilder, cubeName: String, scopeName: String): BitMapCubeDataLockScopesBuilder {
        val cubeDataLockScopes = cubeBuilder.cubeDataLockScopes
            ?: throw Res.getRuntimeException(Res.cubeLockRuleMetadataCommandException_5, *arrayOf<Any?>(cubeName, scopeName))
        require(cubeDataLockScopes is BitMapCubeDataLockScopesBuilder)
        return cubeDataLockScopes
    }

    /**
     * Every single-scope edit requires the command to carry exactly one item. Zero or several
     * items throw.
     */
    private fun checkAlterSingleItem(cubeName: String): MetadataItem {
        val items = metadataCommandInfo.items
        if (items.size != 1) {
            throw Res.getRuntimeException(Res.cubeLockRuleMetadataCommandException_7, *arrayOf<Any?>(cubeName))
        }
        return items[0]
    }

    /**
     * With no items it returns without touching the builder. `dataLockAppendMember` selects
     * between merging members into existing scopes and adding new scopes.
     */
    private fun createCubeDataLockRule(cubeBuilder: CubeBuilder, cubeName: String) {

        val dataLockRuleObjects = metadataCommandInfo.items
        if (dataLockRuleObjects.isEmpty()) {
            return
        }
        if (metadataCommandInfo.dataLockAppendMember) {
            appendScopeMember(cubeBuilder, cubeName, dataLockRuleObjects)
        } else {
            createScope(cubeBuilder, cubeName, dataLockRuleObjects)
        }
    }

    /**
     * Resolves dimension builders in the given order. The callers' order checks keep this order
     * aligned with every item's filters.
     */
    private fun createSliceScopeV2Encoding(cubeBuilder: CubeBuilder, dimensionNames: Array<String>): SliceScopeV2Encoding<DimensionBuilder, MemberBuilder> {
        val dims = dimensionNames.map { it -> cubeBuilder.dimensions[it] }.toTypedArray()
        return SliceScopeV2Encoding(dims)
    }

    /**
     * An item named "*" merges its members into every scope. It first checks that its filters
     * follow the dimension order of the first scope. Any other item merges only into the scope of
     * its own name. An empty collection is a no-op, and a missing one throws.
     */
    private fun appendScopeMember(cubeBuilder: CubeBuilder, cubeName: String, dataLockRuleObjects: List<MetadataItem>) {
        val collection = getScopes(cubeBuilder, cubeName)
        if (collection.dataScopes.isEmpty()) {
            return
        }
        val dataScopes = collection.dataScopes
        dataScopes.buildNameIndexes()
        val dimensionNames = (collection.dataScopes[0] as SliceScopeV2Builder).dimensions
        buildNameIndex(dimensionNames, cubeBuilder)
        val encoding = createSliceScopeV2Encoding(cubeBuilder, dimensionNames)
        for (item in dataLockRuleObjects) {
            val metaitem: SliceScopeItemV2
            val scopes: Array<SliceScopeV2Builder>
            if (item.name == "*") {
                metaitem = checkMetaItem(item, false, false)
                checkItemDimensionNames(dimensionNames, metaitem, cubeName)
                scopes = collection.dataScopes.map { obj -> obj as SliceScopeV2Builder }.toTypedArray()
            } else {
                val data = checkAlterScopeAndMetaItem(collection, item, cubeName, item.name, true)
                metaitem = data.first
                scopes = arrayOf(data.second)
            }
            for (scope in scopes) {
                val newMembersData = metaitem.addScopeBuildrMembers(encoding, cubeBuilder, scope.members)
                scope.replace(scope.name, newMembersData)
            }
        }
    }

    /**
     * Attaches a new empty collection to the builder before any validation. A later throw then
     * skips `save`. The dimension list comes from the first item when no scope exists yet,
     * otherwise from the first existing scope, and every new item must match it exactly.
     */
    private fun createScope(cubeBuilder: CubeBuilder, cubeName: String, dataLockRuleObjects: List<MetadataItem>) {
        var cubeDataLockScopes = cubeBuilder.cubeDataLockScopes
        if (cubeDataLockScopes == null) {
            cubeDataLockScopes = BitMapCubeDataLockScopesBuilder()
            cubeBuilder.cubeDataLockScopes = cubeDataLockScopes
        }
        require(cubeDataLockScopes is BitMapCubeDataLockScopesBuilder)
        val collection = cubeDataLockScopes
        // Seeded with existing scope names, so a duplicate is caught whether it clashes with a
        // stored scope or with an earlier item in the same command.
        val set = collection.dataScopes.map { it -> it.name }.toHashSet()
        val dimensionNames = if (collection.dataScopes.isEmpty()) {
            val first = checkMetaItem(dataLockRuleObjects[0], false, true)
            first.filters.map { it -> it.name }.toTypedArray()
        } else {
            (collection.dataScopes[0] as SliceScopeV2Builder).dimensions
        }
        // With the default limit of 7, an eighth dimension is refused.
        if (dimensionNames.size > dimensionMaxCount) {
            throw Res.getRuntimeException(Res.cubeLockRuleMetadataCommandException_15, *arrayOf<Any?>(cubeName, dimensionNames.joinToString(","), dimensionMaxCount))
        }
        for (dimName in dimensionNames) {
            // Checked against the cube builder's member count for each dimension, with a default
            // limit of 100000. The count of members listed in the item is not what is checked.
            if (cubeBuilder.dimensions[dimName].members.size > memberMaxCount) {
                throw Res.getRuntimeException(Res.cubeLockRuleMetadataCommandException_16, *arrayOf<Any?>(cubeName, dimName, memberMaxCount))
            }
        }
        buildNameIndex(dimensionNames, cubeBuilder)
        // Iterates the command's items directly. These are the same list that
        // `createCubeDataLockRule` passed in as `dataLockRuleObjects`.
        metadataCommandInfo.items.forEach { item ->
            val metaitem = checkMetaItem(item, false, true)
            val name = metaitem.name
            if (!set.add(name)) {
                throw Res.getRuntimeException(Res.cubeLockRuleMetadataCommandException_1, *arrayOf<Any?>(cubeName, name))
            }
            // A count mismatch gets its own message before the order-sensitive name comparison
            // below.
            if (dimensionNames.size != metaitem.filters.size) {
                throw Res.getRuntimeException(Res.cubeLockRuleMetadataCommandException_2, *arrayOf<Any?>(cubeName, name, dimensionNames.joinToString(",")))
            }
            val v1 = metaitem.filters.map { obj -> obj.name }.toTypedArray<String>()
            if (!dimensionNames.contentEquals(v1)) {
                throw Res.getRuntimeException(Res.cubeLockRuleMetadataCommandException_3, *arrayOf<Any?>(cubeName, name, dimensionNames.joinToString(",")))
            }
            checkFilterMembers(metaitem, cubeName, name)
            collection.dataScopes.add(metaitem.createBuilder(cubeBuilder))
        }
    }

    /**
     * Every filter needs at least one distinct value, and "*" may appear only as the sole value.
     * For example, ["*"] and ["A","B"] pass, while [], ["A","A"] and ["A","*"] throw.
     */
    private fun checkFilterMembers(item: SliceScopeItemV2, cubeName: String, name: String) {
        item.filters.forEach {
            val members = it.values
            if (members.isEmpty()) {
                throw Res.getRuntimeException(Res.cubeLockRuleMetadataCommandException_11, *arrayOf<Any?>(cubeName, name, it.name))
            } else if (!(members.size == members.toSet().size && (members.size == 1 || !members.contains("*")))) {
                // duplicates, or "*" mixed with other members
                throw Res.getRuntimeException(Res.cubeLockRuleMetadataCommandException_13, *arrayOf<Any?>(item.name, it.name))
            }
        }
    }

    /**
     * The cube's dimension index is rebuilt on every pass. Then the member index of each listed
     * dimension is built before any member is looked up by name.
     */
    private fun buildNameIndex(dimensionNames: Array<String>, cubeBuilder: CubeBuilder) {
        for (name in dimensionNames) {
            val dimensions = cubeBuilder.dimensions
            dimensions.buildNameIndexes()
            val dimension = dimensions[name]
            dimension.members.buildNameIndexes()
        }
    }

    /**
     * A null item or any item type other than `SliceScopeItemV2` fails the type check. Unless the
     * call is a drop, it needs at least one filter and no repeated dimension name among the
     * filters. For example, filters [Year, Year] throw.
     */
    private fun checkMetaItem(item: MetadataItem?, isDrop: Boolean, checkItemName: Boolean): SliceScopeItemV2 {
        if (item !is SliceScopeItemV2) {
            throw Res.getRuntimeException(Res.cubeLockRuleMetadataCommandException_4, *arrayOf<Any?>(metadataCommandInfo))
        } else {
            if (checkItemName) {
                StringValidator.validate(item.name)
            }

            if (!isDrop) {
                val dimensionNames = item.filters.map { it.name }
                val dimensionNameSet = dimensionNames.toSet()
                if (dimensionNames.isEmpty() || dimensionNames.size != dimensionNameSet.size) {
                    throw Res.getRuntimeException(Res.cubeLockRuleMetadataCommandException_10, *arrayOf<Any?>(metadataCommandInfo, item.name))
                }
            }

            return item
        }
    }

    /**
     * Both limits are config-backed integers with a lower bound of 1 and `Int.MAX_VALUE` as the
     * upper bound. They default to 100000 members per dimension and 7 dimensions.
     */
    companion object {
        internal val memberMaxCountConfigItem = OlapConfigItem.OlapConfigIntTypeItem(
            "CubeDataLockRuleMemberMaxCount",
            100000,
            1,
            Int.MAX_VALUE
        )
        internal val dimensionMaxCountConfigItem = OlapConfigItem.OlapConfigIntTypeItem(
            "CubeDataLockRuleDimensionMaxCount",
            7,
            1,
            Int.MAX_VALUE
        )
        /**
         * Reads and writes pass straight through to the config item.
         */
        var memberMaxCount: Int
            get() = memberMaxCountConfigItem.value
            set(value) {
                memberMaxCountConfigItem.value = value
            }
        /**
         * Reads and writes pass straight through to the config item.
         */
        var dimensionMaxCount: Int
            get() = dimensionMaxCountConfigItem.value
            set(value) {
                dimensionMaxCountConfigItem.value = value
            }
    }
}
