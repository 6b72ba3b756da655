/*
 * Presents one dimension member's metadata as typed properties over an XObject, each property
 * reading and writing a system field registered in the companion object. A builder is created
 * empty, by name, or by copying a runtime Member; the copy skips the extra attributes of
 * lightweight members, and the expression and aggregation-shield rule of deleted ones. `build`
 * turns the builder into a LightMember or an XMember for a dimension. `endBuild` must then run
 * with the cube and that same member to attach the calculation expression and aggregation-shield
 * rule, which need the cube's dimensions, data scopes and rule collection.
 */
package kd.bos.olapServer2.metadata.builds

import com.fasterxml.jackson.annotation.JsonCreator
import com.fasterxml.jackson.annotation.JsonIgnore
import com.fasterxml.jackson.annotation.JsonProperty
import java.util.UUID
import kd.bos.olapServer2.metadata.AggShieldRule
import kd.bos.olapServer2.metadata.AggShieldRuleCollection
import kd.bos.olapServer2.metadata.ComponentMetadata
import kd.bos.olapServer2.metadata.Cube
import kd.bos.olapServer2.metadata.Dimension
import kd.bos.olapServer2.metadata.DirectPointer
import kd.bos.olapServer2.metadata.EmptyProxyMemberList
import kd.bos.olapServer2.metadata.IAliasedItem
import kd.bos.olapServer2.metadata.IMetadataPointer
import kd.bos.olapServer2.metadata.LightMember
import kd.bos.olapServer2.metadata.Member
import kd.bos.olapServer2.metadata.MemberStorageTypes
import kd.bos.olapServer2.metadata.TMember
import kd.bos.olapServer2.metadata.TreeEvolutionScopeModel
import kd.bos.olapServer2.metadata.XMember
import kd.bos.olapServer2.metadata.xObjectStorages.IXObjectView
import kd.bos.olapServer2.metadata.xObjectStorages.XFieldType
import kd.bos.olapServer2.metadata.xObjectStorages.XObject
import kd.bos.olapServer2.metadata.xObjectStorages.XSystemFieldContainer

class MemberBuilder(@field:JsonIgnore override val x: XObject) : IXObjectView, INamedBuilder, IAliasedItem {

    @JsonCreator
    constructor() : this(XObject())

    @JsonIgnore
    constructor(name: String) : this() {
        this.name = name
        repairGlobalID()
    }

    constructor(source: Member) : this() {
        // Loading under source.xId keeps the builder's XObject id equal to the source member's,
        // and build later passes x.id on to the runtime member.
        XObject.loading(x, source.xId) {
            name = source.name
            fixedNumber = source.position
            globalID = source.globalID
            //如果源成员是轻量级的，则省略其他属性
            if (source !is LightMember) {
                aliases = source.aliases
                storageType = source.storageType
                x.applyBuiltinFields(source.builtinFields)
                //已删除的成员没有表达式和聚合屏蔽规则
                if (source.position >= 0) {
                    calcExpression = ExpressionUnitBuilder.from(source.tryGetOriginal())
                    aggShieldRule = source.aggShieldRule
                            .let { r -> if (r == AggShieldRule.All) null else r.name }
                }
            }
        }
    }

    fun repairGlobalID() {
        val globalId = globalID
        if (globalId.mostSignificantBits == 0L && globalId.leastSignificantBits == 0L) {
            globalID = UUID.randomUUID()
        }
    }

    //region 成员主要属性

    @get:JsonProperty("id")
    @set:JsonProperty("id")
    var globalID: UUID
        get() = x.getValue(GLOBALID_FIELD) as UUID
        set(value) {
            x.setValue(GLOBALID_FIELD, value)
        }

    //fixedNumber为负数表示成员已删除，真实位置为-fixedNumber-1。比如-1表示位置0；-6表示位置5。
    //Int.MIN_VALUE表示没有设置固定位置
    var fixedNumber: Int
        get() = x.getValue(FIXED_NUMBER_FIELD) as Int
        set(value) {
            x.setValue(FIXED_NUMBER_FIELD, value)
        }

    val isSettableFixedNumber get() = x.getValue(FIXED_NUMBER_FIELD) != Int.MIN_VALUE

    val originalFixedNumber: Int
        get() {
            val n = fixedNumber
            // fixedNumber -6 gives 5 and 3 gives 3; the unset value Int.MIN_VALUE gives -1.
            return if (isSettableFixedNumber) (if (n >= 0) n else -n-1) else -1
        }

    val isDeleted: Boolean
        get() {
            val n = fixedNumber
            // Int.MIN_VALUE means no fixed position was set, so it is not treated as deleted.
            return n < 0 && n != Int.MIN_VALUE
        }

    fun markIsDeleted() {
        require(! isDeleted)
        // A member at position 5 becomes -6, which originalFixedNumber maps back to 5; require
        // rejects a member that is already deleted.
        fixedNumber = -(fixedNumber+1)
    }

    override var name: String
        get() = x.getValue(NAME_FIELD) as String
        set(value) {
            x.setValue(NAME_FIELD, value)
        }

    @get:JsonIgnore
    override var aliases: Collection<String>
        get() = IAliasedItem.Utils.splitAlias(alias)
        @JsonIgnore
        set(value) {
            alias = IAliasedItem.Utils.joinAlias(value)
        }

