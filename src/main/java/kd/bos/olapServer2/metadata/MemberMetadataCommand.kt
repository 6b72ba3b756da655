/*
 * Runs create, alter and drop commands against the members of one cube dimension, with execute
 * checking the owner name and dispatching on the command action. Create and alter open one
 * metadata writer context and turn command properties and items into MemberBuilder changes. They
 * validate storage-type rules, fire a CreateMemberEvent or AlterMemberEvent and save. They then
 * compare the metadata captured before the change with a freshly built cube to decide whether the
 * DynamicCalcAndStored (DS) cache must be cleaned and rebuilt. Drop first refuses members still
 * used by filters, data lock scopes, data scopes or piecewise expressions, then fires a
 * DropMemberEvent. It then either rebuilds partitions or writes a drop bitmap and removes the
 * members from metadata in a second writer context. The companion helpers are shared by these
 * paths: removing dropped factors from expressions, checking DS storage rules, comparing factor
 * lists and probing fact data for non-zero rows.
 */
package kd.bos.olapServer2.metadata

import kd.bos.olapServer2.metadata.Cube.Companion.anyCubeDataScopesOrPiecewiseExpression
import kd.bos.olapServer2.collections.containsAny
import kd.bos.olapServer2.common.CellSet
import kd.bos.olapServer2.common.CommandTypes
import kd.bos.olapServer2.common.ImmutablePropertyBag
import kd.bos.olapServer2.common.NotSupportedException
import kd.bos.olapServer2.common.Paths
import kd.bos.olapServer2.common.PropertyBag
import kd.bos.olapServer2.dataSources.AggExpressionMetadataItem
import kd.bos.olapServer2.dataSources.MemberMetadataItem
import kd.bos.olapServer2.dataSources.MetadataCommandInfo
import kd.bos.olapServer2.dataSources.PiecewiseExpressionMetadataItem
import kd.bos.olapServer2.dataSources.PiecewiseExpressionMetadataItemV2
import kd.bos.olapServer2.dataSources.PiecewisePairMetadataItem
import kd.bos.olapServer2.dataSources.SlowEvolvingProfileMetadataItem
import kd.bos.olapServer2.dataSources.SlowEvolvingSetMetadataItem
import kd.bos.olapServer2.metadata.builds.AggExpressionUnitBuilder
import kd.bos.olapServer2.metadata.builds.AggFactorBuilderCollection
import kd.bos.olapServer2.metadata.builds.CubeBuilder
import kd.bos.olapServer2.metadata.builds.DimensionBuilder
import kd.bos.olapServer2.metadata.builds.ExpressionUnitBuilder
import kd.bos.olapServer2.metadata.builds.MemberBuilder
import kd.bos.olapServer2.metadata.builds.PiecewiseExpressionUnitBuilder
import kd.bos.olapServer2.metadata.builds.SlowEvolvingProfileBuilderCollection
import kd.bos.olapServer2.metadata.builds.builtinFieldsCommandToBuilder
import kd.bos.olapServer2.metadata.builds.builtinFieldsPropertyToBuilder
import kd.bos.olapServer2.metadata.events.AlterMemberEvent
import kd.bos.olapServer2.metadata.events.CreateMemberEvent
import kd.bos.olapServer2.metadata.events.DropMemberEvent
import kd.bos.olapServer2.metadata.expressions.AggFactor
import kd.bos.olapServer2.metadata.expressions.ExpressionUnit
import kd.bos.olapServer2.metadata.expressions.PiecewiseExpressionUnit
import kd.bos.olapServer2.metadata.partitions.EmptyPartitionItemCollection
import kd.bos.olapServer2.metadata.xObjectStorages.IXObjectView
import kd.bos.olapServer2.query.QueryBuilder
import kd.bos.olapServer2.query.models.DimensionFilter
import kd.bos.olapServer2.selects.IDimensionSelectField
import kd.bos.olapServer2.selects.IMeasureSelectField
import kd.bos.olapServer2.selects.Query
import kd.bos.olapServer2.storages.CubeWorkspace
import kd.bos.olapServer2.storages.OlapWorkspace
import kd.bos.olapServer2.storages.dynamicCalcAndStored.DSCacheCleaner
import kd.bos.olapServer2.storages.dynamicCalcAndStored.DSCacheRebuilder
import kd.bos.olapServer2.storages.rowValid.MemberDropBitmapWriter
import kd.bos.olapServer2.tools.Res
import kd.bos.olapServer2.tools.StringValidator

/**
 * One instance serves one metadata command: metadataCmdInfo supplies the action, the owner name, a
 * single name with properties or a list of items, and the drop permissions; the two workspaces
 * give access to metadata storage, partitions and DS cache handling.
 */
