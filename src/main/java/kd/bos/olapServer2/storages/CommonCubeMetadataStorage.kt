/*
 * Attaches checks and edits to cube metadata change events for dimensions, members, partitions and
 * measures. bind routes each event by its type to a handler. The handler registers blocks on the
 * event: checks, plus some edits to the pending builders, go into before, while renames and
 * dimension removal go into core. The checks compare the pending CubeBuilder, DimensionBuilder and
 * MemberBuilder against the committed metadata in the event's cube workspace. Shared helpers check
 * new member names against each other and against partition groups, reject duplicate or
 * unresolvable formula factors, merge tag definitions and decide whether a dimension may switch
 * its tree evolution mode.
 */
package kd.bos.olapServer2.storages

import java.util.Locale
import kd.bos.olapServer2.common.NotSupportedException
import kd.bos.olapServer2.metadata.AggFactorMetadataCommand
import kd.bos.olapServer2.metadata.CubeDataScopeMetadataCommand
import kd.bos.olapServer2.metadata.Member
import kd.bos.olapServer2.metadata.MemberCollection
import kd.bos.olapServer2.metadata.OlapDataFormats
import kd.bos.olapServer2.metadata.OlapDataTypes
import kd.bos.olapServer2.metadata.PiecewiseExpressionMetadataCommand
import kd.bos.olapServer2.metadata.TagDefinitionCollection
import kd.bos.olapServer2.metadata.TreeEvolutionScopeModel
import kd.bos.olapServer2.metadata.builds.AggExpressionUnitBuilder
import kd.bos.olapServer2.metadata.builds.AggFactorBuilder
import kd.bos.olapServer2.metadata.builds.AggFunExpressionUnitBuilder
import kd.bos.olapServer2.metadata.builds.AggFunSlowEvolvingExpressionUnitBuilder
import kd.bos.olapServer2.metadata.builds.AggTagExpressionUnitBuilder
import kd.bos.olapServer2.metadata.builds.AggTagSlowEvolvingExpressionUnitBuilder
import kd.bos.olapServer2.metadata.builds.CubeBuilder
import kd.bos.olapServer2.metadata.builds.DimensionBuilder
import kd.bos.olapServer2.metadata.builds.DimensionBuilderCollection
import kd.bos.olapServer2.metadata.builds.ExpressionUnitBuilder
import kd.bos.olapServer2.metadata.builds.ExpressionUnitBuilderWalker
import kd.bos.olapServer2.metadata.builds.MemberBuilder
import kd.bos.olapServer2.metadata.builds.MemberBuilderCollection
import kd.bos.olapServer2.metadata.builds.PartitionBuilder
import kd.bos.olapServer2.metadata.builds.PiecewiseExpressionUnitBuilder
import kd.bos.olapServer2.metadata.builds.SimpleLevelPartitionBuilder
import kd.bos.olapServer2.metadata.builds.extend.ExtendDimensionBuilder
import kd.bos.olapServer2.metadata.events.AlterDimensionEvent
import kd.bos.olapServer2.metadata.events.AlterMeasureEvent
import kd.bos.olapServer2.metadata.events.AlterMemberEvent
import kd.bos.olapServer2.metadata.events.CreateDimensionEvent
import kd.bos.olapServer2.metadata.events.CreateMemberEvent
import kd.bos.olapServer2.metadata.events.DropDimensionEvent
import kd.bos.olapServer2.metadata.events.MetadataEvent
import kd.bos.olapServer2.metadata.events.RepairPartitionEvent
import kd.bos.olapServer2.metadata.expressions.DragonMemberFunction
import kd.bos.olapServer2.metadata.expressions.ExpressionUnit
import kd.bos.olapServer2.tools.Res
import kd.bos.olapServer2.tools.StringValidator
import kd.bos.olapServer2.dataSources.MetadataCommandInfo
import kd.bos.olapServer2.metadata.GroupAndMultiRule
import kd.bos.olapServer2.metadata.IAliasedItem

/**
 * Stateless singleton. Every helper works only on the builders and collections passed in, so the
 * same object serves every cube and event.
 */
object CommonCubeMetadataStorage {
    /**
     * The when has no else branch, so any other MetadataEvent subtype passes through here without
     * anything being registered.
     */
    fun bind(event: MetadataEvent) {
        when (event) {
            is CreateDimensionEvent -> bindCreateDimension(event)
            is AlterDimensionEvent -> bindAlterDimension(event)
            is CreateMemberEvent -> bindCreateMember(event)
            is AlterMemberEvent -> bindAlterMember(event)
            is DropDimensionEvent -> bindDropDimension(event)
            is RepairPartitionEvent -> bindRepairPartition(event)
            is AlterMeasureEvent -> bindAlterMeasure(event)
        }
    }

