/*
 * Holds the state of one connected slave: its control socket, an optional data socket, a selection
 * key, acknowledgement and timeout bookkeeping, and two 1024-byte buffers. latch and unlatch
 * delegate to a LatchLock. close shuts the node down in a fixed order.
 */
package kd.bos.olapServer2.replication

import java.nio.ByteBuffer
import java.nio.channels.SelectionKey
import java.nio.channels.SocketChannel

import kd.bos.olapServer2.common.LatchLock

class SlaveNode(val controlChannel: SocketChannel){

    var slaveId: Byte = -1
    var isAsync: Boolean = true
    var dataChannel: SocketChannel? = null
    var key: SelectionKey? = null
    val ip: String
    var webPort: Int = 0
    var asyThread: Thread? = null
    var lastAckTime: Long = 0
    var timeOutCount: Int = 0
    var lastAck: Long = 0
    var startLSN: Long = 0
    var stopLSN: Long = 0

    @Volatile
    var ready = false
    val readBuffer: ByteBuffer = ByteBuffer.allocate(bufferSize)
    val sendBuffer: ByteBuffer = ByteBuffer.allocate(bufferSize)
    private val isUsing = LatchLock()

    init {
        // Read from the connected control socket; an unconnected socket has no address, and this
        // line then throws.
        ip = controlChannel.socket().inetAddress.hostAddress
    }

    fun latch() {
        this.isUsing.latch()
    }

    fun unlatch() {
        this.isUsing.unlatch()
    }

    fun close() {
        // ready is cleared first, and join then blocks until the async thread ends.
        this.ready = false
        if (this.isAsync) {
            this.asyThread?.join()
        }
        // The key is cancelled before the channels close; the control channel closes last.
        if (this.key != null) {
            this.key?.cancel()
        }

        if (this.dataChannel != null) {
            this.dataChannel?.close()
        }

        this.controlChannel.close()
    }

    fun address(): String {
        // Gives "ip:port"; webPort stays 0 until assigned.
        return "$ip:$webPort"
    }

    override fun toString(): String {
        // slaveId shows -1 until assigned.
        return "$slaveId > $ip:$webPort"
    }

    companion object {
        private const val bufferSize = 1024
    }

}