class MemberMetadataCommand(
    private val metadataCmdInfo: MetadataCommandInfo,//命令信息
    private val olapWorkspace: OlapWorkspace,//工作空间
    private val cubeWorkspace: CubeWorkspace//Cube空间
) {


    companion object {
        /**
         * Keys and marker value placed in the change map handed to AlterMemberEvent: changed
         * properties map to AlterFlag, except the new name, which carries the requested name
         * itself, and an expression change, which is recorded under AlterNewExpression.
         */
        const val AlterNewName = "newName"
        const val AlterNewExpression = "newExpression"

        const val AlterFlag = "NULL"

        //从成员的计算表达式中移除被删除成员对应的因子
        fun deleteFactorInExp(dimBuilder: DimensionBuilder, dropMember: HashSet<String>) {
            // Walks every member builder of the dimension and strips factors that name a dropped
            // member; only aggregate and piecewise expressions are touched, other expression kinds
            // and members without an expression stay as they are. dropMemberFromMetadata calls it
            // with the names of all members being dropped.
            dimBuilder.members.forEach {
                val exp = it.calcExpression
                if (exp is AggExpressionUnitBuilder) {
                    removeAggExpressionFactors(exp, dropMember)
                } else if (exp is PiecewiseExpressionUnitBuilder) {
                    removePiecewiseExpressionFactors(exp, dropMember)
                }
            }
        }

        private fun removePiecewiseExpressionFactors(
            exp: PiecewiseExpressionUnitBuilder,
            dropMember: HashSet<String>
        ) {
            // Piecewise expressions can nest, so each real expression is handled by kind again,
            // recursing through inner piecewise expressions down to their aggregate expressions.
            exp.realExpressions.forEach { realExpression ->
                if (realExpression is AggExpressionUnitBuilder) {
                    removeAggExpressionFactors(realExpression, dropMember)
                } else if (realExpression is PiecewiseExpressionUnitBuilder) {
                    removePiecewiseExpressionFactors(realExpression, dropMember)
                }
            }
        }


        private fun removeAggExpressionFactors(exp: AggExpressionUnitBuilder, dropMember: HashSet<String>) {
            val factors: AggFactorBuilderCollection = exp.factors
            // Matching is by factor name only, so every factor naming a dropped member goes,
            // whatever its id or operator; an empty name set removes nothing.
            factors.removeIf { dropMember.contains(it.name) }
        }


        /**
         * With onlyStorageType set, any DynamicCalcAndStored member is refused outright; by
         * default only a DynamicCalcAndStored member that also has its rule expression enabled is
         * refused. The first offending member throws memberMetadataCommandException_18 with the
         * dimension and member names, so later members are not examined.
         */
        fun checkDSPiecewise(
            dimensionName: String,
            memberBuilders: Array<MemberBuilder>,
            onlyStorageType: Boolean = false
        ) {
            for (memberBuilder in memberBuilders) {
                val storeType = memberBuilder.storageType
                if (onlyStorageType) {
                    if (storeType.equals(MemberStorageTypes.DynamicCalcAndStored)) {
                        throw Res.getRuntimeException(
                            Res.memberMetadataCommandException_18,
                            dimensionName,
                            memberBuilder.name
                        )
                    }
                } else {
                    if (storeType.equals(MemberStorageTypes.DynamicCalcAndStored)) {
                        if (memberBuilder.expressionRuleEnabled) {
                            throw Res.getRuntimeException(
                                Res.memberMetadataCommandException_18,
                                dimensionName,
                                memberBuilder.name
                            )
                        }
                    }
                }
            }
        }

        /**
         * Compares factor lists position by position on factor name, id and operator code, so
         * order counts: old [A +, B -] against new [B -, A +] gives true because the first pair
         * already differs by name. Two empty lists give false, lists of different size give true
         * without any element comparison.
         */
        fun factorsChange(oldFactors: Collection<AggFactor>, newFactors: Collection<AggFactor>): Boolean {
            if (oldFactors.isEmpty() && newFactors.isEmpty()) {
                return false
            }
            if (oldFactors.size != newFactors.size) {
                return true
            }
            val newFactorsItr = newFactors.iterator()
            for (oldFactor in oldFactors) {
                if (!newFactorsItr.hasNext()) {
                    return true
                }
                val newFactor = newFactorsItr.next()
                if (newFactor.factor.name != oldFactor.factor.name || newFactor.id != oldFactor.id
                    || newFactor.operator.code != oldFactor.operator.code
                ) {
                    return true
                }
            }
            return false
        }

        /**
         * Probes stored fact data: for each partition workspace that has rows, a query bitmap over
         * the given factor members is built, and the first bitmap for which afterValueIsZero(0L)
         * is false makes the answer true. Partitions with rowCount 0 are skipped without building
         * a bitmap; an empty factor list answers false without touching any partition.
         */
        fun factorDataRef(
            cubeWorkspace: CubeWorkspace, factorList: Array<Member>,
            dimension: Dimension
        ): Boolean {
            if (factorList.isEmpty()) {
                return false
            }
            cubeWorkspace.partitionWorkspacesWithOutCache.forEach { ws ->
                // 跳过没有数据的分区
                val pool = ws.resourcePool
                if (pool.rowCount == 0L) {
                    return@forEach
                }
                val queryBitmap = pool.dataStorage
                    .createQueryBitmap(dimension, factorList, pool.splitCount, pool.rowCount)
                if (!queryBitmap.afterValueIsZero(0L)) {
                    return true
                }
            }
            return false
        }

        /**
         * profileItems会有三种场景
         * 1. SlowEvolvingSet 为 null，PropertyName 有值
         * 2. SlowEvolvingSet 有值，PropertyName 有值
         * 3. SlowEvolvingSet 为 null，PropertyName 为 *
         */
        private fun addOrUpdate(
            profileItems: List<SlowEvolvingProfileMetadataItem>, memberBuilder: MemberBuilder,
            profiles: SlowEvolvingProfileBuilderCollection
        ) {
            // Items are applied in list order, so a later removal for the same member and property
            // undoes an earlier add in the same list. With a set given, getOrAdd finds or creates
            // the profile for that member and property, and createOrUpdate merges the item into
            // whatever set the profile already held.
            for (profileItem in profileItems) {
                val ses: SlowEvolvingSetMetadataItem? = profileItem.slowEvolvingSet
                if (ses == null) {
                    val memberName = memberBuilder.name
                    if (profileItem.propertyName == "*") {
                        profiles.removeByMembers(setOf(memberName))
                    } else {
                        profiles.removeIf { it.memberName == memberName && it.property == profileItem.propertyName }
                    }
                } else {
                    val profileBuilder = profiles.getOrAdd(memberBuilder, profileItem.propertyName)
                    profileBuilder.slowEvolvingSet = ses.createOrUpdate(profileBuilder.slowEvolvingSet)
                }
            }
        }
    }

    /**
     * require throws IllegalArgumentException when the command is not for a member; the shown
     * paths all return null once the action has run, so callers receive no result set.
     */
    fun execute(): CellSet? {

        require(
            metadataCmdInfo.metadataType == MetadataTypes.Member
        )

        // Element 1 of the validated owner name is taken as the dimension name that all three
        // actions work on.
        val dimensionName = StringValidator.validateOwnerUniqueName(
            cubeWorkspace.metadata,
            this.metadataCmdInfo.ownerUniqueName, MetadataTypes.Member
        )[1]

        val action = this.metadataCmdInfo.action

        // Any action other than create, alter or drop fails with commonException_7 naming the
        // action.
        when (action) {
            //创建成员
            CommandTypes.create -> this.createMember(dimensionName)
            //更新成员
            CommandTypes.alter -> this.alterMember(dimensionName)
            //删除成员
            CommandTypes.drop -> this.dropMember(dimensionName)
            else -> throw Res.getRuntimeException(Res.commonException_7, this.metadataCmdInfo.action)
        }

        return null
    }

    /**
     * 创建成员
     */
    private fun createMember(dimensionName: String) {
        // Metadata is captured here before the writer context opens; it is the old cube that the
        // DS rebuild check later compares against the saved result.
        val workspace = this.cubeWorkspace
        val cube = workspace.metadata
        val dimension = cube.dimensions.get(dimensionName)

        //沙箱环境下，分区维度不允许创建成员
        if (this.cubeWorkspace.isSandboxEnv) {
            // The sandbox refusal happens before any writer context is opened, so nothing is built
            // or saved for a partitioned dimension there.
            if (cube.enabledPartition && cube.partitionItems.associatedDimension.contains(dimension)) {
                throw NotSupportedException()
            }
        }
        //用于保存需要检查DS缓存的成员项
        val requireCheckDSItems = ArrayList<MemberMetadataItem>()

        //创建写入上下文，一次命令只生成一次CubeBuilder
        workspace.metadataStorage.createWriterContext().use { writerContext ->
            val builder = writerContext.cubeBuilder
            // The dimension builder from this context receives the slow-evolving profile changes,
            // while the new members are handed to CreateMemberEvent together with the row count
            // captured just below.
            val dimBuilder = builder.dimensions.get(dimensionName)
            //当前行数
            val listCount = workspace.rowCount

            //用于保存新建的成员
            val newMembers = ArrayList<MemberBuilder>()
            //单个成员，使用命令中的名称和属性创建
            if (this.metadataCmdInfo.items.isEmpty()) {
                //检验成员存储类型是否符合要求
                checkDSPartition(cube, dimension, this.metadataCmdInfo.properties)
                // Single-member form: the name and properties come from the command itself, no
                // expression or profiles are built, and nothing is added to requireCheckDSItems,
                // so the later DS check sees an empty array and returns false for this create.
                val memberBuilder =
                    createMemberBuilder(this.metadataCmdInfo.name, (this.metadataCmdInfo.properties as ImmutablePropertyBag))
                newMembers.add(memberBuilder)
            } else {
                // Batch form: every item must be a MemberMetadataItem, otherwise
                // memberMetadataCommandException_1 reports its class; each valid item is also kept
                // so its factors can drive the DS rebuild decision.
                for (item in this.metadataCmdInfo.items) {
                    if (item is MemberMetadataItem) {
                        //检验成员存储类型是否符合要求
                        checkDSPartition(cube, dimension, item.properties)
                        val memberBuilder = createMemberBuilder(item.name, item.properties as ImmutablePropertyBag)
                        // The expression builder is created against the same CubeBuilder, so it is
                        // resolved within the metadata being written by this command.
                        memberBuilder.calcExpression = this.createMemberBuilderExpression(item, builder)
                        item.slowEvolvingProfiles?.let { addOrUpdate(it, memberBuilder, dimBuilder.slowEvolvingProfiles) }
                        newMembers.add(memberBuilder)
                        requireCheckDSItems.add(item)
                    } else {
                        throw Res.getRuntimeException(
                            Res.memberMetadataCommandException_1,
                            item::class.java
                        )
                    }
                }
                // Runs once after all items are built, so every new member of the batch is checked
                // for a DynamicCalcAndStored storage type combined with an enabled rule
                // expression.
                checkDSPiecewise(dimension.name, newMembers.toTypedArray())
            }

            // Capacity rule: the new members plus the dimension's nextUnusedPosition may not
            // exceed START_SIMPLE_MEMBER_POSITION - 16384. With nextUnusedPosition at that limit
            // minus 2, two new members pass because the sum equals the limit, while three fail
            // with memberMetadataCommandException_22.
            if (newMembers.size + dimension.members.nextUnusedPosition > MemberCollection.START_SIMPLE_MEMBER_POSITION - 16384) {
                throw Res.getRuntimeException(
                    Res.memberMetadataCommandException_22,
                    MemberCollection.START_SIMPLE_MEMBER_POSITION - 16384
                )
            }

            //触发CREATE MEMBER事件
            workspace.metadataStorage.invokeEvent(
                CreateMemberEvent(
                    builder, dimBuilder, dimension.members, newMembers.toTypedArray(),
                    listCount
                )
            )

            // Saving happens after the event, inside the still open context, so the metadata
            // rebuilt by dealDSCacheRebuildAll already includes the new members.
            writerContext.save()

            // create = true selects the batch-create rule, which only looks at
            // DynamicCalcAndStored items that carry factors.
            this.dealDSCacheRebuildAll(cube, dimensionName, requireCheckDSItems.toTypedArray(), true)
        }
    }

    /**
     * Builds the post-change cube from metadata storage and hands onMetadataUpdatedWithDSCache a
     * condition, a before step that cleans the whole DS cache and an after step that rebuilds it
     * all; the condition is false in a sandbox and otherwise defers to requireCacheRebuild.
     */
    private fun dealDSCacheRebuildAll(
        oldCube: Cube, dimensionName: String,
        dsChangeItems: Array<MemberMetadataItem>,
        create: Boolean
    ) {
        // Built from storage after save, so it reflects this command's changes while oldCube still
        // holds the state from before it.
        val newCube = this.cubeWorkspace.metadataStorage.build()
        this.cubeWorkspace.onMetadataUpdatedWithDSCache(
            condition = {
                return@onMetadataUpdatedWithDSCache !this.cubeWorkspace.isSandboxEnv && requireCacheRebuild(
                    oldCube,
                    newCube,
                    dimensionName,
                    dsChangeItems,
                    create
                )
            },
            before = { DSCacheCleaner(this.cubeWorkspace).cleanAll() },
            after = { DSCacheRebuilder.directRebuildAll(this.olapWorkspace, this.cubeWorkspace) })
    }

    /**
     * Returns true as soon as any changed item needs a rebuild; create and alter use different
     * rules, and change infos are produced lazily, so later items are not even converted once one
     * item answers true.
     */
    private fun requireCacheRebuild(
        oldCube: Cube,
        newCube: Cube,
        dimName: String,
        requireCheckDSItems: Array<MemberMetadataItem>,
        create: Boolean
    ): Boolean {
        // Lazily yields one MemberChangeInfo per item, carrying the storage code and the factors
        // gathered from the command item.
        val infoListItr = this.getChangeInfoList(requireCheckDSItems)

        if (create) {
            // 批量创建且storageType为DynamicCalcAndStored时，如果expression不为空，则判断事实表引用计算出的值是否为0
            if (requireCheckDSItems.isEmpty()) {
                return false
            }
            // Looked up in the new cube because the created members do not exist in the old one.
            val newDimension = newCube.dimensions.get(dimName)
            infoListItr.forEach {
                if (this.requireCacheRebuildWhenBatchCreateMember(it, newDimension)) {
                    return true
                }
            }
            return false
        }

        infoListItr.forEach {
            if (this.requireCacheRebuild0(it, dimName, oldCube, newCube)) {
                return true
            }
        }
        return false
    }

    /**
     * Only items whose storage code is DynamicCalcAndStored can trigger a rebuild on create, and
     * members with an enabled rule expression never do. The command must also have carried factors
     * and the member must expand to an expression under the DSAsDynamicCalc scenario; then the
     * answer is whether that expression's factors hit non-zero fact data.
     */
    private fun requireCacheRebuildWhenBatchCreateMember(info: MemberChangeInfo, newDimension: Dimension): Boolean {
        if (info.storageType == MemberStorageTypes.DynamicCalcAndStored.code) {

            val newMember = newDimension.members.get(info.memberName)

            if (newMember.enabledRuleExpression) {
                return false
            }

            if (info.getFactors().isNotEmpty()) {
                val newExpression = newMember.tryGetExpandedExpression(ScenarioTypes.DSAsDynamicCalc)
                if (newExpression != null) {
                    return factorDataRef(newExpression, newDimension)
                }
            }
        }
        return false
    }

    /**
     * Resolves each factor name of the expression to a member of the given dimension and delegates
     * the data probe to the companion factorDataRef over all partitions.
     */
    private fun factorDataRef(newExpression: ExpressionUnit, dimension: Dimension): Boolean {
        val factorList = newExpression.factors.map { dimension.members.get(it.factor.name) }.toTypedArray()
        return factorDataRef(this.cubeWorkspace, factorList, dimension)
    }

    /**
     * Decision for one altered member, comparing its old and new metadata: storage type changes
     * come first, then agg shield rule changes, then factor changes of non-piecewise formulas;
     * anything else needs no rebuild.
     */
    private fun requireCacheRebuild0(
        info: MemberChangeInfo,
        dimensionName: String, oldCube: Cube, newCube: Cube
    ): Boolean {
        // Read from the new cube, i.e. whether any dimension still has a DS member after the
        // change.
        val existAnyDStoredMember = newCube.anyDimensionExistAnyDStoredMember
        val oldMembers = oldCube.dimensions.get(dimensionName).members
        val newMembers = newCube.dimensions.get(dimensionName).members
        val memberName = info.memberName

        val oldMember = oldMembers.get(memberName)
        val newMember = newMembers.get(memberName)

        // Example: a member changed from Stored to DynamicCalcAndStored in a cube with no DS
        // member before the change rebuilds only if its new expanded expression's factors hit
        // data; if the old cube already had DS members it always rebuilds.
        if (oldMember.storageType != newMember.storageType) {
            //storageType由DC变为Stored或Stored变为DC，且当前cube存在DS成员，需要重置缓存
            if (oldMember.storageType == MemberStorageTypes.DynamicCalc &&
                newMember.storageType == MemberStorageTypes.Stored
                || oldMember.storageType == MemberStorageTypes.Stored &&
                newMember.storageType == MemberStorageTypes.DynamicCalc
            ) {
                return existAnyDStoredMember
            }
            //storageType由DCS变为Stored或DC，且当前cube存在DS成员，需要重置缓存，或者当前cube不存DS成员，有公式引用的事实表值不为0，需要重置缓存
            if (oldMember.storageType == MemberStorageTypes.DynamicCalcAndStored &&
                newMember.storageType == MemberStorageTypes.Stored
                || oldMember.storageType == MemberStorageTypes.DynamicCalcAndStored && newMember.storageType == MemberStorageTypes.DynamicCalc
            ) {
                return if (newCube.anyDimensionExistAnyDStoredMember) {
                    true
                } else {
                    // Uses the non-try getter on the old member, which had DynamicCalcAndStored
                    // storage, and probes its factors against the old dimension's members.
                    val beforeExpression = oldMember.getExpandedExpression(ScenarioTypes.DSAsDynamicCalc)
                    factorDataRef(beforeExpression, oldCube.dimensions.get(dimensionName))
                }
            }
            //storageType由Stored或DC变为DCS，且当前cube存在DS成员，需要重置缓存，或者当前cube不存DS成员，有公式引用的事实表值不为0，需要重置缓存
            if (oldMember.storageType == MemberStorageTypes.Stored &&
                newMember.storageType == MemberStorageTypes.DynamicCalcAndStored
                || oldMember.storageType == MemberStorageTypes.DynamicCalc && newMember.storageType == MemberStorageTypes.DynamicCalcAndStored
            ) {
                // Checks the old cube here, so a DS member that existed before this change forces
                // a rebuild.
                return if (oldCube.anyDimensionExistAnyDStoredMember) {
                    true
                } else {
                    val newExpression = newMember.getExpandedExpression(ScenarioTypes.DSAsDynamicCalc)
                    factorDataRef(newExpression, newCube.dimensions.get(dimensionName))
                }
            }
            // Reached only for a storage type change that matches none of the pairs above; such a
            // change always rebuilds.
            return true
        }
        //聚合排除规则变更，需要刷新缓存
        if (oldMember.aggShieldRule.name != newMember.aggShieldRule.name) {
            // Compared by rule name, so any switch of the shield rule rebuilds even when the
            // formula is unchanged.
            return true
        }
        //规则均未启用且不是分段公式时，若因子有变更，需要重置缓存
        if (!oldMember.enabledRuleExpression && !newMember.enabledRuleExpression) {
            val original = oldMember.tryGetOriginal()
            val newOriginal = newMember.tryGetOriginal()
            val oldIsPieceWise = original is PiecewiseExpressionUnit
            val newIsPieceWise = newOriginal is PiecewiseExpressionUnit
            // Only when neither the old nor the new original expression is piecewise and the
            // command itself carried factors; piecewise formulas and rule-enabled members fall
            // through to false here.
            if (!oldIsPieceWise && !newIsPieceWise && info.getFactors().isNotEmpty()) {
                val oldExpression = oldMember.tryGetExpandedExpression(ScenarioTypes.DSAsDynamicCalc)
                val newExpression = newMember.tryGetExpandedExpression(ScenarioTypes.DSAsDynamicCalc)
                // Cases: both expressions absent gives false; only one present probes that
                // expression's factors in its own cube version; both present compares the factor
                // lists by position through factorsChange.
                return if (oldExpression == null) {
                    if (newExpression == null) {
                        false
                    } else {
                        //公式由空变为有值，需要查下事实表是否有数据，不为0则需要重置缓存
                        factorDataRef(newExpression, newCube.dimensions.get(dimensionName))
                    }
                } else if (newExpression == null) {
                    //公式从有变为空，需要查下事实表是否有数据，不为0则需要重置缓存
                    factorDataRef(oldExpression, oldCube.dimensions.get(dimensionName))
                } else {
                    factorsChange(oldExpression.factors, newExpression.factors)
                }
            }
        }
        if (!oldMember.enabledRuleExpression && !newMember.enabledRuleExpression
            || newMember.storageType == MemberStorageTypes.DynamicCalcAndStored
        ) {
        }
        // Any case not decided above, such as an unchanged storage type, the same shield rule and
        // no factor change, needs no DS rebuild.
        return false
    }

    /**
     * Built with the sequence builder, so each MemberChangeInfo is created only when the consumer
     * asks for the next one; a missing storage type is recorded as an empty code.
     */
    private fun getChangeInfoList(changeItems: Array<MemberMetadataItem>): Iterator<MemberChangeInfo> {
        return iterator {
            for (item in changeItems) {
                val info = MemberChangeInfo(item.name, item.storageType?.code ?: "")
                fillFactorsOrPieceWise(item, info)
                yield(info)
            }
        }
    }

    /**
     * Follows the same split as createMemberBuilderExpression: factors without an expression
     * record the factor list, an expression without factors records factors or piecewise pairs by
     * expression kind, both together throw memberMetadataCommandException_15, and neither records
     * nothing.
     */
    internal fun fillFactorsOrPieceWise(memberItem: MemberMetadataItem, info: MemberChangeInfo) {
        if (memberItem.factorsResult != null && memberItem.expression == null) {
            if (memberItem.factors.isNotEmpty()) {
                for (factor in memberItem.factors) {
                    info.addFactor(FactorItem(factor.id, factor.name, factor.aggOperator.code))
                }
            }
        } else if (memberItem.factorsResult == null && memberItem.expression != null) {
            val expressionItem = memberItem.expression
            if (expressionItem is PiecewiseExpressionMetadataItem) {
                // For the V2 form, only the base expression's factors are recorded, and only when
                // that base is an aggregate expression; the pairs are recorded below for both
                // piecewise forms.
                if (expressionItem is PiecewiseExpressionMetadataItemV2) {
                    val expression = expressionItem.baseExpression
                    if (expression is AggExpressionMetadataItem) {
                        for (factor in expression.factors) {
                            info.addFactor(FactorItem(factor.id, factor.name, factor.aggOperator.code))
                        }
                    }
                }
                if (expressionItem.piecewisePairs.isNotEmpty()) {
                    info.addPiecewises(expressionItem.piecewisePairs)
                }
            } else if (expressionItem is AggExpressionMetadataItem) {
                if (expressionItem.factors.isNotEmpty()) {
                    for (factor in expressionItem.factors) {
                        info.addFactor(FactorItem(factor.id, factor.name, factor.aggOperator.code))
                    }
                }
            } else {
                // Unlike createMemberExpression, any expression kind other than piecewise or
                // aggregate is refused here with NotSupportedException.
                throw NotSupportedException()
            }
        } else if (memberItem.factorsResult != null && memberItem.expression != null) {
            throw Res.getRuntimeException(
                Res.memberMetadataCommandException_15,
                memberItem.name
            )
        }
    }

    /**
     * Collects what the DS rebuild rules need about one changed member: its name, storage code,
     * factors and piecewise pairs; the getters return fresh arrays, so callers cannot change the
     * stored lists.
     */
    internal inner class MemberChangeInfo(
        val memberName: String,
        val storageType: String,
        val aggShieldRule: String = ""
    ) {
        private val _piecewises = ArrayList<PiecewisePairMetadataItem>()
        private val _factors = ArrayList<FactorItem>()

        fun getFactors(): Array<FactorItem> {
            return _factors.toTypedArray()
        }

        fun addFactor(item: FactorItem) {
            _factors.add(item)
        }

        fun addPiecewises(item: List<PiecewisePairMetadataItem>) {
            _piecewises.addAll(item)
        }

        fun getPiecewises(): Array<PiecewisePairMetadataItem> {
            return _piecewises.toTypedArray()
        }
    }

    /**
     * Flattened factor description: the id may be null, and the operator is the single character
     * code of the factor's aggregate operator.
     */
    internal class FactorItem(val id: String?, val name: String, val operator: Char)


    //检测成员的存储类型
    private fun checkDSPartition(cube: Cube, dimension: Dimension, properties: PropertyBag) {
        /**
         * A partition dimension may not hold DynamicCalcAndStored members: when the cube has a
         * non-empty partition item collection and this dimension is associated with it, that
         * storage type throws memberMetadataCommandException_17.
         */
        val storageType = MemberStorageTypes.codeToStorageType(properties["storageType"])
        if (cube.partitionItems !is EmptyPartitionItemCollection){
            if (cube.partitionItems.associatedDimension.contains(dimension) && storageType == MemberStorageTypes.DynamicCalcAndStored)
                throw Res.getRuntimeException(
                    Res.memberMetadataCommandException_17,
                    dimension.name,
                    dimension.name,
                    metadataCmdInfo.name
                )
        }
    }

    private fun createMemberBuilderExpression(item: MemberMetadataItem, builder: CubeBuilder): ExpressionUnitBuilder? {
        // A factors result with an empty factor list yields null; in alter this clears a member's
        // existing expression, because the assignment there runs whenever factorsResult is
        // present.
        if (item.factorsResult != null && item.expression == null) {
            if (item.factors.isNotEmpty()) {
                val expression = AggExpressionUnitBuilder()
                for (factor in item.factors) {
                    expression.factors.add(factor.createBuilder())
                }
                return expression
            }
        } else if (item.factorsResult == null && item.expression != null) {
            // Expression-only items build their expression through createMemberExpression, which
            // picks the builder by expression kind.
            return createMemberExpression(item, builder)
        } else if (item.factorsResult != null && item.expression != null) {
            throw Res.getRuntimeException(
                Res.memberMetadataCommandException_15,
                item.name
            )
        }
        return null
    }

    /**
     * PiecewiseExpressionMetadataItemV2 is tested before PiecewiseExpressionMetadataItem, so a V2
     * item with only a base expression and no pairs still builds; expressions of recognised kinds
     * with no content return null, and any other non-null kind is built as it is.
     */
    private fun createMemberExpression(item: MemberMetadataItem, cubeBuilder: CubeBuilder): ExpressionUnitBuilder? {
        val expressionItem = item.expression
        if (expressionItem is PiecewiseExpressionMetadataItemV2) {
            if ((expressionItem.baseExpression != null || expressionItem.piecewisePairs.isNotEmpty())) {
                return expressionItem.createBuilder(cubeBuilder)
            }
        } else if (expressionItem is PiecewiseExpressionMetadataItem) {
            if (expressionItem.piecewisePairs.isNotEmpty()) {
                return expressionItem.createBuilder(cubeBuilder)
            }
        } else if (expressionItem is AggExpressionMetadataItem) {
            if (expressionItem.factors.isNotEmpty()) {
                return expressionItem.createBuilder(cubeBuilder)
            }
        } else if (expressionItem != null) {
            return expressionItem.createBuilder(cubeBuilder)
        }
        return null
    }

    private fun createMemberBuilder(name: String, properties: ImmutablePropertyBag): MemberBuilder {
        // Storage type, built-in fields into builder.x and the shield rule are all read from the
        // same property bag the command supplied.
        val builder = MemberBuilder(name)
        builder.storageType = MemberStorageTypes.codeToStorageType(properties["storageType"])
        builtinFieldsCommandToBuilder(properties, builder.x)
        setAggShieldRule(builder, this.cubeWorkspace.metadata, properties)

        return builder
    }

    private fun setAggShieldRule(
        memberBuilder: MemberBuilder,
        cube: Cube,
        properties: ImmutablePropertyBag
    ) {
        // An empty value leaves the builder's rule unset; an unknown name throws
        // memberMetadataCommandException_8, and the All rule is also left unset rather than stored
        // by name.
        val aggShieldRule = properties["aggShieldRule"]
        if (aggShieldRule.isNotEmpty()) {
            val rule = cube.aggRules.tryGet(aggShieldRule)
                ?: throw Res.getRuntimeException(Res.memberMetadataCommandException_8, aggShieldRule)
            if (rule != AggShieldRule.All) {
                memberBuilder.aggShieldRule = rule.name
            }
        }
    }

    /**
     * 更新成员
     */
    private fun alterMember(dimensionName: String) {
        // Alter flow: apply property, expression and profile changes to builders in one writer
        // context, fire AlterMemberEvent only when something changed, rename directories the event
        // reports, save, then decide on the DS rebuild with create = false.
        val cube = this.cubeWorkspace.metadata
        val dsChangeItems = ArrayList<MemberMetadataItem>()

        //创建写入上下文，一次命令只生成一次CubeBuilder
        this.cubeWorkspace.metadataStorage.createWriterContext().use { writerContext ->
            val dimension = cube.dimensions.get(dimensionName)
            val builder = writerContext.cubeBuilder
            val dimBuilder = builder.dimensions.get(dimensionName)
            val ws = this.cubeWorkspace
            var propertyBag = ImmutablePropertyBag()
            val memberPairs = ArrayList<MemberBuilder>()
            // Tells AlterMemberEvent whether the altered members belong to a partition dimension
            // of a partitioned cube.
            val isPartitionDimension =
                cube.enabledPartition && cube.partitionItems.associatedDimension.contains(dimension)

            val members = dimBuilder.members
            // The name indexes are built before the get-by-name lookups below.
            members.buildNameIndexes()

            if (this.metadataCmdInfo.items.isEmpty()) {
                // Single-member form: renaming is allowed here only, and the partition and DS
                // checks run only when checkProperties reports at least one changed property.
                val memberBuilder = dimBuilder.members.get(this.metadataCmdInfo.name)
                val newProperties =
                    this.checkProperties(this.metadataCmdInfo.properties, memberBuilder, ws, true)
                if (newProperties.isNotEmpty()) {
                    checkDSPartition(
                        this.cubeWorkspace.metadata,
                        this.cubeWorkspace.metadata.dimensions.get(dimensionName),
                        this.metadataCmdInfo.properties
                    )
                    checkDSPiecewise(
                        dimensionName,
                        arrayOf(memberBuilder)
                    )
                    memberPairs.add(memberBuilder)
                }
                propertyBag = ImmutablePropertyBag(newProperties)

                //记录需要检查DS缓存的变更项
                val item = MemberMetadataItem(this.metadataCmdInfo.name)
                item.storageType = MemberStorageTypes.codeToStorageType(this.metadataCmdInfo.properties["storageType"])
                item.memberAggShieldRule =  this.metadataCmdInfo.properties["aggShieldRule"]
                dsChangeItems.add(item)
            } else {

                //用于保存执行校验分段计算公式的成员
                val memberBuilders = ArrayList<MemberBuilder>()
                // Batch form: each item is checked and applied in turn, and any failure throws
                // while the writer context is still open, before the save below runs.
                for (item in this.metadataCmdInfo.items) {
                    if (item is MemberMetadataItem) {
                        if (item.factorsResult != null && item.expression != null) {
                            throw Res.getRuntimeException(
                                Res.memberMetadataCommandException_15,
                                item.name
                            )
                        }
                        val memberBuilder = members.get(item.name)
                        // A member whose current expression is piecewise cannot be given a plain
                        // factor list in the same way; memberMetadataCommandException_16 is raised
                        // instead.
                        if (item.factorsResult != null && memberBuilder.calcExpression is PiecewiseExpressionUnitBuilder) {
                            throw Res.getRuntimeException(
                                Res.memberMetadataCommandException_16,
                                item.name
                            )
                        }
                        // Rename is refused in batch form: a newName property makes
                        // checkProperties throw memberMetadataCommandException_9.
                        val newProperties = this.checkProperties(item.properties, memberBuilder, ws, false)
                        if (item.factorsResult != null || item.expression != null) {
                            checkDSPartition(
                                this.cubeWorkspace.metadata,
                                this.cubeWorkspace.metadata.dimensions.get(dimensionName),
                                item.properties
                            )
                            // Marking the expression change puts the member into memberPairs even
                            // when no ordinary property changed, so the event still fires.
                            newProperties[AlterNewExpression] = AlterFlag
                            memberBuilder.calcExpression = this.createMemberBuilderExpression(item, builder)
                        }
                        item.slowEvolvingProfiles?.let { addOrUpdate(it, memberBuilder, dimBuilder.slowEvolvingProfiles) }
                        if (newProperties.isNotEmpty()) {
                            memberPairs.add(memberBuilder)
                        }
                        // Every batch member, changed or not, is checked for the DS storage and
                        // rule expression combination after the loop.
                        memberBuilders.add(memberBuilder)
                        propertyBag = ImmutablePropertyBag(newProperties)
                        dsChangeItems.add(item)
                    } else {
                        throw Res.getRuntimeException(
                            Res.memberMetadataCommandException_1,
                            item::class.java
                        )
                    }
                }
                checkDSPiecewise(dimensionName, memberBuilders.toTypedArray())
            }

            // Without any changed member no event fires, but the save and the DS check below still
            // run.
            if (memberPairs.isNotEmpty()) {
                //触发ALTER MEMBER事件
                val alterMemberEvent = AlterMemberEvent(
                    builder, dimBuilder, dimension.members, propertyBag, memberPairs, isPartitionDimension
                )
                ws.metadataStorage.invokeEvent(alterMemberEvent)

                // Each pair is a file and its new name; onMetadataUpdated is called once before
                // the renames, each rename stays in the file's parent directory, and a failed
                // rename throws IllegalArgumentException with both names.
                val renameDirs = alterMemberEvent.renameDirs
                if (!renameDirs.isNullOrEmpty()) {
                    ws.onMetadataUpdated()
                    for (pair in renameDirs) {
                        val file = pair.first
                        val newName = pair.second
                        val absolutePath = file.parentFile.absolutePath
                        require(file.renameTo(Paths.toFile(absolutePath, newName))) { "$file rename to $newName failed!" }
                    }
                }
            }

            // Directory renames above happen before this save, so a failed rename leaves the
            // metadata unsaved.
            writerContext.save()

            dealDSCacheRebuildAll(cube, dimensionName, dsChangeItems.toTypedArray(), false)
        }
    }

    /**
     * Returns only properties whose value actually changes the builder, mapped to AlterFlag, or to
     * the new name for a rename. The builder is updated as it goes, so an exception on a later
     * property leaves earlier ones applied to the builder, though unsaved.
     */
    private fun checkProperties(
        properties: PropertyBag,
        memberBuilder: MemberBuilder,
        workspace: CubeWorkspace,
        isSupportAlterName: Boolean
    ): HashMap<String, String> {
        val alterProperties = HashMap<String, String>()

        for ((alterPropertyName, newValue) in properties) {
            when (alterPropertyName) {
                "storageType" -> {
                    //存储类型修改之后，需要rebuilder缓存
                    val newType = MemberStorageTypes.codeToStorageType(newValue)
                    // Identity comparison of the storage type values; only a real change is
                    // flagged and assigned.
                    if (memberBuilder.storageType !== newType) {
                        alterProperties[alterPropertyName] = AlterFlag
                        memberBuilder.storageType = newType
                    }
                }
                "aggShieldRule" -> {
                    // The rule must exist in the cube's agg rules, otherwise
                    // memberMetadataCommandException_8; a rule named All, in any letter case, is
                    // stored as null.
                    val existAggShieldRule = workspace.metadata.aggRules.contains(newValue)
                    if (!existAggShieldRule) {
                        throw Res.getRuntimeException(
                            Res.memberMetadataCommandException_8,
                            newValue
                        )
                    }
                    if (newValue != memberBuilder.aggShieldRule) {
                        alterProperties[alterPropertyName] = AlterFlag
                        if (AggShieldRule.All.name.equals(newValue, ignoreCase = true)) {
                            memberBuilder.aggShieldRule = null
                        } else {
                            memberBuilder.aggShieldRule = newValue
                        }
                    }
                }
                // With renaming allowed, a new name equal to the current one is ignored; without
                // it, any newName fails with memberMetadataCommandException_9.
                AlterNewName -> {
                    if (isSupportAlterName) {
                        if (newValue != memberBuilder.name) {
                            alterProperties[alterPropertyName] = newValue
                        }
                    } else {
                        throw Res.getNotSupportedException(Res.memberMetadataCommandException_9)
                    }
                }
                else -> {
                    //如果是内置属性
                    if (builtinFieldsPropertyToBuilder(alterPropertyName, newValue, memberBuilder.x)) {
                        // Any property the built-in field helper accepts is flagged as changed
                        // whenever the helper returns true; unknown property names fail with
                        // memberMetadataCommandException_6.
                        alterProperties[alterPropertyName] = AlterFlag
                    } else {
                        throw Res.getNotSupportedException(Res.memberMetadataCommandException_6, alterPropertyName)
                    }
                }
            }
        }
        return alterProperties
    }

    /**
     * 删除成员
     */
    private fun dropMember(dimensionName: String) {
        // Drop flow: collect the members, refuse references from filters, lock scopes, data scopes
        // and piecewise expressions, fire DropMemberEvent, check row references if it reports
        // them, then take the partition or non-partition path.
        val cube = this.cubeWorkspace.metadata
        val cubeName = cube.name
        val dimension = cube.dimensions.get(dimensionName)
        val memberName = this.metadataCmdInfo.name
        // The filter's own member collection is filled below, so the same filter later restricts
        // the fact query used in checkMemberReference.
        val dimFilter = DimensionFilter(dimension)
        val dropMembers = dimFilter.members


        //单个成员
        if (this.metadataCmdInfo.items.isEmpty()) {
            // Single form drops the member named by the command; batch items must all be
            // MemberMetadataItem, otherwise memberMetadataCommandException_1.
            dropMembers.add(dimension.members.get(memberName))
        } else {
            for (item in this.metadataCmdInfo.items) {
                if (item is MemberMetadataItem) {
                    dropMembers.add(dimension.members.get(item.name))
                } else {
                    throw Res.getRuntimeException(
                        Res.memberMetadataCommandException_1,
                        item::class.java
                    )
                }
            }
        }

        val dropMemberArray = dropMembers.toTypedArray()

        // Cube directory under the OLAP workspace root, passed to DropMemberEvent.
        val path = Paths.get(this.olapWorkspace.rootPath, cubeName).toString()

        //判断待删除的成员是否有应用的过滤器
        cube.validFilterCollection.filter {
            it.dimension == dimension
        }.forEach {
            // Any filter on this dimension that lists one of the dropped members blocks the drop
            // with memberMetadataCommandException_11.
            if (it.members.containsAny(dropMembers)) {
                throw Res.getRuntimeException(Res.memberMetadataCommandException_11, cubeName, dimensionName)
            }
        }

        //检测删除的成员在cube数据锁定中是否被引用
        val cubeDataLockScopes = cube.cubeDataLockScopes
        // Only lock scopes on this dimension that reference a dropped member are inspected; the
        // collection must be BitMapCubeDataLockScopes, otherwise require throws.
        if (cubeDataLockScopes.contains(dimension) && cubeDataLockScopes.containsAnyMember(dimension, dropMembers)) {
            val indexSet = cubeDataLockScopes.getContainsAnyMemberScopeNames(dimension, dropMembers)
            require(cubeDataLockScopes is BitMapCubeDataLockScopes)
            val index = cubeDataLockScopes.dimensions.indexOf(dimension)
            val encoding = SliceScopeV2Encoding<Dimension, Member>(cubeDataLockScopes.dimensions)
            val result = indexSet.any {
                //indexSet 为删除的成员在cube数据锁定中引用的切片的索引集合
                val scope = cubeDataLockScopes.cubeDataScopes[it]
                require(scope is SliceScopeV2)
                // The drop is refused with memberMetadataCommandException_21 when, for any
                // referencing scope, containsSymbol of that scope's members reports false at this
                // dimension's index in the encoding.
                !encoding.containsSymbol(scope.members)[index]
            }
            if (result) {
                throw Res.getRuntimeException(Res.memberMetadataCommandException_21, cubeName, dimensionName)
            }
        }

        //检查被删除的成员是否被数据范围或分段公式引用
        if (cube.anyCubeDataScopesOrPiecewiseExpression) {
            // Run only when the cube has any data scopes or piecewise expressions at all.
            this.checkPiecewiseExpression(
                cube,
                dimension,
                dropMembers
            )
        }

        //修改元数据
        if (cube.enabledPartition && cube.partitionItems.associatedDimension.contains(dimension)) {
            // Partition dimension path: the event learns the dimension is partitioned and whether
            // either drop permission is set. This branch does not call dropMemberFromMetadata
            // itself; the rebuilder receives the dropped members and the partition sets the event
            // computed.
            val dropMemberEvent = DropMemberEvent(
                path,
                dimension,
                true,
                dropMemberArray,
                this.metadataCmdInfo.allowDropMemberWhenRowReferenced || this.metadataCmdInfo.allowDropMemberWithNullData
            )
            this.cubeWorkspace.metadataStorage.invokeEvent(dropMemberEvent)

            //存在数据引用时，才继续检验
            if (dropMemberEvent.hasReference) {
                this.checkMemberReference(dimFilter)
            }

            val reBuilder = DropMemberCubeWorkspaceRebuilder(
                this.olapWorkspace,
                this.cubeWorkspace,
                dimension,
                dropMemberArray,
                dropMemberEvent.retainPartitions1,
                dropMemberEvent.retainPartitions2,
                dropMemberEvent.rebuildPartitions
            )
            // use closes the rebuilder whether rebuild succeeds or throws.
            reBuilder.use {
                reBuilder.rebuild()
            }
        } else {

            // Non-partition path: the same checks, then an optional drop bitmap, metadata removal
            // and a DS cache reload.
            val dropMemberEvent = DropMemberEvent(
                path,
                dimension,
                false,
                dropMemberArray,
                this.metadataCmdInfo.allowDropMemberWhenRowReferenced || this.metadataCmdInfo.allowDropMemberWithNullData
            )

            this.cubeWorkspace.metadataStorage.invokeEvent(dropMemberEvent)

            //存在数据引用时，才继续检验
            if (dropMemberEvent.hasReference) {
                this.checkMemberReference(dimFilter)
            }

            //需要刷新缓存
            var cleanDSCache = false
            //需要写入删除成员的位图
            if (dropMemberEvent.requiredDropMemberBitmap) {
                // Outside a sandbox the whole DS cache is cleaned before the bitmap is written,
                // and the flag records that a rebuild is owed.
                if(!this.cubeWorkspace.isSandboxEnv){
                    //Sandbox环境不清理缓存
                    DSCacheCleaner(this.cubeWorkspace).cleanAll()
                    cleanDSCache = true
                }

                // The bitmap is written in sandbox too; only the cache cleaning is skipped there.
                MemberDropBitmapWriter(this.cubeWorkspace, dimension, dropMemberArray).setBitmap()
            }

            //先从元数据中删除成员
            this.dropMemberFromMetadata(dimensionName, dropMembers)
            // 更新元数据后，运行缓存重新加载
            val requireDS = cleanDSCache
            // The before step is empty because cleaning already happened above; the rebuild runs
            // only when that cleaning took place.
            this.cubeWorkspace.onMetadataUpdatedWithDSCache(
                condition = { requireDS },
                before = { },
                after = { DSCacheRebuilder.directRebuildAll(this.olapWorkspace, this.cubeWorkspace) })
        }
    }

    /**
     * 获取包含目标成员的成员范围名称
     */
    private fun getContainMemberScopeName(
        cubeDataScopes: CubeDataScopeCollection, dimension: Dimension,
        members: Collection<Member>
    ): String? {

        // Returns the first scope, in collection order, that contains any of the given members on
        // this dimension, or null when none does; only that one name appears in the error.
        for (scope in cubeDataScopes) {
            if (scope.containsAnyMember(dimension, members)) {
                return scope.name
            }
        }
        return null
    }

    /**
     * 校验被删除的成员是否被数据范围或分段公式引用
     */
    private fun checkPiecewiseExpression(
        cube: Cube, dropMemDimension: Dimension,
        dropMembers: Collection<Member>
    ) {

        val cubeName = cube.name
        val dimensionName = dropMemDimension.name
        // Data scopes are checked first, so a member referenced by both a data scope and a
        // piecewise expression is reported through the data scope error.
        val scopeName = this.getContainMemberScopeName(cube.cubeDataScopes, dropMemDimension, dropMembers)
        if (!scopeName.isNullOrBlank()) {
            throw Res.getRuntimeException(Res.memberMetadataCommandException_12, cubeName, scopeName, dimensionName)
        }

        // Scans every member of every dimension, skipping the members being dropped; only original
        // expressions that are piecewise are examined.
        cube.dimensions.forEach { dim: Dimension ->
            dim.members.forEach { member: Member ->
                if (!(dim == dropMemDimension && dropMembers.contains(member))) {
                    val expressionUnit = member.tryGetOriginal()
                    if (expressionUnit is PiecewiseExpressionUnit) {
                        //如果待删除的成员在当前表达式中存在
                        val piece = expressionUnit.expressions
                        // Only piecewise members of other dimensions count, and pairs without a
                        // scope are skipped; the first pair whose scope contains a dropped member
                        // throws memberMetadataCommandException_14 naming that dimension and
                        // member.
                        if (dim != dropMemDimension && piece.any { p: PiecewisePair ->
                                p.scope != null && p.scope.containsAnyMember(dropMemDimension, dropMembers)
                            }) {
                            throw Res.getRuntimeException(
                                Res.memberMetadataCommandException_14,
                                cubeName, dim.name, member.name
                            )
                        }
                    }
                }
            }
        }
    }

    /**
     * 校验是否有数据引用
     */
    private fun checkMemberReference(dropMembersFilter: DimensionFilter) {
        // Callers reach this only when the event reported references; at least one drop permission
        // must be set, and only the data-only mode, without permission to drop referenced rows,
        // goes on to scan fact data.
        require(
            this.metadataCmdInfo.allowDropMemberWhenRowReferenced || this.metadataCmdInfo.allowDropMemberWithNullData
        )
        //只允许删除无数据的成员时，检查事实表中是否存在非空数据
        if (!this.metadataCmdInfo.allowDropMemberWhenRowReferenced && this.metadataCmdInfo.allowDropMemberWithNullData) {
            val tenOfNullData = this.getTenOfNotNullDataOfDropMembers(this.cubeWorkspace, dropMembersFilter)
            if (tenOfNullData.isNotEmpty()) {
                val dropMembers = dropMembersFilter.members
                // At most ten member names are quoted in the message; with twelve dropped members
                // the first ten are listed and " ... " is appended.
                val errorMsg1: String =
                    if (dropMembers.size <= 10) dropMembers.joinToString { "'${it.name}'" } else dropMembers.take(10)
                        .joinToString { "'${it.name}'" } + " ... "
                throw Res.getRuntimeException(
                    Res.memberMetadataCommandException_10,
                    dropMembersFilter.dimension.name, errorMsg1, tenOfNullData
                )
            }
        }
    }

    /**
     * Queries fact rows filtered to the dropped members, selecting every dimension and measure. A
     * row counts only if at least one measure is non-null, and scanning stops after ten such rows.
     * The result is a header of dimension names followed by the counted rows sorted as strings, or
     * an empty string when no row counts.
     */
    private fun getTenOfNotNullDataOfDropMembers(
        cubeWorkspace: CubeWorkspace,
        dropMembersFilter: DimensionFilter
    ): String {
        val cube = cubeWorkspace.metadata
        val dimensions = cube.dimensions
        val measures = cube.measures
        val builder = QueryBuilder(cubeWorkspace.metadata)
        builder.addFilter(listOf(dropMembersFilter))

        for (dimension in dimensions.asIterable()) {
            builder.addSelectField(dimension.name)
        }

        for (measure in measures.asIterable()) {
            builder.addSelectField(measure.name)
        }

        val result = ArrayList<String>()
        val query: Query = (builder.query)
        // Both the query session and its reader are closed by use, even when reading throws.
        cubeWorkspace.createQuerySession(query, false).use { querySession ->
            querySession.createReader().use { reader ->
                val fields = reader.selectFields
                // Select fields are looked up by name and cast to dimension and measure fields, in
                // the same order as the cube's dimensions and measures.
                val dimensionFields = dimensions.asIterable().map {
                    fields[it.name] as IDimensionSelectField
                }.toTypedArray()
                val measureFields = measures.asIterable().map {
                    fields[it.name] as IMeasureSelectField
                }.toTypedArray()

                var count = 0
                while (count < 10 && reader.next()) {
                    for (measureField in measureFields) {
                        if (measureField.current != null) {
                            // Example: with dimensions Year and Entity, a counted row adds
                            // "\n[2020,E1]", and the return value would start with
                            // "\n[Year,Entity]".
                            result += dimensionFields.joinToString(",", "\n[", "]") {
                                it.dimension.members[it.current].name
                            }
                            count += 1
                            break
                        }
                    }
                }
            }
        }
        return if (result.isNotEmpty()) {
            dimensions.asIterable().joinToString(",", "\n[", "]") {
                it.name
            } + result.sorted()
                .joinToString("")
        } else {
            ""
        }
    }

    /**
     * 从Cube中删除成员
     */
    private fun dropMemberFromMetadata(dimName: String, dropMembers: Collection<Member>) {
        // Runs in its own writer context after the drop checks and the event. Simple members are
        // tracked by position and the others are marked deleted. The default member, expression
        // factors and slow-evolving profiles are also cleaned of the dropped names before saving.
        this.cubeWorkspace.metadataStorage.createWriterContext().use { writerContext ->
            val builder = writerContext.cubeBuilder
            val dimBuilder = builder.dimensions.get(dimName)
            val memberBuilders = dimBuilder.members
            // The name index is needed for the get-by-name calls that mark non-simple members as
            // deleted.
            memberBuilders.buildNameIndexes()

            //删除简单成员的position
            val dropSimpleMembers = ArrayList<Int>()
            for (member in dropMembers) {
                //简单成员记录position，其他成员标记为删除
                if (member.isSimpleMember) {
                    dropSimpleMembers.add(member.position)
                } else {
                    memberBuilders.get(member.name).markIsDeleted()
                }
            }

            val dropMemberNames: HashSet<String> = dropMembers.map { member: Member ->
                member.name
            }.toHashSet()

            // 如果默认成员被删除，则把维度的默认成员置空
            if (dimBuilder.defaultMemberName.isNotEmpty() && dropMemberNames.contains(dimBuilder.defaultMemberName)) {
                // Clearing keeps the dimension's default from naming a member that no longer
                // exists.
                dimBuilder.defaultMemberName = ""
            }

            //如果成员在计算公式中有引用，则把引用相关因子删除掉
            deleteFactorInExp(dimBuilder, dropMemberNames)

            //同步删除发布的缓慢变化的属性关联的成员
            dimBuilder.slowEvolvingProfiles.removeByMembers(dropMemberNames)

            // The extended-dimension updates below run after this save, inside the same context.
            writerContext.save()
            val extendDimension = writerContext.extendCubeBuilder.getExtendDimension(dimBuilder)
            //清除被删除成员的标签
            val positions = dropMembers.map { member: Member ->
                member.position
            }
            // Tags are soft-cleared for every dropped position, simple or not.
            extendDimension.softClearTags(positions.toIntArray())

            //需要回收简单成员在ExtendMember中保存的数据
            if (dropSimpleMembers.isNotEmpty()) {
                // Only simple members have their ExtendMember data removed here, by position.
                writerContext.extendCubeBuilder.getExtendDimension(dimBuilder)
                    .removeSimpleMember(dropSimpleMembers)
            }
        }
    }
}
