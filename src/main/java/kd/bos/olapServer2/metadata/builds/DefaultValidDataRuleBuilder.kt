/*
 * Holds an editable valid-data rule made of valid sets, each a list of dimension filters whose
 * members are kept as UUID strings, stored in an XObject under the validSets list field. The
 * companion's create turns a metadata item into a new builder by resolving dimension and member
 * names against the cube, while merge folds an item into a builder the CubeBuilder already holds,
 * unioning member IDs per dimension. validate then checks the rule against a cube's dimensions,
 * and build turns the stored valid sets into a DefaultValidDataRule. The nested collection adapts
 * the XObjectList entries into XValidSetBuilder objects.
 */
package kd.bos.olapServer2.metadata.builds

import com.fasterxml.jackson.annotation.JsonCreator
import java.util.BitSet
import java.util.HashSet
import java.util.UUID
import kd.bos.olapServer2.dataSources.DefaultValidDataRuleMetadataItem
import kd.bos.olapServer2.dataSources.DimensionFilterItem
import kd.bos.olapServer2.dataSources.MetadataCommandInfo
import kd.bos.olapServer2.metadata.Cube
import kd.bos.olapServer2.metadata.DefaultValidDataRule
import kd.bos.olapServer2.metadata.Dimension
import kd.bos.olapServer2.metadata.DimensionCollection
import kd.bos.olapServer2.metadata.MemberCollection
import kd.bos.olapServer2.metadata.ValidDataRule
import kd.bos.olapServer2.metadata.XValidSetCollection
import kd.bos.olapServer2.metadata.xObjectStorages.XObject
import kd.bos.olapServer2.metadata.xObjectStorages.XObjectList
import kd.bos.olapServer2.metadata.xObjectStorages.XSystemFieldContainer
import kd.bos.olapServer2.query.models.DimensionFilter
import kd.bos.olapServer2.tools.Res
import kd.bos.olapServer2.tools.StringValidator

class DefaultValidDataRuleBuilder(x: XObject) : ValidDataRuleBuilder(x) {
    /**
     * Created on first use by reading the validSets field of x as an XObjectList; later reads and
     * adds all go through this one wrapper.
     */
    val validSets: XValidSetBuilderCollection by lazy { XValidSetBuilderCollection(x.getValue(VALIDSETS_FIELD) as XObjectList) }

    /**
     * Runs the no-argument constructor first, so select has already been applied before the name
     * is set.
     */
    constructor(name: String) : this() {
        this.name = name
    }

    /**
     * Copies the name and valid sets of an existing rule; the copy runs inside XObject.loading
     * with the source's xId.
     */
    constructor(source: DefaultValidDataRule) : this(XObject()) {
        XObject.loading(x, source.xId) {
            ValidDataRuleBuilder.select(this)
            this.name = source.name
            validSets.from(source.validSets)
        }
    }

    /**
     * No-argument entry point for Jackson; starts from an empty XObject and passes this builder to
     * ValidDataRuleBuilder.select.
     */
    @JsonCreator
    constructor() : this(XObject()) {
        ValidDataRuleBuilder.select(this)
    }

