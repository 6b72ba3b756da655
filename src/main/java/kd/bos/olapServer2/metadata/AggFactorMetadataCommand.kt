/*
 * Applies a create, alter, drop or repair command to the aggregation factors of one member's
 * calculation expression, then decides whether the dynamic-calc-and-stored cache must be cleaned
 * and rebuilt. execute resolves the dimension and member from the owner name and opens a metadata
 * writer context. One action method then edits the member's AggExpressionUnitBuilder, either its
 * own calc expression or the base of a PiecewiseExpressionUnitBuilderV2, after which execute saves
 * and builds the new cube. Action methods record touched factors in changeFactors, which
 * requireCacheRebuild reads afterwards. The companion holds the shared checks: item validation,
 * duplicates, reference cycles and factor name correction.
 */
package kd.bos.olapServer2.metadata

import java.util.Locale
import java.util.Stack

import kd.bos.olapServer2.common.CellSet
import kd.bos.olapServer2.common.CommandTypes
import kd.bos.olapServer2.computingEngine.multiDimensionAgg.AggOperators
import kd.bos.olapServer2.dataSources.AggFactorMetadataItem
import kd.bos.olapServer2.dataSources.MetadataCommandInfo
import kd.bos.olapServer2.dataSources.MetadataItem
import kd.bos.olapServer2.metadata.builds.AggExpressionUnitBuilder
import kd.bos.olapServer2.metadata.builds.AggFactorBuilder
import kd.bos.olapServer2.metadata.builds.CubeBuilder
import kd.bos.olapServer2.metadata.builds.DimensionBuilder
import kd.bos.olapServer2.metadata.builds.ExpressionUnitBuilder
import kd.bos.olapServer2.metadata.builds.MemberBuilder
import kd.bos.olapServer2.metadata.builds.PiecewiseExpressionUnitBuilder
import kd.bos.olapServer2.metadata.builds.PiecewiseExpressionUnitBuilderV2
import kd.bos.olapServer2.metadata.builds.StoredUnitBuilder
import kd.bos.olapServer2.metadata.expressions.AggFactor
import kd.bos.olapServer2.storages.CubeWorkspace
import kd.bos.olapServer2.storages.OlapWorkspace
import kd.bos.olapServer2.storages.dynamicCalcAndStored.DSCacheCleaner
import kd.bos.olapServer2.storages.dynamicCalcAndStored.DSCacheRebuilder
import kd.bos.olapServer2.tools.Res
import kd.bos.olapServer2.tools.StringValidator

class AggFactorMetadataCommand(private val metadataCmdInfo: MetadataCommandInfo, private val olapWorkspace: OlapWorkspace, private val cubeWorkspace: CubeWorkspace){


    /**
     * Factors added, altered or dropped by the action method, filled before save and read by
     * requireCacheRebuild. Within this class only whether it is empty is ever checked, so an alter
     * that changes no operator leaves it empty and skips the rebuild test.
     */
    private val changeFactors = hashSetOf<FactorItem>();

    /**
     * Value key for a touched factor: two items are equal when id (possibly null), name and
     * operator code all match, so identical entries collapse in the hash sets that hold them.
     */
    class FactorItem(val id:String?, val name:String, val operator:Char) {

        override fun equals(other: Any?): Boolean {
            if (this === other) return true
            if (javaClass != other?.javaClass) return false

            other as FactorItem

            if (id != other.id) return false
            if (name != other.name) return false
            if (operator != other.operator) return false

            return true
        }

        /**
         * Combines the same three fields that equals compares, using the usual 31 multiplier, with
         * a null id contributing 0, so equal items always share a hash code.
         */
        override fun hashCode(): Int {
            var result = id?.hashCode() ?: 0
            result = 31 * result + name.hashCode()
            result = 31 * result + operator.hashCode()
            return result
        }
    }

