/*
 * Base type for builders of cube data lock scopes, kept as views over an XObject and mapped
 * polymorphically by Jackson through a "type" property. The companion converts between XObjects
 * and builders using a type tag stored in a system field. select(XObject) reads the tag and wraps
 * the object, select(builder) writes the tag back and returns the underlying object, and from
 * turns a built scope back into a builder. "bitMapScopes.v1" is the only tag handled; any other
 * tag or builder kind throws.
 */
package kd.bos.olapServer2.metadata

import com.fasterxml.jackson.annotation.JsonIgnore
import com.fasterxml.jackson.annotation.JsonSubTypes
import com.fasterxml.jackson.annotation.JsonTypeInfo

import kd.bos.olapServer2.common.NotSupportedException
import kd.bos.olapServer2.common.Version
import kd.bos.olapServer2.metadata.xObjectStorages.IXObjectView
import kd.bos.olapServer2.metadata.xObjectStorages.XField
import kd.bos.olapServer2.metadata.xObjectStorages.XObject
import kd.bos.olapServer2.metadata.xObjectStorages.XSystemFieldContainer
import kd.bos.olapServer2.tools.Res

/**
 * 构建[ICubeDataLockScopes] 对象器
 */
@JsonTypeInfo(use = JsonTypeInfo.Id.NAME, include = JsonTypeInfo.As.PROPERTY, property = "type")
@JsonSubTypes(JsonSubTypes.Type(value = BitMapCubeDataLockScopesBuilder::class, name = "bitMapScopes.v1"))
abstract class CubeDataLockScopesBuilder(@JsonIgnore override val x: XObject): IXObjectView {

    /**
     * 根据当前对象数据创建CubeDataLockScopes对象
     */
    abstract fun build(cubeName: String, dimCol: DimensionCollection): ICubeDataLockScopes

    companion object {

        /**
         * Registered when the companion initialises; both select methods read or write the tag
         * through this field.
         */
        val TYPE_FIELD: XField = XSystemFieldContainer.registerNotNullStringField("type", 1701)

        /**
         * 创建视图对象表明布局的Type
         */
        private fun getType(xObject: XObject): String {
            // The field is registered as a not-null string, so the value is cast directly.
            return xObject.getValue(TYPE_FIELD) as String
        }

        private fun setType(xObject: XObject, value: String) {
            xObject.setValue(TYPE_FIELD, value)
        }

        fun select(xObj: XObject?): CubeDataLockScopesBuilder? {
            if (xObj == null) return null
            // The string matches the JsonSubTypes name, so stored objects and Jackson agree on the
            // tag.
            if (getType(xObj) == "bitMapScopes.v1") {
                return BitMapCubeDataLockScopesBuilder(xObj)
            }
            // An unknown tag throws, with the current version included in the message.
            throw Res.getNotSupportedException(Res.commonException_10, Version.currentVersion.toString())
        }

        fun select(builder: CubeDataLockScopesBuilder?): XObject? {
            if (builder == null) return null
            if (builder is BitMapCubeDataLockScopesBuilder) {
                // Writes the tag onto the builder's own XObject, which is returned rather than a
                // copy.
                setType(builder.x, "bitMapScopes.v1")
                return builder.x
            }
            throw NotSupportedException()
        }

        /**
         * An empty scope maps to null, matching select, which returns null for a null XObject.
         */
        fun from(source: ICubeDataLockScopes): CubeDataLockScopesBuilder? {
            return when (source) {
                is EmptyCubeDataLockScopes -> // 如果是空解锁范围，返回null
                    null
                is BitMapCubeDataLockScopes -> BitMapCubeDataLockScopesBuilder(source)
                else -> throw NotSupportedException()
            }
        }
    }
}
