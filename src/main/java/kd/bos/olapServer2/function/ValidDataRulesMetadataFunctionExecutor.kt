/*
 * Answers a metadata query about a cube's valid data rules, where a dot-separated path picks the
 * level to inspect. execute reads the "path" and "children" parameters and maps the path's depth
 * to a level with parseValidRuleLevel. It then looks up the rule, valid set or dimension filter
 * item and writes "exist" and, where asked, "children" into a fresh PropertyBag. Children are
 * bracketed strings built by hand: quoted names from buildIteratorString, or name/values objects
 * from buildValidSetChildren. buildIteratorString keeps its StringBuilder and counter as instance
 * fields and clears both before returning.
 */
package kd.bos.olapServer2.function

import kd.bos.olapServer2.common.ImmutablePropertyBag
import kd.bos.olapServer2.common.NotSupportedException
import kd.bos.olapServer2.common.PropertyBag
import kd.bos.olapServer2.dataSources.FunctionCommandInfo
import kd.bos.olapServer2.metadata.DefaultValidDataRule
import kd.bos.olapServer2.metadata.XValidSet
import kd.bos.olapServer2.query.models.DimensionFilter
import kd.bos.olapServer2.replication.IReplicationNode
import kd.bos.olapServer2.storages.CubeWorkspace
import kd.bos.olapServer2.storages.OlapWorkspace
import kd.bos.olapServer2.tools.Res

class ValidDataRulesMetadataFunctionExecutor : IFunctionExecutor {
    override val name: String get() {
        return "getValidDataRulesMetadata"
    }

    override val description: String get() {
        return Res.validDataRulesMetadataFunctionExecutorDescription
    }

    override fun execute(
        olapWorkspace: OlapWorkspace,
        cubeWorkspace: CubeWorkspace?,
        command: FunctionCommandInfo,
        currentNode: IReplicationNode?
    ): ImmutablePropertyBag {
        val parameters = command.parameters
        val path = getPath(parameters)
        // The cube workspace is checked before any lookup, so a missing cube throws even when the
        // path is empty.
        val cube = cubeWorkspace ?: throw Res.getNullPointerException(Res.cubeWorkspaceNullException_1)
        val result = PropertyBag()
        // Only the exact string "true" turns on child listing; any other value leaves it off.
        val isReturnChild = getIschildren(parameters)
        val validRules = cube.metadata.validDataRules
        // Examples: "" gives Cube with no values, "R1" gives Rule ["R1"], "R1.S1" gives ValidSet,
        // "R1.S1.Entity" gives DimensionOrFilterItem, and four segments throw
        // NotSupportedException.
        val (level, values) = parseValidRuleLevel(path)
        when (level) {
            ValidRuleLevel.Cube -> {
                // The Cube level never carries path values; require throws
                // IllegalArgumentException if it does.
                require(values.isEmpty())
                result.setExist(validRules.count > 0)
                if (isReturnChild)
                {
                    result.setChildren(buildIteratorString(validRules.map { it.name }.iterator()))
                }
            }
            ValidRuleLevel.Rule -> {
                val ruleName = values[0]
                if (validRules.contains(ruleName)) {
                    result.setExist(true)
                    if (isReturnChild) {
                        // Valid sets are reached through DefaultValidDataRule, so this cast throws
                        // ClassCastException for any other rule type.
                        val rule = validRules[ruleName] as DefaultValidDataRule
                        result.setChildren(buildIteratorString(rule.validSets.map { it.name }.iterator()))
                    }
                } else {
                    result.setExist(false)
                }
            }
            ValidRuleLevel.ValidSet -> {
                val ruleName = values[0]
                val setName = values[1]
                val rule = validRules.tryGet(ruleName)
                if (rule != null) {
                    val validSet = (rule as DefaultValidDataRule).validSets.tryGet(setName)
                    if (validSet != null) {
                        result.setExist(true)
                        // At this level the filter items are returned whether or not the children
                        // flag was set.
                        result.setChildren(buildValidSetChildren(validSet))
                    } else {
                        result.setExist(false)
                    }
                } else {
                    result.setExist(false)
                }
            }
            ValidRuleLevel.DimensionOrFilterItem-> {
                val ruleName = values[0]
                val setName = values[1]
                val dimName = values[2]
                val rule = validRules.tryGet(ruleName)
                // "exist" is cleared first, so the early return below yields a bag without "exist"
                // when no item matches.
                result.setExist(false)
                if (rule != null) {
                    val validSet = (rule as DefaultValidDataRule).validSets.tryGet(setName)
                    if (validSet != null) {
                        // The dimension name is compared ignoring case, and the first matching
                        // filter item is used.
                        val item = validSet.filterItems.firstOrNull {
                            it.dimension.name.equals(dimName, ignoreCase = true)
                        } ?: return result
                        result.setExist(true)
                        result.setChildren(buildIteratorString(item.members.map{it.name}.iterator()))
                    }
                }
            }
        }
        return result
    }

