/*
 * Holds the editable definition of one cube dimension as fields of an XObject and turns it into
 * runtime dimension objects. A builder can start empty, from a name, or from an existing
 * Dimension. In the last case the source's MemberCollection stays attached to the XObject and is
 * only copied into MemberBuilder entries when members is first read. build and tempBuild first
 * call repairProperties to fill in default formats, then pass the field values on. After the cube
 * exists, endBuild must be called with the matching dimension to bind aggregation rules,
 * expressions and slow-evolving profiles to it.
 */
package kd.bos.olapServer2.metadata.builds

import com.fasterxml.jackson.annotation.JsonCreator
import com.fasterxml.jackson.annotation.JsonIgnore
import java.util.UUID
import kd.bos.olapServer2.common.NotSupportedException
import kd.bos.olapServer2.metadata.AggShieldRule
import kd.bos.olapServer2.metadata.ComponentMetadata
import kd.bos.olapServer2.metadata.Cube
import kd.bos.olapServer2.metadata.Dimension
import kd.bos.olapServer2.metadata.IAliasedItem
import kd.bos.olapServer2.metadata.Member
import kd.bos.olapServer2.metadata.MemberCollection
import kd.bos.olapServer2.metadata.TDimension
import kd.bos.olapServer2.metadata.TagDefinitionCollection
import kd.bos.olapServer2.metadata.TreeEvolutionScopeModel
import kd.bos.olapServer2.metadata.XMember
import kd.bos.olapServer2.metadata.expressions.PiecewiseExpressionUnit
import kd.bos.olapServer2.metadata.extend.IExtendCube
import kd.bos.olapServer2.metadata.xBuilds.XDimension
import kd.bos.olapServer2.metadata.xObjectStorages.IXObjectView
import kd.bos.olapServer2.metadata.xObjectStorages.XObject
import kd.bos.olapServer2.metadata.xObjectStorages.XObjectList
import kd.bos.olapServer2.metadata.xObjectStorages.XSystemFieldContainer
import kd.bos.olapServer2.tools.Res

/**
 * Apart from the two lazy collections, every property reads and writes x through the field keys
 * registered in the companion object, so all state lives in x.
 */
