/*
 * Looks up members like getFactors does, but describes each one by its calculation expression
 * rather than a flat factor list, exposed as getFactorsV2. The path parameter is either a JSON
 * object that maps dimension names to member names, or a single split path. For each requested
 * dimension, getFactorNodeV2 collects all members and live simple members when the member name is
 * empty, and otherwise only the named member. buildFactors attaches the expression built by
 * ExpressionUnitBuilder, and output is written with a mapper created from the cube metadata.
 */
package kd.bos.olapServer2.function

import java.util.HashMap

import kd.bos.olapServer2.common.ImmutablePropertyBag
import kd.bos.olapServer2.common.PropertyBag
import kd.bos.olapServer2.computingEngine.OverrideData
import kd.bos.olapServer2.dataSources.FunctionCommandInfo
import kd.bos.olapServer2.metadata.Member
import kd.bos.olapServer2.metadata.MemberCollection
import kd.bos.olapServer2.metadata.builds.ExpressionUnitBuilder
import kd.bos.olapServer2.replication.IReplicationNode
import kd.bos.olapServer2.storages.CubeWorkspace
import kd.bos.olapServer2.storages.OlapWorkspace
import kd.bos.olapServer2.tools.JsonHelper
import kd.bos.olapServer2.tools.Res

class FactorFunctionExecutorV2 : IFunctionExecutor {
    private var PropertyBag.result: String?
        get() = get("result")
        set(v) {
            this["result"] = v ?: ""
        }
    private val ImmutablePropertyBag.path: String
        get() = get("path")

    override fun execute(olapWorkspace: OlapWorkspace, cubeWorkspace: CubeWorkspace?, command: FunctionCommandInfo, currentNode: IReplicationNode?): ImmutablePropertyBag {
        val path = command.parameters.path

        val result = PropertyBag()
        if (cubeWorkspace == null) {
            throw Res.getNullPointerException(Res.cubeWorkspaceNullException_1)
        }
        if (path.isEmpty()) {
            throw Res.getRuntimeException(Res.factorFunctionExecutorException_2)
        }

        // path is either a JSON object of dimension -> member, or a single split path
        val startL = "{"
        val endL = "}"
        // Only a value that both starts with { and ends with } takes the JSON branch; anything
        // else, such as a plain dimension name, goes through parseSplitData.
        if (path.startsWith(startL) && path.endsWith(endL)) {
            val pairData = mutableListOf<Pair<String, String>>()
            val mapType = JsonHelper.mapper.typeFactory.constructMapType(
                HashMap::class.java, String::class.java, String::class.java
            )
            (JsonHelper.mapper.readValue<Any>(path, mapType) as HashMap<String, String>).let { splitData ->
                pairData.addAll(splitData.entries.map { entry -> Pair(entry.key, entry.value) })
            }

            val dataList = mutableListOf<String>()
            for (pair in pairData) {
                val (dimName, memberName) = pair
                val factorNodeV2 = getFactorNodeV2(cubeWorkspace, dimName, memberName)
                // Here the whole node, dimension name included, is serialized, not just its
                // children.
                val mapper = CubeDataScopeFunctionExecutor.createMapper(cubeWorkspace.metadata)
                val factors = mapper.writeValueAsString(factorNodeV2)
                dataList.add(factors)
            }
            // The joined result is a JSON array of the dimension nodes.
            result.result = dataList.joinToString(",", "[", "]")
        } else {
            val splitData = OverrideData.parseSplitData(path)
            val parseData = if (splitData.size == 2)
                Pair(splitData[0], splitData[1])
            else
                Pair(path, "")
            val (dimName, memberName) = parseData
            val factorNodeV2 = getFactorNodeV2(cubeWorkspace, dimName, memberName)
            val mapper = CubeDataScopeFunctionExecutor.createMapper(cubeWorkspace.metadata)
            // Unlike the JSON branch, only the dimension node's children are serialized here, not
            // the node itself.
            result.result = mapper.writeValueAsString(factorNodeV2.factors)
        }

        return result
    }

    private fun getFactorNodeV2(cubeWorkspace: CubeWorkspace, dimName: String, memberName: String): FactorNodeV2 {
        val dimension = cubeWorkspace.metadata.dimensions[dimName]
        val dimNode = FactorNodeV2(dimName)
        if (memberName.isEmpty()) {
            dimension.members.forEach {
                buildFactors(it, dimNode)
            }
            if (dimension.isSupportSimpleMember) {
                // simple members are stored by fixed number after the regular members
                for (pos in MemberCollection.START_SIMPLE_MEMBER_POSITION until MemberCollection.START_SIMPLE_MEMBER_POSITION + dimension.members.simpleMemberNextUnusedPosition) {
                    val memberByPosition = dimension.members.getMemberByFixedNumber(pos)
                    if (memberByPosition.isDeleted)
                        continue
                    val memberNode = FactorNodeV2(memberByPosition.name)
                    dimNode.addChildren(memberNode)
                }
            }
        } else {
            val findMember = dimension.members.tryGet(memberName)

            // A member name not found in the dimension yields a dimension node with no children.
            if (findMember != null) {
                buildFactors(findMember, dimNode)
            }
        }
        return dimNode
    }

    private fun buildFactors(member: Member, dimNode: FactorNodeV2) {
        val memberNode = FactorNodeV2(member.name, storageType = member.storageType.code, aggShieldRule = member.aggShieldRule.name)
        val lambda = member.tryGetOriginal()

        // Every member's original is passed to ExpressionUnitBuilder, not only aggregation
        // expressions.
        memberNode.calcExpression = ExpressionUnitBuilder.from(lambda)
        dimNode.addChildren(memberNode)
    }

    override val name: String
        get() = "getFactorsV2"

    override val description: String
        get() = Res.factorFunctionExecutorDescription

    override fun getFunctionInfo(): FunctionInfo = FunctionInfo(name, description, false).addParameter(FunctionInfo.ParameterItem("path", Res.factorFunctionExecutorParam_1))
            .addResult(FunctionInfo.ResultItem("result", null, "json"))
}
