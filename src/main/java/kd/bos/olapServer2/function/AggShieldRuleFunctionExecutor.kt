/*
 * Implements the getAggShieldRules function, which reads the aggregation shield rules of a cube
 * and returns them as one JSON string. execute needs a cube workspace and opens a metadata writer
 * context. It takes the rules from that context's cube builder and stores their serialization
 * under the result key that getFunctionInfo declares.
 */
package kd.bos.olapServer2.function

import kd.bos.olapServer2.common.ImmutablePropertyBag
import kd.bos.olapServer2.common.PropertyBag
import kd.bos.olapServer2.dataSources.FunctionCommandInfo
import kd.bos.olapServer2.replication.IReplicationNode
import kd.bos.olapServer2.storages.CubeWorkspace
import kd.bos.olapServer2.storages.OlapWorkspace
import kd.bos.olapServer2.tools.JsonHelper
import kd.bos.olapServer2.tools.Res

class AggShieldRuleFunctionExecutor: IFunctionExecutor {
    override val name: String
        get() = "getAggShieldRules"
    override val description: String
        get() = Res.aggShieldRuleFunctionExecutorDescription

    override fun getFunctionInfo(): FunctionInfo {
        // The declared result name matches the key set in execute, so callers reading the declared
        // result find the value.
        return FunctionInfo(name, description).addResult(FunctionInfo.ResultItem("result", null, "json"))
    }

    override fun execute(
        olapWorkspace: OlapWorkspace,
        cubeWorkspace: CubeWorkspace?,
        command: FunctionCommandInfo,
        currentNode: IReplicationNode?
    ): ImmutablePropertyBag {
        val bag = PropertyBag()
        // 建立元数据上下文对象
        if (cubeWorkspace == null) throw Res.getNullPointerException(Res.cubeWorkspaceNullException_1)
        // use closes the writer context when the block ends, including when serialization throws.
        cubeWorkspace.metadataStorage.createWriterContext().use { context ->
            val builder = context.cubeBuilder
            val rules = builder.aggShieldRules
            bag.set("result", JsonHelper.mapper.writeValueAsString(rules))
        }
        return bag
    }

}
