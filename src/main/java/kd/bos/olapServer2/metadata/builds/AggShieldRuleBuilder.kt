/*
 * Base type for aggregate shielding-rule builders, mapping between a stored "type" name, the
 * concrete builder subclasses and built rule objects. Jackson reads the same "type" property
 * through the annotations. The two select functions read and write that name directly on the
 * XObject for code that works on raw storage. from turns a built AggShieldRule back into a
 * builder. Subclasses supply build, which turns their stored fields into an AggShieldRule.
 */
package kd.bos.olapServer2.metadata.builds

import com.fasterxml.jackson.annotation.JsonIgnore
import com.fasterxml.jackson.annotation.JsonSubTypes
import com.fasterxml.jackson.annotation.JsonTypeInfo
import kd.bos.olapServer2.common.NotSupportedException
import kd.bos.olapServer2.common.Version
import kd.bos.olapServer2.metadata.AggShieldRule
import kd.bos.olapServer2.metadata.BlackList
import kd.bos.olapServer2.metadata.DimensionCollection
import kd.bos.olapServer2.metadata.GroupAndMultiRule
import kd.bos.olapServer2.metadata.xObjectStorages.IXObjectView
import kd.bos.olapServer2.metadata.xObjectStorages.XObject
import kd.bos.olapServer2.metadata.xObjectStorages.XSystemFieldContainer
import kd.bos.olapServer2.tools.Res

/**
 * These names must match the strings in both select functions. A name changed in only one place
 * would work through Jackson but fail in select, or the reverse.
 */
@JsonTypeInfo(use = JsonTypeInfo.Id.NAME, include = JsonTypeInfo.As.PROPERTY, property = "type")
@JsonSubTypes(
        JsonSubTypes.Type(value=AggShieldRuleBlackListBuilder::class, name = "blackList.v1"),
        JsonSubTypes.Type(value=AggShieldRuleDataPartitionBuilder::class, name = "dataPartition.v1"))
abstract class AggShieldRuleBuilder(@JsonIgnore override val x:XObject) :IXObjectView, INamedBuilder {
    companion object {
        val NAME_FIELD = XSystemFieldContainer.registerNotNullStringField("name", 350)
        val TYPE_FIELD = XSystemFieldContainer.registerNotNullStringField("type", 351)

        /**
         * Private, so only this companion reads or writes the type name.
         */
        private var XObject.type
            get() = this.getValue(TYPE_FIELD) as String
            set(value) {this.setValue(TYPE_FIELD, value)}

        /**
         * Any type string other than the two known names throws, with the current version in the
         * message.
         */
        fun select(xObj: XObject) : AggShieldRuleBuilder =
            when (xObj.type) {
                "blackList.v1" -> AggShieldRuleBlackListBuilder(xObj)
                "dataPartition.v1" -> AggShieldRuleDataPartitionBuilder(xObj)
                else -> throw Res.getNotSupportedException(Res.commonException_10, Version.currentVersion.toString())
            }
        /**
         * Writes the type name onto the builder's own XObject and returns that same XObject; any
         * other subclass throws.
         */
        fun select(builder: AggShieldRuleBuilder) : XObject =
            when (builder) {
                is AggShieldRuleBlackListBuilder -> builder.apply{x.type = "blackList.v1"}
                is AggShieldRuleDataPartitionBuilder -> builder.apply{x.type = "dataPartition.v1"}
                else -> throw NotSupportedException()
            }.let { it.x }

        /**
         * The result is nullable: another rule type with xId -1 gives null, while one with xId 5
         * throws.
         */
        fun from(source: AggShieldRule) =
            when(source) {
                is BlackList -> AggShieldRuleBlackListBuilder(source)
                is GroupAndMultiRule -> AggShieldRuleDataPartitionBuilder(source)
                // other rule types yield no builder only when they have no stored id
                else -> if(source.xId<0) null else throw NotSupportedException()
            }
    }

    override var name:String
        get() = x.getValue(NAME_FIELD) as String
        set(value) {x.setValue(NAME_FIELD, value)}
    /**
     * Each subclass turns its stored names into a rule against the given dimensions.
     */
    abstract fun build(dimensions: DimensionCollection): AggShieldRule
}