    fun execute(): CellSet? {
        // Only aggregation factor commands are accepted; any other metadata type fails the
        // requirement with IllegalArgumentException before the writer context is opened.
        require(metadataCmdInfo.metadataType == MetadataTypes.AggFactor)


        // Cube taken before the writer context is opened; requireCacheRebuild compares it with the
        // cube built after save, and the drop case reads factors from it because they are no
        // longer in the new one.
        val cube = this.cubeWorkspace.metadata;
        // The validated owner name yields a list whose second and third entries are the dimension
        // and member names used by every action below.
        val list = StringValidator.validateOwnerUniqueName(
            cube, metadataCmdInfo.ownerUniqueName,
            MetadataTypes.AggFactor);

        val dimensionName: String = list[1];
        val memberName: String = list[2];

        // use closes the writer context even when an action throws, and any throw from an action
        // leaves the block before save is reached.
        cubeWorkspace.metadataStorage.createWriterContext().use { writerContext ->

            val cubeBuilder = writerContext.cubeBuilder;
            when (metadataCmdInfo.action) {

                CommandTypes.create -> {
                    this.createAggFactor(cubeBuilder, dimensionName, memberName)
                }

                CommandTypes.alter -> {
                    this.alterAggFactor(cubeBuilder, dimensionName, memberName)
                }

                CommandTypes.drop -> {
                    this.dropAggFactor(cubeBuilder, dimensionName, memberName)
                }

                CommandTypes.repair -> {
                    this.repairAggFactor(cubeBuilder, dimensionName, memberName)
                }
            }


            writerContext.save()

            // Building from the saved builder gives the post-change cube; the member is looked up
            // in it so the cache decision sees its new storage type.
            val newCube = writerContext.cubeBuilder.build(cubeWorkspace.metadataStorage.extendCube);
            val memberStorageType = newCube.dimensions[dimensionName].members[memberName];
            // The condition short-circuits: sandbox workspaces and non-calculated members never
            // reach requireCacheRebuild. The cleaning lambda is passed as before, and the full
            // rebuild is passed as the main action.
            cubeWorkspace.onMetadataUpdatedWithDSCache(condition = {
                !cubeWorkspace.isSandboxEnv &&
                memberStorageType.storageType.isCalculated &&
                requireCacheRebuild(newCube, dimensionName, memberName, cube, memberStorageType)
            }, before = {
                DSCacheCleaner(cubeWorkspace).cleanAll();
            }) {
                DSCacheRebuilder.directRebuildAll(olapWorkspace, cubeWorkspace);
            }
        }
        // The command produces no result set.
        return null;
    }

    /**
     * Decides whether the change reaches cached data. Create tests the factors of the new
     * expression, drop tests those of the old one (the dropped factors only exist there), and
     * alter and repair compare the old and new expanded expressions. An alter with no operator
     * change returns false at once.
     */
    private fun requireCacheRebuild(
        newCube: Cube,
        dimensionName: String,
        memberName: String,
        cube: Cube,
        memberStorageType: Member
    ): Boolean {
        val changeOrDataRef: Boolean = when (metadataCmdInfo.action) {
            CommandTypes.create -> factorDataRef(newCube, dimensionName, memberName, changeFactors)
            CommandTypes.alter -> if (changeFactors.isEmpty()) {
                false
            } else {
                factorChange(
                    cube,
                    newCube,
                    dimensionName,
                    memberName
                )
            }

            CommandTypes.drop -> {
                factorDataRef(cube, dimensionName, memberName, changeFactors)
            }

            CommandTypes.repair -> factorChange(
                cube,
                newCube,
                dimensionName,
                memberName
            )
        }
        // A DynamicCalcAndStored member needs only the change itself. Any other calculated member
        // also needs newCube.anyDimensionExistAnyDStoredMember to be true, so a data-referencing
        // change on a cube where that flag is false gives false.
        return if (memberStorageType.storageType == MemberStorageTypes.DynamicCalcAndStored) {
            changeOrDataRef
        } else {
            changeOrDataRef && newCube.anyDimensionExistAnyDStoredMember
        }
    }

    /**
     * Compares the member's expanded expressions in the DSAsDynamicCalc scenario before and after.
     * No expression on either side gives false. An expression on one side only tests that side's
     * factors. Expressions on both sides test the union of old and new factors, but only when
     * MemberMetadataCommand.factorsChange reports a difference. Every factor member is looked up
     * in the old cube's dimension.
     */
    private fun factorChange(
        cube: Cube,
        newCube: Cube,
        dimensionName: String,
        memberName: String
    ): Boolean {
        val oldMember = cube!!.dimensions[dimensionName].members[memberName]!!
        val newMember = newCube.dimensions[dimensionName].members[memberName]!!


        val oldExpression =
            oldMember.tryGetExpandedExpression(ScenarioTypes.DSAsDynamicCalc)
        val newExpression =
            newMember.tryGetExpandedExpression(ScenarioTypes.DSAsDynamicCalc)

        return if (oldExpression == null) {
            if (
                newExpression == null
            ) {
                false
            } else {
                val factorList: Array<Member> = newExpression.factors
                    .map { factor: AggFactor -> cube!!.dimensions[dimensionName].members[factor.factor.name]!! }
                    .toTypedArray()
                factorDataRef(factorList, cube!!.dimensions[dimensionName])
            }
        } else {
            if (
                newExpression == null
            ) {
                val factorList: Array<Member> = oldExpression.factors
                    .map { factor: AggFactor -> cube!!.dimensions[dimensionName].members[factor.factor.name]!! }
                    .toTypedArray()
                factorDataRef(
                    factorList,
                    cube!!.dimensions[dimensionName]
                )
            } else {
                val change =
                    MemberMetadataCommand.factorsChange(
                        oldExpression.factors,
                        newExpression.factors
                    )
                if (
                    change
                ) {
                    // Old and new factors are merged into one hash set, so factors that compare
                    // equal are tested only once.
                    val mergeFactors = java.util.HashSet<Any>()
                    mergeFactors.addAll(oldExpression.factors)
                    mergeFactors.addAll(newExpression.factors)

                    val factorList: Array<Member> =
                        mergeFactors.map { factor: Any ->
                            cube!!.dimensions[dimensionName]
                                .members[(factor as AggFactor).factor.name]!!
                        }.toTypedArray()
                    factorDataRef(
                        factorList,
                        cube!!.dimensions[dimensionName]
                    )
                } else {
                    false
                }
            }
        }
    }

