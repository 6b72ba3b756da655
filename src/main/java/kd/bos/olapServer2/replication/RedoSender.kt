/*
 * Runs the master side of redo replication as one selector thread that accepts slave connections,
 * parses their length-prefixed signals and answers with AGREE or DISAGREE frames. A slave first
 * opens a control connection (CONTROL_CONNECT), then a second socket that becomes its data channel
 * (DATA_CONNECT), then asks to stream from an LSN (START_STREAM). Sync slaves receive each page
 * that the caller passes to sync(). Async slaves are fed by their own thread, which reads redo
 * files. REDO_ACK frames advance masterLSNContext.lastACKLSN, and each loop pass also sends
 * keep-alives, drops silent slaves and drives the handover of the master role. start() must bind
 * and register the server socket before the loop runs, and close() stops the loop and joins it.
 */
package kd.bos.olapServer2.replication

import java.nio.ByteBuffer
import java.nio.channels.SelectionKey
import java.nio.channels.Selector
import java.nio.channels.ServerSocketChannel
import java.nio.channels.SocketChannel
import java.net.InetSocketAddress
import java.util.Arrays
import java.util.concurrent.ConcurrentHashMap
import kotlin.concurrent.thread

import kd.bos.olapServer2.common.OlapConfigItems
import kd.bos.olapServer2.replication.LSNUtil.fileLSN
import kd.bos.olapServer2.replication.LSNUtil.nextFileLSN
import kd.bos.olapServer2.replication.LSNUtil.nextPageLSN
import kd.bos.olapServer2.server.ReplicationWorkspace
import kd.bos.olapServer2.tools.Res

/**
 * The selector loop runs on this thread. sync() and the per-slave async threads also touch slaves,
 * so nodes can be closed from several threads. AckTimeStat is optional and receives a begin mark
 * when a page goes out and an end mark when an ack arrives.
 */
