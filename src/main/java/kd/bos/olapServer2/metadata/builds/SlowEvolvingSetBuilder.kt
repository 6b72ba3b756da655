/*
 * Maps slowly changing set builders to and from their stored XObject form and their runtime
 * ISlowEvolvingSet form. The class is sealed, and Jackson picks the subclass from a "type"
 * property, so the date-value variant is the only subtype handled here. select(XObject) reads the
 * stored type string to choose a wrapper, select(builder) writes that string back before the
 * object is stored, and from wraps a runtime set in a new builder. Each of these conversions
 * throws for any type it does not recognise.
 */
package kd.bos.olapServer2.metadata.builds

import com.fasterxml.jackson.annotation.JsonIgnore
import com.fasterxml.jackson.annotation.JsonSubTypes
import com.fasterxml.jackson.annotation.JsonTypeInfo

import kd.bos.olapServer2.common.NotSupportedException
import kd.bos.olapServer2.common.Version
import kd.bos.olapServer2.metadata.ISlowEvolvingSet
import kd.bos.olapServer2.metadata.expressions.DateValueSlowEvolvingSet
import kd.bos.olapServer2.metadata.xObjectStorages.IXObjectView
import kd.bos.olapServer2.metadata.xObjectStorages.XObject
import kd.bos.olapServer2.metadata.xObjectStorages.XSystemFieldContainer
import kd.bos.olapServer2.tools.Res

@JsonTypeInfo(use = JsonTypeInfo.Id.NAME, include = JsonTypeInfo.As.PROPERTY, property = "type")
@JsonSubTypes(
    JsonSubTypes.Type(
        value = DateValueSlowEvolvingSetBuilder::class, name = SlowEvolvingSetBuilder.TYPE_DATE_VALUE_SLOW_EVOLVING_SET_V1
    )
)
sealed class SlowEvolvingSetBuilder protected constructor(@JsonIgnore override val x: XObject) : IXObjectView {


    /**
     * 构建Metadata
     */
    abstract fun build(): ISlowEvolvingSet

    //region XFields

    companion object {
        /**
         * Registers the non-null string field "type" in the shared system field container.
         */
        val TYPE_FIELD = XSystemFieldContainer.registerNotNullStringField("type", 1951)
        //endregion

        /**
         * 日期值缓慢渐变集的类型名
         */
        internal const val TYPE_DATE_VALUE_SLOW_EVOLVING_SET_V1 = "dateValueSlowEvolvingSet.v1"

        //region XFields
        private fun XObject.getType() = this.getValue(CubeDataScopeBuilder.TYPE_FIELD)
        private fun XObject.setType(value: String) = this.setValue(CubeDataScopeBuilder.TYPE_FIELD, value)
        //endregion
        fun select(xObj: XObject?): SlowEvolvingSetBuilder? {
            // A null stored object yields a null builder rather than an exception.
            if (xObj == null) return null
            return when (xObj.getType()) {
                TYPE_DATE_VALUE_SLOW_EVOLVING_SET_V1 -> DateValueSlowEvolvingSetBuilder(xObj)
                else -> throw Version.currentVersion.let {
                    Res.getNotSupportedException(Res.commonException_10, it.toString())
                }
            }


        }

        /**
         * Stamps the type name onto the builder's own XObject, so a later select(XObject) can
         * rebuild the same subclass.
         */
        fun select(builder: SlowEvolvingSetBuilder?): XObject? {
            if (builder == null) return null
            val xObj = builder.x
            return when (builder) {
                is DateValueSlowEvolvingSetBuilder -> {
                    xObj.setType(TYPE_DATE_VALUE_SLOW_EVOLVING_SET_V1)
                    builder.x
                }
                else -> throw NotSupportedException()
            }
        }

        /**
         * Only a DateValueSlowEvolvingSet can be converted; any other implementation throws.
         */
        fun from(source: ISlowEvolvingSet): SlowEvolvingSetBuilder {
            return when (source) {
                is DateValueSlowEvolvingSet -> {
                    DateValueSlowEvolvingSetBuilder(source)
                }
                else -> throw NotSupportedException()
            }
        }
    }
}