    private var alias: String?
        get() = x.getValueWithNull(ALIAS_FIELD) as String?
        set(value) {
            x.setValue(ALIAS_FIELD, value)
        }

    var storageType: MemberStorageTypes
        get() = MemberStorageTypes.valueOf(x.getValue(STORAGETYPE_FIELD) as String)
        set(value) {
            x.setValue(STORAGETYPE_FIELD, value.name)
        }

    var calcExpression: ExpressionUnitBuilder?
        get() = ExpressionUnitBuilder.select(x.getValueWithNull(CALCEXPRESSION_FIELD) as XObject?)
        set(value) {
            x.setValue(CALCEXPRESSION_FIELD, ExpressionUnitBuilder.select(value))
        }

    var aggShieldRule: String?
        get() = x.getValueWithNull(AGGSHIELDRULE_FIELD) as String?
        set(value) {
            x.setValue(AGGSHIELDRULE_FIELD, value)
        }

    val builtinFields get() = x.getOrCreateBuiltinFieldsBuilder()

    val expressionRuleEnabled: Boolean
        get() = storageType.isCalculated && calcExpression is PiecewiseExpressionUnitBuilder

    fun build(dimension: IMetadataPointer<out Dimension>): Member {
        var r : Member? = null
        // A light member is tried only when the XObject has exactly three defined fields and the
        // dimension has no tree evolution scope; tryBuildLightMember still rejects the object if
        // any of those fields is not name, fixedNumber or globalID.
        if (x.definedFieldCount == 3
            && (dimension.value.treeEvolutionScopeModel === TreeEvolutionScopeModel.None)) {
            r = tryBuildLightMember(dimension)
        }
        if (r == null) {
            // The XMember is built without expression or aggregation-shield rule; endBuild
            // supplies both.
            r = XMember(x.id, name, aliases, fixedNumber, globalID, dimension, storageType, x.getBuiltinFields())
        }
        return r
    }

    private fun tryBuildLightMember(dimension: IMetadataPointer<out Dimension>): LightMember? {
        var name = ""
        var fixedNumber = 0
        var globalID = ComponentMetadata.null_ID
        // `return null` inside the lambda returns from tryBuildLightMember itself, so any
        // unexpected direct field makes the caller fall back to XMember.
        x.forEachDirectValues { field, value ->
            when (field.name) {
                NAME_FIELD.name -> name = value as String

                FIXED_NUMBER_FIELD.name -> fixedNumber = value as Int

                GLOBALID_FIELD.name -> globalID = value as UUID

                else -> return null
            }
        }
        return LightMember(x.id, name, fixedNumber, globalID, dimension)
    }

    private fun buildOriginalExpression(cube: Cube, runtimeMember: XMember) {
        // Deleted members keep no original expression, matching the copy constructor, which skips
        // it for them.
        if (runtimeMember.position < 0) {
            //已删除的成员不构建表达式
            return
        }
        runtimeMember.resetOriginalExpression(
                calcExpression?.build(runtimeMember, cube.dimensions, cube.cubeDataScopes))
    }

    private fun buildAggShieldRule(runtimeMember: XMember, aggShieldRules: AggShieldRuleCollection) {
        aggShieldRule
                .let { if (it.isNullOrEmpty()) AggShieldRule.All else aggShieldRules.get(it) }
                .let { runtimeMember.resetAggShieldRule(it) }
    }

    //endregion

    fun tempBuild(dimension: Dimension): Member {
        // A TMember is built straight from a Dimension, without calculation data or proxy members,
        // and it needs no endBuild.
        return TMember(x.id, name, aliases, fixedNumber, globalID,
                DirectPointer(dimension), storageType, null, EmptyProxyMemberList, x.getBuiltinFields())
    }

    override fun toString(): String {
        return name + ":storageType=" + storageType +
                (if (calcExpression == null) "" else ",calcExpression=$calcExpression")
    }

    fun endBuild(cube: Cube, runtimeMember: Member) {
        // endBuild expects the member returned by build for this builder: the global IDs must
        // match, and the cast throws if build produced a LightMember.
        require(globalID == runtimeMember.globalID)
        runtimeMember as XMember
        buildOriginalExpression(cube, runtimeMember)
        buildAggShieldRule(runtimeMember, cube.aggRules)
    }

    companion object {
        /**
         * Each field gets a name and a numeric code from 151 to 157, plus a default where one is
         * given.
         */
        val GLOBALID_FIELD = XSystemFieldContainer.registerUUIDField("globalID", 151, ComponentMetadata.null_ID)
        val NAME_FIELD = XSystemFieldContainer.registerNotNullStringField("name", 152)
        val STORAGETYPE_FIELD = XSystemFieldContainer.registerNotNullStringField("storageType", 153, "Stored")
        val CALCEXPRESSION_FIELD = XSystemFieldContainer.registerXObjectField("calcExpression", 154)
        val AGGSHIELDRULE_FIELD = XSystemFieldContainer.registerStringField("aggShieldRule", 155)
        val ALIAS_FIELD = XSystemFieldContainer.registerStringField("alias", 156)
        /**
         * fixedNumber is a non-null Int32 field defaulting to Int.MIN_VALUE, the "no fixed
         * position" marker.
         */
        val FIXED_NUMBER_FIELD = XSystemFieldContainer.register("fixedNumber", 157, XFieldType.Int32, false, Int.MIN_VALUE)
    }
}
