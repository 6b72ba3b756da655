/*
 * Keeps a list of name/value properties over an XObjectList, looked up by name without regard to
 * case. Setting an unknown name checks it with PropertyBag and appends it only when the value is
 * non-empty. Setting an existing name to empty removes it. build copies the entries, with their
 * XObject ids, into a PropertyValueCollection.
 */
package kd.bos.olapServer2.metadata.builds

import kd.bos.olapServer2.common.PropertyBag
import kd.bos.olapServer2.metadata.PropertyValueCollection
import kd.bos.olapServer2.metadata.PropertyValueItem
import kd.bos.olapServer2.metadata.xObjectStorages.XObjectList
import kd.bos.olapServer2.metadata.xObjectStorages.XObjectViewList
import kd.bos.olapServer2.tools.Res

class PropertyValueBuilderCollection(items:XObjectList):XObjectViewList<PropertyValueBuilder>(items,::PropertyValueBuilder){
    operator fun get(name:String):String{
        val index=getIndex(name)
        // A missing name reads as an empty string, which matches set, where an empty value means
        // absent.
        if (index<0)return ""
        return this[index].value
    }
    operator fun set(name:String,value:String){
        val index=getIndex(name)
        if (index<0){
            // Names are checked only when adding. Updates and removals skip the check.
            if (!PropertyBag.isPropertyName(name)) {
                throw Res.getIllegalArgumentException(Res.propertyBagException_1, name)
            }
            if (value.isNotEmpty()) {
                this.add(PropertyValueBuilder(name, value))
            }
        }else{
            // an empty value removes the entry
            if (value.isEmpty()){
                // Removes by XObject from the underlying items list, so later indexes shift down
                // by one.
                this.items.remove(this[index].x )
            }else {
                this[index].value = value
            }
        }
    }
    private fun getIndex(name:String):Int{
        // Scans linearly and returns the first match, so "Color" finds "color".
        this.forEachIndexed { index, e ->
            if (e.name.equals(name,true)) return index
        }
        return -1
    }
    /**
     * Appends without clearing existing entries or merging duplicate names.
     */
    fun from(source:PropertyValueCollection){
        for (item in source) {
            this.add(PropertyValueBuilder(item))
        }
    }
    fun build():PropertyValueCollection{
        val list= this.map { PropertyValueItem(it.x.id,it.name,it.value) }.toList()
        return PropertyValueCollection(list)
    }
}