    /**
     * 绑定 create dimension 事件
     */
    private fun bindCreateDimension(event: CreateDimensionEvent) {
        // Checks the name first, then rewrites the tag string. The rewrite is skipped for a null
        // or empty tag string, so no tag ids are allocated in that case.
        event.before {
            val dimName = event.dimBuilder.name
            StringValidator.validate(dimName)
            val tagDefinitions = event.dimBuilder.tagDefinitions
            if (tagDefinitions.isNullOrEmpty() == false) {
                // Passing null as the old tags makes mergeTags treat every valid tag as new. Each
                // one gets an id from the extend dimension builder and comes back in "id:name"
                // form.
                event.dimBuilder.tagDefinitions = mergeTags(null, tagDefinitions, event.extendDimensionBuilder)
            }
        }
    }

    private fun bindAlterDimension(event: AlterDimensionEvent) {
        event.before {
            val properties = event.alterProperties
            val dimBuilder = event.alterDimension
            val cubeBuilder = event.cubeBuilder
            // Looked up from the committed metadata rather than the builder, so each comparison
            // below is between the current stored value and the requested new value.
            val dimension = event.cubeWorkspace.metadata.dimensions[dimBuilder.name]
            // Properties are applied one by one in map order. Any unknown property name throws,
            // but only when it is reached, so properties handled earlier in the loop have already
            // changed dimBuilder by then.
            for ((propName, newValue) in properties) {
                when (propName) {
                    "tagDefinitions" -> dimBuilder.tagDefinitions = mergeTags(dimBuilder.tagDefinitions, newValue, event.alterExtendDimensionBuilder.value)
                    "alias" -> {
                        // 不允许与本立方的其他维度或度量的名称或别名相同
                        val aliases = IAliasedItem.Utils.splitAliasFromCommand(dimBuilder.name, newValue)
                        // Every alias must pass the general string validator before any clash
                        // check is run.
                        aliases.forEach { StringValidator.validate(it) }
                        // The old aliases are cleared before the lookups below. Lookups in the
                        // cube's dimensions therefore do not match this dimension through an alias
                        // it is about to give up or keep.
                        dimBuilder.aliases = listOf() //为了验证别名的有效性,在评估前,将旧别名置空
                        aliases.forEach {
                            // Each alias is looked up among the cube's dimensions first. The
                            // measures are searched only when no dimension matches, and a hit in
                            // either collection rejects the whole alias list.
                            val dim = cubeBuilder.dimensions.tryGet(it)
                            val meas = if (dim != null) null else cubeBuilder.measures.tryGet(it)
                            if (dim != null || meas != null) {
                                // The exception names both the clashing alias and the cube.
                                // Because of the step above, dimBuilder still holds an empty alias
                                // list when this is thrown.
                                throw Res.getRuntimeException(Res.dimensionMetadataCommandException_1, it, cubeBuilder.name)
                            }
                        }
                        dimBuilder.aliases = aliases
                    }
                    "treeEvolutionScopeModel" -> {
                        // The new model is checked against the committed model and the committed
                        // members before it is stored on the builder.
                        val newModel = TreeEvolutionScopeModel.codeToModel(newValue)
                        checkAlterTreeEvolutionScopeModel(dimension.treeEvolutionScopeModel, newModel, cubeBuilder.dimensions, dimension.members)
                        dimBuilder.treeEvolutionScopeModel = newModel
                        // Reading the property loads the member builders so they exist alongside
                        // the new model. The value itself is discarded.
                        dimBuilder.members //必须加载维度成员
                    }
                    "simpleMemberCaseSensitive" -> {
                        // The value is converted to a boolean through the extension in
                        // MetadataCommandInfo's scope.
                        val newCaseSensitive = with(MetadataCommandInfo) { newValue.convertToBoolean() }
                        // Nothing happens when the value is unchanged.
                        if (newCaseSensitive != dimension.simpleMemberCaseSensitive) {
                            // Only the switch from case-insensitive to case-sensitive is guarded.
                            // It is refused once any simple member position has been used; for
                            // example, a next unused position of 3 throws, while 0 allows the
                            // switch. Switching back to insensitive is always accepted.
                            if (false == dimension.simpleMemberCaseSensitive && dimension.members.simpleMemberNextUnusedPosition > 0) {
                                throw Res.getNotSupportedException(Res.dimensionMetadataCommandException_11, dimension.name)
                            }
                            dimBuilder.simpleMemberCaseSensitive = newCaseSensitive
                        }
                    }
                    "autoCreateSimpleMember" -> {
                        // Stored without comparison or guard.
                        dimBuilder.autoCreateSimpleMember = with(MetadataCommandInfo) { newValue.convertToBoolean() }
                    }
                    "supportSimpleMember" -> {
                        var newSupportSimpleMember = with(MetadataCommandInfo) { newValue.convertToBoolean() }
                        // Only a real change does anything. Disabling and enabling have separate
                        // rules.
                        if (newSupportSimpleMember != dimension.isSupportSimpleMember) {
                            if (dimension.isSupportSimpleMember) {//禁用简单成员
                                // Disabling is refused once any simple member position has been
                                // allocated (a next unused position above 0).
                                if (dimension.members.simpleMemberNextUnusedPosition > 0) {
                                    throw Res.getRuntimeException(Res.dimensionMetadataCommandException_12, dimension.name)
                                } else {
                                    // 清除简单成员保存的值
                                    dimBuilder.extendBucketsEntryId = -1
                                    dimBuilder.extendEntriesEntryId = -1
                                }
                            } else {//启用简单成员
                                // 检查维度是否允许变为简单成员
                                val cube = event.cubeWorkspace.metadata
                                // check if associated dimension with partition enable simple member
                                if (cube.enabledPartition && cube.partitionItems.associatedDimension.contains(dimension)) {
                                    throw Res.getRuntimeException(Res.dimensionMetadataCommandException_9, dimension.name)
                                }
                                // check if grouping multi agg rule enable simple member
                                cube.aggRules.forEach {
                                    // Compared by identity against the committed dimension. Any
                                    // group-and-multi rule that groups by this dimension blocks
                                    // enabling, and the error names that rule.
                                    if (it is GroupAndMultiRule && it.groupByDimension == dimension) {
                                        throw Res.getRuntimeException(Res.dimensionMetadataCommandException_10, dimension.name, it.name)
                                    }
                                }
                                // Enabling only sets a flag on the event here; the event acts on
                                // it elsewhere.
                                event.markNeedSupportSimpleMember()
                            }
                        }
                    }
                    else -> throw Res.getNotSupportedException(Res.memberMetadataCommandException_6, propName)
                }
            }

        }
    }

