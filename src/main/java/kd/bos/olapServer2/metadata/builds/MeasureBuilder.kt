/*
 * A mutable, Jackson-serializable view over an XObject that holds one measure's settings while it
 * is created or modified; every property reads or writes one registered system field of x. A
 * builder can start empty (for JSON), start from a name (which also receives a random global ID),
 * or be copied from an existing Measure. build(position) turns the stored fields into a Measure
 * without its source measures. endBuild must then be called once the cube's measures exist, so
 * that the leftMeasure/rightMeasure UUIDs become Measure references; null_ID stands for "no source
 * measure".
 */
package kd.bos.olapServer2.metadata.builds

import com.fasterxml.jackson.annotation.JsonCreator
import com.fasterxml.jackson.annotation.JsonIgnore
import com.fasterxml.jackson.annotation.JsonProperty
import kd.bos.olapServer2.metadata.ComponentMetadata
import kd.bos.olapServer2.metadata.Cube
import kd.bos.olapServer2.metadata.IAliasedItem
import kd.bos.olapServer2.metadata.Measure
import kd.bos.olapServer2.metadata.OlapDataTypes
import kd.bos.olapServer2.metadata.xObjectStorages.IXObjectView
import kd.bos.olapServer2.metadata.xObjectStorages.XObject
import kd.bos.olapServer2.metadata.xObjectStorages.XSystemFieldContainer
import java.util.UUID

/**
 * 指标生成器。用于在指标创建或修改时创建副本。
 *
 * @see IXObjectView
 * @see INamedBuilder
 * @see IAliasedItem
 */
class MeasureBuilder(@field:JsonIgnore override val x: XObject) : IXObjectView, INamedBuilder, IAliasedItem {

    @JsonCreator
    constructor() : this(XObject())

    @JsonIgnore
    constructor(name: String) : this() {
        // The name is set before repairGlobalID runs; GLOBALID_FIELD defaults to null_ID, so this
        // always gives a new builder a random UUID.
        this.name = name
        this.repairGlobalID()
    }

    @JsonIgnore
    constructor(source: Measure) : this() {
        // The copy runs inside XObject.loading with the source's xId. The source measures are
        // stored as their global IDs, and a missing reference is stored as null_ID, because the
        // builder keeps only UUIDs and endBuild turns them back into Measure objects.
        XObject.loading(x, source.xId) {
            name = source.name
            aliases = source.aliases
            globalID = source.globalID
            dataType = source.dataType
            allowNull = source.allowNull
            isList = source.isList
            dataFormat = source.realDataFormat
            leftMeasure = if (source.leftMeasure == null) ComponentMetadata.null_ID else source.leftMeasure!!.globalID
            rightMeasure = if (source.rightMeasure == null) ComponentMetadata.null_ID else source.rightMeasure!!.globalID
            readonlyExpression = source.readonlyExpression
        }
    }

    override var name: String
    get() {
       return x.getValue(NAME_FIELD) as String
    }
    set(value) {
        x.setValue(NAME_FIELD, value)
    }

    @get:JsonIgnore
    override var aliases: Collection<String>
    get() {
        // Aliases are not stored as a list: they are split from the single nullable alias string,
        // and the setter joins the collection back into that string.
        return IAliasedItem.Utils.splitAlias(alias)
    }
    set(value) {
        alias = IAliasedItem.Utils.joinAlias(value)
    }

    private var alias: String?
    get() {
        return x.getValueWithNull(ALIAS_FIELD) as String?
    }
    set(value) {
        x.setValue(ALIAS_FIELD, value)
    }

    /**
     * 获取或设置指标的唯一ID
     */
    var globalID: UUID
    get() {
        return x.getValue(GLOBALID_FIELD) as UUID
    }
    set(value) {
        x.setValue(GLOBALID_FIELD, value)
    }

    /**
     * 获取指标的数据类型。
     */
    var dataType: OlapDataTypes
    get() {
        // The type is stored as the enum constant's name (default `object`); valueOf throws
        // IllegalArgumentException if the stored string matches no OlapDataTypes constant.
        return OlapDataTypes.valueOf(x.getValue(DATATYPE_FIELD) as String)
    }
    set(value) {
        x.setValue(DATATYPE_FIELD, value.name)
    }

