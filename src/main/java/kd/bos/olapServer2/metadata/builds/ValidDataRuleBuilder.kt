/*
 * Defines the base builder for valid-data rules, which stores its name and type in an XObject and
 * converts in both directions between builders and runtime ValidDataRule objects. Jackson and
 * select both use the "validRule.v1" type name for DefaultValidDataRuleBuilder, which is the only
 * concrete subtype handled. Subclasses supply build, which turns the builder into a runtime rule
 * against a dimension set, and validate, which checks it against a cube.
 */
package kd.bos.olapServer2.metadata.builds

import com.fasterxml.jackson.annotation.JsonIgnore
import com.fasterxml.jackson.annotation.JsonSubTypes
import com.fasterxml.jackson.annotation.JsonTypeInfo

import kd.bos.olapServer2.common.NotSupportedException
import kd.bos.olapServer2.metadata.Cube
import kd.bos.olapServer2.metadata.DefaultValidDataRule
import kd.bos.olapServer2.metadata.DimensionCollection
import kd.bos.olapServer2.metadata.ValidDataRule
import kd.bos.olapServer2.metadata.xObjectStorages.IXObjectView
import kd.bos.olapServer2.metadata.xObjectStorages.XObject
import kd.bos.olapServer2.metadata.xObjectStorages.XSystemFieldContainer

@JsonTypeInfo(use = JsonTypeInfo.Id.NAME, include = JsonTypeInfo.As.PROPERTY, property = "type")
@JsonSubTypes(
    JsonSubTypes.Type(
        value = DefaultValidDataRuleBuilder::class, name = "validRule.v1"
    )
)
/**
 * Implements INamedBuilder, so the rule name lives in the XObject under NAME_FIELD.
 */
abstract class ValidDataRuleBuilder(@JsonIgnore override val x: XObject) : IXObjectView, INamedBuilder {

    /**
     * 构建Metadata
     */
    abstract fun build(dimensions: DimensionCollection): ValidDataRule

    abstract fun validate(cube: Cube)


    override var name: String
        get() = x.getValue(NAME_FIELD) as String
        set(value) = x.setValue(NAME_FIELD, value)

    companion object {
        val NAME_FIELD = XSystemFieldContainer.registerNotNullStringField("name", 1051)


        val TYPE_FIELD = XSystemFieldContainer.registerNotNullStringField("type", 1052)


        private fun XObject.getType() = this.getValue(TYPE_FIELD)
        private fun XObject.setType(value: String) = this.setValue(TYPE_FIELD, value)

        // Writes "validRule.v1" into the builder's XObject before returning it, so the stored form
        // records its subtype.
        fun select(builder: ValidDataRuleBuilder): XObject {
            return when (builder) {
                is DefaultValidDataRuleBuilder -> {
                    builder.x.setType("validRule.v1")
                    builder.x
                }
                else -> throw NotSupportedException()
            }
        }

        // Returns null for a rule of another type with a negative xId, which lets callers skip it;
        // the same kind of rule with an xId of 0 or more throws.
        fun from(source: ValidDataRule): ValidDataRuleBuilder? {
            return when (source) {
                is DefaultValidDataRule -> {
                    DefaultValidDataRuleBuilder(source)
                }
                else -> if (source.xId < 0) {
                    null
                } else {
                    throw NotSupportedException()
                }
            }
        }
    }
}