    /**
     * 获取指定分区正在使用的分组信息.\
     * **注意:** 此函数已经将组名大写化处理.
     * @param dimBuilder 所属维度
     * @param partitionBuilder 分区
     * @return 返回当前分区正在使用的分组信息
     */
    internal fun existGroups(dimBuilder: DimensionBuilder, partitionBuilder: PartitionBuilder?): Set<String>? {
        // Only simple level partition chains carry group definitions; any other partition kind, or
        // none at all, yields null.
        if (partitionBuilder == null || partitionBuilder !is SimpleLevelPartitionBuilder) {
            return null
        }
        // Typed as nullable so the loop can walk the next links until the chain ends.
        var part = partitionBuilder as SimpleLevelPartitionBuilder?
        //从前向后找,如果指定维度在分区中定义了分组信息则使用该值,否则返回空
        while (part != null) {
            val groups = part.groups
            // The dimension name match ignores case. A part for this dimension whose groups are
            // null is skipped, and the search carries on down the chain.
            if (part.dimension.equals(dimBuilder.name, true) && groups != null) {
                // Returns the group keys of the first matching part, upper-cased with Locale.ROOT,
                // so callers compare them with upper-cased member names.
                return SimpleLevelPartitionBuilder.deserializeGroups(groups).keys.map { it.uppercase(Locale.ROOT) }.toHashSet()
            }
            part = part.next
        }
        return null
    }


    /**
     * 绑定 create member 事件
     */
    private fun bindCreateMember(event: CreateMemberEvent) {
        // All checks run before any member builder is added. Each new name is also checked against
        // the committed members and against the partition group names for this dimension.
        event.before {
            val dimBuilder = event.dimBuilder
            val newMemberBuilders = event.memberBuilders
            val memberBuilders = dimBuilder.members
            val members = event.members

            // 获取正在使用的分组
            val groups = existGroups(dimBuilder, event.cubeBuilder.partition)
            validateMember(newMemberBuilders, dimBuilder.name, groups)

            // Each member is checked for a clash with the existing members and for duplicate
            // factors, then appended. The expression references are only checked after every new
            // member is in the collection.
            for (newMemberBuilder in newMemberBuilders) {
                //检查成员名称是否重复
                if (members.tryGetFixedNumber(newMemberBuilder.name) >= 0) {
                    throw Res.getRuntimeException(Res.memberMetadataCommandException_2, dimBuilder.name, newMemberBuilder.name)
                }

                //检查公式中是否存在重复的因子
                checkSameFactor(newMemberBuilder)

                memberBuilders.add(newMemberBuilder)
            }
            // Indexes are rebuilt and fixed numbers repaired once, after the whole batch is added.
            // Name lookups in the reference checks below then find the new members too.
            memberBuilders.buildNameIndexes()
            memberBuilders.repairFixedNumber()

            // Key: 检查新增成员中的计算公式的因子有效性
            // 此过程中为了处理新增的多个成员间的引用关系,必须将所有新增的成员加入到维度成员中后,再统一检查计算公式
            for (newMemberBuilder in newMemberBuilders) {
                // The simple member test comes from the committed members. A factor that names no
                // member builder can still pass as a simple member.
                checkExpressionReference(event.cubeBuilder, dimBuilder, newMemberBuilder, members::isSimpleMember)
            }

            // A negative row count fails with IllegalArgumentException, even though all the checks
            // above passed.
            require(event.rowCount >= 0L)
        }
    }

