package kd.bos.olapServer2.storages.selectors

import kd.bos.olapServer2.memoryMappedFiles.byteBufferProviders.IByteBufferProvider

/**
 * A selector picks the storage of one kind of data; all share the buffer provider and the
 * context of the selector that created them.
 */
abstract class SelectorBase(protected val bufferProvider: IByteBufferProvider, val ctx: SelectorContext) {

    /**
     * Creates another selector over the same buffer provider and context.
     */
    protected fun <T : SelectorBase> create(constructor: (IByteBufferProvider, SelectorContext) -> T): T {
        return constructor(bufferProvider, ctx)
    }
}
