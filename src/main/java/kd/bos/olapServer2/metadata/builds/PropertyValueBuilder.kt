/*
 * Presents one name/value pair stored in an XObject. Both properties read and write through two
 * registered not-null string fields. The constructors either start from an empty XObject or copy
 * from a PropertyValueItem.
 */
package kd.bos.olapServer2.metadata.builds

import com.fasterxml.jackson.annotation.JsonIgnore

import kd.bos.olapServer2.metadata.PropertyValueItem
import kd.bos.olapServer2.metadata.xObjectStorages.IXObjectView
import kd.bos.olapServer2.metadata.xObjectStorages.XObject
import kd.bos.olapServer2.metadata.xObjectStorages.XSystemFieldContainer

class PropertyValueBuilder(@JsonIgnore override val x: XObject ): IXObjectView, INamedBuilder {
    companion object{
        /**
         * The companion registers these field descriptors once, and every builder instance shares
         * them.
         */
        val NAME_FIELD=XSystemFieldContainer.registerNotNullStringField("name",551)
        val VALUE_FIELD=XSystemFieldContainer.registerNotNullStringField("value", 552)
    }

    constructor():this(XObject())
    constructor(name:String,value:String):this(){
        this.name=name
        this.value=value
    }
    @JsonIgnore
    constructor(source:PropertyValueItem):this(){
        // Assigns inside XObject.loading and passes the source xId, unlike the two-string
        // constructor, which uses plain setters.
        XObject.loading(x,source.xId){
            name=source.name
            value=source.value
        }
    }
    override var name: String
        get() = x.getValue(NAME_FIELD) as String
        set(value) { x.setValue(NAME_FIELD,value)  }

    var value: String
        get() = x.getValue(VALUE_FIELD) as String
        set(value) { x.setValue(VALUE_FIELD,value)  }
}