    /**
     * 检查因子&聚合公式的有效性
     * @param expression 表达式
     * @param targetMemberBuilder 公式所属的目标成员
     * @param dimBuilder 维度
     * @param isSimpleMember 判断名称是否为简单成员
     */
    private fun checkAggExpressionUnitBuilder(expression: AggExpressionUnitBuilder, targetMemberBuilder: MemberBuilder, dimBuilder: DimensionBuilder, isSimpleMember: (String) -> Boolean) {
        // Checks every factor of a plain aggregate formula against the target member's storage
        // type and the dimension's members. Along the way, factor names are rewritten to the
        // stored case.
        for (factor in expression.factors) {
            // 目标成员（公式所属的成员）为动态计算时，因子的聚合方式必须支持动态计算
            if (targetMemberBuilder.storageType.isCalculated && !factor.aggOperator.isDynamicCalcSupportedType) {
                throw Res.getRuntimeException(Res.memberMetadataCommandException_7, targetMemberBuilder.name, factor)
            }
            // Factors are first resolved against the member builders, which at this point include
            // members added in the same batch.
            val memberBuilder = dimBuilder.members.tryGet(factor.name)
            if (memberBuilder == null) {
                // When no member builder matches, the name may still be a simple member. That is
                // allowed only under the None model; under any other model it throws. A name that
                // is neither kind is reported as an unknown factor of this dimension.
                if (isSimpleMember.invoke(factor.name)) {
                    // 简单成员因子仅在维度未启用树型演进时允许
                    if (dimBuilder.treeEvolutionScopeModel != TreeEvolutionScopeModel.None)
                        throw Res.getRuntimeException(Res.aggFactorMetadataCommandException_12, dimBuilder.treeEvolutionScopeModel.code, factor.name);
                } else
                    throw Res.getRuntimeException(Res.aggFactorMetadataCommandException_9, factor.name, dimBuilder.name)
            } else {
                // For example, a factor written as sales that resolves to member Sales is stored
                // as Sales, so later comparisons that match case exactly, such as renames, will
                // find it.
                factor.name = memberBuilder.name //规范成员名称大小写
                // 检查因子和公式的有效性
                AggFactorMetadataCommand.checkAggFactorExpression(dimBuilder.treeEvolutionScopeModel, factor.aggOperator, memberBuilder, targetMemberBuilder)
            }
        }
    }

    /** 检查聚合函数的有效性
     * @param expression 表达式
     */
    private fun checkAggFunExpressionUnitBuilder(expression: AggFunExpressionUnitBuilder) {
        // Reading the expression property of the wrapped function is the check itself. The value
        // is discarded, and an invalid operator expression surfaces as an exception thrown from
        // that access.
        val dragonMemberFunction = DragonMemberFunction(expression.aggOperatorExpression)
        // 检查表达式的有效性
        dragonMemberFunction.expression
    }

    /** 检查分段表达式中使用的表达式有效性
     *
     * @param expression 表达式
     */
    internal fun checkPiecewiseFactor(expression: ExpressionUnitBuilder?, targetMemberBuilder: MemberBuilder, dimensionBuilder: DimensionBuilder) {
        // Walks a formula tree recursively. Plain aggregate parts are checked factor by factor,
        // piecewise parts are descended into, and null or any other kind is ignored.
        val members = dimensionBuilder.members
        when (expression) {
            is AggExpressionUnitBuilder -> {
                for (factor in expression.factors)
                    // Uses the indexer rather than tryGet, so every factor here must name an
                    // existing member builder; simple member names are not resolved.
                    AggFactorMetadataCommand.checkAggFactorExpression(dimensionBuilder.treeEvolutionScopeModel, factor.aggOperator, members[factor.name], targetMemberBuilder)
            }
            is PiecewiseExpressionUnitBuilder -> {
                for (cur in expression.realExpressions) {
                    checkPiecewiseFactor(cur, targetMemberBuilder, dimensionBuilder)
                }
            }
        }

    }