    /**
     * Delegates the data reference test for the given factor members to MemberMetadataCommand,
     * supplying this command's workspace.
     */
    private fun factorDataRef(factorList: Array<Member>, dimension: Dimension): Boolean {
        return MemberMetadataCommand.factorDataRef(cubeWorkspace, factorList, dimension);
    }

    /**
     * Appends the command's items to the member's aggregation expression, creating one when it is
     * absent. For a piecewise V2 expression the factors go into its base expression and the
     * piecewise parts stay untouched. Any other expression kind, or a V2 base that is not an
     * aggregation, is rejected.
     */
    private fun createAggFactor(cubeBuilder: CubeBuilder, dimensionName: String, memberName: String) {
        val dimBuilder = cubeBuilder.dimensions[dimensionName]
        val memberBuilder = dimBuilder.members[memberName]
        // calcExpression
        val calcExpressionBuilder = memberBuilder.calcExpression
        val lambdaBuilder: AggExpressionUnitBuilder = when (calcExpressionBuilder) {
            null -> AggExpressionUnitBuilder()
            is AggExpressionUnitBuilder -> {
                calcExpressionBuilder
            }

            is PiecewiseExpressionUnitBuilderV2 -> {
                val exp = calcExpressionBuilder.baseExpression
                when (exp) {
                    null -> {
                        AggExpressionUnitBuilder()
                    }

                    is AggExpressionUnitBuilder -> {
                        exp
                    }

                    else -> throw (IllegalArgumentException("Failed requirement."));
                }
            }

            else -> throw (Res.getNotSupportedException(Res.aggFactorMetadataCommandException_1));
        }


        val newFactors = hashSetOf<FactorItem>();
        // Simple-member test bound to the dimension's members in the workspace metadata read
        // before this command's write. It is used for factor names that are not yet in the
        // builder.
        val isSimpleMember = this.cubeWorkspace.metadata.dimensions[dimensionName].members::isSimpleMember
        // The builder is mutated in place and returned: new factors go after the existing ones,
        // and each added factor is also recorded in newFactors.
        val newLambdaBuilder = createOrRepairExpression(lambdaBuilder, dimBuilder, memberBuilder, metadataCmdInfo.items, newFactors, isSimpleMember)
        // Writes the builder back. A create that ends with no factors removes the aggregation
        // expression instead of keeping an empty one.
        replaceCalcExpression(memberBuilder, calcExpressionBuilder, newLambdaBuilder)
        // The cycle check and name correction run after the write-back because they read the
        // member's calc expression from the builder.
        checkMutualReferAndFixFactorName(dimBuilder, memberBuilder)
        changeFactors.addAll(newFactors);
    }

    /**
     * Stores the aggregation builder where it belongs. It becomes the member's own calc expression
     * when the old one was absent or an aggregation, or the base of the existing piecewise V2
     * expression. An empty factor list becomes null in either place, so a piecewise member keeps
     * its parts but loses its base. Any other old type is left as it is.
     */
    private fun replaceCalcExpression(
        memberBuilder: MemberBuilder,
        oldCalcExpressionBuilder: ExpressionUnitBuilder?,
        newCalcExpressionBuilder: AggExpressionUnitBuilder
    ) {
        when (oldCalcExpressionBuilder) {
            null, is AggExpressionUnitBuilder -> {
                if (newCalcExpressionBuilder.factors.size == 0) {
                    memberBuilder.calcExpression = null
                } else {
                    memberBuilder.calcExpression = newCalcExpressionBuilder
                }
            }

            is PiecewiseExpressionUnitBuilderV2 -> {
                if (newCalcExpressionBuilder.factors.size == 0) {
                    oldCalcExpressionBuilder.baseExpression = null
                } else {
                    oldCalcExpressionBuilder.baseExpression = newCalcExpressionBuilder
                }
                memberBuilder.calcExpression = oldCalcExpressionBuilder
            }
        }
    }

    /**
     * Rebuild test for create and drop. It returns false when no factor was touched. Otherwise
     * every factor of the member's expanded DSAsDynamicCalc expression in the given cube, not just
     * the touched ones, goes to the data reference test. A member without such an expression gives
     * false.
     */
    private fun factorDataRef(
        cube: Cube,
        dimensionName: String,
        memberName: String,
        changeFactors: Set<FactorItem>
    ): Boolean {
        return if (changeFactors.isEmpty()) {
            false
        } else {

            val dimension = cube.dimensions[dimensionName]
            val member = dimension.members[memberName]


            val expandedExpression =
                member.tryGetExpandedExpression(ScenarioTypes.DSAsDynamicCalc)


            if (expandedExpression != null) {
                val factorList: Array<Member> = expandedExpression.factors
                    .map { factor: AggFactor -> dimension.members[factor.factor.name]!! }
                    .toTypedArray()
                factorDataRef(factorList, dimension)
            } else {
                false
            }
        }
    }

