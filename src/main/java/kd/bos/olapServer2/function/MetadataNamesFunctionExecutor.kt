/*
 * Answers whether a metadata path exists and can list the names directly under it as
 * newline-separated text. Without a cube workspace, an empty path means the server root and any
 * other path names a cube in the OLAP workspace. With a cube workspace, an empty path means that
 * cube and any other path names a measure or dimension in it. Existence is stored as "exist" =
 * "true", or by leaving the key out. Children are stored under "children" only when the "children"
 * parameter asks for them.
 */
package kd.bos.olapServer2.function

import kd.bos.olapServer2.common.ImmutablePropertyBag
import kd.bos.olapServer2.common.PropertyBag
import kd.bos.olapServer2.dataSources.FunctionCommandInfo
import kd.bos.olapServer2.metadata.Cube
import kd.bos.olapServer2.replication.IReplicationNode
import kd.bos.olapServer2.storages.CubeWorkspace
import kd.bos.olapServer2.storages.OlapWorkspace
import kd.bos.olapServer2.tools.Res

class MetadataNamesFunctionExecutor : IFunctionExecutor
{
    override val name: String get() = "getMetadataNames"

    override val description: String get() = Res.metadataNamesFunctionExecutorDescription

    override fun execute(
        olapWorkspace: OlapWorkspace,
        cubeWorkspace: CubeWorkspace?,
        command: FunctionCommandInfo,
        currentNode: IReplicationNode?
    ): ImmutablePropertyBag
    {
        val parameters = command.parameters
        val path = parameters.getPath()
        val result = PropertyBag()
        // A false value skips the child listing for every path kind. Existence is still reported.
        val isReturnChild = parameters.getIschildren()

        if (cubeWorkspace == null)
        {
            if (path.isEmpty())
            {
                // At the root, "exist" is left unset even though the cube names can still be
                // listed as children.
                result.setExist(false)
                if (isReturnChild)
                {
                    result.setChildren(olapWorkspace.metadata.cubes.names.buildIteratorString())
                }
            }
            else
            {
                val workspace = olapWorkspace.tryGet(path)
                if (workspace != null)
                {
                    result.setExist(true)
                    if (isReturnChild)
                    {
                        // For a cube, the children are its dimension names followed by its measure
                        // names.
                        result.setChildren(workspace.metadata.buildCubeChildren())
                    }
                }
                else
                {
                    result.setExist(false)
                }
            }
        }
        else
        {
            // The cube that the workspace is bound to always exists.
            if (path.isEmpty())
            {
                result.setExist(true)
                if (isReturnChild)
                {
                    result.setChildren(cubeWorkspace.metadata.buildCubeChildren())
                }
            }
            else
            {
                val metadata = cubeWorkspace.metadata
                // Measures are tested before dimensions, so a name found in both is reported as a
                // measure, and measures never list children.
                if (metadata.measures.contains(path))
                {
                    result.setExist(true)
                }
                else
                {
                    if (metadata.dimensions.contains(path))
                    {
                        result.setExist(true)
                        if (isReturnChild)
                        {
                            // A dimension's children are its member names, one per line.
                            result.setChildren(metadata.dimensions[path].members.names.buildIteratorString())
                        }
                    }
                    else
                    {
                        result.setExist(false)
                    }
                }
            }
        }

        return result
    }

    override fun getFunctionInfo(): FunctionInfo
    {
        return FunctionInfo(name, description, true, true)
            .addParameter(FunctionInfo.ParameterItem("path", Res.metadataNamesFunctionExecutorParam_1))
            .addParameter(FunctionInfo.ParameterItem("children", Res.metadataNamesFunctionExecutorParam_2, "bool"))
            .addResult(FunctionInfo.ResultItem("exist", null, "bool"))
            .addResult(FunctionInfo.ResultItem("children", null, "string"))
    }

    //#region 方法

    private fun ImmutablePropertyBag.getPath() = this["path"]

    // Only the exact text "true" turns the child listing on. A missing key or any other value
    // turns it off.
    private fun ImmutablePropertyBag.getIschildren() = this["children"] == "true"

    private fun PropertyBag.getExist() = this["exist"] == "true"

    private fun PropertyBag.setExist(value:Boolean)
    {
        if (value)
        {
            set("exist", "true")
        }
        else
        {
            // False is shown by removing the key rather than storing "false". Readers such as
            // getExist therefore treat an absent key as false.
            remove("exist")
        }
    }

    private fun PropertyBag.getChildren() = this["children"] as String?

    private fun PropertyBag.setChildren(value: String)
    {
        set("children", value)
    }

    private fun Cube.buildCubeChildren() =
        buildString {
            // appendLine puts a '\n' between the dimension block and the measure block. For
            // dimensions D1 and D2 and measure M this gives "D1\nD2\nM". A cube with no dimensions
            // yields text that starts with an empty line.
            appendLine(this@buildCubeChildren.dimensions.names.buildIteratorString())
            append(this@buildCubeChildren.measures.names.buildIteratorString())
        }

    // The iterator is consumed, so each iterator can only be turned into a string once.
    private fun Iterator<String>.buildIteratorString() =
        buildString {
            while (hasNext())
            {
                // trimEnd drops the final '\n' (and any trailing whitespace of the last name), so
                // names A and B give "A\nB" and no names give "".
                appendLine(next())
            }
        }.trimEnd()

    //#endregion
}