class RedoSender(private val conf: ReplicationConf,
                 private val masterLSNContext: MasterLSNContext,
                 private val context: ReplicationContext,
                 private val AckTimeStat: TimeStatQueue? = null) : Thread(RedoSender::class.java.name) {
    /**
     * Resolved on first use through the workspace, so building the sender does not touch the
     * workspace.
     */
    private val logger by lazy {
        current.logger
    }

    /**
     * Read through context on each access, so a workspace or status change is seen on the next
     * call.
     */
    val current : ReplicationWorkspace
        get() = context.workspace
    val status : ReplicationStatus
        get() = context.workspace.status

    /**
     * Shared by the accept and read handlers. It is only selected on the run thread.
     */
    private val selector = Selector.open()
    private val serverSocket = ServerSocketChannel.open()
    /**
     * Written by close() on another thread and polled by the run loop and sync().
     */
    @Volatile
    private var isRunning = false

    /**
     * Keyed by each node's control channel. Concurrent because closeSlave removes entries from the
     * selector thread, async slave threads and callers of sync().
     */
    private val slaves = ConcurrentHashMap<SocketChannel, SlaveNode>()
    /**
     * Starts at 0, so the first keepAlive() call sends keep-alives at once.
     */
    private var lastKeepAliveTime:Long = 0
    /**
     * Set once so that MASTER_CLOSE goes out only on the first pass that finds the switch
     * possible.
     */
    private var isSwitching = false
    private var lastVipTime:Long = 0

    /**
     * Treats keepAliveTimeout as seconds: a value of 3 gives 3_000_000_000 ns.
     */
    private val keepAliveTimeoutNs: Long
        get() = OlapConfigItems.keepAliveTimeout.value * 1000 * 1000000L
    /**
     * The keep-alive timeout plus 5 s of grace: a value of 3 gives 8_000_000_000 ns.
     */
    private val maxVipWaitTime: Long
        get() = OlapConfigItems.keepAliveTimeout.value * 1000 * 1000000L + 5000000000L


    init {
        serverSocket.configureBlocking(false)
    }

    /**
     * select waits at most 1000 ms, so keepAlive, checkSwitch and checkVip still run about once a
     * second with no traffic. Any exception ends the loop, and the finally block closes every
     * slave, the selector and the server socket.
     */
    override fun run() {
        try {
            while (isRunning) {
                selector.select(1000)
                val keys = selector.selectedKeys()
                keepAlive()

                val keyIter = keys.iterator()
                while (keyIter.hasNext()) {
                    val key = keyIter.next()
                    // Removed from the selected set so the key is not handled again after the next
                    // select.
                    keyIter.remove()
                    // A key is invalid once its slave was closed or its registration cancelled.
                    if (!key.isValid)
                        continue
                    if (key.isAcceptable) {
                        accept(key)
                    }
                    if (key.isReadable) {
                        read(key)
                    }
                }
                checkSwitch()
                checkVip()
            }
        } catch (e: Exception) {
            logger.reportException(e, Res.redoSenderException_7)
        } finally {
            slaves.forEach {
                it.value.close()
            }
            selector.close();
            serverSocket.close()
        }

    }

    /**
     * Every accepted socket becomes a SlaveNode registered for reads. It only learns whether it is
     * a control or a data connection from its first signal.
     */
    fun accept(key: SelectionKey) {
        val ssc = key.channel() as ServerSocketChannel
        var clientChannel: SocketChannel? = null
        clientChannel = ssc.accept()
        clientChannel.socket().let {
            val port = it.port
            val ipAddress = it.inetAddress
            OlapLogger.info("new slave connection，IP: ${ipAddress}, Port: ${port}")
        }
        clientChannel.configureBlocking(false)
        val slave = SlaveNode(clientChannel)
        slave.key = clientChannel.register(selector, SelectionKey.OP_READ)
        slaves.put(clientChannel, slave)
    }

    /**
     * Appends the bytes that arrived to the slave's readBuffer and flips it to read mode. It then
     * handles every complete frame and compacts, so a partial frame stays at the front for the
     * next read. End of stream or any read error closes the slave.
     */
    fun read(key: SelectionKey) {
        val sc = key.channel() as SocketChannel
        val slave = slaves[sc] ?: throw Res.getRuntimeException(Res.redoSenderException_2)
        try {
            val readByte = sc.read(slave.readBuffer)
            if (readByte == -1) {
                closeSlave(slave)
                return
            }
            slave.readBuffer.flip()
            // Example: after reading 6 bytes of a 10-byte REDO_ACK frame (length, code, 8-byte
            // LSN), this is false and the 6 bytes wait for more data.
            while (hasCompleteSignal(slave.readBuffer)) {
                dealCmd(slave)
            }
            slave.readBuffer.compact()
        } catch (e: java.lang.Exception) {
            closeSlave(slave)
            return
        }
    }

    /**
     * Acts only on the master. If the VIP has not been confirmed for longer than maxVipWaitTime
     * and is still not held, the node switches to Unavailable. Each check that finds the VIP held
     * restarts the window.
     */
    private fun checkVip(){
        if(status != ReplicationStatus.Master)
            return
        val now = System.nanoTime()
        if((now - lastVipTime) > maxVipWaitTime){
            OlapLogger.info(Res.redoSenderInfo_1)
            if(!current.isVip()){
                OlapLogger.info(Res.redoSenderInfo_2)
                current.switchStatus(ReplicationStatus.Unavailable)
                return
            }
        }
        if (current.isVip()){
            lastVipTime = now
        }else{
            OlapLogger.info(Res.redoSenderInfo_3)
        }
    }

    /**
     * Adds 256 to negative bytes so the two hex digits come from 0..255: -1 becomes 255, giving
     * "ff".
     */
    fun byteToHex(b: Byte): String? {
            //Returns hex String representation of byte b
            var hexDigit = "0123456789abcdef".toCharArray()
            val array = CharArray(2)
            var hexNum = b.toInt()
            if (hexNum < 0) {
                hexNum += 256
            }
            array[1] = hexDigit[hexNum % 16]
            hexNum /= 16
            array[0] = hexDigit[hexNum % 16]
            val s = String(array)
            return s
        }

    /**
     * Dumps the whole backing array, whatever the buffer's position and limit.
     */
    private fun printBuffer(buffer: ByteBuffer){
        val result : StringBuilder = StringBuilder("")
        val bs = buffer.array()
        for (b in bs) {
            result.append(byteToHex(b) + ' ')
        }
        OlapLogger.info(Res.format(Res.redoSenderInfo_8, result))
    }

    /**
     * Each frame starts with one byte giving its total length, that byte included, followed by a
     * signal code. position() is read before get(), so signalEnd is the frame start plus that
     * length. On any failure, position moves to at least signalEnd so the bad frame is skipped and
     * read() can go on to the next one. Each handler consumes its own payload.
     */
    private fun dealCmd(slave: SlaveNode) {
        val signalEnd = slave.readBuffer.position() + slave.readBuffer.get()
        try{
            val signal = SignalType.byteToSignalType(slave.readBuffer.get());
            if(signal != SignalType.REDO_ACK)
                OlapLogger.info(Res.format(Res.redoSenderInfo_4, signal))
            when (signal) {
                SignalType.CONTROL_CONNECT -> dealControlConnect(slave)
                SignalType.DATA_CONNECT -> dealDataConnect(slave)
                SignalType.START_STREAM -> dealStartStream(slave)
                SignalType.END_STREAM -> dealEndStream(slave)
                SignalType.REDO_ACK -> dealRedoAck(slave)
                SignalType.SWITCH_TO_MASTER -> dealSwitchToMaster(slave)
                SignalType.MASTER_CLOSE_ACK -> dealMasterCloseAck(slave)
                else -> throw Res.getRuntimeException(Res.redoReceiverException_3)
            }
        }catch (e:Exception){
            logger.reportError(Res.redoSenderInfo_9, Arrays.toString(e.stackTrace))
            OlapLogger.info(Res.format(Res.redoSenderInfo_8, slave.readBuffer.toString()))
            printBuffer(slave.readBuffer)
            slave.readBuffer.position(maxOf(slave.readBuffer.position(), signalEnd))
        }
    }



    /**
     * The payload is the server id byte, a 16-byte config MD5 and an int web port. The connection
     * is refused when the id equals the master's own, another connected control slave already uses
     * it, or the MD5 differs from the master's.
     */
    private fun dealControlConnect(slave: SlaveNode) {
        val serverId = slave.readBuffer.get()
        if (!isValidServerId(serverId)) {
            sendDisAgree(slave, SignalType.CONTROL_CONNECT)
            closeSlave(slave)
            return
        }
        slave.slaveId = serverId
        val masterConfigMd5 = context.refreshMd5(conf._node.redoPath)
        val slaveConfigMd5 = ByteArray(16)
        slave.readBuffer.get(slaveConfigMd5)
        slave.webPort = slave.readBuffer.int
        if (!Arrays.equals(masterConfigMd5, slaveConfigMd5)) {
            logger.reportError(Res.redoSenderException_4)
            sendDisAgree(slave, SignalType.CONTROL_CONNECT)
            closeSlave(slave)
            return
        }

        sendAgree(slave, SignalType.CONTROL_CONNECT)
    }

    /**
     * Handles the second socket opened by a slave that is already connected. The temporary node's
     * key is cancelled and its entry removed, so the selector stops reading from it. Its channel
     * becomes the dataChannel of the control node with the same id, and the AGREE reply goes out
     * on that node's control channel. Ids listed in synSlavesID are made sync.
     */
    private fun dealDataConnect(slave: SlaveNode) {
        val serverId = slave.readBuffer.get()
        slave.key?.cancel()
        slaves.remove(slave.controlChannel)
        // No matching control node: the socket is closed and the exception is caught in dealCmd,
        // which skips the frame.
        val controlSlave = tryGetControlSlave(serverId) ?: run {
            slave.controlChannel.close()
            throw Res.getRuntimeException(Res.redoSenderException_3)
        }
        if(conf._master.synSlavesID.contains(serverId)){
            controlSlave.isAsync = false
        }
        controlSlave.dataChannel = slave.controlChannel
        sendAgree(controlSlave, SignalType.DATA_CONNECT)
    }

    /**
     * Rejects the master's own id and ids already held by a connected node.
     */
    private fun isValidServerId(serverId: Byte): Boolean {
        if (serverId == conf._node.serverID.toByte()) {
            logger.reportError(Res.redoSenderException_5, serverId)
            return false
        }

        tryGetControlSlave(serverId)?.let {
            logger.reportError(Res.redoSenderException_6, serverId)
            return false
        }
        return true
    }

    /**
     * For an async slave, when the redo files no longer cover startLSN, pages are first replayed
     * from the sequence log through asyncFromCombineReader. The thread then tails the redo files
     * with TransferredRedoFile and sleeps 100 ms whenever nothing new was sent. It stops when
     * ready is cleared, and any failure closes the slave.
     */
    private fun startAsyncSlave(slave: SlaveNode, startHasArchived: Boolean) {
        OlapLogger.info(Res.format(Res.redoSenderInfo_5, slave.slaveId))
        slave.asyThread = thread(name = "Async slave ${slave.slaveId}"){
            if(!startHasArchived) {
                try {
                    slave.startLSN = asyncFromCombineReader(slave.startLSN, slave)
                }catch (e: Throwable){
                    logger.reportError(Res.redoSenderException_8,slave.slaveId,e.message)
                    slave.asyThread = null
                    closeSlave(slave)
                    return@thread
                }
            }
            var transferFile: TransferredRedoFile
            try {
                transferFile = TransferredRedoFile(slave.startLSN, conf._node.redoPath, masterLSNContext)
            }catch (e: Throwable){
                logger.reportException(e,Res.redoSenderException_8,slave.slaveId)
                closeSlave(slave)
                return@thread
            }
            try {
                while (slave.ready) {
                    if(!transferFile.transferTo(slave.dataChannel!!)) {
                        Thread.sleep(100)
                    }
                }
            }catch (e: Throwable){
                logger.reportException(e,Res.redoSenderException_9)
                slave.asyThread = null
                closeSlave(slave)
                return@thread
            }finally {
                transferFile.close()
            }
        }
    }

    /**
     * Starts at the file boundary containing startLsn and reads one file's range per pass, capped
     * at the current flushLSN. flushLSN is re-read each pass because it keeps advancing. Returns
     * the LSN of the next page to send.
     */
    private fun asyncFromCombineReader(startLsn: Long, slave: SlaveNode): Long {
        var leftLsn: Long = 0
        leftLsn = fileLSN(startLsn)
        while (leftLsn < masterLSNContext.flushLSN) {
            val flushLsn = masterLSNContext.flushLSN
            val rightLsn = (nextFileLSN(leftLsn) - 1).coerceAtMost(flushLsn)
            RedoPageCombineReader(current.redoSeqLogger, SlaveLSNContext(leftLsn, rightLsn, -1))
                .use { reader ->
                    while (reader.next()) {
                        val page = reader.current
                        // Pages must arrive contiguously. A gap fails here and ends the async
                        // slave.
                        require(page.pageLSN == leftLsn)
                        while (page.buffer.hasRemaining()) {
                            slave.dataChannel!!.write(
                                page.buffer
                            )
                        }
                        leftLsn = nextPageLSN(leftLsn)
                    }
                }
        }
        return leftLsn
    }

    /**
     * A sync slave is accepted only when it asks for exactly masterLSNContext.currentPage. An
     * async slave is accepted when its start is no later than the page after flushLSN and either
     * the kept redo files or the sequence log still hold it. A redoKeepSegments of 0 counts all
     * redo as kept. Example: with 2 segments and a next page of X, the start must be at least X -
     * 33554432.
     */
    private fun dealStartStream(slave: SlaveNode) {
        val startLSN = slave.readBuffer.long
        val isValidSync = (!slave.isAsync && startLSN == masterLSNContext.currentPage)
        OlapLogger.info("slave.isAsync={},startLSN:{}, master.currentPage:{}",slave.isAsync, startLSN, masterLSNContext.currentPage)
        // each kept redo segment spans 16 MB of LSN space
        val isRedoExist = (conf._node.redoKeepSegments == 0) || (startLSN >= nextPageLSN(masterLSNContext.flushLSN) - (conf._node.redoKeepSegments * 16777216L))
        val isRedozExist = checkInIncrement(startLSN)
        val isValidAsync = (slave.isAsync && startLSN <= nextPageLSN(masterLSNContext.flushLSN) && (isRedoExist || isRedozExist))
        if (!isValidSync && !isValidAsync) {
            sendDisAgree(slave, SignalType.START_STREAM)
            closeSlave(slave)
            return
        }
        sendAgree(slave, SignalType.START_STREAM)
        slave.startLSN = startLSN
        slave.ready = true
        // Resetting lastAckTime keeps keepAlive from counting a timeout before the first ack.
        slave.lastAckTime = System.nanoTime()

        if (slave.isAsync)
            // isRedoExist is passed as startHasArchived, so the sequence-log replay is skipped
            // when the redo files still cover the start.
            startAsyncSlave(slave, isRedoExist)
    }

    /**
     * Only checks that startLsn is not before the first logged entry. An empty log means not
     * covered.
     */
    private fun checkInIncrement(startLsn: Long):Boolean{
        val entries = current.redoSeqLogger.entries
        if(entries.isEmpty() || startLsn < entries.first().start)
            return false
        return true
    }

    /**
     * A stopLSN of 0 closes the slave at once, under its latch so it does not interleave with a
     * write from sync().
     */
    private fun dealEndStream(slave: SlaveNode) {
        val stopLSN = slave.readBuffer.long
        slave.stopLSN = stopLSN
        sendAgree(slave, SignalType.END_STREAM)
        if (stopLSN == 0L) {
            slave.latch()
            closeSlave(slave)
            slave.unlatch()
        }
    }

    /**
     * lastACKLSN only moves forward. An older ack still refreshes the slave's liveness and clears
     * its timeout count.
     */
    private fun dealRedoAck(slave: SlaveNode) {
        val lastPageAck = slave.readBuffer.long
        slave.lastAckTime = System.nanoTime()
        slave.lastAck = lastPageAck
        slave.timeOutCount = 0
        if (lastPageAck > masterLSNContext.lastACKLSN) {
            masterLSNContext.lastACKLSN = lastPageAck
            AckTimeStat?.setEnd(lastPageAck)
        }
    }

    /**
     * Only the configured slave host may trigger this. Other hosts are logged and get no reply.
     * Entering Transfering lets checkSwitch send MASTER_CLOSE to every slave.
     */
    private fun dealSwitchToMaster(slave: SlaveNode) {
        // skip the request payload byte
        slave.readBuffer.get()
        if (slave.ip != conf._slave.host) {
            OlapLogger.info(Res.format(Res.redoSenderInfo_13, "SwitchToMaster",slave.ip))
            return
        }
        sendAgree(slave, SignalType.SWITCH_TO_MASTER)
        current.switchStatus(ReplicationStatus.Transfering)
    }

    /**
     * Accepted only from the configured slave host. When the last slave is gone, the workspace
     * demotes this master to slave.
     */
    private fun dealMasterCloseAck(slave: SlaveNode) {
        // skip the final page LSN sent by the slave
        slave.readBuffer.long
        if (slave.ip != conf._slave.host) {
            OlapLogger.info(Res.format(Res.redoSenderInfo_13, "MasterCloseAck",slave.ip))
            return
        }
        closeSlave(slave)
        OlapLogger.info(Res.format(Res.redoSenderInfo_6, slaves.size))
        if (slaves.size == 0) {
            createThreadSwitchToSlave()
        }
    }

    private fun createThreadSwitchToSlave() {
        current.masterToSlave()
    }

    /**
     * Frame: length 3, AGREE, then the code of the request being answered.
     */
    private fun sendAgree(slave: SlaveNode, reqCmdType: SignalType) {
        slave.sendBuffer.clear()
        val len: Byte = 3
        slave.sendBuffer.put(len)
        val cmdType: Byte = SignalType.AGREE.code
        slave.sendBuffer.put(cmdType)
        slave.sendBuffer.put(reqCmdType.code)
        sendSignal(slave)
    }

    private fun sendDisAgree(slave: SlaveNode, reqCmdType: SignalType) {
        slave.sendBuffer.clear()
        val len: Byte = 3
        slave.sendBuffer.put(len)
        val cmdType: Byte = SignalType.DISAGREE.code
        slave.sendBuffer.put(cmdType)
        slave.sendBuffer.put(reqCmdType.code)
        sendSignal(slave)
    }

    /**
     * Frame: length 2 and the KEEP_ALIVE code, with no payload.
     */
    private fun sendKeepAlive(slave: SlaveNode) {
        slave.sendBuffer.clear()
        val len: Byte = 2
        slave.sendBuffer.put(len)
        val cmdType: Byte = SignalType.KEEP_ALIVE.code
        slave.sendBuffer.put(cmdType)
        sendSignal(slave)
    }

    /**
     * Length 10 is the length byte, the code and the 8-byte flushLSN.
     */
    private fun sendMasterClose(slave: SlaveNode) {
        slave.sendBuffer.clear()
        val len: Byte = 10
        slave.sendBuffer.put(len)
        val cmdType: Byte = SignalType.MASTER_CLOSE.code
        slave.sendBuffer.put(cmdType)
        val lastPage = masterLSNContext.flushLSN
        slave.sendBuffer.putLong(lastPage)
        sendSignal(slave)
    }

    /**
     * Peeks at the length byte without moving position. With 5 bytes remaining and a length of 10,
     * the frame is not complete.
     */
    private fun hasCompleteSignal(buffer: ByteBuffer): Boolean {
        if (buffer.remaining() == 0)
            return false
        if (buffer.remaining() < buffer.get(buffer.position()))
            return false
        return true
    }

    /**
     * Linear search over all nodes for the first one whose slaveId matches.
     */
    private fun tryGetControlSlave(serverId: Byte): SlaveNode? {
        for (slave in slaves) {
            if (slave.value.slaveId == serverId) {
                return slave.value
            }
        }
        return null
    }

    /**
     * When the sender is stopped or no sync slave received the page, lastACKLSN is set to
     * Long.MAX_VALUE, so any comparison against it is already met. Async and not-ready slaves are
     * skipped. A failed write closes that slave and does not count.
     */
    fun sync(redo: RedoPage) {
        if (!isRunning) {
            masterLSNContext.lastACKLSN = Long.MAX_VALUE
            return
        }
        var writeCount = 0
        // iterate over a copy: closeSlave removes entries from slaves
        HashMap(slaves).forEach {
            if (!it.value.ready || it.value.isAsync)
                return@forEach
            try {
                it.value.latch()
                it.value.dataChannel?.let {
                    // writeBuffer flips the buffer, so redo.buffer must arrive in write mode.
                    // After a full write, position equals limit, so the next slave's flip sends
                    // the same bytes again.
                    writeBuffer(it,redo.buffer)
                }
            }catch (e: Exception){
                closeSlave(it.value)
                return@forEach
            }finally {
                it.value.unlatch()
            }
            writeCount++
        }
        if (writeCount == 0) {
            masterLSNContext.lastACKLSN = Long.MAX_VALUE
        }else{
            AckTimeStat?.setBegin(nextPageLSN(masterLSNContext.flushLSN))
        }
    }

    /**
     * Runs at most once per second. A ready slave whose last ack is older than the timeout gets
     * its count raised and is closed once the count passes 5, that is on the sixth overdue tick.
     * Every other ready slave gets a keep-alive. Closing waits until the loop ends and takes each
     * node's latch.
     */
    private fun keepAlive() {
        val now = System.nanoTime()
        if (now - lastKeepAliveTime > keepAliveIntervalNs) {
            var closeSlavesList = ArrayList<SlaveNode>();
            // iterate over a copy: a failed send closes the slave and removes it from slaves
            HashMap(slaves).forEach {
                if(!it.value.ready)
                    return@forEach
                if (now - it.value.lastAckTime > keepAliveTimeoutNs){
                    ++it.value.timeOutCount
                    OlapLogger.info(Res.format(Res.redoSenderInfo_10,it.value.slaveId,it.value.timeOutCount))
                    if(it.value.timeOutCount > maxTimeOutCount){
                        OlapLogger.info(Res.format(Res.redoSenderInfo_7,it.value.slaveId))
                        closeSlavesList.add(it.value)
                        return@forEach
                    }
                }else{
                    it.value.timeOutCount = 0
                }
                val interval = now - lastKeepAliveTime
                // A gap over 2 s since the last keep-alive pass is logged.
                if(interval > 2000000000L){
                    OlapLogger.info("send alive interval:" + interval)
                }
                sendKeepAlive(it.value)
            }
            closeSlavesList.forEach {
                it.latch()
                closeSlave(it)
                it.unlatch()
            }
            lastKeepAliveTime = now
        }
    }

    /**
     * Signals always go on the control channel. A failed write closes the slave.
     */
    private fun sendSignal(slave: SlaveNode) {
        try{
            writeBuffer(slave.controlChannel,slave.sendBuffer)
        }catch (e: Exception){
            closeSlave(slave)
        }
    }

    /**
     * Fires once when the status is Transfering and the workspace allows the switch.
     */
    private fun checkSwitch() {
        if (status == ReplicationStatus.Transfering && !isSwitching) {
            if (current.canSwitch()) {
                isSwitching = true
                // iterate over a copy: a failed send closes the slave and removes it from slaves
                HashMap(slaves).forEach {
                    sendMasterClose(it.value)
                }
            }
        }
    }

    /**
     * Lists ready slaves by toString() or, when needID is false, by address().
     */
    fun getReadySlaves(needID: Boolean = true): ArrayList<String> {
        val readySlaves = ArrayList<String> ()
        slaves.forEach {
            if (it.value.ready){
                if(needID){
                    readySlaves.add(it.value.toString())
                }else{
                    readySlaves.add(it.value.address())
                }
            }
        }
        return readySlaves
    }

    /**
     * Flips a buffer filled in write mode and loops, since a non-blocking write may send only part
     * of it.
     */
    private fun writeBuffer(channel: SocketChannel, buffer: ByteBuffer){
        buffer.flip()
        while (buffer.hasRemaining()) {
            channel.write(buffer)
        }
    }

    /**
     * Removes the node by its control channel, then closes it.
     */
    private fun closeSlave(slave: SlaveNode) {
        OlapLogger.info(Res.format(Res.redoSenderInfo_11,slave.slaveId))
        slaves.remove(slave.controlChannel)
        slave.close()
    }

    /**
     * Binds before starting the thread, so a busy port fails the caller with the port in the
     * message. lastVipTime starts now, so the VIP grace period counts from startup.
     */
    override fun start() {
        try {
            serverSocket.bind(InetSocketAddress(conf._master.bindPort))
        } catch (ex: java.lang.Exception) {
            throw Res.getRuntimeException(Res.redoSenderException_1, conf._master.bindPort)
        }
        isRunning = true
        serverSocket.register(selector, SelectionKey.OP_ACCEPT);
        lastVipTime = System.nanoTime()
        super.start()
    }

    /**
     * After isRunning is cleared, the loop exits within about one select timeout and its finally
     * block closes all connections. join() waits for that.
     */
    fun close() {
        isRunning = false
        join()
        OlapLogger.info(Res.format(Res.redoSenderInfo_12,javaClass.simpleName))
    }

    companion object {
        private const val selectTimeoutMs = 1000L
        /**
         * One second between keep-alive passes.
         */
        private const val keepAliveIntervalNs = 1000000000L
        /**
         * Overdue keep-alive ticks allowed before a slave is closed.
         */
        private const val maxTimeOutCount = 5
    }
}
