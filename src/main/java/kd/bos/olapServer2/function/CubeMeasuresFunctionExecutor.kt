/*
 * Serves "getCubeMeasures" by listing the cube's measures as a JSON array of objects with "name",
 * "dataType" (the data type's name) and "dataFormat" (the format's type), stored under "measures".
 * A non-empty "prefixName" parameter keeps only the measures whose names start with it, and the
 * comparison is case-sensitive. A missing cube workspace throws before any measure is read.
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

class CubeMeasuresFunctionExecutor : IFunctionExecutor {
    override val name: String
        get() = "getCubeMeasures"

    override val description: String
        get() = Res.cubeMeasuresFunctionExecutorDescription

    override fun getFunctionInfo(): FunctionInfo {
            return FunctionInfo(this.name, this.description)
                .addParameter(
                    FunctionInfo.ParameterItem(
                        "prefixName",
                        Res.cubeMeasuresFunctionParam_1,
                        "string",
                        false,
                        false
                    )
                )
                .addResult(
                    FunctionInfo.ResultItem(
                        "measures",
                        null,
                        "json"
                    )
                )
        }

    override fun execute(
        olapWorkspace: OlapWorkspace,
        cubeWorkspace: CubeWorkspace?,
        command: FunctionCommandInfo,
        currentNode: IReplicationNode?
    ): ImmutablePropertyBag {
        val parameters = command.parameters
        val result = PropertyBag()

        if (cubeWorkspace == null) throw Res.getNullPointerException(Res.cubeWorkspaceNullException_1)
        // An empty prefix returns every measure. Example: prefix "Amt" keeps "AmtIn" and "AmtOut"
        // but drops "amtIn" and "TaxAmt"; each kept measure becomes {"name":…, "dataType":…,
        // "dataFormat":…}.
        if (parameters["prefixName"].isEmpty())
            result["measures"] = JsonHelper.mapper.writeValueAsString(
                cubeWorkspace.metadata.measures.map { mapOf("name" to it.name, "dataType" to it.dataType.name, "dataFormat" to it.dataFormat.type) }
            )
        else
            result["measures"] = JsonHelper.mapper.writeValueAsString(
                cubeWorkspace.metadata.measures
                    .filter { it.name.startsWith(parameters["prefixName"]) }
                    .map { mapOf("name" to it.name, "dataType" to it.dataType.name, "dataFormat" to it.dataFormat.type) })

        return result
    }
}
