/*
 * Overlays a current sparse list on a source list. A read returns the current value unless it is
 * the undefined marker, compared by identity, and then falls back to the source.
 */
package kd.bos.olapServer2.collections

import kd.bos.olapServer2.common.undefined

class ImmutableDifferenceListAny<E>(currentMeasure: IImmutableSparseList<out E>,
                                    sourceMeasure: IImmutableSparseList<out E>) : IImmutableSparseList<E> {
    private val currentMeasure = currentMeasure as IImmutableSparseList<E>
    private val sourceMeasure = sourceMeasure as IImmutableSparseList<E>
    override operator fun get(index: Long): E {
        val value = currentMeasure[index]
        return if (value === undefined) sourceMeasure[index] else value
    }
}