    /**
     * Accepts the rule only if at least one dimension is filtered by every valid set and, on that
     * dimension, no member appears in more than one filter item; otherwise it throws. Example:
     * sets A and B filter Entity with {e1} and {e2}, giving union 2 and sum 2, so it returns. If
     * they instead filter only Account with {a1,a2} and {a2,a3}, the union is 3 but the sum is 4,
     * so Account is reported invalid.
     */
    override fun validate(cube: Cube) {
        // The intersection step below reads validSetBitSets[0], which this check guarantees
        // exists.
        if (validSets.isEmpty()) throw Res.getRuntimeException(Res.defaultValidDataRuleBuilderException_1, name)
        val dimensions = cube.dimensions
        // Maps each cube dimension name to its index, which is also the bit index in the bitsets
        // below; a filter naming a dimension not in this map fails on the !! below.
        val dic = dimensions.mapIndexed { index, dimension -> dimension.name to index }.toMap()
        // Per valid set, bit i is set when that set filters the dimension at index i.
        val validSetBitSets = Array(validSets.size) { BitSet(dimensions.count) }
        // Per dimension, member counts summed over every filter item on it, so a member shared by
        // two items is counted twice.
        val sums = Array(dimensions.count) { 0 }
        // Per dimension, the union of member positions over all filter items.
        val dimensionBitSets = Array(dimensions.count) { BitSet() }
        validSets.forEachIndexed { index, xValidSet ->
            xValidSet.filterItems.forEach { xDimensionFilterBuilder ->
                val dimIndex = dic[xDimensionFilterBuilder.dimension]!!
                val validSetBitSet = validSetBitSets[index]
                validSetBitSet.set(dimIndex)
                val dimension = dimensions[xDimensionFilterBuilder.dimension]
                // Bits are member positions; a filter item with no members leaves this empty.
                val bitSet = BitSet(dimension.members.nextUnusedPosition)
                if (xDimensionFilterBuilder.members.isNotEmpty()) {
                    val uuidMap = MemberCollection.buildUuidMap(dimension.members)
                    xDimensionFilterBuilder.members.forEach {
                        // Stored members are UUID strings; UUID.fromString throws on a malformed
                        // one.
                        val member = MemberCollection.getByUUID(uuidMap, UUID.fromString(it))
                        bitSet.set(member.position)
                    }
                }
                // Comparing the union's size with the summed size later shows whether any member
                // is shared between filter items of this dimension.
                dimensionBitSets[dimIndex].or(bitSet)
                sums[dimIndex] += bitSet.cardinality()
            }
        }
        // 找出相同的维度的位集 先取交集
        val intersectionBitSet = validSetBitSets[0]
        // Reuses the first valid set's bitset in place, leaving only the dimensions that every
        // valid set filters.
        for (i in 1 until validSetBitSets.size) {
            intersectionBitSet.and(validSetBitSets[i])
        }
        // 必须有交集否则不是有效规则
        if (intersectionBitSet.cardinality() > 0) {
            val inValidDimensionNames = HashSet<String>()//无效的维度名
            // Walks the common dimensions in index order from the lowest set bit; the loop runs
            // once per common dimension.
            var dbi = intersectionBitSet.nextSetBit(0)
            for (i in 0 until intersectionBitSet.cardinality()) {
                val bs = dimensionBitSets[dbi]
                val sum = sums[dbi]
                // Throws IllegalArgumentException when no filter item on this dimension resolved
                // any member.
                require(bs.cardinality() > 0)
                // Disjoint members on one common dimension are enough: the rule passes and any
                // names gathered so far are dropped.
                if (bs.cardinality() == sum) return
                dimensions[dbi].let { inValidDimensionNames.add(it.name) }
                // Steps past the current index before searching for the next set bit, skipping the
                // step at the last dimension.
                if (dbi < dimensions.count - 1) dbi++
                dbi = intersectionBitSet.nextSetBit(dbi)
            }
            // Reached only when no common dimension had disjoint members.
            if (inValidDimensionNames.isNotEmpty()) {
                throw Res.getRuntimeException(Res.defaultValidDataRuleBuilderException_2, name, inValidDimensionNames)
            }
        } else throw Res.getRuntimeException(Res.defaultValidDataRuleBuilderException_3, name)
    }

    /**
     * Validates the name, then builds every valid set against the given dimensions; the result
     * keeps this XObject's id.
     */
    override fun build(dimensions: DimensionCollection): ValidDataRule {
        StringValidator.validate(name)
        val vs = validSets.map { it.build(dimensions) }.toTypedArray()
        return DefaultValidDataRule(x.id, this.name, XValidSetCollection(vs, this.name))
    }

