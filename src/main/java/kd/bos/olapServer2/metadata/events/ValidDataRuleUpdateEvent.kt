/*
 * Describes a change to a cube's valid-data rule: the members it touches per dimension, whether
 * the cube is partitioned, and the partition positions that handlers flag as skipped or as needing
 * the bitmap set, each kept as one bit per position in a BitSet. The companion helpers derive
 * member sets from the rule definitions held by the cube builder.
 */
package kd.bos.olapServer2.metadata.events

import java.util.BitSet
import java.util.UUID
import kd.bos.olapServer2.dataSources.DefaultValidSetItem
import kd.bos.olapServer2.dataSources.MetadataCommandInfo
import kd.bos.olapServer2.metadata.Cube
import kd.bos.olapServer2.metadata.Dimension
import kd.bos.olapServer2.metadata.Member
import kd.bos.olapServer2.metadata.ValidDataRuleMetadataCommand
import kd.bos.olapServer2.metadata.builds.CubeBuilder
import kd.bos.olapServer2.metadata.builds.DefaultValidDataRuleBuilder
import kd.bos.olapServer2.metadata.builds.XValidSetBuilder

class ValidDataRuleUpdateEvent(
    /** 主体 */
    cube: Cube,
    /** 主体维度中关联的维度成员 */
    val dimMembers: Map<Dimension, Array<Member>>
) : MetadataEvent() {
    /** 数据立方体是否开启分区 */
    val enabledPartition: Boolean = cube.enabledPartition

    /** 指定跳过修改的分区 */
    val skipPartitions: BitSet = BitSet()

    private var _setBitMapPartitions: BitSet? = null

    /** 只更新元数据，不更新物理数据 */
    val onlyUpdateMetadata: Boolean get()= _setBitMapPartitions?.isEmpty ?: false

    fun markSkipPartitions(position: Int) {
        skipPartitions.set(position, true)
    }

    /**
     * Creates the bit set on first use, so it stays null until some partition is marked; a
     * negative position makes BitSet throw.
     */
    fun markSetBitMapPartitions(position: Int) {
        var set = _setBitMapPartitions
        if (set == null) {
            set = BitSet()
            _setBitMapPartitions = set
        }
        set.set(position, true)
    }


    companion object {

        /**
         * Builds, per upper-cased dimension name, the set of global IDs that the command filters
         * name and the existing valid set already holds. Dimensions absent from the existing set
         * are skipped, and member names that do not resolve are ignored. For example, existing
         * A={g1,g2} with command values resolving to g1 and g3 gives A={g1}. Repeated filters on
         * one dimension are merged.
         */
        private fun getCommandMap(
            existItem: XValidSetBuilder,
            commandItem: DefaultValidSetItem,
            cube: Cube
        ): HashMap<String, HashSet<String>> {
            val map = HashMap<String, HashSet<String>>()
            val existMap = hashMapOf<String, HashSet<String>>()
            for (filterItem in existItem.filterItems) {
                // Upper-casing the keys here and in the command loop lets dimension names match
                // regardless of case.
                val dimension = filterItem.dimension.uppercase()
                val members = filterItem.members
                val membersUUID = existMap[dimension]
                if (membersUUID == null) {
                    existMap[dimension] = members.toHashSet()
                } else {
                    membersUUID.addAll(members)
                }
            }
            for (filterItem in commandItem.filters) {
                val dimension = filterItem.name.uppercase()
                val existMembersUUID = existMap[dimension]
                if (existMembersUUID == null) {
                    continue
                }
                val uuids = hashSetOf<String>()
                val dimensionMembers = cube.dimensions[dimension].members
                filterItem.values.forEach { memberName ->
                    val member = dimensionMembers.tryGet(memberName)
                    if (member != null) {
                        val globalID = member.globalID.toString()
                        if (existMembersUUID.contains(globalID)) {
                            uuids.add(globalID)
                        }
                    }
                }
                val memberUUIDs = map[dimension]
                if (memberUUIDs != null) {
                    memberUUIDs.addAll(uuids)
                } else {
                    map[dimension] = uuids.toHashSet()
                }
            }
            return map
        }

        /**
         * Gathers the members of every filter in every valid set of the rule named by the command,
         * unions them per dimension name as written (not upper-cased), and passes the result to
         * transform. An unknown rule name yields an empty input, and the cast fails if the rule
         * was built by another builder type.
         */
        fun parseAlterValidDataRule(
            cubeBuilder: CubeBuilder,
            cube: Cube,
            commandInfo: MetadataCommandInfo
        ): Map<Dimension, Array<Member>> {

            // 当前立方体的合法性规则
            val existCommands = hashMapOf<String, HashSet<UUID>>()

            val ruleName = commandInfo.name
            val rule = cubeBuilder.validDataRules.tryGet(ruleName)
            if (rule != null) {
                (rule as DefaultValidDataRuleBuilder).validSets.forEach { validSetItem ->
                    validSetItem.filterItems.forEach { _filterItem ->
                        val dimensionMembers = existCommands[_filterItem.dimension]
                        if (dimensionMembers != null) {
                            dimensionMembers.addAll(ValidDataRuleMetadataCommand.toUUIDs(_filterItem.members))
                        } else {
                            existCommands[_filterItem.dimension] = ValidDataRuleMetadataCommand.toUUIDs(_filterItem.members).toHashSet()
                        }
                    }
                }
            }
            return ValidDataRuleMetadataCommand.transform(cube, existCommands)
        }
    }
}