    /**
     * 检查批量添加的成员名称是否存在问题
     */
    internal fun validateMember(memberBuilders: Array<MemberBuilder>, dimName: String, groups: Set<String>?) {
        // Seeding the set with the upper-cased Member.Null makes a member named null, in any case,
        // fail as a duplicate.
        val uniqueNames = hashSetOf(Member.Null.uppercase())

        for (newMemberBuilder in memberBuilders) {
            // Fails with IllegalArgumentException when a new member arrives with a fixed number
            // that can be set, since new members get their numbers from repairFixedNumber later.
            require(!newMemberBuilder.isSettableFixedNumber)
            val memberName = newMemberBuilder.name
            StringValidator.validateMember(memberName)
            val memberupperName = memberName.uppercase()
            // Duplicates within the batch are found case-insensitively; for example, Sales and
            // SALES in one batch throw on the second.
            if (!uniqueNames.add(memberupperName)) {
                throw Res.getRuntimeException(Res.memberMetadataCommandException_2, dimName, memberName)
            }
            //检查成员名称是否与分组名称重复
            if (groups != null && groups.contains(memberupperName)) {
                throw Res.getRuntimeException(Res.memberMetadataCommandException_19, memberName)
            }
        }
    }

    /**
     * 检查成员公式中是否存在重复的因子
     */
    internal fun checkSameFactor(memberBuilder: MemberBuilder) {
        // Only plain aggregate formulas, and the plain aggregate parts of a piecewise formula, are
        // checked. Other expression kinds and null pass without checks.
        val exp = memberBuilder.calcExpression
        // Factors are keyed by id when they have one and by upper-cased name otherwise. The two
        // sets are separate, so a factor with an id never clashes with a factor that is matched by
        // name.
        val factorIdSet = HashSet<String>()
        val factorNameSet = HashSet<String>()

        //检测普通表达式
        when (exp) {
            is AggExpressionUnitBuilder -> checkExpressionFactors(memberBuilder, exp, factorIdSet, factorNameSet)
            is PiecewiseExpressionUnitBuilder -> {//检测分段表达式的普通表达式
                for (expression in exp.realExpressions) {
                    // Each plain part of a piecewise formula is checked on its own, because the
                    // sets are cleared after each part.
                    if (expression is AggExpressionUnitBuilder) checkExpressionFactors(memberBuilder, expression, factorIdSet, factorNameSet)
                }
            }
        }
    }

    private fun checkExpressionFactors(member: MemberBuilder, exp: AggExpressionUnitBuilder, factorIds: HashSet<String>, factorNames: HashSet<String>) {
        for (expression in exp.factors) {
            val factorId = expression.id
            if (factorId != null) {
                if (!factorIds.add(factorId)) {
                    // For example, two factors that both carry the same id throw here, even if
                    // their names differ.
                    throw Res.getNotSupportedException(Res.aggFactorMetadataCommandException_5, expression, member.name)
                }
            } else {
                // Factors without an id clash by name regardless of case: Sales and sales in one
                // formula throw.
                val nameUppper = expression.name.uppercase()
                if (!factorNames.add(nameUppper)) {
                    throw Res.getNotSupportedException(Res.aggFactorMetadataCommandException_5, expression, member.name)
                }
            }
        }
        // Clearing the shared sets ends the duplicate scope at this sub-expression. The same
        // factor may then appear again in another piece of a piecewise formula.
        factorIds.clear()
        factorNames.clear()
    }

