/*
 * Applies create, drop and alter commands for the piecewise (segmented) calculation expression
 * attached to one member, working on a cube builder obtained from a metadata writer context.
 * Execute resolves the dimension and member from the owner name, dispatches on the action and
 * saves the context. Alter runs drop and then create on the same builder with the same items.
 * Create appends new pairs and then re-validates the member's whole expression through the public
 * checker in the companion object, which other commands can also call. After saving, the workspace
 * is told that metadata changed.
 */
package kd.bos.olapServer2.metadata

import kd.bos.olapServer2.common.CellSet
import kd.bos.olapServer2.common.CommandTypes
import kd.bos.olapServer2.dataSources.AggExpressionMetadataItem
import kd.bos.olapServer2.dataSources.AggFactorMetadataItem
import kd.bos.olapServer2.dataSources.BlackWhiteScopeItem
import kd.bos.olapServer2.dataSources.CubeDataScopeItem
import kd.bos.olapServer2.dataSources.MetadataCommandInfo
import kd.bos.olapServer2.dataSources.MetadataItem
import kd.bos.olapServer2.dataSources.PiecewisePairMetadataItem
import kd.bos.olapServer2.dataSources.StoredExpressionMetadataItem
import kd.bos.olapServer2.metadata.builds.AggExpressionUnitBuilder
import kd.bos.olapServer2.metadata.builds.BlackWhiteScopeBuilder
import kd.bos.olapServer2.metadata.builds.CubeBuilder
import kd.bos.olapServer2.metadata.builds.DimensionBuilder
import kd.bos.olapServer2.metadata.builds.MemberBuilder
import kd.bos.olapServer2.metadata.builds.MemberBuilderCollection
import kd.bos.olapServer2.metadata.builds.PiecewiseExpressionUnitBuilder
import kd.bos.olapServer2.metadata.builds.PiecewiseExpressionUnitBuilderV2
import kd.bos.olapServer2.metadata.builds.PiecewisePairBuilder
import kd.bos.olapServer2.metadata.builds.PiecewisePairBuilderCollection
import kd.bos.olapServer2.metadata.builds.StoredUnitBuilder
import kd.bos.olapServer2.storages.CubeWorkspace
import kd.bos.olapServer2.tools.Res
import kd.bos.olapServer2.tools.StringValidator