class DimensionBuilder
constructor(@JsonIgnore override val x: XObject) : IXObjectView, INamedBuilder, IAliasedItem {
    @JsonIgnore
    constructor(name: String) : this(XObject()) {
        // The name constructor also assigns a global ID, because GLOBAL_ID_FIELD defaults to
        // ComponentMetadata.null_ID.
        this.name = name

        this.repairGlobalID()
    }

    @JsonCreator
    constructor() : this(XObject())

    constructor(source: Dimension) : this(XObject()) {
        XObject.loading(this.x, source.xId) {
            this.name = source.name
            this.position = source.position

            // IAliasedItem
            this.aliases = source.aliases

            // 自身
            this.globalID = source.globalID
            // The allowNull setter is bypassed here: it calls repairAllowNull, which reads members
            // and would create the lazy collection before the source members are attached on the
            // next line.
            this.x.setValue(ALLOW_NULL_FIELD, source.allowNull)
            // Attaching the source collection defers member copying, so isLoaded stays false until
            // members is first read.
            this.x.attached = source.members
            // With no default member the non-null field holds an empty string.
            this.defaultMemberName = source.defaultMember?.name ?: ""

            this.continuousData = source.continuousData
            this.dataFormat = source.dataFormat
            this.indexFormat = source.indexFormat

            // Kept as the raw source string; build parses it again through
            // TagDefinitionCollection.create.
            this.tagDefinitions = source.tagDefinitions.sourceString

            // Reading slowEvolvingProfiles here creates that lazy collection over
            // SLOW_EVOLVING_PROFILES_FIELD before copying into it.
            this.slowEvolvingProfiles.from(source.slowEvolvingProfiles)

            this.extendBucketsEntryId = source.extendBucketsEntryId
            this.extendEntriesEntryId = source.extendEntriesEntryId
            this.simpleMemberInfoId = source.simpleMemberInfoId
            this.autoCreateSimpleMember = source.autoCreateSimpleMember
            this.simpleMemberCaseSensitive = source.simpleMemberCaseSensitive

            this.treeEvolutionScopeModel = source.treeEvolutionScopeModel
        }
    }

    // 结构字段
    override var name: String
        get() = this.x.getValue(NAME_FIELD) as String
        set(value) {
            this.x.setValue(NAME_FIELD, value)
        }

    // An unset position reads as Integer.MIN_VALUE, the registered default.
    var position: Int
        get() = this.x.getValue(POSITION_FIELD) as Int
        set(value) {
            this.x.setValue(POSITION_FIELD, value)
        }

    // attached members are converted to builders on first access
    val members: MemberBuilderCollection by lazy {
        // If a MemberCollection is attached, its members are copied into MEMBERS_FIELD under
        // XObject.loading and the attachment is cleared, which turns isLoaded true; any other
        // attached type throws NotSupportedException.
        val attached = this.x.attached
        val list = this.x.getValue(MEMBERS_FIELD) as XObjectList
        val members = MemberBuilderCollection(list)
        attached?.let {
            if (it is MemberCollection) {
                XObject.loading(this.x, this.x.id) {
                    members.from(it, this.x.session)
                }

                // buildMembers and toString branch on this attachment, so it is cleared only after
                // the copy has finished.
                this.x.attached = null
            } else {
                throw NotSupportedException("attached object $it")
            }
        }

        members
    }

    val slowEvolvingProfiles: SlowEvolvingProfileBuilderCollection by lazy {
        val list = this.x.getValue(SLOW_EVOLVING_PROFILES_FIELD) as XObjectList
        SlowEvolvingProfileBuilderCollection(list)
    }

    // IAliasedItem
    @get:JsonIgnore
    @set:JsonIgnore
    override var aliases: Collection<String>
        get() = IAliasedItem.Utils.splitAlias(this.alias)
        set(value) {
            // All aliases are persisted as one joined string in ALIAS_FIELD, which may be null.
            this.alias = IAliasedItem.Utils.joinAlias(value)
        }

    private var alias: String?
        get() = this.x.getValueWithNull(ALIAS_FIELD) as String?
        set(value) {
            this.x.setValue(ALIAS_FIELD, value)
        }

    // 自身字段
    /**
     * 全局ID
     */
    var globalID: UUID
        get() = this.x.getValue(GLOBAL_ID_FIELD) as UUID
        set(value) {
            this.x.setValue(GLOBAL_ID_FIELD, value)
        }

    var allowNull: Boolean
        get() = this.x.getValue(ALLOW_NULL_FIELD) as Boolean
        set(value) {
            this.x.setValue(ALLOW_NULL_FIELD, value)
            // Keeps Member.Null in members in step with the flag; this forces the members
            // collection to load.
            repairAllowNull()
        }

    var defaultMemberName: String
        get() = this.x.getValue(DEFAULT_MEMBER_NAME_FIELD) as String
        set(value) {
            this.x.setValue(DEFAULT_MEMBER_NAME_FIELD, value)
        }

    var continuousData: Boolean
        get() = this.x.getValue(CONTINUOUS_DATA_FIELD) as Boolean
        set(value) {
            this.x.setValue(CONTINUOUS_DATA_FIELD, value)
        }

    // An empty dataFormat or indexFormat means unset; repairProperties replaces it before
    // building.
    var dataFormat: String
        get() = this.x.getValue(DATAFORMAT_FIELD) as String
        set(value) {
            this.x.setValue(DATAFORMAT_FIELD, value)
        }

    var indexFormat: String
        get() = this.x.getValue(INDEX_FORMAT_FIELD) as String
        set(value) {
            this.x.setValue(INDEX_FORMAT_FIELD, value)
        }

    /**
     * 格式见TagDefinitionCollection.create
     */
    var tagDefinitions: String?
        get() = this.x.getValueWithNull(TAG_DEFINITIONS_FIELD) as String?
        set(value) {
            this.x.setValue(TAG_DEFINITIONS_FIELD, value)
        }

    // This field and the two Int fields below read -1 when unset, their registered default.
    var extendBucketsEntryId: Int
        get() = this.x.getValue(EXTEND_BUCKETS_ENTRY_ID_FIELD) as Int
        set(value) {
            this.x.setValue(EXTEND_BUCKETS_ENTRY_ID_FIELD, value)
        }

    var extendEntriesEntryId: Int
        get() = this.x.getValue(EXTEND_ENTRIES_ENTRY_ID_FIELD) as Int
        set(value) {
            this.x.setValue(EXTEND_ENTRIES_ENTRY_ID_FIELD, value)
        }

    var simpleMemberInfoId: Int
        get() = this.x.getValue(SIMPLE_MEMBER_INFO_ID_FIELD) as Int
        set(value) {
            this.x.setValue(SIMPLE_MEMBER_INFO_ID_FIELD, value)
        }

    var autoCreateSimpleMember: Boolean
        get() = this.x.getValue(AUTO_CREATE_SIMPLE_MEMBER_FIELD) as Boolean
        set(value) {
            this.x.setValue(AUTO_CREATE_SIMPLE_MEMBER_FIELD, value)
        }

    var simpleMemberCaseSensitive: Boolean
        get() = this.x.getValue(SIMPLE_MEMBER_CASE_SENSITIVE_FIELD) as Boolean
        set(value) {
            this.x.setValue(SIMPLE_MEMBER_CASE_SENSITIVE_FIELD, value)
        }

    // Stored as the model's code string; a missing value passes null to codeToModel.
    var treeEvolutionScopeModel: TreeEvolutionScopeModel
        get() = TreeEvolutionScopeModel.codeToModel(this.x.getValueWithNull(TREE_EVOLUTION_SCOPE_MODEL_FIELD) as String?)
        set(value) = this.x.setValue(TREE_EVOLUTION_SCOPE_MODEL_FIELD, value.code)

    // Members are not built here: ::buildMembers is handed to XDimension, which can call it with
    // the new dimension.
    fun build(): XDimension {
        this.repairProperties()
        return XDimension(
            this.x.id,
            this.name,
            this.aliases,
            this.position,
            this.globalID,
            this.allowNull,

            this.continuousData,
            this.dataFormat,
            this.indexFormat,

            TagDefinitionCollection.create(this.tagDefinitions),
            this.slowEvolvingProfiles.build(),

            this.extendBucketsEntryId,
            this.extendEntriesEntryId,
            this.simpleMemberInfoId,
            this.autoCreateSimpleMember,
            this.simpleMemberCaseSensitive,

            this.defaultMemberName,
            this.treeEvolutionScopeModel,
            ::buildMembers
        )
    }

    // If members was never read, the source MemberCollection is reused and only rebound to the new
    // dimension through resetDimension; otherwise the builders produce a fresh collection.
    private fun buildMembers(dimension: Dimension): MemberCollection {
        val attached = this.x.attached

        return if (attached == null) this.members.build(dimension) else (attached as MemberCollection).resetDimension(
            dimension
        )
    }

    // Passes the builder collection itself to TDimension, which forces the members to load; tags,
    // slow-evolving profiles and the simple-member settings are not passed.
    fun tempBuild(): Dimension {
        this.repairProperties()
        return TDimension(
            this.x.id,
            this.name,
            this.aliases,
            this.position,
            this.globalID,
            this.allowNull,

            this.continuousData,
            this.dataFormat,
            this.indexFormat,

            this.defaultMemberName,
            this.members
        )
    }

    // For example, with continuousData true and dataFormat "" the format becomes "rk2", with false
    // it becomes "dk"; an empty indexFormat becomes "mv3".
    internal fun repairProperties() {
        if (this.dataFormat == "") {
            this.dataFormat = if (this.continuousData) "rk2" else "dk"
        }

        if (this.indexFormat == "") {
            this.indexFormat = "mv3"
        }

        // Sorting happens only once members are loaded, so an attached collection is not converted
        // just to sort it.
        if (this.isLoaded) {
            this.members.sortByFixedNumber()
        }
    }

    // Adds Member.Null only when it is absent, so repeated true assignments create no duplicate;
    // false removes it.
    private fun repairAllowNull() {
        if (allowNull) {
            if (!this.members.contains(Member.Null)) {
                this.members.add(Member.Null)
            }
        } else {
            this.members.remove(Member.Null)
        }
    }

    // Member global IDs and fixed numbers are repaired only once members are loaded; an attached
    // collection is left as it came.
    fun repair() {
        this.repairGlobalID()

        if (this.isLoaded) {
            this.members.repairGlobalID()
            this.members.repairFixedNumber()
        }
    }

    // Also true for builders that never had an attachment.
    private val isLoaded get() = this.x.attached == null

    fun repairGlobalID() {
        // null_ID marks an unset ID, so an ID already assigned is never replaced.
        if (this.globalID == ComponentMetadata.null_ID) {
            this.globalID = UUID.randomUUID()
        }
    }

    fun endBuild(cube: Cube, dimension: Dimension, extendCube: IExtendCube) {
        // The dimension must match this builder by position and global ID, otherwise require
        // throws IllegalArgumentException.
        require(dimension.position == this.position && dimension.globalID == this.globalID)

        dimension.resetExtendDimension(extendCube.getExtendDimension(dimension))
        // Loaded builders finish their own members; with an attached collection, member work runs
        // only when the dimension has aggregation shield rules or rule expressions.
        if (this.isLoaded) {
            this.members.endBuild(cube, dimension.members)
        } else if (dimension.hasAnyAggShieldRule ||
            dimension.members.hasAnyRuleExpression
        ) {
            for (member in dimension.members) {
                // Members with AggShieldRule.All keep it; any other rule is looked up by name in
                // cube.aggRules and set on the member.
                if (member.aggShieldRule !== AggShieldRule.All) {
                    (member as XMember).resetAggShieldRule(cube.aggRules[member.aggShieldRule.name])
                }

                // Piecewise expressions are rebuilt against the cube's dimensions and data scopes;
                // if ExpressionUnitBuilder.from returns null, null is set as the original
                // expression.
                val exp = member.tryGetOriginal()
                if (exp != null && exp is PiecewiseExpressionUnit) {
                    val expBuilder = ExpressionUnitBuilder.from(exp)

                    (member as XMember).resetOriginalExpression(expBuilder?.build(member,
                        cube.dimensions,
                        cube.cubeDataScopes))
                }
            }

            if (dimension.members.hasAnyRuleExpression) {
                // with(MemberCollection) brings the companion's extension functions into scope for
                // the two calls below.
                with(MemberCollection) {
                    dimension.members.removeDependencyMappingTableCache()
                    dimension.members.buildDateScopeTreeEvolution(cube)
                }
            }
        }

        // Slow-evolving profiles are finished in every branch.
        this.slowEvolvingProfiles.endBuild(dimension, cube.dimensions)
    }

    override fun toString(): String {
        // An attached collection reports nextUnusedPosition instead of being loaded, e.g.
        // "Year:members[12],continuousData=false".
        val membersSize = if (this.isLoaded) this.members.size else (this.x.attached as MemberCollection).nextUnusedPosition
        return "$name:members[" + membersSize + "]," + "continuousData=" + this.continuousData
    }

    companion object {
        /**
         * Each field is registered once with a name and a distinct number from 51 to 68; these
         * keys are what the properties use to reach x.
         */
        val NAME_FIELD = XSystemFieldContainer.registerNotNullStringField("name", 51)
        val MEMBERS_FIELD = XSystemFieldContainer.registerXObjectListField("members", 52)
        val ALLOW_NULL_FIELD = XSystemFieldContainer.registerBooleanField("allowNull", 53)
        val CONTINUOUS_DATA_FIELD = XSystemFieldContainer.registerBooleanField("continuousData", 54)
        val DEFAULT_MEMBER_NAME_FIELD = XSystemFieldContainer.registerNotNullStringField("defaultMemberName", 55)
        val DATAFORMAT_FIELD = XSystemFieldContainer.registerNotNullStringField("dataFormat", 56)
        val INDEX_FORMAT_FIELD = XSystemFieldContainer.registerNotNullStringField("indexFormat", 57)

        // IAliasedItem
        val ALIAS_FIELD = XSystemFieldContainer.registerStringField("alias", 58)

        /**
         * A default of null_ID lets repairGlobalID tell an unset ID apart from a real one.
         */
        val GLOBAL_ID_FIELD = XSystemFieldContainer.registerUUIDField("globalID", 59, ComponentMetadata.null_ID)

        val POSITION_FIELD = XSystemFieldContainer.registerIntField("position", 60, Integer.MIN_VALUE)

        val TAG_DEFINITIONS_FIELD = XSystemFieldContainer.registerStringField("tagDefinitions", 61)

        val EXTEND_BUCKETS_ENTRY_ID_FIELD = XSystemFieldContainer.registerIntField("extendBucketsEntryId", 62, -1)

        val EXTEND_ENTRIES_ENTRY_ID_FIELD = XSystemFieldContainer.registerIntField("extendEntriesEntryId", 63, -1)

        val SIMPLE_MEMBER_INFO_ID_FIELD = XSystemFieldContainer.registerIntField("simpleMemberInfoId", 64, -1)

        val AUTO_CREATE_SIMPLE_MEMBER_FIELD = XSystemFieldContainer.registerBooleanField("autoCreateSimpleMember", 65)

        val SIMPLE_MEMBER_CASE_SENSITIVE_FIELD =
            XSystemFieldContainer.registerBooleanField("simpleMemberCaseSensitive", 66)

        val SLOW_EVOLVING_PROFILES_FIELD = XSystemFieldContainer.registerXObjectListField("slowEvolvingProfiles", 67)

        val TREE_EVOLUTION_SCOPE_MODEL_FIELD = XSystemFieldContainer.registerStringField("treeEvolutionScopeModel", 68)

        /**
         * With a negative extendBucketsEntryId the member is fetched through the indexer;
         * otherwise tryGet is used and a missing name throws a runtime exception carrying the
         * dimension and member names.
         */
        fun getStandardMember(dimensionBuilder: DimensionBuilder, name: String): MemberBuilder {
            return if (dimensionBuilder.extendBucketsEntryId < 0) {
                dimensionBuilder.members[name]
            } else {
                dimensionBuilder.members.tryGet(name) ?:
                throw Res.getRuntimeException(
                    Res.dimensionBuilderException_1,
                    dimensionBuilder.name,
                    name
                )
            }
        }
    }
}