    /**
     * 绑定 alter member 事件
     */
    private fun bindAlterMember(event: AlterMemberEvent) {
        // The checks cover every altered member before core runs. core then applies the rename and
        // rewrites every formula reference to it.
        event.before {
            val alterProperties = event.propertyBag
            for (newMemberBuilder in event.alterMembers) {
                // The same newName value from the property bag is checked against every member in
                // the batch.
                if (alterProperties.contains("newName")) {
                    //先检查成员新名称是否可用
                    val newName = alterProperties["newName"]
                    val oldName = newMemberBuilder.name

                    StringValidator.validateMember(newName)

                    //修改后的成员名称若已存在，则必须是修改自身名称的大小写
                    val members = event.members
                    // A hit is allowed only when it is the same name in another case. For example,
                    // renaming sales to Sales passes, while renaming A to B fails when B already
                    // exists.
                    val fixNumber = members.tryGetFixedNumber(newName)
                    if (fixNumber >= 0 && oldName.uppercase() != newName.uppercase()) {
                        throw Res.getRuntimeException(Res.memberMetadataCommandException_4, oldName, newName)
                    }

                    //禁止命名为NULL
                    if (Member.Null.equals(newName, true)) {
                        throw Res.getRuntimeException(Res.memberMetadataCommandException_5)
                    }

                    // 如果所属维度参与了分区，则不允许修改该维度的成员名称
                    val partitionBuilder = event.cubeBuilder.partition
                    // Renaming is refused as soon as any part of a simple level partition chain
                    // names this dimension, ignoring case, whether or not that part defines
                    // groups.
                    if (partitionBuilder != null && partitionBuilder is SimpleLevelPartitionBuilder) {
                        var part = partitionBuilder as SimpleLevelPartitionBuilder?
                        while (part != null) {
                            if (part.dimension.equals(event.dimBuilder.name, true)) {
                                throw Res.getNotSupportedException(Res.memberMetadataCommandException_20, part.dimension)
                            }
                            part = part.next
                        }
                    }
                }

                if (alterProperties.contains("storageType")) {
                    // 改为计算成员且未同时修改公式时，需要检查成员已有的公式
                    val storageType = newMemberBuilder.storageType
                    // When newExpression is also supplied, this check is skipped. The new formula
                    // is checked in the newExpression block below instead.
                    if (storageType.isCalculated && !alterProperties.contains("newExpression")) {
                        val expression = newMemberBuilder.calcExpression
                        // Every plain aggregate factor must use an operator that supports dynamic
                        // calculation. A piecewise formula also has its member references checked.
                        checkFixMemberExpression(expression, newMemberBuilder, event.dimBuilder.members)
                        val model = event.dimBuilder.treeEvolutionScopeModel
                        // Under None, factors are resolved and checked recursively. Under
                        // DateScope, the whole formula must support date scope tree evolution.
                        // Other models add no check.
                        when (model) {
                            TreeEvolutionScopeModel.None -> checkPiecewiseFactor(expression, newMemberBuilder, event.dimBuilder)
                            TreeEvolutionScopeModel.DateScope -> {
                                if (with(ExpressionUnitBuilder) { expression.supportDateScopeTreeEvolution(event.cubeBuilder, event.members) } == false) {
                                    throw Res.getRuntimeException(Res.cubeDataScopeMetadataCommandException_13, event.dimBuilder.name, TreeEvolutionScopeModel.DateScope)
                                }
                            }
                            else -> {}
                        }
                    }
                }

                // A new formula gets the same duplicate factor and reference checks that
                // bindCreateMember runs on a new member.
                if (alterProperties.contains("newExpression")) {
                    //检查公式中是否存在重复的因子
                    checkSameFactor(newMemberBuilder)

                    // 检查公式引用
                    val dimBuilder = event.dimBuilder
                    val members = event.members
                    checkExpressionReference(event.cubeBuilder, dimBuilder, newMemberBuilder, members::isSimpleMember)
                }
            }
        }
        // Only newName is acted on here; the other property keys in the bag do nothing in core.
        event.core {
            val alterProperties = event.propertyBag
            for (newMemberBuilder in event.alterMembers) {
                for (propPair in alterProperties) {
                    when (propPair.key) {
                        "newName" -> {
                            val newName = alterProperties["newName"]
                            val oldName = newMemberBuilder.name

                            // The default member follows the rename only when its name matches the
                            // old name exactly, case included.
                            if (event.dimBuilder.defaultMemberName == oldName) {
                                event.dimBuilder.defaultMemberName = newName
                            }

                            // The builder is renamed before the formulas are rewritten. oldName
                            // has already been captured, so the loop below can still find the
                            // references.
                            newMemberBuilder.name = newName

                            // 遍历所有成员,将公式中引用本成员的因子改为新成员名称
                            for (member in event.dimBuilder.members) {
                                val expression = member.calcExpression
                                replaceExpressionFactors(expression, oldName, newName)
                            }
                        }
                    }
                }
            }
        }
    }

    /** 成员改为计算成员时,预先检查其已有的表达式
     *
     * @param expression 表达式
     */
    internal fun checkFixMemberExpression(expression: ExpressionUnitBuilder?, newMemberBuilder: MemberBuilder, members: MemberBuilderCollection) {
        // Used when a member becomes calculated while keeping its formula. Plain aggregate parts
        // must use dynamic-calc operators, and a piecewise formula also has the members it
        // references checked.
        when (expression) {
            is AggExpressionUnitBuilder -> {
                checkAggExpressionFactors(expression, newMemberBuilder)
            }
            is PiecewiseExpressionUnitBuilder -> {
                for (exp in expression.realExpressions) {
                    if (exp is AggExpressionUnitBuilder) {
                        checkAggExpressionFactors(exp, newMemberBuilder)
                    }
                }
                // 校验公式中引用的成员
                PiecewiseExpressionMetadataCommand.checkCalcExpressionMember(newMemberBuilder.name, members)
            }
        }
    }

    /** 检查表达因子有效性
     *
     * @param expression 表达式
     */
    private fun checkAggExpressionFactors(expression: AggExpressionUnitBuilder, oldMemberBuilder: MemberBuilder) {
        // Unlike checkAggExpressionUnitBuilder, this check does not look at storage type: any
        // factor whose operator lacks dynamic-calc support throws, because the caller has already
        // established that the member is calculated.
        for (factor in expression.factors) {
            // 因子的聚合方式必须支持动态计算
            if (!factor.aggOperator.isDynamicCalcSupportedType) {
                throw Res.getRuntimeException(Res.memberMetadataCommandException_7, oldMemberBuilder.name, factor)
            }
        }
    }

