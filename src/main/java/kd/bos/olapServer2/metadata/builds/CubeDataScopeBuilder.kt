/*
 * Forms the serializable base for cube data-scope builders, which keep their state in a backing
 * XObject, and maps between a stored type tag, the builder subclass and the CubeDataScope domain
 * type. On load, select(XObject) reads the tag and wraps the object in the matching builder.
 * Before storing, select(builder) writes the tag into the builder's own object, and from turns a
 * built scope back into a builder. Each subclass implements build, which produces its scope
 * against a DimensionCollection.
 */
package kd.bos.olapServer2.metadata.builds

import com.fasterxml.jackson.annotation.JsonIgnore
import com.fasterxml.jackson.annotation.JsonInclude
import com.fasterxml.jackson.annotation.JsonSubTypes
import com.fasterxml.jackson.annotation.JsonTypeInfo

import kd.bos.olapServer2.common.NotSupportedException
import kd.bos.olapServer2.common.Version
import kd.bos.olapServer2.metadata.BlackWhiteScope
import kd.bos.olapServer2.metadata.CubeDataScope
import kd.bos.olapServer2.metadata.DateScope
import kd.bos.olapServer2.metadata.DimensionCollection
import kd.bos.olapServer2.metadata.DiscretePointScope
import kd.bos.olapServer2.metadata.SliceScope
import kd.bos.olapServer2.metadata.SliceScopeV2
import kd.bos.olapServer2.metadata.xObjectStorages.IXObjectView
import kd.bos.olapServer2.metadata.xObjectStorages.XObject
import kd.bos.olapServer2.metadata.xObjectStorages.XSystemFieldContainer
import kd.bos.olapServer2.tools.Res
import kd.bos.olapServer2.tools.Res.getNotSupportedException

//json序列化
@JsonTypeInfo(
        use = JsonTypeInfo.Id.NAME, // 用于指定使用名称来区分子类，即 "type"
        include = JsonTypeInfo.As.PROPERTY, // 使用哪种属性作为子类的标识，这里是 "type"
        property = "type" // 类型属性的名称，在 JSON 中会作为 "type" 使用
)
/**
 * These names must match the tag strings in both select functions, because JSON and the XObject
 * path resolve subclasses separately.
 */
@JsonSubTypes(
        JsonSubTypes.Type(value = DiscretePointScopeBuilder::class,name = "discretePointScope.v1"),
        JsonSubTypes.Type(value = SliceScopeBuilder::class, name = "sliceScope.v1"),
        JsonSubTypes.Type(value = BlackWhiteScopeBuilder::class, name = "blackWhiteScope.v1"),
        JsonSubTypes.Type(value = SliceScopeV2Builder::class, name = "sliceScope.v2"),
        JsonSubTypes.Type(value = DateScopeBuilder::class, name = "dateScope.v1")
)
/**
 * The backing XObject is excluded from JSON, so only the properties the builders expose are
 * serialized.
 */
abstract class CubeDataScopeBuilder(@JsonIgnore override val x: XObject) : IXObjectView, INamedBuilder {

    /**
     * An empty name is left out of JSON output.
     */
    @get:JsonInclude(value = JsonInclude.Include.NON_EMPTY)
    override var name: String
        get() = x.getValue(NAME_FIELD) as String
        set(value) {
            x.setValue(NAME_FIELD, value)
        }

    abstract fun build(dimensions: DimensionCollection): CubeDataScope

    companion object {
        val NAME_FIELD = XSystemFieldContainer.registerNotNullStringField("name", 1251)

        val TYPE_FIELD = XSystemFieldContainer.registerNotNullStringField("type", 1252)

        private var XObject.type: String
            get() = getValue(TYPE_FIELD) as String
            set(value) {
                setValue(TYPE_FIELD, value)
            }

        /**
         * Any tag other than the five listed throws a not-supported exception that reports the
         * current version string.
         */
        fun select(xObj: XObject): CubeDataScopeBuilder {
            return when (xObj.type) {
                "discretePointScope.v1" -> DiscretePointScopeBuilder(xObj)
                "sliceScope.v1" -> SliceScopeBuilder(xObj)
                "blackWhiteScope.v1" -> BlackWhiteScopeBuilder(xObj)
                "sliceScope.v2" -> SliceScopeV2Builder(xObj)
                "dateScope.v1" -> DateScopeBuilder(xObj)
                else -> throw Res.commonException_10.getNotSupportedException(Version.currentVersion.toString())
            }
        }
        /**
         * This mutates the builder: it writes the tag into the builder's own XObject and returns
         * that same object, so the tag is present when select(XObject) later reads it back.
         */
        fun select(builder: CubeDataScopeBuilder): XObject {
            when (builder) {
                is DiscretePointScopeBuilder -> builder.x.type = "discretePointScope.v1"
                is SliceScopeBuilder -> builder.x.type = "sliceScope.v1"
                is BlackWhiteScopeBuilder -> builder.x.type = "blackWhiteScope.v1"
                is SliceScopeV2Builder -> builder.x.type = "sliceScope.v2"
                is DateScopeBuilder -> builder.x.type = "dateScope.v1"
                else -> throw NotSupportedException()
            }
            return builder.x
        }

        /**
         * Only these five scope types convert; any other CubeDataScope throws
         * NotSupportedException.
         */
        fun from(source: CubeDataScope): CubeDataScopeBuilder {
            return when (source) {
                is DiscretePointScope -> DiscretePointScopeBuilder(source)
                is SliceScope -> SliceScopeBuilder(source)
                is BlackWhiteScope -> BlackWhiteScopeBuilder(source)
                is SliceScopeV2 -> SliceScopeV2Builder(source)
                is DateScope -> DateScopeBuilder(source)
                else -> throw NotSupportedException()
            }
        }

        /**
         * 支撑动态日期树的演进。
         */
        fun CubeDataScopeBuilder?.supportDateScopeTreeEvolution(): Boolean {
            // A missing scope counts as supporting the evolution.
            if (this == null) {
                return true
            }
            if (this !is BlackWhiteScopeBuilder) {
                return false
            }
            // The result is true only when every white and black entry is a DateScopeBuilder.
            // Empty lists pass, so a black-white scope with no entries returns true, while one
            // with a single white SliceScopeBuilder returns false.
            if (this.whites.any { it !is DateScopeBuilder } || this.blacks.any { it !is DateScopeBuilder }) {
                return false
            }
            return true
        }

    }
}
