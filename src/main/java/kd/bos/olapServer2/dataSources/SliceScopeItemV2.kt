/*
 * Builds a slice-scope builder from a named list of dimension filters, and merges or subtracts
 * filters against member bytes packed by SliceScopeV2Encoding. createBuilder fills the builder
 * from formatMembersData. addScopeBuildrMembers and removeScopeBuildrMembers decode existing bytes
 * and then re-encode them. Each decoded position is paired with a filter by index, so the
 * encoding's dimensions must match the filters list in count and order. A filter whose only value
 * is "*" is encoded as an empty member array.
 */
package kd.bos.olapServer2.dataSources

import com.fasterxml.jackson.annotation.JsonIgnore
import com.fasterxml.jackson.annotation.JsonProperty
import kd.bos.olapServer2.metadata.SliceScopeV2Encoding
import kd.bos.olapServer2.metadata.builds.CubeBuilder
import kd.bos.olapServer2.metadata.builds.CubeDataScopeBuilder
import kd.bos.olapServer2.metadata.builds.DimensionBuilder
import kd.bos.olapServer2.metadata.builds.MemberBuilder
import kd.bos.olapServer2.metadata.builds.SliceScopeV2Builder

class SliceScopeItemV2 : CubeDataScopeItem {
    constructor(name: String) : super(name)
    constructor() : this("")

    override fun createBuilder(cubeBuilder: CubeBuilder): CubeDataScopeBuilder {
        val builder = SliceScopeV2Builder()
        initSliceScopeV2Builder(cubeBuilder, builder)
        return builder
    }

    private fun initSliceScopeV2Builder(cubeBuilder: CubeBuilder, builder: SliceScopeV2Builder) {
        // Dimension names follow filter order. That order becomes the encoding's dimension order
        // and is stored on the builder, so positions in the member bytes line up with dimensions.
        val dimensionNames: Array<String> = filters.map { v ->
            v.name
        }.toTypedArray()
        val os: Array<DimensionBuilder> = dimensionNames.map { v ->
            cubeBuilder.dimensions[v]
        }.toTypedArray()
        val encoding = SliceScopeV2Encoding<DimensionBuilder, MemberBuilder>(os)
        val zipPoints = formatMembersData(encoding, cubeBuilder)
        builder.name = this.name
        builder.dimensions = dimensionNames
        builder.members = zipPoints
    }

    fun addScopeBuildrMembers(
        encoding: SliceScopeV2Encoding<DimensionBuilder, MemberBuilder>,
        cubeBuilder: CubeBuilder,
        oldMembers: ByteArray
    ): ByteArray {
        // Holds one flag per filter position, read from the old bytes. A flagged position, or a
        // new filter of just "*", stays an empty list and is skipped by the merge below.
        val existsSymbols = encoding.containsSymbol(oldMembers)
        val dimMembers: List<MutableList<MemberBuilder>> = filters.mapIndexed { i, v ->
            val members = v.values
            val dim = cubeBuilder.dimensions[v.name]!!
            if (existsSymbols[i]){
                mutableListOf()
            }else{
                // a single "*" value stands for all members of the dimension
                if (members.size == 1 && members[0] == "*"){
                    existsSymbols[i] = true
                    mutableListOf<MemberBuilder>()
                }else{
                    members.map { m ->
                        dim.members[m]
                    }.toMutableList()
                }
            }
        }
        // Holds the names already chosen per dimension, so an old member is appended only when its
        // name is new. For example, new [A,B] with old [B,C] gives [A,B,C].
        val memberNames = dimMembers.map { v -> v.map { m -> m.name }.toHashSet() }
        var i = 0
        val iterator = encoding.decode(oldMembers)
        while (iterator!!.hasNext()) {
            val members = iterator.next()
            val memberNameSet = memberNames[i]
            val dimMemberMutableList = dimMembers[i]
            if (!existsSymbols[i]){
                for (builder in members) {
                    if (memberNameSet.add(builder.name)) {
                        dimMemberMutableList.add(builder)
                    }
                }
            }
            i++
        }
        return encoding.encode(dimMembers.map { v -> v.toTypedArray() }.toTypedArray())!!
    }

    fun formatMembersData(
        encoding: SliceScopeV2Encoding<DimensionBuilder, MemberBuilder>,
        cubeBuilder: CubeBuilder
    ): ByteArray {
        var dimMembers: Array<Array<MemberBuilder>> = filters.map { v ->
            val members = v.values
            // Only a lone "*" becomes an empty array. Any other value, including a "*" listed
            // among others, is looked up as a standard member.
            if (members.size == 1 && members[0] == "*") {
                emptyArray()
            } else {
                members.map { m ->
                    DimensionBuilder.getStandardMember(cubeBuilder.dimensions[v.name], m)
                }.toTypedArray()
            }
        }.toTypedArray()
        return encoding.encode(dimMembers)!!
    }

    fun removeScopeBuildrMembers(
        encoding: SliceScopeV2Encoding<DimensionBuilder, MemberBuilder>,
        cubeBuilder: CubeBuilder,
        oldMembers: ByteArray
    ): ByteArray? {
        val existsSymbols = encoding.containsSymbol(oldMembers)
        // Here the filter values are the members to remove. Their names seed the set below, so an
        // old member is kept only if its name is not among them. For example, old [A,B,C] minus
        // [B] gives [A,C], and minus [A,B,C] gives null.
        val dimMembers: List<MutableList<MemberBuilder>> = filters.map { v ->
            v.values.map { m -> cubeBuilder.dimensions[v.name]!!.members[m] }.toMutableList()
        }
        val memberNames = dimMembers.map { v -> v.map { m -> m.name }.toHashSet() }
        var i = 0
        val iterator = encoding.decode(oldMembers)
        while (iterator!!.hasNext()) {
            val members = iterator.next()
            val memberNameSet = memberNames[i]
            val dimMemberMutableList = dimMembers[i]
            // The list is reused as this dimension's result, emptied of the requested members
            // before the kept old ones are added.
            dimMemberMutableList.clear()
            for (builder in members) {
                if (memberNameSet.add(builder.name)) {
                    dimMemberMutableList.add(builder)
                }
            }
            // nothing left in this dimension, so the scope is empty
            if (dimMemberMutableList.isEmpty()){
                return null
            }
            i++
        }
       val builders: Array<Array<MemberBuilder>> = dimMembers.mapIndexed { index, members ->
           if (existsSymbols[index] && filters[index].values.size == 0){
               emptyArray()
           }else{
               members.toTypedArray()
           }
       }.toTypedArray()
        return encoding.encode(builders)!!
    }

    /**
     * Only this backing field is serialized, under "filters"; the public property is hidden from
     * Jackson.
     */
    @JsonProperty("filters")
    private var _filters: MutableList<DimensionFilterItem>? = null

    @get:JsonIgnore
    @set:JsonIgnore
    var filters: MutableList<DimensionFilterItem>
        get() {
            // Creates and stores an empty list on first read, so filters is never null and
            // additions made through it are kept.
            return _filters ?: {
                val list = mutableListOf<DimensionFilterItem>()
                this._filters = list
                list
            }()
        }
        set(value) { _filters = value }
}
