/*
 * Implements getCubeDataLockRule, which returns, serialized as JSON, the data lock scopes of a
 * cube whose name equals a required name parameter. execute checks the cube workspace, builds a
 * mapper from the cube's metadata and then checks the name. It then reads the lock scopes from the
 * cube builder of a metadata writer context, filters them and stores the result under scope.
 */
package kd.bos.olapServer2.function

import kd.bos.olapServer2.common.ImmutablePropertyBag
import kd.bos.olapServer2.common.PropertyBag
import kd.bos.olapServer2.dataSources.FunctionCommandInfo
import kd.bos.olapServer2.metadata.BitMapCubeDataLockScopesBuilder
import kd.bos.olapServer2.replication.IReplicationNode
import kd.bos.olapServer2.storages.CubeWorkspace
import kd.bos.olapServer2.storages.OlapWorkspace
import kd.bos.olapServer2.tools.Res

internal class CubeDataLockRuleFunctionExecutor: IFunctionExecutor {
    override val name: String
        get() ="getCubeDataLockRule"
    override val description: String
        get() = Res.cubeDataLockRuleFunctionExecutorDescription

    override fun execute(
        olapWorkspace: OlapWorkspace,
        cubeWorkspace: CubeWorkspace?,
        command: FunctionCommandInfo,
        currentNode: IReplicationNode?
    ): ImmutablePropertyBag {

        val parameters = command.parameters
        val bag = PropertyBag()
        // 建立元数据上下文对象
        if (cubeWorkspace == null) throw Res.getNullPointerException(Res.cubeWorkspaceNullException_1)
        val mapper = CubeDataScopeFunctionExecutor.createMapper(cubeWorkspace.metadata)
        val name = parameters["name"]
        // An empty name is rejected with the same kind of exception as a missing workspace, after
        // the mapper has already been built.
        if (name.isEmpty()) throw Res.getNullPointerException(Res.cubeDataLockRuleNameException_1)
        cubeWorkspace.metadataStorage.createWriterContext().use { context ->
            val builder = context.cubeBuilder
            val dataLocks = builder.cubeDataLockScopes
            // Only the bitmap builder exposes dataScopes here; with any other builder type the bag
            // gets no scope entry and the returned bag is empty.
            if (dataLocks is BitMapCubeDataLockScopesBuilder) {
                // Matching uses exact equality; every scope with that name is kept, so two scopes
                // named A both appear, and no match hands an empty list to the mapper.
                val dataScopes = dataLocks.dataScopes.filter {
                    it.name == name
                }
                val json = mapper.writeValueAsString(dataScopes)
                bag.set("scope", json)
            }
        }
        return bag
    }

    override fun getFunctionInfo(): FunctionInfo {
        return FunctionInfo(name, description).
            addParameter(FunctionInfo.ParameterItem(
                "name",
                Res.cubeDataLockRuleParam_1,
                "string",
                true,
                false)).
            addResult(FunctionInfo.ResultItem("scope", null, "json"))

    }



}
