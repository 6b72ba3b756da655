/*
 * Named metadata item that holds its xId and a collection of dimension filters.
 */
package kd.bos.olapServer2.metadata

import kd.bos.olapServer2.dataSources.XDimensionFilterCollection

class XValidSet(xId: Int, override val name: String, val filterItems: XDimensionFilterCollection) : AbstractMetadata(xId),IMetadataItem {

}
