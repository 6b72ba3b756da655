/*
 * Answers a cube-level query about one dimension's tags, slowly evolving records and member custom
 * properties, and returns them as a single JSON string under the "Result" key. execute finds the
 * dimension named by the "Dimension" parameter and turns the "Tags" and "Members" JSON arrays into
 * name arrays. Which of those arrays are non-empty decides the mode, and supplying both is
 * rejected. Each mode builds small private item classes and serializes them with the shared
 * JsonHelper mapper. getFunctionInfo declares the same parameter names and result key that execute
 * reads and writes.
 */
package kd.bos.olapServer2.function

import kd.bos.olapServer2.common.ImmutablePropertyBag
import kd.bos.olapServer2.common.PropertyBag
import kd.bos.olapServer2.common.getBit
import kd.bos.olapServer2.dataSources.FunctionCommandInfo
import kd.bos.olapServer2.metadata.BuiltinFieldCollection
import kd.bos.olapServer2.metadata.Dimension
import kd.bos.olapServer2.metadata.Member
import kd.bos.olapServer2.metadata.builds.BuiltinFieldBuilder
import kd.bos.olapServer2.metadata.builds.SlowEvolvingProfileBuilder
import kd.bos.olapServer2.metadata.xObjectStorages.XField
import kd.bos.olapServer2.replication.IReplicationNode
import kd.bos.olapServer2.storages.CubeWorkspace
import kd.bos.olapServer2.storages.OlapWorkspace
import kd.bos.olapServer2.tools.JsonHelper
import kd.bos.olapServer2.tools.Res

/**
 * 获取成员自定义属性与标签功能执行器
 */
class CustomPropertyAndTagFunctionExecutor : IFunctionExecutor {
    override val name: String get() {
        return "getMemberCustomPropertyAndTag"
    }

    override val description: String get() {
        return Res.customPropertyAndTagFunctionExecutorDescription
    }

    /**
     * 执行函数
     * @param olapWorkspace OLAP工作空间
     * @param cubeWorkspace 当前多维模型工作空间
     * @param command 命令信息
     * @param currentNode 当前节点
     */
    override fun execute(olapWorkspace: OlapWorkspace, cubeWorkspace: CubeWorkspace?, command: FunctionCommandInfo, currentNode: IReplicationNode?): ImmutablePropertyBag {
        // The function is only meaningful inside a cube, so a missing cube workspace throws before
        // any parameter is read.
        val cubeWorkspace2 =
            cubeWorkspace ?: throw Res.getNullPointerException(Res.cubeWorkspaceNullException_1)
        // 参数收集
        val parameters = command.parameters
        val dimension = cubeWorkspace2.metadata.dimensions[parameters["Dimension"]]
        // An empty string yields an empty array, but the JSON text "[]" widens to every tag (or
        // member) of the dimension. For example, Tags "" with Members "[]" runs memberMode over
        // all members.
        val tags = parseTags(dimension, parameters["Tags"])
        val members = parseMembers(dimension, parameters["Members"])
        // 执行函数
        val propertyBag = PropertyBag()
        var result: String
        // Tags "[]" on a dimension with no tag definitions still parses to an empty array, so it
        // is handled as if no tags were given.
        if (tags.isEmpty() && members.isEmpty()) {
            // 没有指定标签和成员，返回维度下所有标签和缓变属性
            result = dimensionMode(dimension)
        } else if (tags.isEmpty()) {
            // 指定成员集合，没有指定标签，返回成员属性，包含标签与缓变属性
            result = memberMode(dimension, members)
        } else if (members.isEmpty()) {
            // 指定标签集合，没有指定成员，返回标签下所有成员
            result = tagMode(dimension, tags)
        } else {
            // 两者不能一起指定
            throw Res.getNotSupportedException(Res.customPropertyAndTagFunctionExecutorException_1)
        }
        // 返回结果
        propertyBag.set("Result", result)

        return propertyBag
    }

    // 解析标签参数
    private fun parseTags(dimension: Dimension, value: String): Array<String> {
        // An empty string means the parameter was not supplied. Only a JSON array with zero
        // elements widens to all tag definitions.
        if (value.isEmpty()) {
            return arrayOf()
        }
        val tags = JsonHelper.mapper.readValue(value, Array<String>::class.java)
        if (tags.isEmpty()) {
            return dimension.tagDefinitions.map { it.name }.toTypedArray()
        }
        return tags
    }

    // 解析成员参数
    private fun parseMembers(dimension: Dimension, value: String): Array<String> {
        if (value.isEmpty()) {
            return arrayOf()
        }
        // Same rule as parseTags: "[]" selects every member name, in the order members.names
        // yields them.
        val tags = JsonHelper.mapper.readValue(value, Array<String>::class.java)
        if (tags.isEmpty()) {
            return dimension.members.names.asSequence().toList().toTypedArray()
        }
        return tags
    }

    // 返回维度下所有标签和缓变属性
    private fun dimensionMode(dimension: Dimension): String {
        val tags = dimension.tagDefinitions.map { it.name }
        // Profiles are wrapped in SlowEvolvingProfileBuilder, the same form memberMode uses, so
        // both modes serialize profiles alike.
        val slowEvolvingProfiles = dimension.slowEvolvingProfiles.map { SlowEvolvingProfileBuilder(it) }.toList()
        val item = DimensionItem(tags, slowEvolvingProfiles)
        return JsonHelper.mapper.writeValueAsString(item)
    }

