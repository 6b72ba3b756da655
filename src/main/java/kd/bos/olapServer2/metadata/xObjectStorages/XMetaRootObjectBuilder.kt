/*
 * Presents one root-object entry XObject as a builder with two slots: a name, exposed through the
 * INamedBuilder name property, and an optional attached XObject. It can wrap an existing object,
 * or start from a fresh XObject with or without an initial name. All state lives in x, so changes
 * go straight into the wrapped object.
 */
package kd.bos.olapServer2.metadata.xObjectStorages

import com.fasterxml.jackson.annotation.JsonCreator
import com.fasterxml.jackson.annotation.JsonIgnore
import kd.bos.olapServer2.metadata.builds.INamedBuilder
import kd.bos.olapServer2.metadata.xObjectStorages.xFiles.XFileStorage

class XMetaRootObjectBuilder(@field:JsonIgnore override val x:XObject):IXObjectView,INamedBuilder {


    @JsonIgnore
    constructor(name:String):this(XObject()){
        this.name = name
    }


    @JsonCreator
    constructor() : this(XObject())



    @get:JsonIgnore
    @set:JsonIgnore
    override var name: String
        get() {
            return rootObjectName
        }
        set(value) {
            rootObjectName = value
        }

    private var rootObjectName: String
        get() { return x.getValue(XFileStorage.XRootObject_RootObjectName_Field) as String }
        set(value) { x.setValue(XFileStorage.XRootObject_RootObjectName_Field,value) }

    /**
     * Reads through getValueWithNull and is typed nullable, so an entry may have no root object
     * attached.
     */
    var rootObject: XObject?
        get() { return x.getValueWithNull(XFileStorage.XRootObject_RootObject_Field) as XObject? }
        set(value) { x.setValue(XFileStorage.XRootObject_RootObject_Field,value) }



}