    /**
     * Changes the aggregation operator of existing factors and nothing else. The member must
     * already have an aggregation expression, directly or as a piecewise V2 base, or the command
     * fails.
     */
    private fun alterAggFactor(cubeBuilder: CubeBuilder, dimensionName: String, memberName: String) {
        val dimBuilder = cubeBuilder.dimensions[dimensionName]
        val memberBuilder = dimBuilder.members[memberName]

        // calcExpression
        val calcExpressionBuilder = memberBuilder.calcExpression
        val lambdaBuilder: AggExpressionUnitBuilder = when(calcExpressionBuilder){
            is AggExpressionUnitBuilder -> calcExpressionBuilder;
            is PiecewiseExpressionUnitBuilderV2 -> {
                when(val expression = calcExpressionBuilder.baseExpression)
                {
                    is AggExpressionUnitBuilder -> expression;
                    else->{
                        throw (Res.getNotSupportedException(
                            Res.aggFactorMetadataCommandException_11
                        ));
                    }
                }
            }
            else->{
                throw (Res.getNotSupportedException(Res.aggFactorMetadataCommandException_1))
            }
        }


        // 现有因子ID对应列表
        val existFactorId2LocationMap = hashMapOf<String, Int>()
        // Names are upper-cased with Locale.ROOT and map to all their positions, because the
        // factor list may hold several factors with one name. Example: factors A(id 1), B and a(id
        // 3) give ids {1→0, 3→2} and names {A→[0,2], B→[1]}.
        val existFactorName2LocationsMap = hashMapOf<String, MutableList<Int>>()

        var location = 0

        for (existFactor in lambdaBuilder.factors) {
            existFactor.id?.let {
                existFactorId2LocationMap[it] = location;
            }
            existFactorName2LocationsMap.getOrPut(existFactor.name.uppercase(Locale.ROOT)) { mutableListOf() }.add(location!!);

            ++location;
        }

        //评测入参有多少个因子
        val factorAlterFlg = BooleanArray(lambdaBuilder.factors.size) { false };
        // factorAlterFlg marks positions already changed by this command, so a factor named twice,
        // by id or by name, is rejected. alterFactors keeps each changed factor with its previous
        // operator code.
        val alterFactors = hashSetOf<FactorItem>();
        for (metadataItem in metadataCmdInfo.items) {
            val isSimpleMember = this.cubeWorkspace.metadata.dimensions[dimensionName].members::isSimpleMember
            // Validation builds a factor builder from the item; only its id and operator are used
            // here, while the name is read from the item itself.
            val aggFactorMetadataItem = checkAggMetadataItem(
                dimBuilder,
                memberBuilder,
                metadataItem,
                isSimpleMember
            );

            val factorId = aggFactorMetadataItem.id
            // An item with an id must match an existing id, must carry that factor's name ignoring
            // case, and must be that factor's first change in this command.
            if (factorId != null) { //按照ID修改因子
                val factorLocationptr = existFactorId2LocationMap[factorId]
                //校验传参ID是否存在
                if (factorLocationptr != null) {
                    val factorLocation = factorLocationptr
                    //校验传参中是否存在重复
                    if (!factorAlterFlg[factorLocation]) {
                        //按照传参修改
                        val aggFactorBuilder = lambdaBuilder.factors[factorLocation];
                        //校验传参中ID与名称一致性
                        if (aggFactorBuilder.name.equals(metadataItem.name, ignoreCase = true)) {
                            //已存在则更新聚合算子
                            if (aggFactorBuilder.aggOperator.code != aggFactorMetadataItem.aggOperator.code){
                                // Recorded only when the operator really changes, so resetting a
                                // factor to its current operator leaves changeFactors empty and
                                // skips the cache test.
                                alterFactors.add(
                                    FactorItem(
                                        aggFactorBuilder.id,
                                        aggFactorBuilder.name,
                                        aggFactorBuilder.aggOperator.code
                                    ))
                            }
                            aggFactorBuilder.aggOperator = aggFactorMetadataItem.aggOperator;
                            factorAlterFlg[factorLocation] = true;
                        } else { //如果根据ID传参和已有值对应的因子名称不一致
                            throw (Res.getNotSupportedException(
                                Res.aggFactorMetadataCommandException_8,
                                aggFactorMetadataItem.id,
                                aggFactorBuilder.name
                            ));
                        }
                    } else { //如果前面已被更改
                        throw (Res.getRuntimeException(
                            Res.aggFactorMetadataCommandException_7,
                            metadataCmdInfo,
                            metadataItem
                        ));
                    }
                } else {
                    //如果前面就没有
                    throw (Res.getNotSupportedException(
                        Res.aggFactorMetadataCommandException_6,
                        metadataItem
                    ));
                }
            } else { //按照名称修改因子

                // An item without an id changes every factor with that name. In the example above,
                // an item named a updates positions 0 and 2, and a later item with id 1 then fails
                // because position 0 is already marked.
                val factorLocations = existFactorName2LocationsMap[metadataItem.name.uppercase(Locale.ROOT)];
                //校验传参名称是否存在
                if (factorLocations != null) {

                    // 不推荐在中文字符上使用大小写转换.大小写转换针对西欧语言（例如英语）。

                    factorLocations.forEach { factorLocation ->
                        //校验传参中是否存在重复
                        if (!factorAlterFlg[factorLocation]) {
                            //按照传参修改
                            val aggFactorBuilder = lambdaBuilder.factors[factorLocation];
                            //已存在则更新聚合算子
                            if (aggFactorBuilder.aggOperator.code != aggFactorMetadataItem.aggOperator.code){
                                alterFactors.add(
                                    FactorItem(
                                        aggFactorBuilder.id,
                                        aggFactorBuilder.name,
                                        aggFactorBuilder.aggOperator.code
                                    ))
                            }
                            aggFactorBuilder.aggOperator = aggFactorMetadataItem.aggOperator;
                            factorAlterFlg[factorLocation] = true;

                        } else { //如果前面已被更改
                            throw (Res.getRuntimeException(
                                Res.aggFactorMetadataCommandException_7,
                                metadataCmdInfo,
                                metadataItem
                            ));
                        }
                    };
                }  else {
                    //如果前面就没有
                    throw (Res.getNotSupportedException(
                        Res.aggFactorMetadataCommandException_6,
                        metadataItem
                    ));
                }
            }
        }
        // Alter changes only operators, so the factor list keeps its order and size.
        changeFactors.addAll(alterFactors)
    }

