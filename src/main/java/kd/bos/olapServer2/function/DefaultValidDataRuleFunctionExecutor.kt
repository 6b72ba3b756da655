/*
 * Returns the cube's valid data rules as a single JSON string under the key "result". execute
 * requires a cube workspace and opens a metadata writer context to reach the cube builder. It
 * copies the builder's validDataRules into a new list and serializes that list with a mapper built
 * for this cube.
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
import kd.bos.olapServer2.metadata.builds.ValidDataRuleBuilder
import kd.bos.olapServer2.metadata.builds.XDimensionFilterJsonProxy
import kd.bos.olapServer2.replication.IReplicationNode
import kd.bos.olapServer2.storages.CubeWorkspace
import kd.bos.olapServer2.storages.OlapWorkspace
import kd.bos.olapServer2.tools.Res
import kotlin.io.use

class DefaultValidDataRuleFunctionExecutor : IFunctionExecutor {
    override val name: String = "getValidDataRules";
    override val description: String
        get() = Res.defaultValidDataRuleFunctionExecutorDescription

    /**
     * Declares a single json result named "result" with no description text.
     */
    override fun getFunctionInfo(): FunctionInfo {
        return FunctionInfo(name, description)
                .addResult(FunctionInfo.ResultItem(
                        "result",
                        null,
                        "json"
                ));
    }

    override fun execute(
            olapWorkspace: OlapWorkspace,
            cubeWorkspace: CubeWorkspace?,
            command: FunctionCommandInfo,
            currentNode: IReplicationNode?
    ): ImmutablePropertyBag {
        val propertyBag = PropertyBag();
        cubeWorkspace ?: throw Res.getNullPointerException(Res.cubeWorkspaceNullException_1)
        val mapper = createMapper(cubeWorkspace.metadata)
        // The context is opened with use, so it is closed once serialization finishes or throws.
        cubeWorkspace.metadataStorage.createWriterContext().use {
            val cubeBuilder = it.cubeBuilder;
            val rules = arrayListOf<ValidDataRuleBuilder>();
            rules.addAll(cubeBuilder.validDataRules)
            propertyBag["result"] = mapper.writeValueAsString(rules)

        }
        return propertyBag;
    }

    /**
     * A new mapper is built on each call. It leaves out null properties and registers
     * DimensionFilterPropertiesJsonSerializer, bound to this cube, for the
     * XDimensionFilterJsonProxy values inside the rules.
     */
    private fun createMapper(cube: Cube): ObjectMapper {
        val mapper = ObjectMapper();
        mapper.setSerializationInclusion(JsonInclude.Include.NON_NULL)
        val module = SimpleModule()
        module.addSerializer(
                XDimensionFilterJsonProxy::class.java,
                DimensionFilterPropertiesJsonSerializer(cube)
        )
        mapper.registerModule(module)
        return mapper;
    }
}
