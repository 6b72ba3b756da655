/*
 * Keeps a named valid set in an XObject, with a name field and a nested list of dimension filter
 * builders. It can be filled by name or from a built XValidSet. build checks the name, builds each
 * filter against a DimensionCollection in list order and returns an XValidSet that carries this
 * object's id.
 */
package kd.bos.olapServer2.metadata.builds

import com.fasterxml.jackson.annotation.JsonCreator
import com.fasterxml.jackson.annotation.JsonIgnore
import java.util.ArrayList
import kd.bos.olapServer2.dataSources.XDimensionFilter
import kd.bos.olapServer2.dataSources.XDimensionFilterCollection
import kd.bos.olapServer2.metadata.DimensionCollection
import kd.bos.olapServer2.metadata.XValidSet
import kd.bos.olapServer2.metadata.xObjectStorages.IXObjectView
import kd.bos.olapServer2.metadata.xObjectStorages.XObject
import kd.bos.olapServer2.metadata.xObjectStorages.XObjectList
import kd.bos.olapServer2.metadata.xObjectStorages.XSystemFieldContainer
import kd.bos.olapServer2.tools.StringValidator

class XValidSetBuilder internal constructor(@JsonIgnore override val x: XObject) : INamedBuilder, IXObjectView {

    @JsonCreator
    constructor():this(XObject())
    /**
     * Sets only the name; the filter list is whatever the XObject holds for FILTERITEMS_FIELD.
     */
    constructor(name:String) : this(XObject()) {
        this.name = name
    }
    constructor(source: XValidSet) : this(XObject()) {
        XObject.loading(x, source.xId){
            name = source.name;
            // from appends one builder per source filter to this object's list.
            filterItems.from(source.filterItems)
        }
    }
    companion object {
        public val FILTERITEMS_FIELD = XSystemFieldContainer.registerXObjectListField("filterItems", 1201)
        val NAME_FIELD = XSystemFieldContainer.registerStringField("name", 1202)
    }

    /**
     * Created on first access and reused afterwards, so every caller shares one view over the same
     * XObjectList.
     */
    val filterItems by lazy {
        XDimensionFilterBuilderCollection(x.getValue(FILTERITEMS_FIELD) as XObjectList)
    }

    override var name: String
        get() = x.getValue(NAME_FIELD) as String
        set(value) {
            x.setValue(NAME_FIELD, value)
        }

    /**
     * The name is validated before any filter is built, so a bad name fails before any dimension
     * or member lookup. Any filter failure aborts the whole build and returns no partial result.
     */
    fun build(dimension: DimensionCollection): XValidSet {
        StringValidator.validate(name)
        var tempFilterItems = ArrayList<XDimensionFilter>()
        for (xDimensionFilterBuilder in filterItems) {
            tempFilterItems.add(xDimensionFilterBuilder.build(dimension))
        }
        return XValidSet(x.id,name, XDimensionFilterCollection(tempFilterItems.toTypedArray()))
    }

}
