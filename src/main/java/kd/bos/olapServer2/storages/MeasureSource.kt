/*
 * Groups the index container, heap byte container and optional key container for a measure, and
 * destructures into them in that order.
 */
package kd.bos.olapServer2.storages

import kd.bos.olapServer2.memoryMappedFiles.concurrentDynamicData.IMutableHeapByteContainer
import kd.bos.olapServer2.memoryMappedFiles.containers.IMutableFullSegmentContainer

class MeasureSource(val indexContainer: IMutableFullSegmentContainer, val heapContainer: IMutableHeapByteContainer, val keyContainer: IMutableFullSegmentContainer?) {
    operator fun component1(): IMutableFullSegmentContainer = indexContainer

    operator fun component2(): IMutableHeapByteContainer = heapContainer

    operator fun component3(): IMutableFullSegmentContainer? = keyContainer
}