    /**
     * Removes factors from the member's aggregation expression, by id or by name, and drops the
     * expression when no factor remains.
     */
    private fun dropAggFactor(cubeBuilder: CubeBuilder, dimensionName: String, memberName: String) {
        //写元数据
        val members = cubeBuilder.dimensions[dimensionName].members
        val memberBuilder = members[memberName]

        // calcExpression
        val calcExpressionBuilder = memberBuilder.calcExpression
        val lambdaBuilder: AggExpressionUnitBuilder = when(calcExpressionBuilder){
            is AggExpressionUnitBuilder -> calcExpressionBuilder;
            is PiecewiseExpressionUnitBuilderV2 -> {
                when(val expression =calcExpressionBuilder.baseExpression )
                {
                    is AggExpressionUnitBuilder -> expression;
                    else->{
                        throw (Res.getNotSupportedException(
                            Res.aggFactorMetadataCommandException_11
                        ));
                    }
                }
            }
            else->{
                throw (Res.getNotSupportedException(Res.aggFactorMetadataCommandException_1))
            }
        }


        // 现有因子ID对应列表
        val existFactorId2LocationMap = hashMapOf<String, Int>()
        // Upper-cased names of all existing factors, used only to confirm that an id-less item
        // names a present factor.
        val existFactorNameList = hashSetOf<String>()

        var location = 0


        for (existFactor in lambdaBuilder.factors) {
            existFactor.id?.let {
                existFactorId2LocationMap[it] = location;
            }
            existFactorNameList.add(existFactor.name.uppercase(Locale.ROOT));

            ++location;
        }


        // 存放待删除因子ID的集合
        val dropFactorIdList = hashSetOf<String>()
        // Ids and names to remove are gathered first and then applied in a single pass, after
        // every item has passed its checks. Naming the same factor twice only repeats a set entry
        // and is not an error.
        val allDropFactorItem = hashSetOf<FactorItem>();
        // 存放待删除因子名称的集合
        val dropFactorNameList = hashSetOf<String>();

        //遍历找到ID与名称对应关系，存入list
        for (metadataItem in metadataCmdInfo.items) {
            // Every item must be an aggregation factor item; the smart cast then gives access to
            // its id and operator.
            if (metadataItem !is AggFactorMetadataItem) {
                throw (Res.getNotSupportedException(
                    Res.aggFactorMetadataCommandException_2,
                    metadataItem.javaClass
                ));
            }

            // An id must belong to an existing factor whose name matches the item's name, ignoring
            // case.
            if (metadataItem.id != null) {
                val factorLocation = existFactorId2LocationMap[metadataItem.id]
                if (factorLocation == null) {
                    throw (Res.getNotSupportedException(
                        Res.aggFactorMetadataCommandException_6,
                        metadataItem
                    ));
                }
                //校验ID与名称一致性
                if (!lambdaBuilder.factors[factorLocation].name.equals(metadataItem.name, ignoreCase = true)) {
                    throw (Res.getNotSupportedException(
                        Res.aggFactorMetadataCommandException_8,
                        metadataItem.id,
                        lambdaBuilder.factors[factorLocation].name
                    ));
                }
                dropFactorIdList.add(metadataItem.id!!);
                allDropFactorItem.add(FactorItem(metadataItem.id, metadataItem.name.uppercase(Locale.ROOT), metadataItem.aggOperator.code));
            }
            else{
                // An id-less name must first be a member of the dimension and then one of the
                // expression's factor names.
                if (!members.contains(metadataItem.name)){
                    throw (Res.getRuntimeException(
                        Res.expressionParserException_2,
                        dimensionName,
                        metadataItem.name
                    ))
                }
                //校验名称是否存在
                if (!existFactorNameList.contains(metadataItem.name.uppercase(Locale.ROOT))){
                    throw (Res.getNotSupportedException(
                        Res.aggFactorMetadataCommandException_6,
                        metadataItem
                    ));
                }
                // Removal by name also drops factors that carry an id, so every factor with that
                // name goes. With factors A(id 1) and a(id 3), an id-less item named A removes
                // both.
                dropFactorNameList.add(metadataItem.name.uppercase(Locale.ROOT));
                allDropFactorItem.add(FactorItem(metadataItem.id, metadataItem.name.uppercase(Locale.ROOT), metadataItem.aggOperator.code));
            }
        }

        //调用FactorList的移除方法，table中仅剩未删除的因子
        lambdaBuilder.factors.removeIf { e -> ( e.id?.let { dropFactorIdList.contains(it) } ?:false) ||
                dropFactorNameList.contains(e.name.uppercase(Locale.ROOT));
        }
        //如果没有因子了，将lambda置为空,去掉对应member.calcExpression

        //获取 AggLambda和Piecewise的basic之后，应该对两种格式分别处理，如果都是null，AggLambda直接去掉，Piecewise把base去掉，再修改回builder2
        if (lambdaBuilder.factors.size == 0) {
            // With no factors left, a plain aggregation expression is removed, while a piecewise
            // V2 expression keeps its parts and only loses its base.
            when (calcExpressionBuilder) {
                is AggExpressionUnitBuilder -> {
                    if (lambdaBuilder.factors.size == 0) {
                        memberBuilder.calcExpression = null;
                    }
                }
                is PiecewiseExpressionUnitBuilderV2 -> {
                    calcExpressionBuilder.baseExpression = null
                    memberBuilder.calcExpression = calcExpressionBuilder;
                }
                else -> {}
            }

        }
        // These entries carry the item's operator code and upper-cased name, not those of the
        // stored factor.
        changeFactors.addAll(allDropFactorItem);
    }

