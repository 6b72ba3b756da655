/*
 * Reports whether dynamic calculation, and dynamic calculation with storage, are switched on. It
 * copies the two shared flags into a property bag under the keys isEnable and isEnableDS and does
 * not read any of its arguments.
 */
package kd.bos.olapServer2.function

import kd.bos.olapServer2.common.ImmutablePropertyBag
import kd.bos.olapServer2.common.PropertyBag
import kd.bos.olapServer2.common.dynamicCalcAndStored
import kd.bos.olapServer2.common.dynamicCalcEnabled
import kd.bos.olapServer2.dataSources.FunctionCommandInfo
import kd.bos.olapServer2.replication.IReplicationNode
import kd.bos.olapServer2.storages.CubeWorkspace
import kd.bos.olapServer2.storages.OlapWorkspace
import kd.bos.olapServer2.tools.Res

class DynamicInfoFunctionExecutor : IFunctionExecutor {
    override val name: String
        get() = "isEnableDynamic"

    override val description: String
        get() = Res.dynamicInfoFunctionExecutorDescription

    override fun execute(olapWorkspace: OlapWorkspace, cubeWorkspace: CubeWorkspace?, command: FunctionCommandInfo, currentNode: IReplicationNode?): ImmutablePropertyBag {
        val result = PropertyBag()

        // Each flag is stored as its text form, "true" or "false", which matches the bool result
        // type declared in getFunctionInfo.
        result["isEnable"] = dynamicCalcEnabled.toString()
        result["isEnableDS"] = dynamicCalcAndStored.toString()

        return result
    }

    override fun getFunctionInfo(): FunctionInfo = FunctionInfo(name, description, true, false).addResult(FunctionInfo.ResultItem("isEnable", null, "bool"))
            .addResult(FunctionInfo.ResultItem("isEnableDS", null, "bool"))
}
