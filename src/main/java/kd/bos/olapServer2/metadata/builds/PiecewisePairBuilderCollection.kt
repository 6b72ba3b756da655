/*
 * Wraps an XObjectList as PiecewisePairBuilder views. from appends one builder per source pair, in
 * source order, and keeps any existing entries.
 */
package kd.bos.olapServer2.metadata.builds

import kd.bos.olapServer2.metadata.PiecewisePair
import kd.bos.olapServer2.metadata.xObjectStorages.XObjectList

class PiecewisePairBuilderCollection(items:XObjectList): MetadataBuilderCollection<PiecewisePairBuilder>(items,::PiecewisePairBuilder) {
    fun from(source: List<PiecewisePair>){
        for (item in source) {
            this.add(PiecewisePairBuilder(item))
        }
    }
}