    var allowNull: Boolean
    get() {
        // The stored flag can only widen nullability: an `object` measure or a list measure reads
        // as nullable even when false was set. For example, with allowNull=false and isList=true
        // this returns true.
        return x.getValue(ALLOWNULL_FIELD) as Boolean || dataType == OlapDataTypes.`object` || isList
    }
    set(value) {
        x.setValue(ALLOWNULL_FIELD, value)
    }

    /**
     * A Kotlin Boolean named isList gets the getter isList(), which Jackson would otherwise name
     * "list"; these annotations keep the JSON key as "isList".
     */
    @get:JsonProperty("isList")
    @set:JsonProperty("isList")
    var isList: Boolean
    get() {
        return x.getValue(ISLIST_FIELD) as Boolean
    }
    set(value) {
        x.setValue(ISLIST_FIELD, value)
    }

    var dataFormat: String
    get() {
        return x.getValue(DATAFORMAT_FIELD) as String
    }
    set(value) {
        x.setValue(DATAFORMAT_FIELD, value)
    }

    /**
     * Holds the globalID of another measure in the same cube, or null_ID when there is none; it is
     * resolved only in endBuild.
     */
    var rightMeasure: UUID
    get() {
        return x.getValue(RIGHTMEASURE_FIELD) as UUID
    }
    set(value) {
        x.setValue(RIGHTMEASURE_FIELD, value)
    }

    var leftMeasure: UUID
    get() {
        return x.getValue(LEFTMEASURE_FIELD) as UUID
    }
    set(value) {
        x.setValue(LEFTMEASURE_FIELD, value)
    }

    var readonlyExpression : String?
        get() {
            return x.getValueWithNull(READONLYEXPRESSION_FIELD) as String?
        }
        set(value) {
            x.setValue(READONLYEXPRESSION_FIELD, value)
        }

    /**
     * 根据当前对象的属性生产一个指标对象。
     */
    fun build(position: Int): Measure {
        // The left and right source measures are not passed here, because the measures they point
        // to may not be built yet; endBuild adds them afterwards.
        return Measure(
            x.id,
            this.name,
            this.aliases,
            position,
            this.globalID,
            this.allowNull,
            this.dataType,
            this.isList,
            this.dataFormat,
            this.readonlyExpression)
    }

    fun repairGlobalID() {
        // Only an unset ID is replaced, so repeated calls keep an existing ID, and IDs copied from
        // a source Measure survive.
        if (globalID == ComponentMetadata.null_ID) {
            globalID = UUID.randomUUID()
        }
    }

    override fun toString(): String {
        return "$name:dataType=$dataType"
    }

    companion object {
        /**
         * 名称
         */
        val NAME_FIELD = XSystemFieldContainer.registerNotNullStringField("name", 101)

        /**
         * 数据类型
         */
        val DATATYPE_FIELD = XSystemFieldContainer.registerNotNullStringField("dataType", 102, OlapDataTypes.`object`.name)

        /**
         * 是否可为空
         */
        val ALLOWNULL_FIELD = XSystemFieldContainer.registerBooleanField("allowNull", 103)

        /**
         * 是否为列表
         */
        val ISLIST_FIELD = XSystemFieldContainer.registerBooleanField("isList", 104)

        /**
         * 数据格式
         */
        val DATAFORMAT_FIELD = XSystemFieldContainer.registerNotNullStringField("dataFormat", 105)

        /**
         * 别名
         */
        val ALIAS_FIELD = XSystemFieldContainer.registerStringField("alias", 106)

        val GLOBALID_FIELD = XSystemFieldContainer.registerUUIDField("globalID", 107, ComponentMetadata.null_ID)

        val LEFTMEASURE_FIELD = XSystemFieldContainer.registerUUIDField("leftMeasure", 108, ComponentMetadata.null_ID)

        val RIGHTMEASURE_FIELD = XSystemFieldContainer.registerUUIDField("rightMeasure", 109, ComponentMetadata.null_ID)

        val READONLYEXPRESSION_FIELD = XSystemFieldContainer.registerStringField("readonlyExpression", 110)
    }

    /**
     * This must run after the cube's measure collection exists. Each UUID is looked up in
     * cube.measures, and null_ID is passed on as null.
     */
    fun endBuild(cube:Cube, measure:Measure) {
        measure.resetSourceMeasure(
            if (leftMeasure != ComponentMetadata.null_ID)  cube.measures[leftMeasure] else null,
            if (rightMeasure != ComponentMetadata.null_ID)  cube.measures[rightMeasure] else null)
    }
}
