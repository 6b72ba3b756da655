/*
 * Builds a JSON tree of a dimension's members and the aggregation factors behind each one, exposed
 * as the getFactors function. execute splits the path parameter into a dimension name and an
 * optional member name. It then walks either every member of the dimension plus its live simple
 * members, or only the named member. buildFactors turns each member into a FactorNode carrying its
 * storage type and aggregation shield rule, adding one child per factor when the member's original
 * expression is an aggregation. Only the dimension node's child list is serialized into the result
 * key.
 */
package kd.bos.olapServer2.function

import kd.bos.olapServer2.common.ImmutablePropertyBag
import kd.bos.olapServer2.common.PropertyBag
import kd.bos.olapServer2.computingEngine.OverrideData
import kd.bos.olapServer2.dataSources.FunctionCommandInfo
import kd.bos.olapServer2.metadata.Member
import kd.bos.olapServer2.metadata.MemberCollection
import kd.bos.olapServer2.metadata.expressions.AggExpressionUnit
import kd.bos.olapServer2.replication.IReplicationNode
import kd.bos.olapServer2.storages.CubeWorkspace
import kd.bos.olapServer2.storages.OlapWorkspace
import kd.bos.olapServer2.tools.JsonHelper
import kd.bos.olapServer2.tools.Res

class FactorFunctionExecutor : IFunctionExecutor {
    /**
     * Reads and writes the result key; assigning null stores an empty string instead.
     */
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
        // The workspace check runs before the empty-path check, so a missing cube is reported even
        // when the path is also empty.
        if (cubeWorkspace == null) {
            throw Res.getNullPointerException(Res.cubeWorkspaceNullException_1)
        }
        if (path.isEmpty())
            throw Res.getRuntimeException(Res.factorFunctionExecutorException_2)

        val splitData = OverrideData.parseSplitData(path)
        // Two parts mean dimension and member; any other count treats the whole path as a
        // dimension name with an empty member, which selects the entire dimension.
        val parseData = if (splitData.size == 2)
            Pair(splitData[0], splitData[1])
        else
            Pair(path, "")

        val (dimName, memberName) = parseData
        val dimension = cubeWorkspace.metadata.dimensions[dimName]
        val dimNode = FactorNode(dimName)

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
                    val memberNode = FactorNode(memberByPosition.name)
                    dimNode.addChildren(memberNode)
                }

            }
        } else {
            val findMember = dimension.members.tryGet(memberName)

            // An unknown member name leaves the dimension node childless, so its factors list
            // stays null and that null is what gets serialized.
            if (findMember != null) {
                buildFactors(findMember, dimNode)
            }
        }

        result.result = JsonHelper.mapper.writeValueAsString(dimNode.factors)

        return result
    }

    private fun buildFactors(member: Member, dimNode: FactorNode) {
        val memberNode = FactorNode(member.name, storageType = member.storageType.code, aggShieldRule = member.aggShieldRule.name)
        val lambda = member.tryGetOriginal()
        // Members whose original is not an aggregation expression still appear, just without
        // factor children.
        if (lambda is AggExpressionUnit) {
            for (factor in lambda.factors) {
                val factorNode = FactorNode(factor.factor.name, operator = factor.operator.code.toString())
                memberNode.addChildren(factorNode)
            }

        }
        dimNode.addChildren(memberNode)
    }

    override val name: String
        get() = "getFactors"

    override val description: String
        get() = Res.factorFunctionExecutorDescription

    override fun getFunctionInfo(): FunctionInfo = FunctionInfo(name, description, false).addParameter(FunctionInfo.ParameterItem("path", Res.factorFunctionExecutorParam_1))
            .addResult(FunctionInfo.ResultItem("result", null, "json"))
}