    private fun getPath(bag: ImmutablePropertyBag): String {
        return bag["path"]
    }
    private fun getIschildren(bag: ImmutablePropertyBag): Boolean
    {
        return bag["children"] == "true"
    }

    private fun getExist(bag: PropertyBag): Boolean
    {
        return bag["exist"]  == "true"
    }

    /**
     * A false value removes the key instead of storing "false", so callers see an absent "exist".
     */
    private fun PropertyBag.setExist(value: Boolean)
    {
        if (value)
        {
            this["exist"] = "true"
        }
        else
        {
            this.remove("exist")
        }
    }

    private fun getChildren(bag: PropertyBag): String
    {
        return bag["children"]
    }

    private fun PropertyBag.setChildren(value: String) {
        this["children"] = value
    }

    /**
     * Example output for two items:
     * [{"name":"Entity","values":["A","B"]},{"name":"Year","values":["Y1"]}].
     */
    private fun buildValidSetChildren(xValidSet:XValidSet):String
    {
        val sb = StringBuilder()
        sb.append("[")
        xValidSet.filterItems.forEachIndexed { index, filerItem ->
            sb.append(toJsonData(filerItem.toDimensionFilter()))
            // The comma is skipped after the last item, so no trailing separator is written.
            if (index != xValidSet.filterItems.count - 1) {
                sb.append(",")
            }

        }
        sb.append("]")
        return sb.toString()
    }

    private fun toJsonData(dimensionFilter: DimensionFilter):String
    {
        // joinToString uses its default ", " separator, so members A and B become "A", "B" inside
        // the values array.
        return "{\"name\":\"" + dimensionFilter.dimension.name +
                "\",\"values\":[" + dimensionFilter.members.toTypedArray().joinToString ( transform = {"\"" + it.name + "\""}) + "]}"
    }

    private fun parseValidRuleLevel(path:String) :Pair<ValidRuleLevel, Array<String>>
    {
        // An empty path means the whole cube; a path with no dot is taken whole as a rule name.
        if (path.isEmpty()) return Pair(ValidRuleLevel.Cube, arrayOf())
        else if (path.indexOf(".") == -1) {
            return Pair(ValidRuleLevel.Rule, arrayOf(path))
        } else {
            // split keeps empty segments, so "R1." becomes ["R1", ""] and is looked up as a valid
            // set with an empty name.
            val splitArray = path.split('.').toTypedArray()
            // A dot is known to be present here, so the split always yields at least two parts.
            require(splitArray.count() >= 2)
            return when (splitArray.count())
            {
                2 -> Pair(ValidRuleLevel.ValidSet, splitArray )
                3 -> Pair(ValidRuleLevel.DimensionOrFilterItem, splitArray )
                else -> throw NotSupportedException("not support validRuleLevel,split '@' too much")
            }
        }
    }

    private enum class ValidRuleLevel {
        Cube,
        Rule,
        ValidSet,
        DimensionOrFilterItem
    }

    /**
     * The builder and counter below are instance state shared by every call to
     * buildIteratorString.
     */
    private val sb = StringBuilder()
    private var index = 0
    private fun buildIteratorString(iterator: Iterator<String>): String
    {
        sb.append("[")
        while (iterator.hasNext()) {
            // The counter puts a comma before every item but the first, so ["a","b"] comes out as
            // ["a","b"] and an empty iterator gives [].
            if (index > 0) sb.append(",")
            sb.append("\"" + iterator.next() + "\"")
            index++
        }
        // Both counter and builder are reset before returning so the next call starts empty.
        index = 0
        sb.append("]")
        val result = sb.toString()
        sb.setLength(0)
        return result.trimEnd()
    }

    override fun getFunctionInfo(): FunctionInfo {
        // The declared parameters and results use the same keys that execute reads and writes.
        return FunctionInfo(name, description, false, true)
            .addParameter(FunctionInfo.ParameterItem("path", Res.validDataRulesMetadataFunctionExecutorParam_1))
            .addParameter(
                FunctionInfo.ParameterItem(
                    "children",
                    Res.validDataRulesMetadataFunctionExecutorParam_2,
                    "bool"
                )
            )
            .addResult(FunctionInfo.ResultItem("exist", null, "bool"))
            .addResult(FunctionInfo.ResultItem("children", null, "string"))
    }
}
