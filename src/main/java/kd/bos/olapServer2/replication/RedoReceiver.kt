/*
 * Runs the standby side of redo replication as a thread. It connects a control channel and a data
 * channel to the address in conf._slave and completes a CONTROL_CONNECT, DATA_CONNECT,
 * START_STREAM handshake. It then writes each full redo page that arrives on the data channel to a
 * WritedRedoFile and answers with REDO_ACK on the control channel. One selector loop in run drives
 * all reads, and its one-second timeout feeds the keepalive and vip checks. Faults go through
 * dealNetworkException and dealClose, which, by workspace status, stop the loop, schedule a
 * reconnect that first pulls recovery files over HTTP, or promote this node through slaveToMaster.
 * start must run init before the thread loop starts, and close stops and joins it.
 */
package kd.bos.olapServer2.replication

import java.io.Closeable
import java.net.InetSocketAddress
import java.nio.ByteBuffer
import java.nio.channels.SelectionKey
import java.nio.channels.Selector
import java.nio.channels.SocketChannel
import java.util.concurrent.atomic.AtomicBoolean

import kd.bos.olapServer2.common.NotSupportedException
import kd.bos.olapServer2.common.OlapConfigItems
import kd.bos.olapServer2.monitorReports.HealthReport
import kd.bos.olapServer2.monitorReports.HealthReportLevel
import kd.bos.olapServer2.security.PrivilegeType
import kd.bos.olapServer2.server.ReplicationWorkspace
import kd.bos.olapServer2.tools.HttpTools
import kd.bos.olapServer2.tools.RecoveryFilesParser
import kd.bos.olapServer2.tools.Res
import kd.bos.olapServer2.tools.getCurrentTime

/**
 * Everything except start, close and init runs on the receiver thread itself, so the buffers,
 * channels and LSN fields need no locking; only isRunning and isSwitching are touched from other
 * threads.
 */
