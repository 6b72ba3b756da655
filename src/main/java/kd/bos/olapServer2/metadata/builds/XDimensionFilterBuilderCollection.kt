/*
 * Presents an XObjectList as a list of XDimensionFilterBuilder, wrapping each stored XObject
 * through the factory in the constructor. from appends one builder per source filter, and build
 * turns every builder into an XDimensionFilter in list order.
 */
package kd.bos.olapServer2.metadata.builds

import kd.bos.olapServer2.dataSources.XDimensionFilterCollection
import kd.bos.olapServer2.metadata.DimensionCollection
import kd.bos.olapServer2.metadata.xObjectStorages.XObject
import kd.bos.olapServer2.metadata.xObjectStorages.XObjectList
import kd.bos.olapServer2.metadata.xObjectStorages.XObjectViewList

class XDimensionFilterBuilderCollection : XObjectViewList<XDimensionFilterBuilder> {
    constructor(items: XObjectList) : super(items, { x: XObject -> XDimensionFilterBuilder(x) })

    /**
     * Only appends and never clears, so items already in the list stay.
     */
    fun from(source: XDimensionFilterCollection) {
        for (xDimensionFilter in source) {
            add(XDimensionFilterBuilder(xDimensionFilter))
        }
    }

    fun build(dims: DimensionCollection): XDimensionFilterCollection {
        return XDimensionFilterCollection(Array(size){ i -> get(i).build(dims) })
    }
}