    /** 替换表达式中的因子名为新的成员名称
     *
     * @param expression 本立方中维度成员的表达式
     * @param oldName 未更名前的成员名
     * @param newName 更名后的成员名
     */
    internal fun replaceExpressionFactors(expression: ExpressionUnitBuilder?, oldName: String, newName: String) {
        // The walker visits every aggregate factor anywhere in the tree, nested pieces included. A
        // null expression is skipped.
        expression?.visit(object : ExpressionUnitBuilderWalker() {
            override fun visit(factor: AggFactorBuilder) {
                // The match is exact and case-sensitive; factor names are stored in the member's
                // exact case by checkAggExpressionUnitBuilder.
                if (factor.name == oldName) factor.name = newName
            }
        })
    }

    /** 检查计算公式中的引用成员
     * @param cubeBuilder 立方
     * @param dimBuilder 维度
     * @param newMemberBuilder 成员
     * @param isSimpleMember 判断名称是否为简单成员
     * @throws NotSupportedException
     *
     */
    internal fun checkExpressionReference(cubeBuilder: CubeBuilder, dimBuilder: DimensionBuilder, newMemberBuilder: MemberBuilder, isSimpleMember: (String) -> Boolean) {

        // A member without a formula has nothing to check.
        val calcExpression = newMemberBuilder.calcExpression ?: return

        //检查公式引用
        when (calcExpression) {
            is PiecewiseExpressionUnitBuilder -> {
                PiecewiseExpressionMetadataCommand.checkPiecewiseExpressionBuilder(cubeBuilder, dimBuilder, newMemberBuilder, isSimpleMember)
            }
            is AggExpressionUnitBuilder -> {
                // Factors are resolved first, which also normalizes their case. The mutual
                // reference check then runs on those normalized names.
                checkAggExpressionUnitBuilder(calcExpression, newMemberBuilder, dimBuilder, isSimpleMember)
                // 检查成员间的相互引用并规范因子名称
                AggFactorMetadataCommand.checkMutualReferAndFixFactorName(dimBuilder, newMemberBuilder)
            }
            is AggFunExpressionUnitBuilder -> {
                checkAggFunExpressionUnitBuilder(calcExpression)
            }
            is AggFunSlowEvolvingExpressionUnitBuilder -> {
                // Only the base expression of the slow-evolving variant is validated.
                checkAggFunExpressionUnitBuilder(calcExpression.baseExpression)
            }
            is AggTagExpressionUnitBuilder,
            is AggTagSlowEvolvingExpressionUnitBuilder -> {
                // 标签聚合表达式无需检查
            }
            else -> throw NotSupportedException("expression('$calcExpression') not support.")
        }

    }

    /**
     * 绑定 drop dimension 事件
     */
    private fun bindDropDimension(event: DropDimensionEvent) {
        event.core {
            // Removal is registered for the core phase only; this handler adds no checks.
            event.cubeBuilder.dimensions.remove(event.dimBuilder)
        }
    }

    /**
     * 绑定 repair partition 事件
     */
    private fun bindRepairPartition(event: RepairPartitionEvent) {
        event.before {
            // Nothing happens when the cube has no partition.
            event.cubeBuilder.partition?.repair()
        }
    }


    /**
     * Always throws. The message carries the cube, the object, the property and the rejected
     * value.
     */
    private fun throwNotSupportAlter(cubeName: String, objName: String, alterProperty: String, newProperty: String) {
        throw Res.getRuntimeException(Res.measureMetadataCommandException_12, cubeName, objName, alterProperty, newProperty)
    }

    private fun bindAlterMeasure(event: AlterMeasureEvent) {
        // Unlike the other handlers, the allowed-change checks run as soon as the event is bound.
        // Only the assignments are deferred into core blocks.
        event.alterProperties.forEach {
            val alterProperty = it.key
            val newProperty: String = it.value

            // Every property is applied to every measure in the batch. The first measure that
            // rejects a change throws, and this can happen after core blocks for earlier measures
            // have been registered.
            event.alterMeasures.forEach { (measure, measureBuilder) ->
                val isCorrect = when (alterProperty) {
                    "readonlyExpression" -> {
                        // 新表达式为空白时清除只读表达式
                        val newReadonlyExpression = if (newProperty.isBlank()) null else newProperty
                        event.core {
                            measureBuilder.readonlyExpression = newReadonlyExpression
                        }
                        true
                    }
                    "dataFormat" -> {
                        // 仅支持从 Object 调整为 ObjectV3
                        val newDataFormat = OlapDataFormats[newProperty]
                        // The Boolean returned by onAlterProperty decides whether the change
                        // counts as allowed. The core block is passed in for that call to handle.
                        AlterMeasureEvent.onAlterProperty(measure.dataFormat, newDataFormat, OlapDataFormats.MeasureFormat_Object, OlapDataFormats.MeasureFormat_ObjectV3) {
                            event.core {
                                measureBuilder.dataFormat = newDataFormat.type
                            }
                        }
                    }
                    "dataType" -> {
                        // 仅支持从 decimal 调整为 object
                        val newDataType = OlapDataTypes.valueOf(newProperty)
                        AlterMeasureEvent.onAlterProperty(measure.dataType, newDataType, OlapDataTypes.decimal, OlapDataTypes.`object`) {
                            event.core {
                                measureBuilder.dataType = newDataType
                                // Changing the type also resets the format, because a format
                                // chosen for the old type is not kept.
                                measureBuilder.dataFormat = "" //类型变化后清除格式
                            }
                        }
                    }
                    else -> false
                }

                // Any allowed change turns on autosave for the event. An unknown property falls
                // through to false and throws.
                if (isCorrect) {
                    event.autoSave = true
                } else {
                    throwNotSupportAlter(event.cubeWorkspace.metadata.name, measure.name, alterProperty, newProperty)
                }
            }
        }
    }

