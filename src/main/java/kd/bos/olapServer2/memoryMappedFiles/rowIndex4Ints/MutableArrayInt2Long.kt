/*
 * Presents one growable long array over a single dynamic buffer. Entries are stored as 4-byte ints
 * until resize is asked for more than Int.MAX_VALUE entries, and as 8-byte longs after that.
 * _isIntMode routes each call to one of two views built on the same metadata and resource. The
 * switch happens once, inside resize, after the stored entries are widened in place.
 */
package kd.bos.olapServer2.memoryMappedFiles.rowIndex4Ints

import java.io.Flushable

import kd.bos.olapServer2.collections.IMutableArrayLong
import kd.bos.olapServer2.collections.IMutableParallelArrayLong
import kd.bos.olapServer2.memoryMappedFiles.IArrayMetadata
import kd.bos.olapServer2.memoryMappedFiles.MutableArrayLong
import kd.bos.olapServer2.memoryMappedFiles.byteBufferProviders.IDynamicByteBufferResource

internal class MutableArrayInt2Long(metadata: IArrayMetadata, private val res: IDynamicByteBufferResource)
    : IMutableArrayLong, IMutableParallelArrayLong, Flushable {
    /**
     * Both views address the same res bytes with different layouts, so only the view chosen by
     * _isIntMode is used at any time.
     */
    private val intProxy = MutableArrayLong4Int(metadata, res)
    private val longProxy = MutableArrayLong(metadata, res)
    private var _isIntMode = true
    override fun get(index: Long): Long = if (_isIntMode) intProxy[index] else longProxy[index]
    override val length: Long
        get() = if (_isIntMode) intProxy.length else longProxy.length

    override operator fun set(index: Long, value: Long) {
        if (_isIntMode) {
            intProxy[index] = value
        } else {
            longProxy[index] = value
        }
    }

    override fun getVolatile(index: Long): Long =
        if (_isIntMode) intProxy.getVolatile(index) else longProxy.getVolatile(index)

    override fun compareAndSet(index: Long, expect: Long, value: Long): Boolean =
        if (_isIntMode) intProxy.compareAndSet(index,expect, value) else longProxy.compareAndSet(index,expect, value)

    override fun resize(newSize: Long) {
        // True only when newSize exceeds Int.MAX_VALUE. A
        // negative newSize never switches the mode.
        if (_isIntMode && newSize > Int.MAX_VALUE) {
            //需要切换到longMode
            changeToLongMode(newSize)
        }
        // The mode check above must come first, because the int view rejects any size over
        // 0x7fff_ffff; a call with 3_000_000_000 therefore lands on the long view.
        if (_isIntMode) {
            intProxy.resize(newSize)
        } else {
            longProxy.resize(newSize)
        }
    }

    private fun changeToLongMode(newSize: Long) {
        // Entries already written are widened to longs, from the last one down, so that no int is
        // overwritten before it is read.
        val length = intProxy.length
        longProxy.resize(newSize)
        val buffer = res.contentBuffer
        for (i in length - 1 downTo 0) {
            // Int i sits at byte 4*i and long i at byte 8*i, so writing long i overwrites ints 2*i
            // and 2*i+1, and this downward loop has already read both.
            longProxy[i] = buffer.getInt(i shl 2).toLong()
        }
        _isIntMode = false
    }

    override fun fill(value: Long) {
        if (_isIntMode) {
            intProxy.fill(value)
        } else {
            longProxy.fill(value)
        }
    }

    override fun flush() {
        if (_isIntMode) {
            intProxy.flush()
        } else {
            longProxy.flush()
        }
    }

}
