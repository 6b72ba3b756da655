/*
 * Wraps an XObject as a builder for a data scope made of named dimension filter slices held in the
 * XObject's slices list. The constructor from SliceScope copies the name and the slices into a
 * fresh XObject, and build turns them into a SliceScope resolved against the given dimensions.
 */
package kd.bos.olapServer2.metadata.builds

import com.fasterxml.jackson.annotation.JsonCreator
import kd.bos.olapServer2.metadata.CubeDataScope
import kd.bos.olapServer2.metadata.DimensionCollection
import kd.bos.olapServer2.metadata.SliceScope
import kd.bos.olapServer2.metadata.xObjectStorages.XObject
import kd.bos.olapServer2.metadata.xObjectStorages.XObjectList
import kd.bos.olapServer2.metadata.xObjectStorages.XSystemFieldContainer
import kd.bos.olapServer2.tools.Res

class SliceScopeBuilder(x: XObject): CubeDataScopeBuilder(x) {
    @JsonCreator
    constructor() : this(XObject()) {
        CubeDataScopeBuilder.select(this);
    }

    constructor(source: SliceScope): this(XObject())
    {
        XObject.loading(x, source.xId) {
            select(this);
            name = source.name;
            slices.from(source.slices);
        }
    }

    /**
     * This is created on first access over the list stored in SLICES_FIELD, and the secondary
     * constructor fills it through from inside XObject.loading.
     */
    val slices: XDimensionFilterBuilderCollection by lazy {
        XDimensionFilterBuilderCollection(x.getValue(SliceScopeBuilder.SLICES_FIELD) as XObjectList)
    }

    override fun build(dimensions: DimensionCollection): CubeDataScope {
        // A scope with no slices is rejected with a not-supported exception carrying the scope
        // name, instead of being built as an empty SliceScope.
        if (slices.isEmpty()) throw Res.getNotSupportedException(Res.cubeDataScopeBuilderException_2, name);
        return SliceScope(x.id, name, slices.build(dimensions))
    }

    companion object {
        val SLICES_FIELD = XSystemFieldContainer.registerXObjectListField("slices", 1351);
    }
}
