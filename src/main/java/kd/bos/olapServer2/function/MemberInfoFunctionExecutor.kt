/*
 * Reports which of a caller-supplied list of member names are absent from one dimension of the
 * current cube. execute reads the dimension name and a JSON string array of members from the
 * command parameters and looks that dimension up in the cube workspace's metadata. It keeps only
 * the names its member collection does not contain and returns them as a JSON array under
 * "result". The command needs a cube workspace.
 */
package kd.bos.olapServer2.function

import kd.bos.olapServer2.common.ImmutablePropertyBag
import kd.bos.olapServer2.common.PropertyBag
import kd.bos.olapServer2.dataSources.FunctionCommandInfo
import kd.bos.olapServer2.metadata.MemberCollection
import kd.bos.olapServer2.replication.IReplicationNode
import kd.bos.olapServer2.storages.CubeWorkspace
import kd.bos.olapServer2.storages.OlapWorkspace
import kd.bos.olapServer2.tools.JsonHelper
import kd.bos.olapServer2.tools.Res

/**
 * 查找不存在的维度成员。
 */
class MemberInfoFunctionExecutor : IFunctionExecutor
{
    override val name: String get() = "getNotExistMembers"

    override val description: String get() = Res.memberInfoExecutorDescription

    override fun execute(
        olapWorkspace: OlapWorkspace,
        cubeWorkspace: CubeWorkspace?,
        command: FunctionCommandInfo,
        currentNode: IReplicationNode?
    ): ImmutablePropertyBag
    {
        // The lookup is against cube metadata, so a missing cube workspace is rejected before any
        // parameter is read.
        if (cubeWorkspace == null) throw Res.getNullPointerException(Res.cubeWorkspaceNullException_1)

        val parameters = command.parameters
        val dimension = parameters.getDimension()
        val members = parameters.getMembers()
        val localMembers = cubeWorkspace.metadata.dimensions[dimension].members
        val result = PropertyBag()
        // Input order and duplicates are kept. For example, members ["A","B","B"] against a
        // dimension holding only A gives the text ["B","B"], and an empty array gives [].
        result.setResult(members.filter { !localMembers.contains(it) })
        return result
    }

    override fun getFunctionInfo(): FunctionInfo
    {
        // The result is declared as json because setResult stores serialized JSON text, not a list
        // object.
        return FunctionInfo(name, description, false, false)
            .addParameter(FunctionInfo.ParameterItem("dimension", Res.memberInfoExecutorParam_1, "string", true, false))
            .addParameter(FunctionInfo.ParameterItem("members", Res.memberInfoExecutorParam_2, "string", true, true))
            .addResult(FunctionInfo.ResultItem("result", null, "json"))
    }

    //#region 方法
    private fun ImmutablePropertyBag.getDimension() = this["dimension"]

    private fun ImmutablePropertyBag.getMembers(): Array<String>
    {
        val text = this["members"]
        // The "members" parameter must be JSON text for an array of strings, such as ["A","B"];
        // other JSON shapes make the mapper throw.
        return JsonHelper.mapper.readValue(text, Array<String>::class.java)
    }

    private fun PropertyBag.setResult(members: List<String>)
    {
        val text = JsonHelper.mapper.writeValueAsString(members)
        set("result", text)
    }
    //#endregion
}
