/*
 * Serves "getCellLockStatus". It parses the "cellKey" parameter as a JSON object that maps
 * dimension names to member names, turns that into a row key of member positions, and asks the
 * cube's lock scopes which scope names cover the cell. "isLock" is always set to the string "true"
 * or "false", and "scopes" is set, as a JSON array of names, only when the cell is locked. When
 * the cube's lock scopes are the empty kind, the answer is "false" and no dimension or member
 * lookup happens.
 */
package kd.bos.olapServer2.function

import kd.bos.olapServer2.common.ImmutablePropertyBag
import kd.bos.olapServer2.common.PropertyBag
import kd.bos.olapServer2.dataSources.FunctionCommandInfo
import kd.bos.olapServer2.metadata.EmptyCubeDataLockScopes
import kd.bos.olapServer2.replication.IReplicationNode
import kd.bos.olapServer2.storages.CubeWorkspace
import kd.bos.olapServer2.storages.OlapWorkspace
import kd.bos.olapServer2.storages.SimpleRowKey
import kd.bos.olapServer2.tools.JsonHelper
import kd.bos.olapServer2.tools.Res

class CubeLockRuleCellStatusFunctionExecutor : IFunctionExecutor {
    override val name: String
        get() = "getCellLockStatus"
    override val description: String
        get() = Res.cubeLockRuleCellStatusFunctionExecutorDescription

    override fun execute(
        olapWorkspace: OlapWorkspace,
        cubeWorkspace: CubeWorkspace?,
        command: FunctionCommandInfo,
        currentNode: IReplicationNode?
    ): ImmutablePropertyBag {
        val parameters = command.parameters
        val result = PropertyBag()
        if (cubeWorkspace == null)
            throw Res.getNullPointerException(Res.cubeWorkspaceNullException_1)
        val cube = cubeWorkspace.metadata

        val jsonString = parameters["cellKey"]
        val jsonObject: HashMap<String, String>
        try {
            // Any failure to read the text as a JSON object is rethrown as the resource-provided
            // runtime exception, and the original exception is not passed on.
            jsonObject = JsonHelper.mapper.readValue(jsonString, HashMap::class.java) as HashMap<String, String>
        } catch (e: Exception) {
            throw Res.getRuntimeException(Res.cubeDataLockRuleFunctionExecutorException_1)
        }

        val cellKey = jsonObject
        val scopes = cube!!.cubeDataLockScopes
        if (scopes is EmptyCubeDataLockScopes) {// 是否有锁规则
            result["isLock"] = "false"
        } else {
            // Every slot starts at 0, so a dimension missing from cellKey keeps position 0.
            // Example: with dimensions at positions 0 to 2 and a cellKey that names only the one
            // at position 1, rowKeys becomes [0, p, 0], where p is the position of the named
            // member.
            val rowKeys = IntArray(cube.dimensions.count)
            cellKey.forEach {
                val dim = cube.dimensions[it.key]
                // Each entry writes the member's position into the slot given by its dimension's
                // position; lookups of unknown names are left to the dimensions and members
                // collections.
                rowKeys[dim.position] = dim.members[it.value].position
            }
            val rowKey = SimpleRowKey(cube, rowKeys)
            val names = scopes.getLockScopeNames(rowKey)
            // A null list and an empty list from getLockScopeNames are both reported as unlocked.
            if (names != null && names.isNotEmpty()) {
                result["isLock"] = "true"
                result["scopes"] = JsonHelper.mapper.writeValueAsString(names)

            } else {
                result["isLock"] = "false"
            }
        }
        return result;
    }

    /**
     * Declares cellKey as a string parameter, plus both result keys that execute can set.
     */
    override fun getFunctionInfo(): FunctionInfo {
            return FunctionInfo(this.name, this.description)
                .addParameter(
                    FunctionInfo.ParameterItem(
                        "cellKey",
                        Res.cubeLockRuleCellStatusParam_1,
                        "string",
                        true,
                        false
                    )
                ).addResult(
                    FunctionInfo.ResultItem(
                        "isLock",
                        null,
                        "bool"
                    )
                ).addResult(
                    FunctionInfo.ResultItem(
                        "scopes",
                        null,
                        "json"
                    )
                );
        }
}
