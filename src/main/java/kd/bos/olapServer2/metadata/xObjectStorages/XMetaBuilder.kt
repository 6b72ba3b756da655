/*
 * Wraps one XObject as a metadata builder and exposes two of its list slots, root objects and
 * fields, as typed builder collections that wrap each list item in a view builder. Each collection
 * is created on first access and then cached. The field collection can also look up a builder by
 * numeric id and build all fields into XField values.
 */
package kd.bos.olapServer2.metadata.xObjectStorages

import com.fasterxml.jackson.annotation.JsonIgnore
import kd.bos.olapServer2.metadata.builds.MetadataBuilderCollection
import kd.bos.olapServer2.metadata.xObjectStorages.xFiles.XFileStorage

class XMetaBuilder(@field:JsonIgnore val x:XObject) {


    constructor():this(XObject())


    /**
     * The cast throws ClassCastException if the slot does not hold an XObjectList; because of
     * lazy, the wrapper is kept even if that slot is later replaced in x.
     */
    val rootObjects by lazy { XMetaRootObjectBuilderCollection(
        x.getValue(XFileStorage.XMeta_XRootObjects_Field) as XObjectList
    ) }
    val fields by lazy { XMetaFieldBuilderCollection(
        x.getValue(XFileStorage.XMeta_Fields_Field) as XObjectList
    ) }

    class XMetaRootObjectBuilderCollection(items: XObjectList) :
        MetadataBuilderCollection<XMetaRootObjectBuilder>(items, {XMetaRootObjectBuilder(it)})


    class XMetaFieldBuilderCollection(items: XObjectList) :
        MetadataBuilderCollection<XMetaFieldBuilder>(items, {XMetaFieldBuilder(it)}){

        fun tryGet(fieldId: Int): XMetaFieldBuilder? {
            // Re-reads each builder's fieldId from its XObject and returns the first match, or
            // null when none match.
            return find { it.fieldId == fieldId }
        }

        fun build(): Iterator<XField> {
            // Builds lazily: each field is validated and built only when the caller advances the
            // iterator, so a bad field throws at that step.
            return iterator {
                forEach {
                    yield(it.build())
                }
            }
        }
    }



}
