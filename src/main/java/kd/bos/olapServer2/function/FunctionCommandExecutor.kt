package kd.bos.olapServer2.function

import kd.bos.olapServer2.common.ImmutablePropertyBag
import kd.bos.olapServer2.dataSources.FunctionCommandInfo
import kd.bos.olapServer2.storages.CubeWorkspace
import kd.bos.olapServer2.storages.OlapWorkspace

class FunctionCommandExecutor(private val command: FunctionCommandInfo,private val olapWorkspace:OlapWorkspace,private val cubeWorkspace:CubeWorkspace?)
{
    fun execute(): ImmutablePropertyBag {
        // The function is looked up by the command's name.
        val functionModel =  olapWorkspace.functions[command.name]

        // No currentNode is passed, so the executor gets the interface default of null.
        val r= functionModel.execute(olapWorkspace,cubeWorkspace,command)
        return r
    }


}
