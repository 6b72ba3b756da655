/*
 * Implements getCubeDataLockRuleNames, which lists the names of a cube's data lock scopes as a
 * JSON array. execute requires a cube workspace, builds the same metadata-based mapper that
 * getCubeDataLockRule uses, opens a writer context and reads the scopes from its cube builder.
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

class CubeDataLockRuleNameFunctionExecutor: IFunctionExecutor {
    override val name: String
        get() = "getCubeDataLockRuleNames"
    override val description: String
        get() = Res.cubeDataLockRuleNameFunctionExecutorDescription
    override fun execute(
        olapWorkspace: OlapWorkspace,
        cubeWorkspace: CubeWorkspace?,
        command: FunctionCommandInfo,
        currentNode: IReplicationNode?
    ): ImmutablePropertyBag {

        val bag = PropertyBag()
        // 建立元数据上下文对象
        if (cubeWorkspace == null) throw Res.getNullPointerException(Res.cubeWorkspaceNullException_1)
        val mapper = CubeDataScopeFunctionExecutor.createMapper(cubeWorkspace.metadata)
        cubeWorkspace.metadataStorage.createWriterContext().use { context ->
            val builder = context.cubeBuilder
            val dataLocks = builder.cubeDataLockScopes
            // Starts empty so that a builder other than the bitmap one still yields an empty array
            // rather than no entry.
            var names = arrayOf<String>()
            if (dataLocks is BitMapCubeDataLockScopesBuilder) {
                // Names keep the iteration order of dataScopes and duplicates are not removed, so
                // scopes A, B, A give A, B, A.
                names = dataLocks.dataScopes.map {
                    it.name
                }.toTypedArray()
            }
            val json = mapper.writeValueAsString(names)
            // Unlike getCubeDataLockRule, this entry is set on every path through the block.
            bag.set("scopeNames", json)
        }
        return bag
    }

    override fun getFunctionInfo(): FunctionInfo {
        return FunctionInfo(name, description).addResult(FunctionInfo.ResultItem("scopeNames", null, "json"))

    }

}
