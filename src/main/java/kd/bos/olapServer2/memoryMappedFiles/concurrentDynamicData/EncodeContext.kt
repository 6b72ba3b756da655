/*
 * Supplies byte arrays for encoding. Requests of up to 252 bytes reuse one shared array, and
 * larger requests allocate a new one. current always names the array last handed out or flushed
 * into.
 */
package kd.bos.olapServer2.memoryMappedFiles.concurrentDynamicData

import java.io.OutputStream

import kd.bos.olapServer2.tools.RecycledByteArrayOutputStream

class EncodeContext {
    private val _defaultByteArrayCache = ByteArray(252);
    private var _current: ByteArray = _defaultByteArrayCache;
    public val current: ByteArray
        get() = _current;

    val byteArray: ByteArray
        get() {
            // Reading byteArray also resets current to the shared array.
            _current = _defaultByteArrayCache;
            return _current;
        }

    fun getByteArray(len: Int): ByteArray {
        _current = if (len <= _defaultByteArrayCache.size) {
            _defaultByteArrayCache;
        } else {
            ByteArray(len);
        }
        return _current
    }

    var len: Int = 0;

    fun createStream(minCapacity: Int): OutputStream {
        // On flush, the stream's buffer becomes current and its byte count is stored in len, so
        // together they describe the written bytes.
        return RecycledByteArrayOutputStream(getByteArray(minCapacity), onFlush = { buf, count ->
            _current = buf;
            len = count;
        });
    }
}
