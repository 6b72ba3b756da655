/*
 * Placeholder IMutableHeapByteContainer whose add, remove, immutableObject and updated all throw
 * NotSupportedException, while gc does nothing.
 */
package kd.bos.olapServer2.memoryMappedFiles.concurrentDynamicData

import kd.bos.olapServer2.common.EventArgs
import kd.bos.olapServer2.common.EventHandlerList
import kd.bos.olapServer2.common.NotSupportedException

internal object NullHeapByteContainer : IMutableHeapByteContainer {
    override fun add(newValue: ByteArray, newLength: Int): Long =
            throw NotSupportedException("NullHeapByteContainer not support `add` method")

    override fun remove(byteOffset: Long, length: Int) {
        throw NotSupportedException("NullHeapByteContainer not support `remove` method")
    }

    /**
     * This is the only member that does not throw, so calling gc on this object is always
     * harmless.
     */
    override fun gc() {}

    override val immutableObject: IImmutableHeapByteContainer
        get() = throw NotSupportedException("NullHeapByteContainer not support `getImmutableObject` method")

    override val updated: EventHandlerList<Any, EventArgs>
        get() = throw NotSupportedException("NullHeapByteContainer not support `updated` attribute")
}