    /**
     * Replaces the whole factor list with the command's items. Existing factors are discarded, so
     * duplicate checks compare the items only with each other.
     */
    private fun repairAggFactor(
        cubeBuilder: CubeBuilder,
        dimensionName: String,
        memberName: String
    ) {

        //写元数据
        val dimBuilder = cubeBuilder.dimensions[dimensionName]
        val memberBuilder = dimBuilder.members[memberName]


        val newFactors = hashSetOf<FactorItem>();
        // calcExpression
        val calcExpressionBuilder = memberBuilder.calcExpression
        // Each existing expression kind starts from an empty builder; only unknown kinds are
        // rejected.
        val lambdaBuilder: AggExpressionUnitBuilder = when(calcExpressionBuilder){
            null -> AggExpressionUnitBuilder()
            is AggExpressionUnitBuilder -> AggExpressionUnitBuilder()
            is PiecewiseExpressionUnitBuilderV2 -> AggExpressionUnitBuilder() // 在这里不需要校验存量
            else->{
                throw (Res.getNotSupportedException(Res.aggFactorMetadataCommandException_1))
            }
        }
        val isSimpleMember = this.cubeWorkspace.metadata.dimensions[dimensionName].members::isSimpleMember
        val newLambdaBuilder = createOrRepairExpression(lambdaBuilder, dimBuilder, memberBuilder, metadataCmdInfo.items, newFactors, isSimpleMember)
        replaceCalcExpression(memberBuilder, calcExpressionBuilder, newLambdaBuilder)
        checkMutualReferAndFixFactorName(dimBuilder, memberBuilder)
        changeFactors.addAll(newFactors);
    }