    companion object {
        /**
         * Registers the validSets list field that the lazy validSets property reads.
         */
        val VALIDSETS_FIELD = XSystemFieldContainer.registerXObjectListField("validSets", 1151)
        /**
         * Builds a fresh rule from a metadata item, failing on an empty valid set list, an empty
         * filter list, an unknown dimension or an empty member list; each member name is resolved
         * through Dimension.getStandardMember and stored as its globalID string, with the
         * dimension name kept as the item spelled it.
         */
        internal fun create(ruleItem: DefaultValidDataRuleMetadataItem,
                            cube:Cube,
                            cubeBuilder: CubeBuilder,cmd:MetadataCommandInfo): ValidDataRuleBuilder {
            val validSets = ruleItem.validSets
            val dimensions = cube.dimensions
            val validDataRuleBuilder = DefaultValidDataRuleBuilder(ruleItem.name)
            if (validSets.isEmpty()) throw Res.getRuntimeException(Res.defaultValidDataRuleMetadataItemException_1,cmd)
            validSets.forEach { validSet ->
                val validSetBuilder = XValidSetBuilder(validSet.name)
                StringValidator.validate(validSet.name)
                val filters = validSet.filters
                if (filters.isEmpty())
                    throw Res.getRuntimeException(Res.defaultValidDataRuleMetadataItemException_2,cmd)
                filters.forEach { filter ->
                    val xDimName = filter.name
                    StringValidator.validate(xDimName)
                    // Reports the cube builder's name in the error, while buildDimensionFilter
                    // reports the cube's name.
                    if (!dimensions.contains(xDimName))
                        throw Res.getRuntimeException(Res.defaultValidDataRuleMetadataItemException_3,
                            xDimName, cubeBuilder.name,cmd)
                    val dimension = cube.dimensions[xDimName]
                    val memberNames = filter.values
                    val dimensionFilter = DimensionFilter(dimension)
                    if (memberNames.isEmpty())
                        throw Res.getRuntimeException(Res.defaultValidDataRuleMetadataItemException_4,cmd)
                    memberNames.forEach { ms ->
                        StringValidator.validateMember(ms)
                        val member = Dimension.getStandardMember(dimension, ms)
                        dimensionFilter.members.add(member)
                    }
                    // Converts resolved members to globalID strings, the form validate later
                    // parses with UUID.fromString.
                    validSetBuilder.filterItems.add(XDimensionFilterBuilder().apply {
                        this.dimension = xDimName;this.members =
                        dimensionFilter.members.map { it.globalID.toString() }.toTypedArray()
                    })
                }
                validDataRuleBuilder.validSets.add(validSetBuilder)
            }
            return validDataRuleBuilder
        }

        /**
         * Folds a metadata item into the builder already registered under the item's name in
         * cubeBuilder; the cast fails if that entry is missing or is another rule kind. Valid sets
         * found by name gain members, unmatched ones are appended, and nothing is removed.
         */
        internal fun merge(ruleItem: DefaultValidDataRuleMetadataItem, cube: Cube,
                           cubeBuilder: CubeBuilder, cmd:MetadataCommandInfo): ValidDataRuleBuilder {
            val validSets = ruleItem.validSets
            val validDataRuleBuilder = cubeBuilder.validDataRules[ruleItem.name] as DefaultValidDataRuleBuilder
            if (validSets.isEmpty())
                throw Res.getRuntimeException(Res.defaultValidDataRuleMetadataItemException_1,cmd)
            validSets.forEach { validSet ->
                val filters = validSet.filters
                val validSetBuilder = validDataRuleBuilder.validSets.tryGet(validSet.name)
                if (validSetBuilder != null) {
                    filters.forEach { filter ->
                        val dimensionFilter = buildDimensionFilter(cube, filter, cmd)
                        // Dimension names are compared ignoring case, so a filter spelled in
                        // another case merges into the existing item.
                        val existedDim = validSetBuilder.filterItems.firstOrNull {
                            it.dimension.uppercase() == dimensionFilter.dimension.name.uppercase()
                        }
                        if (existedDim != null) {
                            // union keeps existing IDs first and drops duplicates, so [u1,u2]
                            // merged with [u2,u3] gives [u1,u2,u3].
                            existedDim.members = existedDim.members.union(dimensionFilter.members.map {
                                it.globalID.toString() }).toTypedArray()
                        } else {
                            validSetBuilder.filterItems.add(
                                XDimensionFilterBuilder().apply {
                                    // Stores the dimension name as the cube returns it rather than
                                    // the item's spelling.
                                    val dimFilter = buildDimensionFilter(cube, filter, cmd)
                                    this.dimension = dimFilter.dimension.name;this.members =
                                    dimFilter.members.map { it.globalID.toString() }.toTypedArray()
                                }
                            )
                        }
                    }
                } else {
                    // An unmatched valid set name creates a new builder holding only this item's
                    // filters.
                    val newValidSetBuilder = XValidSetBuilder(validSet.name)
                    filters.forEach { filter ->
                        val xDimName = filter.name
                        val dimensionFilter = buildDimensionFilter(cube, filter, cmd)
                        newValidSetBuilder.filterItems.add(XDimensionFilterBuilder().apply {
                            this.dimension = xDimName;this.members =
                            dimensionFilter.members.map { it.globalID.toString() }.toTypedArray()
                        })
                    }
                    validDataRuleBuilder.validSets.add(newValidSetBuilder)
                }
            }
            return validDataRuleBuilder
        }

        /**
         * Resolves one filter item into a DimensionFilter with the checks create applies inline: a
         * valid name, a dimension present in the cube, a non-empty value list, and each value
         * passing validateMember before lookup.
         */
        fun buildDimensionFilter(cube: Cube, filter: DimensionFilterItem, cmd: MetadataCommandInfo): DimensionFilter {
            val xDimName = filter.name
            StringValidator.validate(xDimName)
            if (!cube.dimensions.contains(xDimName))
                throw Res.getRuntimeException(Res.defaultValidDataRuleMetadataItemException_3,
                    xDimName, cube.name,cmd)
            val dimension = cube.dimensions[xDimName]
            val memberNames = filter.values
            val dimensionFilter = DimensionFilter(dimension)
            if (memberNames.isEmpty())
                throw Res.getRuntimeException(Res.defaultValidDataRuleMetadataItemException_4,cmd)
            memberNames.forEach { ms ->
                StringValidator.validateMember(ms)
                val member = Dimension.getStandardMember(dimension, ms)
                dimensionFilter.members.add(member)
            }
            return dimensionFilter
        }
    }

    /**
     * Wraps the stored XObjectList, creating an XValidSetBuilder per entry through the given
     * factory.
     */
    class XValidSetBuilderCollection(items: XObjectList) :
        MetadataBuilderCollection<XValidSetBuilder>(items, { XValidSetBuilder(it) }) {
        // Appends a new builder for each valid set of an existing rule; the copying constructor
        // uses this.
        fun from(source: XValidSetCollection) = source.forEach {
            add(XValidSetBuilder(it))
        }

    }
}
