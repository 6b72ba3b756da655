package kd.bos.olapServer2.memoryMappedFiles.minBitmapV4.canUpdateBitmap

import java.io.Flushable

import kd.bos.olapServer2.collections.IImmutableBitmap

/**
 * Readable bitmap that also stores whole longs by index and can be flushed.
 */
interface IMutableBitmap :IImmutableBitmap,Flushable {
    operator fun set(index: Long,value:Long)
}