    companion object {

        /**
         * Starts the cycle search at the member named left, with an empty name set and path.
         */
        private fun checkMutualRefer(
            dimensionBuilder: DimensionBuilder,
            left: String
        ) {
            checkMutualRefer(
                hashSetOf(),
                Stack(),
                dimensionBuilder,
                dimensionBuilder.members[left], left
            );
        }

        /**
         * Depth-first walk over calculated factor members. names holds the upper-cased names on
         * the current path and stack holds the same members in order, while stored members end a
         * branch. Entries are removed on return, so reaching a member by two branches is allowed.
         * It throws only on returning to a member already on the path, or when the path exceeds
         * 4096 members. Example: A uses B and B uses A gives [A]>[B]>[A].
         */
        private fun checkMutualRefer(
            names: HashSet<String>,
            stack: Stack<MemberBuilder>,
            dimensionBuilder: DimensionBuilder,
            member: MemberBuilder, left: String
        ) {
            if (!member.storageType.isCalculated) {
                return
            }
            stack.push(member)

            val memberName = member.name.uppercase(Locale.ROOT)
            if (names.add(memberName) && names.size <= 4096) {

                val exp = member.calcExpression;
                when (exp) {
                    is AggExpressionUnitBuilder -> {
                        for (child in exp.factors) {
                            checkMutualRefer(
                                names, stack, dimensionBuilder,
                                dimensionBuilder.members[child.name], left
                            )
                        }
                    }
                    is PiecewiseExpressionUnitBuilder -> {
                        // Only the aggregation parts of a piecewise expression are followed.
                        val factors = exp.realExpressions.filterIsInstance<AggExpressionUnitBuilder>()
                            .flatMap { it.factors }.toMutableList()
                        for (child in factors) {
                            checkMutualRefer(
                                names, stack, dimensionBuilder,
                                dimensionBuilder.members[child.name], left
                            )
                        }
                    }
                    is StoredUnitBuilder -> {}
                }
                names.remove(memberName)
                stack.pop()
            } else {
                // The message carries the dimension, the path with the repeated member last, and
                // the starting member.
                throw (Res.getNotSupportedException(
                    Res.aggFactorMetadataCommandException_4,
                    dimensionBuilder.name,
                    stack.joinToString(">") {
                        buildString {
                            append("[")
                            val name = it.name;
                            append(name)
                            append("]");
                        }
                    },
                    left
                ));
            }
        }

        /**
         * Runs after an action has written the member's expression and returns at once when there
         * is none. Otherwise it rejects reference cycles, then rewrites each factor name to the
         * name of the member it resolves to, including names inside the aggregation parts of a
         * piecewise expression.
         */
        fun checkMutualReferAndFixFactorName(dimBuilder: DimensionBuilder, memberBuilder: MemberBuilder) {
            val calcExpressionBuilder = memberBuilder.calcExpression ?: return;

            // Name indexes are rebuilt before the lookups by name in both the cycle walk and the
            // name correction.
            dimBuilder.members.buildNameIndexes();
            checkMutualRefer(dimBuilder, memberBuilder.name);

            when (calcExpressionBuilder) {
                is AggExpressionUnitBuilder -> {
                    correctAggLambdaFactorName(calcExpressionBuilder, dimBuilder)
                }
                is PiecewiseExpressionUnitBuilder -> {
                    for (expr in calcExpressionBuilder.realExpressions) {
                        if (expr is AggExpressionUnitBuilder) {
                            correctAggLambdaFactorName(expr, dimBuilder)
                        }
                    }
                }
            }
        }

        private fun correctAggLambdaFactorName(
            calcExpressionBuilder: AggExpressionUnitBuilder,
            dimBuilder: DimensionBuilder
        ) {
            for (factor in calcExpressionBuilder.factors) {
                // Each name is replaced by the name stored on the member that the lookup returns.
                factor!!.name = dimBuilder.members[factor.name].name
            }
        }

        /**
         * Validates one item as a factor of memberBuilder and returns a new factor builder copying
         * the item's id, name and operator. Create, repair and alter all use it.
         */
        fun checkAggMetadataItem(
            dimensionBuilder: DimensionBuilder,
            memberBuilder: MemberBuilder,
            metadataItem: MetadataItem,
            isSimpleMember:(String)->Boolean
        ): AggFactorBuilder {
            if (metadataItem !is AggFactorMetadataItem) {
                throw (Res.getNotSupportedException(
                    Res.aggFactorMetadataCommandException_2,
                    metadataItem.javaClass
                ));
            }
            // Unless the target member is Stored, the operator must be one supported for dynamic
            // calculation.
            if (memberBuilder.storageType != MemberStorageTypes.Stored &&
                !metadataItem.aggOperator.isDynamicCalcSupportedType){
                throw (Res.getNotSupportedException(
                    Res.aggFactorMetadataCommandException_3,
                    metadataItem.aggOperator
                ));
            }


            dimensionBuilder.members.buildNameIndexes();
            // A name absent from the builder is allowed only when isSimpleMember accepts it and
            // the dimension's tree evolution scope model is None. A name that is present goes
            // through the expression rules instead.
            if (!dimensionBuilder.members.contains(metadataItem.name)) {

                if (!isSimpleMember(metadataItem.name)){
                    throw (Res.getRuntimeException(
                        Res.expressionParserException_2,
                        dimensionBuilder.name,
                        metadataItem.name
                    ))
                }



                if (dimensionBuilder.treeEvolutionScopeModel != TreeEvolutionScopeModel.None) {
                    throw (Res.getRuntimeException(
                        Res.aggFactorMetadataCommandException_12,
                        dimensionBuilder.treeEvolutionScopeModel.code,
                        metadataItem.name
                    ))
                }
            }else{
                checkAggFactorExpression(
                    dimensionBuilder.treeEvolutionScopeModel,
                    metadataItem.aggOperator,
                    dimensionBuilder.members[metadataItem.name],
                    memberBuilder
                );
            }
            return AggFactorBuilder().also {
                it.id = metadataItem.id
                it.name = metadataItem.name;
                it.aggOperator = metadataItem.aggOperator;
            }
        }



        /**
         * Two rules, both applied only when the scope model is None. A calculated target may not
         * use a calculated piecewise factor except with a no-consolidation operator. No target may
         * use a DynamicCalcAndStored factor that has expression rules enabled.
         */
        fun checkAggFactorExpression(
            treeEvolutionScopeModel: TreeEvolutionScopeModel,
            factorAggOperators: AggOperators,
            factorMemberBuilder: MemberBuilder,
            targetMemberBuilder:MemberBuilder
        ) {

            if (
                treeEvolutionScopeModel == TreeEvolutionScopeModel.None &&
                targetMemberBuilder.storageType.isCalculated &&
                factorMemberBuilder.storageType.isCalculated &&
                factorMemberBuilder.calcExpression is PiecewiseExpressionUnitBuilder &&
                !factorAggOperators.isNoConsolidation
            ) {
                throw (Res.getRuntimeException(
                    Res.piecewiseExpressionMetadataCommandException_10,
                    factorMemberBuilder.name
                ));
            }

            if (treeEvolutionScopeModel == TreeEvolutionScopeModel.None &&
                factorMemberBuilder.storageType == MemberStorageTypes.DynamicCalcAndStored &&
                factorMemberBuilder.expressionRuleEnabled
            ) {
                throw (Res.getRuntimeException(
                    Res.piecewiseExpressionMetadataCommandException_14,
                    factorMemberBuilder.name
                ));
            }

        }


        /**
         * Validates each item, rejects repeats against the base factors and earlier items, and
         * appends the item to baseAggLambdaBuilder in order. It also records a FactorItem in
         * newFactorItems. The returned builder is the one passed in.
         */
        fun createOrRepairExpression(
            baseAggLambdaBuilder: AggExpressionUnitBuilder,
            dimBuilder: DimensionBuilder,
            memberBuilder: MemberBuilder,
            newAggFactorItems: List<MetadataItem>,
            newFactorItems: java.util.HashSet<FactorItem>,
            isSimpleMember : (String)->Boolean
        ): AggExpressionUnitBuilder {

            // Seeded from the base factors so that an item repeating an existing factor is caught.
            // With an empty base, as in repair, only the items are compared with each other.
            val factorIdList = hashSetOf<String>();
            val factorNameList = hashSetOf<String>();

            for (factorBuilder in baseAggLambdaBuilder.factors) {
                factorBuilder.id?.let {
                    factorIdList.add(it);
                }
                factorNameList.add(factorBuilder.name.uppercase(Locale.ROOT));
            }


            for (metadataItem in newAggFactorItems) {
                val aggFactorBuilder = checkAggMetadataItem(dimBuilder, memberBuilder, metadataItem, isSimpleMember)


                val newFactorBuilder: AggFactorBuilder =  aggFactorBuilder;

                checkRepeatFactor(
                    newFactorBuilder.id,
                    metadataItem,
                    memberBuilder.name,
                    factorIdList,
                    factorNameList
                );
                baseAggLambdaBuilder.factors.add(newFactorBuilder);
                newFactorItems.add(FactorItem(newFactorBuilder.id, newFactorBuilder.name, newFactorBuilder.aggOperator.code));
            }
            return baseAggLambdaBuilder;

        }


        /**
         * An item with an id is compared by id only, and one without an id by upper-cased name
         * only. So an item with a new id is accepted even when its name matches an existing
         * factor. An id-less item named b is rejected when a factor B already exists, with or
         * without an id.
         */
        fun checkRepeatFactor(
            factorId: String?,
            metadataItem: MetadataItem,
            memberName: String,
            factorIdSet: java.util.HashSet<String>,
            factorNameSet: java.util.HashSet<String>
        ) {
            if (factorId != null) {
                if (!factorIdSet.add(factorId)) {
                    throw (Res.getNotSupportedException(
                        Res.aggFactorMetadataCommandException_5,
                        metadataItem,
                        memberName
                    ));
                }
            } else {
                if (!factorNameSet.add(metadataItem.name.uppercase(Locale.ROOT))) {
                    throw (Res.getNotSupportedException(
                        Res.aggFactorMetadataCommandException_5,
                        metadataItem,
                        memberName
                    ));
                }
            }
        }
    }
}
