/*
 * Lists the simple members added to chosen dimensions after given positions, with an optional cap
 * on how many names each dimension returns. execute reads a JSON map of dimension id to start
 * position, plus an optional count. For each dimension it compares the start with the dimension's
 * next unused simple member position. The names between the two, up to count, are collected and
 * reported with the last position returned and the highest used position, all serialized as one
 * JSON array under "result".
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

class DifferenceSimpleMemberListFunctionExecutor : IFunctionExecutor {
    /**
     * Sentinel count meaning no limit; getCount returns it when the count parameter is empty.
     */
    private val default = -1;
    override val name: String = "getDifferenceMemberList";
    override val description: String
        get() = Res.differenceMemberListExecutorDescription

    override fun execute(
        olapWorkspace: OlapWorkspace,
        cubeWorkspace: CubeWorkspace?,
        command: FunctionCommandInfo,
        currentNode: IReplicationNode?
    ): ImmutablePropertyBag {
        cubeWorkspace ?: throw Res.getNullPointerException(Res.cubeWorkspaceNullException_1)
        val dimension2IndexMap = getDimension2Index(command.parameters);
        val count = getCount(command.parameters)
        val dimensions = cubeWorkspace.metadata.dimensions;
        val result = arrayListOf<Result>();
        dimension2IndexMap.forEach {
            val dimensionID = it.key;
            val startIdx = it.value;
            val dimension = dimensions[dimensionID];
            // nextIdx and startIdx are on one position scale; START_SIMPLE_MEMBER_POSITION is
            // added only when a position is turned into a name.
            val nextIdx = dimension.members.simpleMemberNextUnusedPosition;
            val list = arrayListOf<String>()
            var lastIdx = -1;

            // When nextIdx is not above startIdx there is nothing new: the list stays empty and
            // lastIdx stays -1.
            if (nextIdx > startIdx) {
                val realSize: Int;
                // For example, startIdx 5, nextIdx 12 and count 3 take the else branch, giving
                // realSize 3, lastIdx 7 and names at positions 5 to 7. With count -1 or 10 the
                // first branch gives realSize 7 and lastIdx 11.
                if (count == default || nextIdx - startIdx < count) {
                    lastIdx = nextIdx - 1;
                    realSize = nextIdx - startIdx;
                } else {
                    lastIdx = startIdx + count - 1;
                    realSize = count
                }
                for (i in 0..(realSize - 1)) {
                    list.add(
                        dimension.members.indexToName(i + startIdx + MemberCollection.START_SIMPLE_MEMBER_POSITION)
                    )
                }
            }
            // maxIdx is always nextIdx - 1; when lastIdx is below it, count left out members past
            // this batch.
            result.add(
                Result(
                    dimensionID,
                    list, lastIdx, nextIdx - 1
                )
            )
        }
        val propertyBag = PropertyBag();
        propertyBag["result"] = JsonHelper.mapper.writeValueAsString(result)
        return propertyBag;
    }

    private fun getDimension2Index(propertyBag: ImmutablePropertyBag): HashMap<String, Int> {
        val dimension2index = propertyBag["dimension2Index"] as String?
        try {
            // Any exception while reading the parameter as a JSON object is replaced by the
            // resource runtime exception.
            return JsonHelper.mapper.readValue(dimension2index, HashMap::class.java) as HashMap<String, Int>
        } catch (e: Exception) {
            throw Res.getRuntimeException(Res.differenceMemberListExecutorException_1)
        }
    }

    private fun getCount(propertyBag: ImmutablePropertyBag): Int {
        val countString = propertyBag["count"]
        // An empty value means no limit; a non-numeric value makes toInt throw
        // NumberFormatException.
        return if (countString.isNotEmpty()) countString.toInt() else default;
    }

    /**
     * Serialized by JsonHelper.mapper as one element of the result array.
     */
    private inner class Result(
        val dimension: String,
        val list: List<String>,
        val lastIdx: Int,
        val maxIdx: Int
    )

    /**
     * Declares the dimension2Index string and count int parameters that execute reads, and the
     * json result.
     */
    override fun getFunctionInfo(): FunctionInfo {
        return FunctionInfo(name, description, false).addParameter(
                FunctionInfo.ParameterItem(
                        "dimension2Index",
                        Res.differenceMemberListExecutorParam_1,
                        "string", true, false
                )
        )
            .addParameter(
                FunctionInfo.ParameterItem(
                    "count", Res.differenceMemberListExecutorParam_2,
                    "int", false, true
                )
            )
                .addResult(
                        FunctionInfo.ResultItem(
                                "result",
                                Res.differenceMemberListExecutorParam_3,
                                "json"
                        )
                )
    }
}
