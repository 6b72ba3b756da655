/*
 * Presents one field-definition XObject as a mutable builder whose properties read and write keyed
 * slots of that object. name maps to the stored field name. fieldType is stored as an enum
 * ordinal. build() checks the id, fieldId and name, then picks nullability and a default value
 * from the type to produce an XField. The companion initializer fixes the enum order that the
 * stored ordinals depend on.
 */
package kd.bos.olapServer2.metadata.xObjectStorages

import com.fasterxml.jackson.annotation.JsonCreator
import com.fasterxml.jackson.annotation.JsonIgnore
import java.util.UUID
import kd.bos.olapServer2.common.NotSupportedException
import kd.bos.olapServer2.metadata.builds.INamedBuilder
import kd.bos.olapServer2.metadata.xObjectStorages.xFiles.XFileStorage
import kd.bos.olapServer2.tools.StringValidator

class XMetaFieldBuilder(@field:JsonIgnore override val x:XObject):IXObjectView, INamedBuilder {



    @JsonCreator
    constructor() : this(XObject())



    /**
     * Jackson ignores name, so it is not serialized under that name; it simply forwards to the
     * private fieldName slot.
     */
    @get:JsonIgnore
    @set:JsonIgnore
    override var name: String
        get(){
            return fieldName
        }
        set(value) {
            fieldName = value
        }

    private var fieldName: String
        get() { return x.getValue(XFileStorage.XField_FieldName_Field) as String }
        set(value) { x.setValue(XFileStorage.XField_FieldName_Field,value) }

    var fieldId: Int
        get() { return x.getValue(XFileStorage.XField_FieldId_Field) as Int }
        set(value) { x.setValue(XFileStorage.XField_FieldId_Field,value) }


    /**
     * Reading indexes XFieldType.entries with the stored int, so a value outside 0..6 throws
     * IndexOutOfBoundsException.
     */
    var fieldType: XFieldType
        get() { return XFieldType.entries[ x.getValue(XFileStorage.XField_FieldType_Field) as Int ] }
        set(value) { x.setValue(XFileStorage.XField_FieldType_Field,value.ordinal) }



    fun build(): XField {

        // The lowest accepted id is 10000, so 9999 is rejected and 10000 passes.
        if (fieldId < 10000)
            throw IllegalArgumentException("error fieldId : fieldId = $fieldId")

        if (x.id >= -2) // field objects must have an id below -2
            throw IllegalArgumentException("error id : x.id = ${x.id}")

        StringValidator.validate(name)

        var allowNull =  false
        var defaultValue : Any?  = null

        // Only String allows null, with a null default. Int32, Boolean, UUID and ByteArray get
        // zero-like defaults such as 0, false, an all-zero UUID or an empty array. XObject and
        // List reach the else branch and throw.
        when(fieldType){
            XFieldType.Int32 -> { allowNull = false; defaultValue = 0 }
            XFieldType.Boolean -> { allowNull = false; defaultValue = false }
            XFieldType.String -> { allowNull = true; defaultValue = null }
            XFieldType.UUID ->{ allowNull = false;defaultValue= UUID(0,0); }
            XFieldType.ByteArray ->{ allowNull = false;defaultValue= ByteArray(0) }
            else -> { throw NotSupportedException("not support ${fieldType}") }
        }
        return XField(x.id, name, fieldId, fieldType, allowNull, defaultValue)
    }

    companion object {
        init {
            // If any check fails, the class does not initialize. That happens when the enum gains,
            // loses or reorders entries, which would change the meaning of stored ordinals.
            require(XFieldType.entries.size==7)
            XFieldType.entries.apply {
                require(this[0] == XFieldType.Int32)
                require(this[1] == XFieldType.Boolean)
                require(this[2] == XFieldType.String)
                require(this[3] == XFieldType.UUID)
                require(this[4] == XFieldType.ByteArray)
                require(this[5] == XFieldType.XObject)
                require(this[6] == XFieldType.List)
            }
        }
    }
}