    /**
     * 获得尚未定义且有效的新标签
     */
    private fun getNewTags(coll: TagDefinitionCollection, tags: String): Sequence<String> {
        // Lazy sequence: each split tag is kept only if the collection does not already define it
        // and it passes tag validation.
        return TagDefinitionCollection.splitTags(tags)
                .filter { coll.tryGet(it) == null && TagDefinitionCollection.validate(it) }
    }

    /**
     * 合并新的 <code>newTags</code> 到 <code>oldTags</code> 中,并返回合并后的值;
     * 并处理新增的 tag 的新 id
     */
    internal fun mergeTags(oldTags: String?, newTags: String?, extDimBuilder: ExtendDimensionBuilder): String? {
        // Null or empty input leaves the old string untouched, null included, and no ids are
        // allocated.
        if (newTags.isNullOrEmpty()) {
            return oldTags
        }

        val oldDef = TagDefinitionCollection.create(oldTags)
        // The result starts from the old definition text unchanged; new entries are only ever
        // appended.
        val newDef = StringBuilder(oldTags ?: "")
        // toSet drops repeats within newTags, so each new tag is added once. For example, if the
        // old tags are 1:A and the new tags are A,B,B, only B is added; if addTag assigns it id 2,
        // the result is 1:A,2:B.
        getNewTags(oldDef, newTags).toSet().forEach { newTag ->
            val addedTag = extDimBuilder.addTag(newTag)
            // A comma is added only when something precedes the entry, so a merge that starts with
            // no old tags produces no leading comma.
            if (newDef.isNotEmpty()) {
                newDef.append(',')
            }
            newDef.append("${addedTag.id}:${addedTag.name}")
        }
        return newDef.toString()
    }


    /**
     * 判断当前是否可以更改 树型演进 维度模式
     */
    internal fun checkAlterTreeEvolutionScopeModel(oldModel: TreeEvolutionScopeModel?, newModel: TreeEvolutionScopeModel, dimensions: DimensionBuilderCollection,
                                                   oldMembers: MemberCollection) {

        // No change of model means nothing to check, including a repeated request for the current
        // model.
        if (oldModel == newModel) {
            return
        }

        // The dimension name comes from the committed member collection's parent. It is used in
        // the messages and in the date dimension name check.
        val dimensionName = oldMembers.parent.name

        when (newModel) {
            TreeEvolutionScopeModel.None -> {
                // 存在不支持该模式的计算成员时，不允许修改
                val existCalcMember = oldMembers.any {
                    (it.storageType.isCalculated) && !with(ExpressionUnit) { it.tryGetOriginal().supportNoneTreeEvolution() }
                }
                if (existCalcMember) {
                    throw Res.getRuntimeException(Res.dimensionMetadataCommandException_13, dimensionName, newModel)
                }
            }
            TreeEvolutionScopeModel.DateScope -> {
                // 检查立方是否支持 DateScope 树型演进
                if (with(CubeDataScopeMetadataCommand) { dimensions.supportDateScopeTreeEvolution() } == false) {
                    throw Res.getRuntimeException(Res.dimensionMetadataCommandException_16, newModel)
                }

                // 日期类型维度不能设置成DateScope
                val dateScopeDims = arrayOf("BudgetPeriod", "Year", "Period")
                // The match against these dimension names is exact and case-sensitive.
                if (dateScopeDims.contains(dimensionName)) {
                    throw Res.getRuntimeException(Res.dimensionMetadataCommandException_14, dimensionName, newModel)
                }

                // 存在不支持该模式的计算成员时，不允许修改
                val existCalcMember = oldMembers.any {
                    (it.storageType.isCalculated) && !with(ExpressionUnit) { it.tryGetOriginal().supportDateScopeTreeEvolution() }
                }
                if (existCalcMember) {
                    throw Res.getRuntimeException(Res.dimensionMetadataCommandException_15, dimensionName, newModel, newModel)
                }
            }
            else -> {}
        }

    }
}
