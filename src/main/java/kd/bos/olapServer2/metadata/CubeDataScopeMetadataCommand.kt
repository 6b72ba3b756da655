/*
 * Applies create, drop, alter and repair commands for cube data scopes (rules) to the cube builder
 * held by a metadata writer context, then saves the context and notifies the workspace. execute
 * splits the owner unique name: a one-part name targets whole scopes, while a four-part name
 * targets one discrete point child inside the blacks or whites of a black/white scope. The
 * companion functions check scope builders for valid and unique names, non-empty and distinct
 * dimensions and members, and conflicts with dimensions whose members refer to the rule. They also
 * check date-scope tree-evolution support. An exception from any item skips context.save() and
 * onMetadataUpdated.
 */
package kd.bos.olapServer2.metadata

import kd.bos.olapServer2.common.CellSet
import kd.bos.olapServer2.common.CommandTypes
import kd.bos.olapServer2.dataSources.CubeDataScopeItem
import kd.bos.olapServer2.dataSources.DiscretePointScopeItem
import kd.bos.olapServer2.dataSources.MetadataCommandInfo
import kd.bos.olapServer2.dataSources.MetadataItem
import kd.bos.olapServer2.metadata.builds.BlackWhiteScopeBuilder
import kd.bos.olapServer2.metadata.builds.CubeBuilder
import kd.bos.olapServer2.metadata.builds.CubeDataScopeBuilder
import kd.bos.olapServer2.metadata.builds.CubeDataScopeBuilder.Companion.supportDateScopeTreeEvolution
import kd.bos.olapServer2.metadata.builds.DateScopeBuilder
import kd.bos.olapServer2.metadata.builds.DimensionBuilder
import kd.bos.olapServer2.metadata.builds.DimensionBuilderCollection
import kd.bos.olapServer2.metadata.builds.DiscretePointScopeBuilder
import kd.bos.olapServer2.metadata.builds.MemberBuilder
import kd.bos.olapServer2.metadata.builds.PiecewiseExpressionUnitBuilder
import kd.bos.olapServer2.metadata.builds.SliceScopeBuilder
import kd.bos.olapServer2.storages.CubeWorkspace
import kd.bos.olapServer2.tools.Res
import kd.bos.olapServer2.tools.StringValidator

/**
 * One instance serves one command; execute is the entry point, and every other member reads
 * metadataCommandInfo.items or works on the cube builder that execute passes in.
 */
