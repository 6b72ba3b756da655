/*
 * Serves the "getCubeDataScopes" function by reading the cube's data scopes through a metadata
 * writer context and returning them as one JSON string under the "result" key. The "name"
 * parameter narrows the list to scopes whose name matches exactly, and an empty value returns
 * every scope. The JSON comes from an ObjectMapper built by the companion. That mapper registers
 * serializers for point, dimension-filter and member proxies, and each of them is constructed with
 * the workspace's cube.
 */
package kd.bos.olapServer2.function

import com.fasterxml.jackson.annotation.JsonInclude
import com.fasterxml.jackson.databind.ObjectMapper
import com.fasterxml.jackson.databind.module.SimpleModule
import kd.bos.olapServer2.common.ImmutablePropertyBag
import kd.bos.olapServer2.common.PropertyBag
import kd.bos.olapServer2.dataSources.FunctionCommandInfo
import kd.bos.olapServer2.metadata.Cube
import kd.bos.olapServer2.metadata.builds.DimensionFilterPropertiesJsonSerializer
import kd.bos.olapServer2.metadata.builds.DiscretePointPropertiesJsonSerializer
import kd.bos.olapServer2.metadata.builds.MembersJsonProxy
import kd.bos.olapServer2.metadata.builds.PointsJsonProxy
import kd.bos.olapServer2.metadata.builds.SliceScopeV2PropertiesJsonSerializer
import kd.bos.olapServer2.metadata.builds.XDimensionFilterJsonProxy
import kd.bos.olapServer2.replication.IReplicationNode
import kd.bos.olapServer2.storages.CubeWorkspace
import kd.bos.olapServer2.storages.OlapWorkspace
import kd.bos.olapServer2.tools.Res

class CubeDataScopeFunctionExecutor : IFunctionExecutor {
    override val name: String
        get() = "getCubeDataScopes"

    override val description: String
        get() = Res.cubeDataScopeFunctionExecutorDescription

    /**
     * Declares one string parameter keyed by the companion's name constant and one JSON result
     * named "result", the same keys that execute reads and writes.
     */
    override fun getFunctionInfo(): FunctionInfo {
            return FunctionInfo(this.name, this.description)
                .addParameter(
                    FunctionInfo.ParameterItem(
                        scope_name,
                        Res.cubeDataScopeParam_1,
                        "string",
                        false,
                        false
                    )
                )
                .addResult(
                    FunctionInfo.ResultItem(
                        "result",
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

        // Both the mapper and the writer context depend on the cube workspace, so a missing
        // workspace fails before anything is opened.
        if (cubeWorkspace == null) throw Res.getNullPointerException(Res.cubeWorkspaceNullException_1)
        val mapperInstance = CubeDataScopeFunctionExecutor.createMapper(cubeWorkspace.metadata)
        // use closes the writer context when the block ends, even if serialization throws, and the
        // JSON string is produced inside the block, before that close.
        cubeWorkspace.metadataStorage.createWriterContext().use {
            val builder = it.cubeBuilder
            val scopeName = parameters[scope_name]
            // Example: with name "A" and scopes named A, B, A, both A entries are returned; a name
            // that matches nothing gives an empty list, which is written as "[]".
            val result1 = if (scopeName.isNotEmpty()) {
                builder.cubeDataScopes.filter { scope ->
                    scope.name == scopeName
                }
            } else {
                builder.cubeDataScopes
            }

            result["result"] = mapperInstance.writeValueAsString(result1)
        }

        return result
    }

    companion object {
        private const val scope_name: String = "name"

        /**
         * A new mapper is built on each call and is tied to the one cube passed to every
         * serializer; null properties are left out of the output.
         */
        fun createMapper(cube: Cube) = ObjectMapper().apply {
            setSerializationInclusion(JsonInclude.Include.NON_NULL)

            val simpleModule = SimpleModule()
            simpleModule.addSerializer(PointsJsonProxy::class.java, DiscretePointPropertiesJsonSerializer(cube))
            simpleModule.addSerializer(XDimensionFilterJsonProxy::class.java, DimensionFilterPropertiesJsonSerializer(cube))
            simpleModule.addSerializer(MembersJsonProxy::class.java, SliceScopeV2PropertiesJsonSerializer(cube))

            registerModule(simpleModule)
        }
    }

}