class RedoReceiver(
  private val redoArchiver: RedoArchiver?,
  private val redoIndexBuilder: RedoIndexBuilder?,
  private val conf: ReplicationConf,
  private val slaveLSNContext: SlaveLSNContext,
  private val context: ReplicationContext,
  private val delayTimeStat: TimeStatQueue? = null
) : Thread(RedoReceiver::class.java.name), Closeable {

  private val logger: OlapLogger by lazy { context.workspace.logger }

  companion object {
    // io buffer
    private const val bufferSize: Int = 1024
    // io 等待超时时间
    private const val selectTimeoutMs: Long = 1000
    // 重连间隔，毫秒
    private const val reconnectInternal: Long = 1000 * 15

  }

  // 心跳超时时间，秒转纳秒
  private val keepAliveTimeoutNs: Long
    get() = OlapConfigItems.keepAliveTimeout.value * 1000 * 1000000L

  // 等待虚ip的最长时间：心跳超时时间再加50秒，纳秒
  private val maxWaitVipNs: Long
    get() = OlapConfigItems.keepAliveTimeout.value * 1000 * 1000000L + 50000000000L

  /**
   * Set true at the end of init and false by close or dealClose; the run loop checks it once per
   * iteration, so a stop takes effect after the current iteration.
   */
  @Volatile private var isRunning = false

  // 信号读缓存，用于读主机返回的信号至缓存，并根据缓存中的信号长度，读取出完整的信号
  private val signalReadBuffer = ByteBuffer.allocate(bufferSize)

  // 信号发送缓存，用于往主机发送信号
  private val signalSendBuffer = ByteBuffer.allocate(bufferSize)

  // redo页接收buffer
  private val recvPage: WritedRedoPage = WritedRedoPage()

  // redo 文件
  private var redoFile: WritedRedoFile? = null

  // socket 通道。controlChannel用于收发控制信号和redo ack，dataChannel用于接收redo页
  private var controlChannel = SocketChannel.open()
  private var dataChannel = SocketChannel.open()
  private val selector = Selector.open()
  /**
   * The keys are kept so that dealNetworkException can cancel both registrations; the next init
   * registers fresh channels again.
   */
  private var controlChannelKey: SelectionKey? = null
  private var dataChannelKey: SelectionKey? = null

  // 主节点 end redo log page的id
  private var lastPage: Long = -1L
  // 上次收到心跳包的时间
  private var lastKeepAliveTime: Long  = 0L
  // 是否正在最切换
  private var isSwitching = AtomicBoolean(false)

  /**
   * needReconnect is set only by dealClose for nodes that are neither Master nor Transfering, and
   * it makes the next loop iteration call reconnect instead of selecting.
   */
  private var needReconnect = false
  private var reconnectCount: Long = 0L
  private var lastLoggerTime: Long = 0L

  /**
   * Each iteration checks for a replay failure, performs a pending reconnect, waits up to
   * selectTimeoutMs for readable channels and finally checks for the vip.
   */
  override fun run() {
    while (isRunning) {

      // A replay failure ends replication for good: close runs on this thread, so it does not
      // join, and the break skips the rest of the loop.
      if (context.workspace.status == ReplicationStatus.ReplayError) {
        val reportId = logger.status.get().name + "-ReplicationError-" + getCurrentTime()
        if (logger.isErrorEnabled) {
          val message = Res.redoReceiver_16
          val report = HealthReport(reportId, null, logger.status.get().name + "-ReplicationError: " + message, HealthReportLevel.Error, PrivilegeType.None.code)
          logger.olapWorkspace.healthReports.commit(report)
          OlapLogger.logger.error(message)
        }
        close()
        break
      }

      try {
        // A failed reconnect sleeps reconnectInternal (15 s) and retries on the next iteration;
        // only a successful one clears the flag and restores Slave status.
        if (needReconnect) {
          val res = reconnect()
          if (!res) {
            Thread.sleep(reconnectInternal)
            continue
          }
          needReconnect = false
          context.workspace.switchStatus(ReplicationStatus.Slave)
          OlapLogger.info(Res.redoReceiver_15)
        }

        // 要求读取数据
        selector.select(selectTimeoutMs)
        // An empty selection means no data for a whole second, which is the only moment the
        // keepalive timeout is checked.
        val keys = selector.selectedKeys()
        if (keys.isEmpty()) {
          this.dealTimeout()
        }
        val keyIter = keys.iterator()
        while (keyIter.hasNext()) {
          val k = keyIter.next()
          // Selected keys stay in the selector's set until removed, so without this removal the
          // same key would be handled again on the next select.
          keyIter.remove()
          if (k.isValid && k.isReadable) {
            val sc = k.channel() as SocketChannel
            when (sc) {
              // Channels are matched by identity: anything that is not the control channel is
              // treated as the data channel.
              this.controlChannel -> this.readControlChannel()
              else -> this.readDataChannel()
            }
          }
        }

        this.checkVip()

      } catch (e: Exception) {
        // Any exception is reported and the loop continues, so one bad iteration does not stop the
        // receiver.
        val reportId = logger.status.get().name + "-ReplicationWarn-" + getCurrentTime()
        if (logger.isWarnEnabled) {
          val message = Res.redoReceiver_1
          val report = HealthReport(reportId, null, logger.status.get().name + "-ReplicationWarn: " + message, HealthReportLevel.Warning, PrivilegeType.None.code)
          logger.olapWorkspace.healthReports.commit(report)
          OlapLogger.logger.warn("{}", message, e)
        }
      }
    }
    // Channels, the selector and the redo file are released only after the loop ends, so an
    // iteration in progress never sees them closed.
    controlChannel.close()
    dataChannel.close()
    selector.close()
    redoFile?.close()
  }

  /**
   * 读控制通道
   */
  private fun readControlChannel() {
    try {
      // The read appends to whatever partial signal was left at the front of the buffer by the
      // previous compact.
      val readByte = controlChannel.read(signalReadBuffer)

      if (readByte == -1) {
        val reportId = logger.status.get().name + "-ReplicationWarn-" + getCurrentTime()
        if (logger.isWarnEnabled) {
          val message = Res.redoReceiver_2
          val report = HealthReport(reportId, null, logger.status.get().name + "-ReplicationWarn: " + message, HealthReportLevel.Warning, PrivilegeType.None.code)
          logger.olapWorkspace.healthReports.commit(report)
          OlapLogger.logger.warn(message)
        }

        // 断开连接
        this.dealNetworkException()
        return
      }

      // flip exposes the bytes read so far, every complete signal is consumed, and compact moves a
      // trailing partial signal to the front so the next read can finish it.
      signalReadBuffer.flip()
      while (this.hasCompleteSignal(signalReadBuffer)) {
        this.dealSignal()
      }
      signalReadBuffer.compact()


    } catch (e: Exception) {
      val reportId = logger.status.get().name + "-ReplicationWarn-" + getCurrentTime()
      if (logger.isWarnEnabled) {
        val message = Res.redoReceiver_3
        val report = HealthReport(reportId, null, logger.status.get().name + "-ReplicationWarn: " + message, HealthReportLevel.Warning, PrivilegeType.None.code)
        logger.olapWorkspace.healthReports.commit(report)
        OlapLogger.logger.warn("{}", message, e)
      }

      this.dealNetworkException()
    }
  }

  /**
   * 处理信息
   */
  private fun dealSignal() {
    // A signal is a length byte, a type byte and a payload whose layout depends on the type; the
    // handler chosen below reads the payload itself.
    signalReadBuffer.get() // 跳过第一个为字节值
    val signal = SignalType.byteToSignalType(signalReadBuffer.get())
    if (signal !== SignalType.KEEP_ALIVE) {
      OlapLogger.info(Res.format(Res.redoReceiver_4, signal))
    }
    when (signal) {
      SignalType.AGREE -> dealAgree()
      SignalType.DISAGREE -> dealDisagree()
      SignalType.KEEP_ALIVE -> dealKeepAlive()
      SignalType.MASTER_CLOSE -> this.dealMasterClose()
      else -> throw Res.getRuntimeException(Res.redoReceiverException_3)
    }
  }

  /**
   * 处理同意
   */
  private fun dealAgree() {
    // Each agreement advances the handshake: control connect leads to data connect on the data
    // channel, data connect leads to START_STREAM, and the START_STREAM agreement makes the data
    // channel readable and the node a Slave.
    val type = SignalType.byteToSignalType(signalReadBuffer.get())
    when (type) {
      SignalType.CONTROL_CONNECT -> this.sendDataConnect()
      SignalType.DATA_CONNECT -> this.sendStartStream()
      SignalType.START_STREAM -> {
        dataChannel.register(this.selector, SelectionKey.OP_READ)
        context.workspace.switchStatus(ReplicationStatus.Slave)
      }
      SignalType.END_STREAM -> {
        this.dealClose()
      }
      // Agreement to a switch request needs no action here.
      SignalType.SWITCH_TO_MASTER -> {}
      else -> throw Res.getRuntimeException(Res.redoReceiverException_2)
    }
  }

  /**
   * 处理不同意
   */
  private fun dealDisagree() {
    // A refusal at any handshake step shuts the receiver down instead of retrying.
    val type = SignalType.byteToSignalType(signalReadBuffer.get())
    when (type) {
      SignalType.CONTROL_CONNECT -> this.close()
      SignalType.DATA_CONNECT -> this.close()
      SignalType.START_STREAM -> this.close()
      else -> throw Res.getRuntimeException(Res.redoReceiverException_2)
    }
  }

  /**
   * 保持联系
   */
  private fun dealKeepAlive() {
    // Every keepalive is answered with a redo ack, so the master also learns the last written page
    // at each heartbeat.
    this.sendRedoAck()
    lastKeepAliveTime = System.nanoTime()
  }

  /**
   * 主机结束流
   */
  private fun dealMasterClose() {
    // If the master's last page is already written locally (it is the page before nextWritePage),
    // the ack and switch happen now; otherwise readDataChannel does them once that page arrives,
    // using the stored lastPage.
    lastPage = signalReadBuffer.long
    if (lastPage == LSNUtil.prePageLSN(slaveLSNContext.nextWritePage)) {
      this.sendMasterCloseAck(lastPage)
      this.createThreadToSwitch()
    }
  }

  /**
   * With keepAliveTimeout = 30 s: under 30 s since the last keepalive nothing happens, between 30
   * s and 80 s dealNetworkException runs again on every idle second, and past 80 s dealClose runs.
   */
  private fun dealTimeout() {
    // 未超过心跳超时时间，继续等待
    if (System.nanoTime() - lastKeepAliveTime < keepAliveTimeoutNs) return

    // 超过最长等待时间仍没有等到虚ip
    if (System.nanoTime() - lastKeepAliveTime > maxWaitVipNs) {
      val reportId = logger.status.get().name + "-ReplicationWarn-" + getCurrentTime()
      if (logger.isWarnEnabled) {
        val message = Res.format(Res.redoReceiver_5, conf._node.serverID)
        val report = HealthReport(reportId, null, logger.status.get().name + "-ReplicationWarn: " + message, HealthReportLevel.Warning, PrivilegeType.None.code)
        logger.olapWorkspace.healthReports.commit(report)
        OlapLogger.logger.warn(message)
      }
      this.dealClose()
      return
    }

    // 交由网络异常处理：transfering 状态切换为主机，backup/slave 状态继续等待
    OlapLogger.info(Res.format(Res.redoReceiver_6, context.workspace.status.name))
    this.dealNetworkException()
  }

  /**
   * 从机关闭
   */
  private fun dealClose() {
    // Master and Transfering nodes simply stop the loop; any other status schedules a reconnect,
    // tries to tell the master the stream ended, ignoring send failures, and marks the node
    // Unavailable.
    val current: ReplicationWorkspace = context.workspace
    when (current.status) {
      ReplicationStatus.Master, ReplicationStatus.Transfering -> this.isRunning = false
      else -> {
        needReconnect = true
        try {
          this.sendEndStream()
        } catch(_: Exception) {}
        current.switchStatus(ReplicationStatus.Unavailable)
      }
    }

    OlapLogger.info(Res.format(Res.redoReceiver_7, OlapConfigItems.keepAliveTimeout.value, this.javaClass.simpleName))
  }

  /**
   * Cancelling both keys stops the selector from reporting these channels, so Slave and Backup
   * nodes then see only timeouts until dealTimeout escalates or checkVip moves a Slave to
   * Transfering.
   */
  private fun dealNetworkException() {
    val currentStatus = context.workspace.status
    OlapLogger.info(Res.format(Res.redoReceiver_8, currentStatus))

    this.controlChannelKey?.cancel()
    this.dataChannelKey?.cancel()

    when (currentStatus) {
      ReplicationStatus.Slave -> {}
      ReplicationStatus.Backup -> {}
      ReplicationStatus.Transfering -> this.createThreadToSwitch()
      // An Unavailable node goes through dealClose, which schedules a reconnect. Any status not
      // listed here throws.
      // A reconnect already scheduled (the failed send of dealClose itself) needs no second close.
      ReplicationStatus.Unavailable -> if (!needReconnect) this.dealClose()
      else -> throw NotSupportedException()
    }
  }

  /**
   * 读数据通道
   */
  private fun readDataChannel() {
    try {
      // A page may arrive over several reads; the buffer keeps its position between calls and the
      // page is handled only once it is full.
      val readByte = dataChannel.read(recvPage.buffer)
      if (readByte == -1) {
        val reportId = logger.status.get().name + "-ReplicationWarn-" + getCurrentTime()
        if (logger.isWarnEnabled) {
          val message = Res.redoReceiver_14
          val report = HealthReport(reportId, null, logger.status.get().name + "-ReplicationWarn: " + message, HealthReportLevel.Warning, PrivilegeType.None.code)
          logger.olapWorkspace.healthReports.commit(report)
          OlapLogger.logger.warn(message)
        }
        this.dealNetworkException()
        return
      }

      if (!recvPage.buffer.hasRemaining()) {

        // Pages must arrive strictly in LSN order; a gap or repeat closes the stream instead of
        // writing out of order.
        if (recvPage.pageLSN != slaveLSNContext.nextWritePage) {
          val reportId = logger.status.get().name + "-ReplicationWarn-" + getCurrentTime()
          if (logger.isWarnEnabled) {
            val message = Res.format(Res.redoReceiver_9, slaveLSNContext.nextWritePage, recvPage.pageLSN)
            val report = HealthReport(reportId, null, logger.status.get().name + "-ReplicationWarn: " + message, HealthReportLevel.Warning, PrivilegeType.None.code)
            logger.olapWorkspace.healthReports.commit(report)
            OlapLogger.logger.warn(message)
          }
          this.dealClose()
          return
        }

        // The timing entry is started for the page before it is written.
        this.delayTimeStat?.setBegin(slaveLSNContext.nextWritePage)

        redoFile!!.writePage(recvPage)
        recvPage.buffer.clear()

        // lastPage is compared before nextWritePage advances, because the page just written is the
        // one the master named as its last.
        if (lastPage == slaveLSNContext.nextWritePage) {
          this.sendMasterCloseAck(lastPage)
          this.createThreadToSwitch()
        }

        // nextWritePage moves past the written page here, so every ack below reports prePageLSN of
        // it, which is the page just written.
        slaveLSNContext.nextWritePage = LSNUtil.nextPageLSN(slaveLSNContext.nextWritePage)

        // When the next page starts a new redo file, the archiver and index builder are woken and
        // the sequence logger records the new file LSN.
        if (LSNUtil.isFileLSN(slaveLSNContext.nextWritePage)) {
          redoArchiver?.wakeup()
          redoIndexBuilder?.wakeup()

          context.workspace.redoSeqLogger.updateRedoFileLsn(slaveLSNContext.nextWritePage)
        }

        this.sendRedoAck()
      }

    } catch (e: Exception) {
      val reportId = logger.status.get().name + "-ReplicationWarn-" + getCurrentTime()
      if (logger.isWarnEnabled) {
        val message = Res.redoReceiver_10
        val report = HealthReport(reportId, null, logger.status.get().name + "-ReplicationWarn: " + message, HealthReportLevel.Warning, PrivilegeType.None.code)
        logger.olapWorkspace.healthReports.commit(report)
        OlapLogger.logger.warn("{}", message, e)
      }
      this.dealNetworkException()
    }

  }

  /**
   * ================================ send signal ================================================
   */

  private fun sendControlConnect() {
    // The first byte is the total signal length including itself: one length byte, the code, the
    // server id byte, the checksum bytes and a 4-byte port.
    signalSendBuffer.clear()
    signalSendBuffer.put(23.toByte())
    signalSendBuffer.put(SignalType.CONTROL_CONNECT.code)
    signalSendBuffer.put(conf._node.serverID.toByte())
    val slaveConfigMd5 = context.refreshMd5(conf._node.redoPath)
    signalSendBuffer.put(slaveConfigMd5)
    signalSendBuffer.putInt(context.webPort)


    writeBuffer(
      this.controlChannel,
      this.signalSendBuffer
    )
  }

  private fun sendDataConnect() {
    signalSendBuffer.clear()
    // Length 3: length byte, code and server id byte.
    signalSendBuffer.put(3.toByte())
    signalSendBuffer.put(SignalType.DATA_CONNECT.code)
    signalSendBuffer.put(conf._node.serverID.toByte())
      writeBuffer(
      this.dataChannel,
      this.signalSendBuffer
    )
  }

  private fun sendStartStream() {
    signalSendBuffer.clear()
    // Length 10: length byte, code and an 8-byte page LSN.
    signalSendBuffer.put(10.toByte())
    signalSendBuffer.put(SignalType.START_STREAM.code)
    signalSendBuffer.putLong(slaveLSNContext.nextWritePage)
    writeBuffer(
      this.controlChannel,
      this.signalSendBuffer
    )
  }

  private fun sendEndStream() {
    signalSendBuffer.clear()
    signalSendBuffer.put(10.toByte())
    signalSendBuffer.put(SignalType.END_STREAM.code)
    // END_STREAM keeps the 10-byte layout with a zero LSN.
    signalSendBuffer.putLong(0.toLong())
    writeBuffer(
      this.controlChannel,
      this.signalSendBuffer
    )
  }

  private fun sendRedoAck() {
    signalSendBuffer.clear()
    signalSendBuffer.put(10.toByte())
    signalSendBuffer.put(SignalType.REDO_ACK.code)
    // The acked LSN is the last page written, not the next one expected.
    signalSendBuffer.putLong(LSNUtil.prePageLSN(slaveLSNContext.nextWritePage))

    writeBuffer(
      this.controlChannel,
      this.signalSendBuffer
    )
  }

  private fun sendSwitchToMaster() {
    signalSendBuffer.clear()
    signalSendBuffer.put(3.toByte())
    signalSendBuffer.put(SignalType.SWITCH_TO_MASTER.code)
    signalSendBuffer.put(conf._node.serverID.toByte())
    writeBuffer(
      this.controlChannel,
      this.signalSendBuffer
    )
  }

  /**
   * 主机关闭回复
   */
  private fun sendMasterCloseAck(lastPage: Long) {
    signalSendBuffer.clear()
    signalSendBuffer.put(10.toByte())
    signalSendBuffer.put(SignalType.MASTER_CLOSE_ACK.code)
    signalSendBuffer.putLong(lastPage)
    writeBuffer(
      this.controlChannel,
      this.signalSendBuffer
    )
  }

  /**
   * ================================ misc  ================================================
   */
  private fun init() {
    // Channels closed by a previous close or reconnect are replaced by new ones before connecting;
    // an open channel is reused.
    try {
      if (!controlChannel.isOpen)
        this.controlChannel = SocketChannel.open()
      // Both channels are still blocking here, so connect returns only when connected; the master
      // tells them apart by the first signal each sends.
      this.controlChannel.connect(InetSocketAddress(conf._slave.host, conf._slave.port))
      if (!dataChannel.isOpen)
        this.dataChannel = SocketChannel.open()
      this.dataChannel.connect(InetSocketAddress(conf._slave.host, conf._slave.port))

      this.redoFile = WritedRedoFile(conf._node.redoPath, slaveLSNContext)
    } catch (ex: Exception) {
      // On failure outside the receiver thread, everything is closed before rethrowing. On the
      // receiver thread the loop stays running, and the caller decides whether to retry.
      if (Thread.currentThread() !== this) {
        this.close()
      }

      val reportId = logger.status.get().name + "-ReplicationWarn-" + getCurrentTime()
      if (logger.isWarnEnabled) {
        val message = Res.format(Res.redoReceiverException_1, conf._slave.host, conf._slave.port, ex.message)
        val report = HealthReport(reportId, null, logger.status.get().name + "-ReplicationWarn: " + message, HealthReportLevel.Warning, PrivilegeType.None.code)
        logger.olapWorkspace.healthReports.commit(report)
        OlapLogger.logger.warn("{}", message, ex)
      }

      throw Res.getRuntimeException(Res.redoReceiverException_1, conf._slave.host, conf._slave.port, ex.message)
    }

    // Non-blocking mode is required before a channel can be registered with the selector.
    this.controlChannel.configureBlocking(false)
    this.dataChannel.configureBlocking(false)

    // 注册通道读就绪操作--检查主机ack
    this.controlChannelKey = this.controlChannel.register(this.selector,
      SelectionKey.OP_READ)
    this.dataChannelKey = this.dataChannel.register(this.selector,
      SelectionKey.OP_READ)
    // Sending CONTROL_CONNECT starts the handshake whose replies dealAgree and dealDisagree
    // handle.
    this.sendControlConnect()
    this.isRunning = true
    // The keepalive clock starts at connection time, so the timeout counts from here until the
    // first heartbeat.
    this.lastKeepAliveTime = System.nanoTime()
  }

  /**
   * init runs on the calling thread, so connection errors reach the caller; on a live receiver
   * start only repeats init.
   */
  override fun start() {
    this.init()
    if (!isAlive) {
      super.start()
    }
  }

  /**
   * Clearing isRunning first makes the loop exit after its current iteration; dealClose then
   * chooses stop or reconnect by status.
   */
  override fun close() {
    isRunning = false
    OlapLogger.info(Res.format(Res.redoReceiver_11, this.javaClass.simpleName))
    this.dealClose()

    // 在接收线程自身中关闭时不能等待自己结束
    if (Thread.currentThread() !== this) {
      // A thread cannot join itself, so when close runs on the receiver thread the wait is
      // skipped.
      this.join()
    }
    this.redoFile?.close()
    OlapLogger.info(Res.format(Res.redoReceiver_12, this.javaClass.simpleName))
  }

  /**
   * Only a Slave that holds the vip moves to Transfering, and the compare-and-set lets only one
   * caller send the switch request.
   */
  private fun checkVip() {
    val current: ReplicationWorkspace = context.workspace
    if (current.isVip() && current.compareAndSetStatus(ReplicationStatus.Slave, ReplicationStatus.Transfering)) {
      this.sendSwitchToMaster()
    }
  }

  /**
   * slaveToMaster runs on the calling thread, at most once while the node is Transfering, since
   * nothing in this class resets isSwitching.
   */
  private fun createThreadToSwitch() {
    if (context.workspace.status == ReplicationStatus.Transfering && isSwitching.compareAndSet(false, true)) {
      context.workspace.slaveToMaster()
    }
  }

  // 首字节为信号长度，缓存中剩余字节不少于该长度时为完整信号
  private fun hasCompleteSignal(buffer: ByteBuffer): Boolean {
    // The length byte is read without moving the position. Example: with 7 bytes buffered and a
    // length of 10 the signal is incomplete; with 10 or more it is complete.
    return !(buffer.remaining() == 0
      || buffer.remaining() < buffer.get(buffer.position()))
  }

  /**
   * Non-blocking writes may send only part of the buffer, so writing repeats until nothing
   * remains; a failure abandons the rest and goes through dealNetworkException.
   */
  private fun writeBuffer(channel: SocketChannel, buffer: ByteBuffer) {
    buffer.flip()
    while (buffer.hasRemaining()) {
      try {
        channel.write(buffer)
      } catch (e: Exception) {
        e.printStackTrace()

        val reportId = logger.status.get().name + "-ReplicationWarn-" + getCurrentTime()
        if (logger.isWarnEnabled) {
          val message = Res.redoReceiver_13
          val report = HealthReport(reportId, null, logger.status.get().name + "-ReplicationWarn: " + message, HealthReportLevel.Warning, PrivilegeType.None.code)
          logger.olapWorkspace.healthReports.commit(report)
          OlapLogger.logger.warn("{}", message, e)
        }

        this.dealNetworkException()
        return
      }

    }
  }

  private fun reconnect(): Boolean {
    try {
      reconnectCount++
      remoteGetRecoveryFiles()

      // Recovery files are fetched before the old channels and redo file are closed; if the fetch
      // throws, nothing is closed and the next attempt repeats it.
      controlChannel.close()
      dataChannel.close()
      redoFile?.close()

      this.init()
    } catch (e: Exception) {
      if (shouldLoggerAfterOneDay()) {
        val reportId = "RedoReceiver-Waring"
        if (logger.isWarnEnabled) {
          val message = "network error, reconnect($reconnectCount)" + " failed"
          val report = HealthReport(reportId, null, logger.status.get().name + "-ReplicationWarn: " + message, HealthReportLevel.Warning, PrivilegeType.None.code)
          logger.olapWorkspace.healthReports.commit(report)
          OlapLogger.logger.warn(message)
        }
      }

      return false
    }

    // A success resets the counter and the log timer, so the next run of failures is logged
    // immediately.
    lastLoggerTime = 0L
    reconnectCount = 0L
    return true
  }

  /**
   * Returns true on the first call and then at most once per 24 hours (86400000 ms), limiting
   * reconnect failure reports to one a day.
   */
  private fun shouldLoggerAfterOneDay(): Boolean {
    val now = System.currentTimeMillis()
    if (lastLoggerTime == 0L || now - lastLoggerTime >= 86400000L) {
      lastLoggerTime = now
      return true
    }

    return false
  }

  /**
   * Asks the master's web port for recovery files starting at nextWritePage and saves the parsed
   * response under the redo path.
   */
  private fun remoteGetRecoveryFiles() {
    val ip = HttpTools.getStandardIpAddress(conf._slave.host)
    val startLsn = slaveLSNContext.nextWritePage
    val host = "$ip:" + context.webPort
    HttpTools.remoteGetRecoveryFiles(host, startLsn, context.proxyToken) {
      val recoveryFilePath = RecoveryFiles.getOrCreatePath(conf._node.redoPath, true)
      RecoveryFilesParser(it.inputStream, recoveryFilePath).parseAndSave()
    }
  }
}