class CubeDataScopeMetadataCommand(
    private val metadataCommandInfo: MetadataCommandInfo,
    private val cubeWorkspace: CubeWorkspace
) {

    companion object {

        /**
         * Returns true only when the member's calcExpression is a PiecewiseExpressionUnitBuilder
         * with at least one expression whose globalRange equals ruleName exactly. A member with
         * any other expression type, or none, counts as not using the rule.
         */
        private fun containPublicRule(member: MemberBuilder, ruleName: String): Boolean {
            val lambda = member.calcExpression
            if (lambda !is PiecewiseExpressionUnitBuilder) return false
            return lambda.expressions.any { it.globalRange == ruleName }
        }

        /**
         * Validates the name, builds the scope from the item and checks its structure, but does
         * not add it to the cube; the caller adds the returned builder to cubeDataScopes.
         */
        fun createCubeDataScopeBuilder(
            cubeName: String,
            cubeBuilder: CubeBuilder,
            metadataItem: CubeDataScopeItem,
            isGlobal: Boolean
        ): CubeDataScopeBuilder {
            val scopeName = metadataItem.name
            // The name check runs before createBuilder, so a bad or duplicate name fails without
            // building anything.
            checkCreateRuleName(cubeBuilder, cubeName, scopeName, isGlobal)
            val builder = metadataItem.createBuilder(cubeBuilder)
            checkDimensionAndMember(builder)
            return builder
        }

        /**
         * Name format is always validated, but uniqueness against existing scopes is enforced only
         * when isGlobal is true.
         */
        private fun checkCreateRuleName(
            cubeBuilder: CubeBuilder,
            cubeName: String,
            scopeName: String,
            isGlobal: Boolean
        ) {
            StringValidator.validate(scopeName)
            if (isGlobal) {
                if (cubeBuilder.cubeDataScopes.contains(scopeName)) {
                    throw Res.getRuntimeException(
                        Res.cubeDataScopeMetadataCommandException_1,
                        cubeName,
                        scopeName
                    )
                }
            }
        }

        /**
         * The when is a statement, so builder types it does not list pass without checks; a
         * DateScopeBuilder has no dimension or member lists to check here.
         */
        private fun checkDimensionAndMember(scopeBuilder: CubeDataScopeBuilder) {
            when (scopeBuilder) {
                is SliceScopeBuilder -> checkSliceScopeBuilderDimensionAndMember(scopeBuilder)
                is DiscretePointScopeBuilder -> checkDiscretePointScopeBuilderDimensionAndMember(
                    scopeBuilder
                )

                is BlackWhiteScopeBuilder -> checkBlackWhiteScopeBuilderDimensionAndMember(
                    scopeBuilder
                )

                is DateScopeBuilder -> {}

            }
        }

        /**
         * Each black and white child is checked by the same dispatcher, so nested black/white
         * scopes are checked recursively.
         */
        private fun checkBlackWhiteScopeBuilderDimensionAndMember(item: BlackWhiteScopeBuilder) {
            item.blacks.forEach { checkDimensionAndMember(it) }
            item.whites.forEach { checkDimensionAndMember(it) }
        }

        /**
         * Dimensions must be non-empty and distinct, compared case-sensitively; for example
         * ["Entity","Account","Entity"] fails on the third entry with exception_8 naming Entity.
         */
        private fun checkDiscretePointScopeBuilderDimensionAndMember(builder: DiscretePointScopeBuilder) {
            val dimSet = HashSet<String>()
            val scopeName = builder.name
            if (builder.dimensions.isEmpty()) {
                throw Res.getRuntimeException(
                    Res.cubeDataScopeMetadataCommandException_4, scopeName
                )
            }
            builder.dimensions.forEach {
                if (!dimSet.add(it)) {
                    throw Res.getRuntimeException(
                        Res.cubeDataScopeMetadataCommandException_8,
                        scopeName,
                        it
                    )
                }
            }
        }

        /**
         * Requires at least one slice, a distinct dimension per slice, at least one member per
         * slice, and no repeated member within a slice.
         */
        private fun checkSliceScopeBuilderDimensionAndMember(builder: SliceScopeBuilder) {
            val dimSet = HashSet<String>()
            val memberSet = HashSet<String>()
            val scopeName = builder.name
            if (builder.slices.isEmpty()) {
                throw Res.getRuntimeException(
                    Res.cubeDataScopeMetadataCommandException_3, scopeName
                )
            }
            for (dimensionFilter in builder.slices) {
                val dimensionName = dimensionFilter.dimension
                if (!dimSet.add(dimensionName)) {
                    throw Res.getRuntimeException(
                        Res.cubeDataScopeMetadataCommandException_8,
                        scopeName,
                        dimensionName
                    )
                }
                if (dimensionFilter.members.isEmpty()) {
                    throw Res.getRuntimeException(
                        Res.cubeDataScopeMetadataCommandException_3, scopeName
                    )
                }
                for (memberName in dimensionFilter.members) {
                    if (!memberSet.add(memberName)) {
                        throw Res.getRuntimeException(
                            Res.cubeDataScopeMetadataCommandException_7, scopeName
                        )
                    }
                }
                // Clearing per slice scopes member uniqueness to one dimension: slices
                // Entity:[A,B] and Account:[A] pass, while Entity:[A,A] fails with exception_7.
                memberSet.clear()
            }
        }

        /**
         * dims holds the dimensions the rule must not filter on, such as those whose members refer
         * to the rule. Slice and discrete point scopes fail with exception_6 when any of their
         * dimensions matches one ignoring case: dims containing "entity" rejects a slice on
         * "Entity". cubeBuilder is used only for the date-scope case.
         */
        private fun checkMountCubeDataScope(
            cubeBuilder: CubeBuilder,
            dims: List<DimensionBuilder>,
            cubeDataScopeBuilder: CubeDataScopeBuilder
        ) {
            when (cubeDataScopeBuilder) {
                is SliceScopeBuilder -> {
                    for (dimensionFilterItem in cubeDataScopeBuilder.slices) {
                        val dimName = dimensionFilterItem.dimension
                        if (dims.any { it.name.equals(dimName, ignoreCase = true) }) {
                            throw Res.getRuntimeException(
                                Res.cubeDataScopeMetadataCommandException_6,
                                dimName,
                                dimName
                            )
                        }
                    }
                }

                is DiscretePointScopeBuilder -> {
                    for (dimName in cubeDataScopeBuilder.dimensions) {
                        if (dims.any { it.name.equals(dimName, ignoreCase = true) }) {
                            throw Res.getRuntimeException(
                                Res.cubeDataScopeMetadataCommandException_6,
                                dimName,
                                dimName
                            )
                        }
                    }
                }

                is BlackWhiteScopeBuilder -> {
                    cubeDataScopeBuilder.blacks.forEach {
                        checkMountCubeDataScope(
                            cubeBuilder,
                            dims,
                            it
                        )
                    }
                    cubeDataScopeBuilder.whites.forEach {
                        checkMountCubeDataScope(
                            cubeBuilder,
                            dims,
                            it
                        )
                    }
                }

                is DateScopeBuilder -> {
                    // This resolves to the DimensionBuilderCollection extension below, so it tests
                    // the cube's dimensions, not the scope.
                    if (!cubeBuilder.dimensions.supportDateScopeTreeEvolution()) {
                        throw Res.getRuntimeException(
                            Res.cubeDataScopeMetadataCommandException_12
                        )
                    }
                }
            }
        }

        /**
         * True when the cube has a BudgetPeriod dimension, or has both Year and Period; for
         * example Year with Period gives true, and Year alone gives false.
         */
        fun DimensionBuilderCollection.supportDateScopeTreeEvolution() =
            tryGet("BudgetPeriod") != null ||
                    (tryGet("Year") != null && tryGet("Period") != null)


        /**
         * Runs the checks in a fixed order before a scope is mounted: first dimension conflicts,
         * then its own dimension and member structure, then date-scope tree evolution.
         */
        fun checkMountCubeDataScopeBuilder(
            cubeBuilder: CubeBuilder,
            dimBuilders: List<DimensionBuilder>,
            scopeBuilder: CubeDataScopeBuilder
        ) {
            checkMountCubeDataScope(cubeBuilder, dimBuilders, scopeBuilder)
            checkDimensionAndMember(scopeBuilder)
            checkTreeEvolutionScope(dimBuilders, scopeBuilder)
        }

        /**
         * Only dimensions whose treeEvolutionScopeModel is DateScope constrain the scope; an empty
         * list or other models pass. The call on scopeBuilder resolves by receiver type to the
         * imported CubeDataScopeBuilder extension, not the collection extension above.
         */
        fun checkTreeEvolutionScope(
            dimBuilders: List<DimensionBuilder>,
            scopeBuilder: CubeDataScopeBuilder
        ) {
            dimBuilders.forEach { dim ->
                when (dim.treeEvolutionScopeModel) {
                    //按时序树演变的维度，挂载的规则须支持时序树演变
                    TreeEvolutionScopeModel.DateScope -> {
                        if (!scopeBuilder.supportDateScopeTreeEvolution()) {
                            throw Res.getRuntimeException(
                                Res.cubeDataScopeMetadataCommandException_13,
                                dim.name, TreeEvolutionScopeModel.DateScope
                            );
                        }
                    }

                    else -> {
                    }
                }
            }

        }
    }


    /**
     * Always returns null on success; failures surface as exceptions from require or Res.
     */
    fun execute(): CellSet? {
        require(metadataCommandInfo.metadataType == MetadataTypes.CubeDataScope)
        val cubeName = metadataCommandInfo.ownerUniqueName
        val splitNames =
            StringValidator.validateOwnerUniqueName(
                cubeWorkspace.metadata,
                cubeName,
                MetadataTypes.CubeDataScope
            )
        // use closes the writer context even when a step throws, but save is reached only after
        // the chosen branch finishes without error.
        cubeWorkspace.metadataStorage.createWriterContext().use { context ->
            val cubeBuilder = context.cubeBuilder
            // A one-part name is the scope name; actions other than the four listed change
            // nothing, yet the context is still saved and the workspace still notified.
            if (splitNames.size == 1) {
                val cubeDataScopeName = splitNames[0]
                when (metadataCommandInfo.action) {
                    CommandTypes.create -> createCubeDataScope(cubeBuilder, cubeDataScopeName)
                    CommandTypes.drop -> dropCubeDataScope(cubeBuilder, cubeDataScopeName)
                    CommandTypes.alter -> alterCubeDataScope(cubeBuilder, cubeDataScopeName)
                    CommandTypes.repair -> repairCubeDataScope(cubeBuilder, cubeDataScopeName)
                    else -> {}
                }
            } else if (splitNames.size == 4) {
                // With four parts, index 1 names the black/white scope, index 2 selects blacks or
                // whites, and index 3 names the discrete point child; only create and drop are
                // accepted here.
                val scopeName = splitNames[1]
                val blacksOrWhites = splitNames[2]
                val discretePointScopeName = splitNames[3]
                when (metadataCommandInfo.action) {
                    CommandTypes.create -> createScopePoint(
                        cubeBuilder,
                        scopeName,
                        blacksOrWhites,
                        discretePointScopeName
                    )

                    CommandTypes.drop -> dropScopePoint(
                        cubeBuilder,
                        scopeName,
                        blacksOrWhites,
                        discretePointScopeName
                    )

                    else -> throw Res.getRuntimeException(
                        Res.commonException_7,
                        metadataCommandInfo.action
                    )
                }
            } else {
                // Any other part count fails with IllegalArgumentException before saving.
                require(false)
            }
            context.save()
        }

        // Called outside the use block, after the context has been saved and closed, and skipped
        // when an exception is thrown.
        this.cubeWorkspace.onMetadataUpdated()
        return null
    }

    /**
     * For each item, the current points are fetched and checked against the item's dimensions. The
     * item removes its points via dropBuilderPoint, and the result is written back into the named
     * child. The lookup is repeated for every item.
     */
    private fun dropScopePoint(
        cubeBuilder: CubeBuilder,
        scopeName: String,
        blacksOrWhites: String,
        discretePointScopeName: String
    ) {
        for (metadataItem in metadataCommandInfo.items) {
            val paris = checkItemAndGetOldPoint(
                cubeBuilder,
                metadataItem,
                scopeName,
                blacksOrWhites,
                discretePointScopeName
            )
            val item = paris.first
            val oldPoint = paris.second
            val newPoint = item.dropBuilderPoint(cubeBuilder, oldPoint)
            replaceDiscretePointScope(
                cubeBuilder,
                scopeName,
                blacksOrWhites,
                discretePointScopeName,
                newPoint
            )
        }
    }

    /**
     * The item must be a DiscretePointScopeItem, and the named scope must exist and be a
     * BlackWhiteScopeBuilder, otherwise require throws. The pair returned holds the item and the
     * child's current encoded points.
     */
    private fun checkItemAndGetOldPoint(
        cubeBuilder: CubeBuilder,
        metadataItem: MetadataItem,
        scopeName: String,
        blacksOrWhites: String,
        discretePointScopeName: String
    ): Pair<DiscretePointScopeItem, ByteArray> {
        val item = checkDiscretePointScopeItem(metadataItem)
        val oldScope = cubeBuilder.cubeDataScopes[scopeName] as? BlackWhiteScopeBuilder
        require(oldScope != null)
        val oldDiscretePoint =
            oldScope.getDiscretePointChildNode(blacksOrWhites, discretePointScopeName)
        val oldDimensionNames = oldDiscretePoint.dimensions
        // The item's dimensions must match the existing child's dimensions in the same order, so
        // ["A","B"] against ["B","A"] fails.
        checkDimensions(item.dimensions, oldDimensionNames)
        return Pair(item, oldDiscretePoint.points)
    }

    /**
     * Looks the scope up again by name and delegates the swap of the child's points to the
     * black/white builder.
     */
    private fun replaceDiscretePointScope(
        cubeBuilder: CubeBuilder,
        scopeName: String,
        blacksOrWhites: String,
        discretePointScopeName: String,
        newPoint: ByteArray
    ) {
        val scopeBuilder = cubeBuilder.cubeDataScopes[scopeName] as? BlackWhiteScopeBuilder
        require(scopeBuilder != null)
        scopeBuilder.replaceDiscretePointScope(newPoint, blacksOrWhites, discretePointScopeName)
    }

    /**
     * Mirrors dropScopePoint, but merges the item's points into the existing ones through
     * addBuilderPoint.
     */
    private fun createScopePoint(
        cubeBuilder: CubeBuilder,
        scopeName: String,
        blacksOrWhites: String,
        discretePointScopeName: String
    ) {
        for (metadataItem in metadataCommandInfo.items) {
            val pars =
                checkItemAndGetOldPoint(
                    cubeBuilder,
                    metadataItem,
                    scopeName,
                    blacksOrWhites,
                    discretePointScopeName
                )
            val item = pars.first
            val oldPoint = pars.second
            val newPoint = item.addBuilderPoint(cubeBuilder, oldPoint)
            replaceDiscretePointScope(
                cubeBuilder,
                scopeName,
                blacksOrWhites,
                discretePointScopeName,
                newPoint
            )
        }
    }

    /**
     * Same length and same names at every index, compared case-sensitively; any mismatch throws a
     * not-supported exception.
     */
    private fun checkDimensions(
        dimensions: List<String>,
        oldDimensionNames: Array<String>
    ) {
        if (dimensions.size != oldDimensionNames.size) {
            throw Res.getNotSupportedException(
                Res.cubeDataScopeBuilderException_3
            )
        }
        for (index in dimensions.indices) {
            val dim = dimensions[index]
            if (dim != oldDimensionNames[index]) {
                throw Res.getNotSupportedException(
                    Res.cubeDataScopeBuilderException_3
                )
            }
        }
    }

    /**
     * Rejects point commands whose items are not discrete point items, reporting the whole command
     * info.
     */
    private fun checkDiscretePointScopeItem(metadataItem: MetadataItem): DiscretePointScopeItem {
        if (metadataItem !is DiscretePointScopeItem) {
            throw Res.getRuntimeException(
                Res.cubeDataScopeMetadataCommandException_11,
                metadataCommandInfo
            )
        }
        return metadataItem
    }

    /**
     * Treats the items as the complete set of scopes: existing names are altered, new names are
     * created, and every other scope is dropped. cubeName here is the single name part that
     * execute passes in and is used for messages.
     */
    private fun repairCubeDataScope(cubeBuilder: CubeBuilder, cubeName: String) {
        // Names are taken before the loop. With existing {R1,R2,R3} and items {R1,R4}, R1 is
        // altered and R4 created, then R2 and R3 are dropped; R4 is absent from this list, so it
        // survives.
        val removeRules = cubeBuilder.cubeDataScopes.map { it.name }.toMutableList()
        for (item in metadataCommandInfo.items) {
            val ruleName = item.name
            if (cubeBuilder.cubeDataScopes.contains(ruleName)) {
                alterCubeDataScopeItem(cubeBuilder, cubeName, checkMetaItem(item))
                removeRules.remove(ruleName)
            } else {
                val cubeDataScopeItem = checkMetaItem(item)
                cubeBuilder.cubeDataScopes.add(
                    createCubeDataScopeBuilder(
                        cubeName,
                        cubeBuilder,
                        cubeDataScopeItem,
                        true
                    )
                )
            }
        }
        // Drops run after all creates and alters; a leftover scope still referenced by a member's
        // piecewise expression stops the repair with exception_10.
        removeRules.forEach {
            checkDropRuleName(cubeBuilder, cubeName, it)
            cubeBuilder.cubeDataScopes.remove(it)
        }
    }

    /**
     * isGlobal true makes each name unique against existing scopes, including scopes added by
     * earlier items of the same command.
     */
    private fun createCubeDataScope(cubeBuilder: CubeBuilder, cubeName: String) {
        for (metadataItem in metadataCommandInfo.items) {
            val item = checkMetaItem(metadataItem)
            cubeBuilder.cubeDataScopes.add(
                createCubeDataScopeBuilder(
                    cubeName,
                    cubeBuilder,
                    item,
                    true
                )
            )
        }
    }

    /**
     * Each name is removed right after its checks pass, so a name repeated in one command fails
     * the second time with exception_5.
     */
    private fun dropCubeDataScope(cubeBuilder: CubeBuilder, cubeName: String) {
        for (item in metadataCommandInfo.items) {
            checkMetaItem(item)
            val ruleName = item.name
            checkDropRuleName(cubeBuilder, cubeName, ruleName)
            cubeBuilder.cubeDataScopes.remove(ruleName)
        }
    }

    /**
     * The rule must exist, and no member of any dimension may still refer to it through a
     * piecewise expression; exception_10 names the first such dimension and member found.
     */
    private fun checkDropRuleName(
        cubeBuilder: CubeBuilder,
        cubeName: String,
        ruleName: String
    ) {
        if (!cubeBuilder.cubeDataScopes.contains(ruleName)) {
            throw Res.getRuntimeException(
                Res.cubeDataScopeMetadataCommandException_5,
                cubeName,
                ruleName
            )
        }
        for (dimension in cubeBuilder.dimensions) {
            for (member in dimension.members) {
                if (containPublicRule(member, ruleName)) {
                    throw Res.getRuntimeException(
                        Res.cubeDataScopeMetadataCommandException_10,
                        cubeName,
                        dimension.name,
                        member.name,
                        ruleName
                    )
                }
            }
        }
    }

    /**
     * Each item must be a cube data scope item and replaces the existing scope of the same name.
     */
    private fun alterCubeDataScope(cubeBuilder: CubeBuilder, cubeName: String) {
        for (metadataItem in metadataCommandInfo.items) {
            val item = checkMetaItem(metadataItem)
            alterCubeDataScopeItem(cubeBuilder, cubeName, item)
        }
    }

    /**
     * The old scope stays in place until every check on the new builder passes; only then is it
     * removed and the new builder added. Mount and tree-evolution checks run only when some
     * dimension refers to the rule.
     */
    private fun alterCubeDataScopeItem(cubeBuilder: CubeBuilder, cubeName: String, item: CubeDataScopeItem) {
        val ruleName = item.name
        val dimensions = checkAlterRule(cubeBuilder, cubeName, ruleName)
        val newBuilder = item.createBuilder(cubeBuilder)
        checkDimensionAndMember(newBuilder)
        if (dimensions.isNotEmpty()) {
            checkMountCubeDataScope(
                cubeBuilder,
                dimensions,
                newBuilder
            )
            checkTreeEvolutionScope(
                dimensions,
                newBuilder
            )
        }
        cubeBuilder.cubeDataScopes.remove(ruleName)
        cubeBuilder.cubeDataScopes.add(newBuilder)
    }

    /**
     * Validates the name, requires the rule to exist, and returns each dimension with at least one
     * member referring to the rule. The break adds each dimension at most once.
     */
    private fun checkAlterRule(
        cubeBuilder: CubeBuilder,
        cubeName: String,
        ruleName: String
    ): MutableList<DimensionBuilder> {
        StringValidator.validate(ruleName)
        if (!cubeBuilder.cubeDataScopes.contains(ruleName)) {
            throw Res.getRuntimeException(
                Res.cubeDataScopeMetadataCommandException_5,
                cubeName,
                ruleName
            )
        }
        val dim = ArrayList<DimensionBuilder>()
        for (dimension in cubeBuilder.dimensions) {
            for (member in dimension.members) {
                if (containPublicRule(member, ruleName)) {
                    dim += dimension
                    break
                }
            }
        }
        return dim
    }

    /**
     * Casts the item to CubeDataScopeItem, or throws exception_2 carrying the whole command info.
     */
    private fun checkMetaItem(item: MetadataItem): CubeDataScopeItem {
        if (item !is CubeDataScopeItem) {
            throw Res.getRuntimeException(
                Res.cubeDataScopeMetadataCommandException_2,
                metadataCommandInfo
            )
        }
        return item
    }
}