class PiecewiseExpressionMetadataCommand(
        private val metadataCmdInfo: MetadataCommandInfo, private val cubeWorkspace: CubeWorkspace) {
    /**
     * Any exception thrown inside the writer block skips context.save(), so nothing is saved for a
     * rejected command, and onMetadataUpdated runs only after a successful save. The result is
     * always null.
     */
    fun execute(): CellSet? {
        require(metadataCmdInfo.metadataType == MetadataTypes.PiecewiseExpression)
        val cube = cubeWorkspace.metadata
        val owners = StringValidator.validateOwnerUniqueName(cube, metadataCmdInfo.ownerUniqueName, MetadataTypes.PiecewiseExpression)
        // The owner name is split by the validator: index 1 is taken as the dimension and index 2
        // as the member.
        val dimensionName = owners[1]
        val memberName = owners[2]
        // Both create and drop work item by item, so an empty item list is rejected before the
        // writer context is opened.
        if (metadataCmdInfo.items.isEmpty()) {
            throw Res.getNotSupportedException(Res.piecewiseExpressionMetadataCommandException_13, metadataCmdInfo)
        }
        cubeWorkspace.metadataStorage.createWriterContext().use { context ->
            val cubeBuilder = context.cubeBuilder
            when (metadataCmdInfo.action) {
                CommandTypes.create -> createPiecewiseExpression(cubeBuilder, dimensionName, memberName)
                CommandTypes.drop -> dropPiecewiseExpression(cubeBuilder, dimensionName, memberName)
                CommandTypes.alter -> alterPiecewiseExpression(cubeBuilder, dimensionName, memberName)
                else -> throw Res.getRuntimeException(Res.commonException_7, metadataCmdInfo.action)
            }
            context.save()
        }
        cubeWorkspace.onMetadataUpdated()
        return null
    }

    /**
     * The items must name pairs that already exist (drop removes them by name), and the same items
     * are then recreated, so alter replaces pairs one for one rather than adding new ones.
     */
    private fun alterPiecewiseExpression(cubeBuilder: CubeBuilder, dimensionName: String, memberName: String) {
        dropPiecewiseExpression(cubeBuilder, dimensionName, memberName)
        createPiecewiseExpression(cubeBuilder, dimensionName, memberName)
    }

    private fun dropPiecewiseExpression(cubeBuilder: CubeBuilder, dimensionName: String, memberName: String) {
        val dim = cubeBuilder.dimensions[dimensionName]
        val members = dim.members
        val memberBuilder = members[memberName]
        val calcExpr = memberBuilder.calcExpression
        // Drop is only allowed when the member already carries a piecewise expression; a member
        // with no expression or another expression kind is rejected.
        if (calcExpr == null || calcExpr !is PiecewiseExpressionUnitBuilder) {
            throw Res.getNotSupportedException(Res.piecewiseExpressionMetadataCommandException_8)
        }
        val items = metadataCmdInfo.items
        val expressions = calcExpr.expressions
        checkDropMetadataItem(items, memberBuilder, expressions)
        // When the last pair is removed, the calculation expression is cleared, so the member does
        // not keep an empty piecewise expression; a following create in alter then starts from a
        // new builder.
        if (expressions.isEmpty()) {
            memberBuilder.calcExpression = null
        }
    }

    /**
     * Each item is checked and removed in list order, so an error on a later item comes after
     * earlier pairs were already removed from the builder; save is not reached in that case.
     */
    private fun checkDropMetadataItem(items: List<MetadataItem>, memberBuilder: MemberBuilder, expressions: PiecewisePairBuilderCollection) {
        items.forEach {
            if (it !is PiecewisePairMetadataItem) {
                throw Res.getRuntimeException(Res.piecewiseExpressionMetadataCommandException_2, memberBuilder.name) //DropMetadataItem格式错误。
            }
            val name = it.name
            if (expressions.contains(name)) {
                expressions.remove(name)
            } else {
                throw Res.getRuntimeException(Res.piecewiseExpressionMetadataCommandException_9, memberBuilder.name, name)
            }
        }
    }

    /**
     * New pairs are appended to any existing piecewise expression on the member, and a new builder
     * is used when the member has none or has a different expression kind.
     */
    private fun createPiecewiseExpression(cubeBuilder: CubeBuilder, dimensionName: String, memberName: String) {
        val items = metadataCmdInfo.items
        val dimBuilder = cubeBuilder.dimensions[dimensionName]
        val memberBuilder = dimBuilder.members[memberName]
        MemberMetadataCommand.checkDSPiecewise(dimensionName, arrayOf(memberBuilder), true)
        val lambdaBuilder = memberBuilder.calcExpression
                .run {
                    if (this != null && this is PiecewiseExpressionUnitBuilder) {
                        this
                    } else {
                        PiecewiseExpressionUnitBuilder()
                    }
                }
        // This early count check uses the existing pairs plus the incoming items; the full checker
        // repeats it with an empty list after the pairs are added.
        checkMemberPiecewisePairNum(lambdaBuilder, items, memberName)
        // The builder is attached before the items are added, so a newly created expression is
        // already on the member while its pairs are filled in.
        memberBuilder.calcExpression = lambdaBuilder
        // The sets are seeded with the pairs already present, so a new item cannot reuse an
        // existing name or priority. For example, with existing priorities 0 and 1, an item with
        // priority 1 fails in checkPriority.
        val piecewisePairNameSet = HashSet<String>()
        val prioritySet  = HashSet<Int>()
        lambdaBuilder.expressions.forEach {
            prioritySet.add(it.priority)
            piecewisePairNameSet.add(it.name)
        }
        items.forEach {
            val metadataItem = checkPiecewisePairMetadataItem(it, memberBuilder, piecewisePairNameSet)
            checkPriority(metadataItem.priority, memberBuilder, prioritySet)
            val range = metadataItem.scope
            val rangeName = metadataItem.referenceScopeName
            // At this point only the item's scope fields are checked; the pair builder is created
            // in the next step.
            checkCubeDataScopeBuilder(range, cubeBuilder, rangeName)
            val builder = createPiecewisePairBuilder(metadataItem, cubeBuilder)
            lambdaBuilder.expressions.add(builder)
        }
        // The simple-member test reads the workspace's current metadata, not the builder that is
        // being changed.
        val isSimpleMember = cubeWorkspace.metadata.dimensions[dimensionName].members
        checkPiecewiseExpressionBuilder(cubeBuilder, dimBuilder, memberBuilder) { name -> isSimpleMember.isSimpleMember(name) }
    }

    companion object {
        /**
         * The limit is the largest Int value, as the error text shows (2147483647 pairs).
         */
        private const val MAX_PIECEWISE_PAIR_SIZE = Int.MAX_VALUE

        /**
         * Re-validates the complete piecewise expression of a member using fresh name and priority
         * sets, so the pairs that were added and the ones already there are checked together. It
         * also checks scopes, pair expression kinds and the V2 base expression, and finally
         * updates factor names that refer to this member.
         */
        fun checkPiecewiseExpressionBuilder(cubeBuilder: CubeBuilder, dimBuilder: DimensionBuilder, memberBuilder: MemberBuilder, isSimpleMember: (String) -> Boolean) {
            val lambdaBuilder = memberBuilder.calcExpression
            require(lambdaBuilder is PiecewiseExpressionUnitBuilder)
            val memberName = memberBuilder.name
            // The check that no other calculated member consolidates this member applies only when
            // the dimension's tree evolution scope model is None and this member is calculated.
            if (dimBuilder.treeEvolutionScopeModel === TreeEvolutionScopeModel.None) {
                if (memberBuilder.storageType.isCalculated) {
                    checkCalcExpressionMember(memberName, dimBuilder.members)
                }
            }

            // An empty item list means only the pairs now held by the builder are counted.
            checkMemberPiecewisePairNum(lambdaBuilder, ArrayList(), memberName)
            val piecewisePairNameSet = HashSet<String>()
            val prioritySet = HashSet<Int>()
            lambdaBuilder.expressions.forEach {
                checkPiecewisePairName(memberBuilder, it.name, piecewisePairNameSet)
                checkPriority(it.priority, memberBuilder, prioritySet)
                checkCubeDataScope(it, cubeBuilder, dimBuilder)
                val calcExpressionBuilder = it.calcExpression
                if (calcExpressionBuilder is AggExpressionUnitBuilder) {
                    checkAggExpressionUnitBuilder(calcExpressionBuilder, dimBuilder, memberBuilder, isSimpleMember)
                } else if (calcExpressionBuilder is StoredUnitBuilder) {
                    // Stored pairs are accepted for the plain piecewise builder, but the V2
                    // builder rejects them because the pair combined with the base expression must
                    // not become a stored expression.
                    if (lambdaBuilder is PiecewiseExpressionUnitBuilderV2) {
                        throw Res.getRuntimeException(Res.piecewiseExpressionMetadataCommandException_15) //分段表达式的实现表达式和基础表达式组合后不能为存储表达式
                    }
                } else {
                    throw Res.getRuntimeException(Res.piecewiseExpressionMetadataCommandException_1) //Alter\Create时，CalcExpression只支持AggExpression和StoredUnit。
                }
            }
            // A V2 base expression may be null or an aggregate expression; any other non-null kind
            // is rejected.
            if (lambdaBuilder is PiecewiseExpressionUnitBuilderV2) {
                val baseExpressionBuilder = lambdaBuilder.baseExpression
                if (baseExpressionBuilder is AggExpressionUnitBuilder) {
                    checkAggExpressionUnitBuilder(baseExpressionBuilder, dimBuilder, memberBuilder, isSimpleMember)
                } else if (baseExpressionBuilder != null) {
                    throw Res.getRuntimeException(Res.piecewiseExpressionMetadataCommandException_15) //分段表达式的实现表达式和基础表达式组合后不能为存储表达式
                }
            }

            //检查可能被引用的句群的标识/名称是否发生改变，如果是，则更新对应的调用Lambda的AggFactor
            AggFactorMetadataCommand.checkMutualReferAndFixFactorName(dimBuilder, memberBuilder)
        }

        /**
         * The id and name sets are scoped to a single aggregate expression, so duplicate factors
         * are detected within one expression only, not across pairs.
         */
        private fun checkAggExpressionUnitBuilder(aggBuilder: AggExpressionUnitBuilder, dimBuilder: DimensionBuilder, memberBuilder: MemberBuilder, isSimpleMember: (String) -> Boolean) {
            val factorIdSet = HashSet<String>()
            val factorNameSet = HashSet<String>()
            aggBuilder.factors.forEach { aggFactorBuilder ->
                val factorBuilder = AggFactorMetadataCommand.checkAggMetadataItem(dimBuilder, memberBuilder, AggFactorMetadataItem.from(aggFactorBuilder), isSimpleMember)
                AggFactorMetadataCommand.checkRepeatFactor(factorBuilder.id, AggFactorMetadataItem.from(aggFactorBuilder), memberBuilder.name, factorIdSet, factorNameSet)
            }
        }

        private fun checkCubeDataScope(pair: PiecewisePairBuilder, cubeBuilder: CubeBuilder, dimBuilder: DimensionBuilder) {
            val globalScopeName = pair.globalRange
            // A private range takes precedence, and the global range name is looked up in the
            // cube's scopes only when there is no private range; a pair with neither has no scope
            // to check.
            val scope = if (pair.privateRange != null) {
                pair.privateRange
            } else if (globalScopeName != null) {
                cubeBuilder.cubeDataScopes[globalScopeName]
            } else {
                null
            }
            scope ?: return

            if (scope !is BlackWhiteScopeBuilder) {
                throw Res.getRuntimeException(Res.piecewiseExpressionMetadataCommandException_3) //分段表达式的作用范围只支持黑白名单配置。
            }

            // The black/white scope is checked for mounting against this member's dimension only.
            CubeDataScopeMetadataCommand.checkMountCubeDataScopeBuilder(cubeBuilder, listOf(dimBuilder), scope)
        }

        private fun checkMemberPiecewisePairNum(lambdaBuilder: PiecewiseExpressionUnitBuilder, items: List<MetadataItem>, memberName: String) {
            val currentPairSize = lambdaBuilder.expressions.size
            // For example, 3 existing pairs plus 2 items gives 5, which is well within the limit.
            if (currentPairSize + items.size > MAX_PIECEWISE_PAIR_SIZE) {
                throw Res.getRuntimeException(Res.piecewiseExpressionMetadataCommandException_12, memberName, currentPairSize, MAX_PIECEWISE_PAIR_SIZE) //成员[%s]当前挂载的分段的个数为%d，分段个数最多只支持2147483647个。
            }
        }

        /**
         * Rejects any item that is not a piecewise pair and records its name so that a duplicate
         * within the same request also fails.
         */
        private fun checkPiecewisePairMetadataItem(item: MetadataItem, memberBuilder: MemberBuilder, piecewisePairNameSet: HashSet<String>): PiecewisePairMetadataItem {
            if (item !is PiecewisePairMetadataItem) {
                throw Res.getRuntimeException(Res.piecewiseExpressionMetadataCommandException_2, memberBuilder.name)
            }

            checkPiecewisePairName(memberBuilder, item.name, piecewisePairNameSet)
            return item
        }

        private fun checkPiecewisePairName(memberBuilder: MemberBuilder, name: String, piecewisePairNameSet: HashSet<String>) {
            // HashSet.add returns false when the name is already present, so this single call both
            // checks for a duplicate and records the name.
            if (!piecewisePairNameSet.add(name)) {
                throw Res.getRuntimeException(Res.piecewiseExpressionMetadataCommandException_6, memberBuilder.name, name) //成员[%s]下分段表达式[%s]重复。
            }
        }

        /**
         * Pair builders are created only for aggregate or stored calculation expressions.
         */
        private fun createPiecewisePairBuilder(metadataItem: PiecewisePairMetadataItem, cubeBuilder: CubeBuilder): PiecewisePairBuilder {
            val aggExpress = metadataItem.calcExpression
            // When the check fails, the message lambda itself throws the resource exception, so
            // that exception propagates instead of IllegalArgumentException.
            require(aggExpress is AggExpressionMetadataItem || aggExpress is StoredExpressionMetadataItem) {
                throw Res.getRuntimeException(Res.piecewiseExpressionMetadataCommandException_1) //Alter\Create时，CalcExpression只支持AggExpression和StoredUnit。
            }
            return metadataItem.createBuilder(cubeBuilder)
        }

        /**
         * A scope can be given inline or as a reference to a named cube scope, but not both at
         * once. Either form must be a black/white list, and neither form is also allowed.
         */
        private fun checkCubeDataScopeBuilder(range: CubeDataScopeItem?, cubeBuilder: CubeBuilder, rangeName: String?) {
            if (range != null && rangeName != null) {
                throw Res.getRuntimeException(Res.piecewiseExpressionMetadataCommandException_4) //不能同时指定Scope和ScopeRef
            }
            if (rangeName != null) {
                // The referenced scope must be a BlackWhiteScopeBuilder; any other result,
                // including null, is rejected.
                val scopeBuilder = cubeBuilder.cubeDataScopes[rangeName]
                if (scopeBuilder !is BlackWhiteScopeBuilder) {
                    throw Res.getRuntimeException(Res.piecewiseExpressionMetadataCommandException_3) //分段表达式的作用范围只支持黑白名单配置。
                }
            } else if (range != null) {
                if (range !is BlackWhiteScopeItem) {
                    throw Res.getRuntimeException(Res.piecewiseExpressionMetadataCommandException_3) //分段表达式的作用范围只支持黑白名单配置。
                }
            }
        }

        /**
         * Looks through every other calculated member that has an expression, including aggregate
         * parts inside piecewise expressions. It fails if one of them uses memberName as a factor
         * with an operator other than no-consolidation.
         */
        fun checkCalcExpressionMember(memberName: String, members: MemberBuilderCollection) {
            val calcMembers = members.filter { it.name != memberName && it.calcExpression != null && it.storageType.isCalculated }
            calcMembers.forEach {
                val expression = it.calcExpression
                when (expression) {
                    is AggExpressionUnitBuilder -> hasContainsFactors(expression, memberName, it)
                    is PiecewiseExpressionUnitBuilder -> expression.realExpressions.forEach { e ->
                        if (e is AggExpressionUnitBuilder) {
                            hasContainsFactors(e, memberName, it)
                        }
                    }
                }
            }
        }

        /**
         * Only a factor whose name equals the member name matters; a no-consolidation operator
         * makes the reference allowed.
         */
        private fun hasContainsFactors(aggBuilder: AggExpressionUnitBuilder, memberName: String, targetMember: MemberBuilder) {
            if (aggBuilder.factors.contains(memberName)) {
                val factor = aggBuilder.factors[memberName]
                if (!factor.aggOperator.isNoConsolidation) {
                    throw Res.getRuntimeException(Res.piecewiseExpressionMetadataCommandException_11, targetMember.name, memberName, memberName)
                }
            }
        }

        /**
         * Priorities start at 0 and must be unique within the set passed in. For example, 0, 1, 2
         * pass, while -1 or a repeated 1 fail.
         */
        private fun checkPriority(priority: Int, memberBuilder: MemberBuilder, prioritySet: HashSet<Int>): Int {
            if (priority < 0) {
                throw Res.getRuntimeException(Res.piecewiseExpressionMetadataCommandException_5, memberBuilder.name) //成员[%s]下分段表达式优先级不能小于0。
            }
            if (!prioritySet.add(priority)) {
                throw Res.getRuntimeException(Res.piecewiseExpressionMetadataCommandException_7, memberBuilder.name) //成员[%s]下分段表达式优先级重复。
            }
            return priority
        }
    }
}