    // 返回标签下所有成员
    private fun tagMode(dimension: Dimension, tags: Array<String>): String {
        val result = ArrayList<TagItem>()
        for (tag in tags) {
            // Unknown tag names are skipped silently, so the output can be shorter than the
            // request. For example, ["a","missing"] gives a single TagItem for "a".
            val tagNode = dimension.tagDefinitions.tryGet(tag)
            if (tagNode != null) {
                val members = dimension.tags.withTag(tagNode).value.map { it.name }
                result.add(TagItem(tag, members))
            }
        }
        return JsonHelper.mapper.writeValueAsString(result)
    }

    // 返回成员属性，包含标签与缓变属性
    private fun memberMode(dimension: Dimension, members: Array<String>): String {
        val result = ArrayList<MemberItem>()
        for (member in members) {
            // Unknown member names are skipped the same way, so the output keeps the request order
            // only for names that exist.
            val memberObject = dimension.members.tryGet(member)
            if (memberObject != null) {
                val memberItem = MemberItem(
                    member,
                    this.getTags(memberObject),
                    this.getCustomProperties(memberObject),
                    this.getSlowEvolvingProfile(memberObject)
                )
                result.add(memberItem)
            }
        }
        return JsonHelper.mapper.writeValueAsString(result)
    }

    // 获取成员的标签
    private fun getTags(member: Member): List<String>? {
        val tags = member.dimension.tags.getTags(member.position).map { it.name }
        // Returns null rather than an empty list, matching the nullable customProperties and
        // slowEvolvingProfiles fields of MemberItem.
        return if (tags.isEmpty()) null else tags
    }

    // 获取成员的缓变记录
    private fun getSlowEvolvingProfile(member: Member): List<SlowEvolvingProfileBuilder>? {
        // 缓变记录
        val slowEvolvingProfiles = member.dimension.getSlowEvolvingProfiles(member)
        // Null when the dimension returns no profiles for this member; otherwise there is one
        // builder per profile.
        return slowEvolvingProfiles?.map { SlowEvolvingProfileBuilder(it) }
    }

    // 获取成员自定义属性
    private fun getCustomProperties(member: Member): Map<String, String>? {
        val builtinFields = member.builtinFields
        // The check compares by identity against the shared empty collection, so members without
        // builtin fields give null instead of an empty map.
        return if (builtinFields === BuiltinFieldCollection.empty) null else builtinFields.values
            .flatMap {
                // Every field other than BIT_INT_C0_FIELD becomes one pair of its name and its
                // value's toString.
                if (it.key != BuiltinFieldBuilder.BIT_INT_C0_FIELD) return@flatMap listOf(
                    Pair(
                        it.key.name,
                        it.value.toString()
                    )
                )
                // 位字段按位展开为布尔属性
                val value = it.value as Int
                (0..31)
                    .filter { i -> value.getBit(i) }
                    .map { i -> Pair("boolC$i", "true") }
            }
            .toMap()
    }

    /**
     * 获取函数构建信息
     * @return 函数构建信息
     */
    override fun getFunctionInfo(): FunctionInfo {
        // Declared cube-level only, which matches the null check on cubeWorkspace in execute. Tags
        // and Members are typed "json" because they are parsed as string arrays. "Result" must
        // match the key set in execute.
        return FunctionInfo(name, description, supportOlapLevel = false, supportCubeLevel = true)
            .addParameter(
                FunctionInfo.ParameterItem(
                    "Dimension",
                    Res.customPropertyAndTagFunctionExecutorParam_1,
                    "string",
                    true,
                    false
                )
            )
            .addParameter(
                FunctionInfo.ParameterItem(
                    "Tags",
                    Res.customPropertyAndTagFunctionExecutorParam_2,
                    "json"
                )
            )
            .addParameter(
                FunctionInfo.ParameterItem(
                    "Members",
                    Res.customPropertyAndTagFunctionExecutorParam_3,
                    "json"
                )
            )
            .addResult(
                FunctionInfo.ResultItem(
                    "Result",
                    Res.customPropertyAndTagFunctionExecutorResult_1,
                    "json"
                )
            )
    }

    /**
     * The payload for dimensionMode. dimensionMode always fills both lists, although they are
     * typed nullable.
     */
    private class DimensionItem(
        val tags: List<String>?,
        val slowEvolvingProfiles: List<SlowEvolvingProfileBuilder>?
    )

    /**
     * 标签项结构
     * @param tag 标签名称
     * @param members 标签下的成员名称集合
     */
    private class TagItem(val tag: String, val members: List<String>)

    /**
     * 成员项结构
     * @param member 成员名称
     * @param tags 标签集合
     * @param customProperties 自定义属性集合
     * @param slowEvolvingProfiles 缓变属性集合
     */
    private class MemberItem(
        val member: String,
        val tags: List<String>?,
        val customProperties: Map<String, String>?,
        val slowEvolvingProfiles: List<SlowEvolvingProfileBuilder>?
    )
}
