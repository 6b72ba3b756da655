/*
 * Serves an OlapServer over HTTP. main loads the properties, builds the host and closes it on JVM
 * shutdown. The host applies the config items, creates the OlapServer, and creates an HttpServer
 * with a single context at ROOT. Each request runs handle inside serverContext. handle dispatches
 * on the path after ROOT: to command (a JSON command line followed by a body), to two
 * token-guarded routes for recovery files, or to call, which maps names to OlapServer methods and
 * takes their arguments from query parameters. Replies leave through json (one buffered body) or
 * stream (headers sent at the first byte), and failures become a 500 carrying ExceptionInfo.
 * Transactions opened by beginTransaction stay in a map, each tied to its own thread, until a
 * commit or rollback ends them.
 */
package kd.bos.olapServer2.server

import java.io.Closeable
import java.io.File
import java.io.FileInputStream
import java.io.InputStream
import java.io.OutputStream
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.time.LocalDateTime
import java.util.Properties
import java.util.UUID
import java.util.concurrent.Callable
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ExecutionException
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

import com.fasterxml.jackson.core.type.TypeReference
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer

import kd.bos.olapServer2.common.OlapConfigItems
import kd.bos.olapServer2.common.OlapContext
import kd.bos.olapServer2.dataSources.BackupCommandInfo
import kd.bos.olapServer2.dataSources.CommandInfo
import kd.bos.olapServer2.dataSources.ComputingCommandInfo
import kd.bos.olapServer2.dataSources.ExceptionInfo
import kd.bos.olapServer2.dataSources.FunctionCommandInfo
import kd.bos.olapServer2.dataSources.MetadataCommandInfo
import kd.bos.olapServer2.dataSources.RecoveryCommandInfo
import kd.bos.olapServer2.dataSources.SaveCommandInfo
import kd.bos.olapServer2.dataSources.SelectCommandInfo
import kd.bos.olapServer2.dataSources.TimeBackupCommandInfo
import kd.bos.olapServer2.replication.BackupType
import kd.bos.olapServer2.replication.OlapLogger
import kd.bos.olapServer2.replication.RecoveryFiles
import kd.bos.olapServer2.replication.ReplicationContext
import kd.bos.olapServer2.replication.ReplicationMaster
import kd.bos.olapServer2.tools.HttpTools
import kd.bos.olapServer2.tools.JsonHelper
import kd.bos.olapServer2.tools.Res
import kd.bos.olapServer2.tools.RecoveryFilesWriter
import kd.bos.olapServer2.tools.StringValidator
import kd.bos.olapServer2.transactions.ITransaction
import kd.bos.olapServer2.transactions.TransactionStatus
import kd.bos.olapServer2.transactions.TransactionTypes

/**
 * The start: serves OlapServer over HTTP under /bos-olap-webserver/services/ with the JDK's
 * built-in server. The one argument names a properties file: databasePath, rootPath (its conf/
 * holds replication.xml), webHost, webPort, startGC, gcTimePeriod, proxyToken; a key that names an
 * item of OlapConfigItems.items sets that item.
 */
fun main(args: Array<String>) {
    // With no argument, or a blank one, every setting falls back to the defaults passed to
    // getProperty below.
    val settings = Properties()
    if (args.isNotEmpty() && args[0].isNotBlank()) {
        FileInputStream(args[0]).use { settings.load(it) }
    }
    val host = OlapHttpHost(settings)
    Runtime.getRuntime().addShutdownHook(Thread { host.close() })
    host.start()
    println("olap server serves on ${host.address}")
}

class OlapHttpHost(settings: Properties) : Closeable {
    init {
        // This init block is declared before the property initializers, so it runs first and the
        // config items are updated before OlapServer is built. Keys that name no item are ignored
        // here.
        settings.stringPropertyNames().forEach { OlapConfigItems.items[it]?.update(settings.getProperty(it)) }
    }

    /**
     * Defaults to an empty token, and authorize rejects every call while the token is blank.
     */
    private val token: String = settings.getProperty("proxyToken", "")
    private val port = settings.getProperty("webPort", "8080").toInt()
    /**
     * The database folder is created if it is missing, before OlapServer receives its path.
     * ReplicationContext reads the token through a lambda instead of taking a copy.
     */
    val olapServer = OlapServer(settings.getProperty("databasePath", "database").also { File(it).mkdirs() },
        settings.getProperty("startGC", "false").toBoolean(), settings.getProperty("gcTimePeriod", "-1").toLong(),
        ReplicationContext(port, settings.getProperty("rootPath", ""), { token }))
    private val logger = OlapServerLogger(olapServer.healthReports)
    /**
     * A backlog of 0 lets the JDK use the system default. Without webHost the server listens on
     * loopback only.
     */
    private val server = HttpServer.create(InetSocketAddress(settings.getProperty("webHost", "127.0.0.1"), port), 0)
    val address: String get() = "${server.address.hostString}:${server.address.port}"

    // A transaction that one call begins, named by the id that later calls pass as transactionId.
    private val transactions = ConcurrentHashMap<String, HostTransaction>()

    // What the DS cache code asks of each request's thread: the cache is kept (built, rebuilt, incremented).
    private val serverContext = OlapServerContext().apply { setCacheRebuild(true) }

    fun start() {
        olapServer.start()
        // Exchanges run on a cached pool, which grows with the number of concurrent requests.
        server.executor = Executors.newCachedThreadPool()
        // One context at ROOT receives every path below it, and handle does the routing.
        server.createContext(ROOT) { exchange -> handle(exchange) }
        server.start()
    }

    override fun close() {
        // stop(0) does not wait for running exchanges before olapServer is closed.
        server.stop(0)
        olapServer.close()
    }

    /**
     * serverContext is the OlapContext of the request thread for the whole exchange.
     */
    private fun handle(exchange: HttpExchange) = OlapContext.withContext(serverContext) {
        try {
            // For example, /bos-olap-webserver/services/getCubes gives the name getCubes.
            val name = exchange.requestURI.path.removePrefix(ROOT)
            val params = queryParams(exchange.requestURI.rawQuery)
            when (name) {
                "command" -> command(exchange)
                "dbmanage/getRecoveryFilesByStartLsn" -> {
                    authorize(exchange)
                    // A missing or non-numeric startLsn header throws, and the catch below turns
                    // it into a 500.
                    val startLsn = exchange.requestHeaders.getFirst("startLsn").toLong()
                    stream(exchange) { RecoveryFilesWriter(RecoveryFiles.getRecoveryFilesByStartLsn(olapServer.getRedoPath(), startLsn), it).write() }
                }
                "dbmanage/transportFile" -> {
                    authorize(exchange)
                    // A master's recovery file, kept where the replay of its record looks for it.
                    File(RecoveryFiles.getOrCreatePath(olapServer.getRedoPath(), true), exchange.requestHeaders.getFirst("fileName"))
                        .outputStream().use { exchange.requestBody.copyTo(it) }
                    // Answers with an empty JSON object once the file is stored.
                    json(exchange, mapOf<String, Any>())
                }
                else -> json(exchange, call(name, params, exchange))
            }
        } catch (t: Throwable) {
            OlapLogger.logger.error("request ${exchange.requestURI} failed", t)
            // The failure is serialized as ExceptionInfo JSON and sent with status 500.
            val body = JsonHelper.mapper.writeValueAsBytes(ExceptionInfo(t))
            exchange.sendResponseHeaders(500, body.size.toLong())
            exchange.responseBody.use { it.write(body) }
        } finally {
            // Runs for every route, so each exchange is closed exactly here, including after a
            // stream.
            exchange.close()
        }
    }

    /**
     * The body starts with the CommandInfo JSON on one line; the rows of a save, or the stream of
     * a recovery, follow it.
     */
    private fun command(exchange: HttpExchange) {
        val body = exchange.requestBody
        // readLine leaves the body positioned just after the first line, so a save or a recovery
        // can still read the rest of the same stream.
        val command = JsonHelper.mapper.readValue(readLine(body), CommandInfo::class.java)
        val headers = exchange.requestHeaders
        // An unknown transactionId throws before any command runs.
        val transaction = headers.getFirst("transactionId")?.let { transaction(it) }
        // A missing cubeName header becomes an empty name.
        val session = OlapSession(headers.getFirst("cubeName") ?: "", headers.getFirst("sandBoxIdentity"), transaction?.transaction)
        // Commands under a transactionId run on that transaction's own thread; all others run on
        // the request thread.
        inTransaction(transaction) { when (command) {
            is SelectCommandInfo -> stream(exchange) { olapServer.queryStream(command, session, it, headers.getFirst("zipMode") ?: "") }
            is BackupCommandInfo -> stream(exchange) { olapServer.backup(command, session, it) }
            is TimeBackupCommandInfo -> stream(exchange) { olapServer.timeBackup(command, session, it) }
            is SaveCommandInfo -> json(exchange, olapServer.write(command, body.bufferedReader(), session))
            is MetadataCommandInfo -> json(exchange, olapServer.updateMetadata(command, session))
            is ComputingCommandInfo -> json(exchange, olapServer.computing(command, session))
            is RecoveryCommandInfo -> json(exchange, recovery(command, session, body))
            is FunctionCommandInfo -> json(exchange, olapServer.executeFunction(command, session))
            else -> throw Res.getIllegalArgumentException(Res.olapHttpHostException_2, command.javaClass.simpleName)
        } }
    }

    /**
     * The other public calls of OlapServer, their arguments as query parameters.
     */
    private fun call(name: String, p: Map<String, String>, exchange: HttpExchange): Any? {
        val s = olapServer
        return when (name) {
            "beginTransaction" -> UUID.randomUUID().toString().also {
                transactions[it] = HostTransaction(serverContext) { s.beginTransaction(p.getValue("cubeName"), TransactionTypes.valueOf(p["type"] ?: "WriteTransaction")) }
            }.let { mapOf("transactionId" to it) }
            "commitTransaction" -> end(p.getValue("transactionId")) { it.commit() }
            "rollbackTransaction" -> end(p.getValue("transactionId")) { it.rollback() }
            "getTransactionVersion" -> s.getTransactionVersion(p.getValue("cubeName"))
            "getCubes" -> s.getCubes()
            "getCubeMetadata" -> JsonHelper.mapper.readTree(s.getCubeMetadata(p.getValue("cubeName")).ifEmpty { "null" })
            "getCubeMeasures" -> s.getCubeMeasures(p.getValue("cubeName"))
            "getMembers" -> s.getMembers(p.getValue("cubeName"), p.getValue("dimName")).toList()
            "getRowCount" -> s.getRowCount(p.getValue("cubeName"))
            "getCubeProperties" -> s.getCubeProperties(p.getValue("cubeName"))
            "getPlugins" -> s.getPlugins().map { it.javaClass.name }
            "healthReports" -> s.healthReports.getReports(p["excludeTag"] ?: "")
            "queryConcatMeInfo" -> s.queryConcatMeInfo()
            "checkExecuteByFreeSpace" -> s.checkExecuteByFreeSpace()
            "getFunctionInfo" -> s.getFunctionInfo(p.getValue("name"))
            "getFunctionDefines" -> s.getFunctionDefines()
            "getCubeTasks" -> JsonHelper.mapper.readTree(s.getCubeTasks(p.getValue("cubeName")))
            "cancelSingleTask" -> s.cancelSingleTask(p.getValue("cubeName"), p.getValue("partitionId").toInt(), p.getValue("taskId").toLong())
            "cancelCubeTasks" -> s.cancelCubeTasks(p.getValue("cubeName"))
            "getDynamicCalcDimensions" -> JsonHelper.mapper.readTree(s.getDynamicCalcDimensions(p.getValue("cubeName")))
            "exchangeDCAndDCS" -> s.exchangeDCAndDCS(OlapSession(p.getValue("cubeName")), p.getValue("cubeName"),
                list(p["dynamicCalcDims"]), list(p["dynamicCalcAndStoreDims"]))
            "cleanDSCacheFolder" -> s.cleanDSCacheFolder()
            "executeBenchmarkTask" -> s.executeBenchmarkTask()
            "pBackup" -> s.pBackup(OlapSession(p.getValue("cubeName")), p.getValue("dateDirName"), p.getValue("type"))
            "getPBackupRecords" -> s.getPBackupRecords(p.getValue("cubeName"))
            "packageBackupByRecord" -> stream(exchange) {
                // stream sends this reply itself and returns Unit; json then sees that the headers
                // are already sent and writes nothing.
                s.packageBackupByRecord(p.getValue("cubeName"), p.getValue("backupPath"), it, p.getValue("date"))
            }
            "backupOlap" -> s.backupOlap(BackupType.valueOf(p["backupType"] ?: "Total"), logger, p["isReport"].toBoolean())
            "recoveryOlap" -> s.recoveryOlap(p.getValue("redoPath"), p.getValue("backupFileDirPath"))
            "getBackupRecords" -> s.getBackupRecords()
            "getBackupCubes" -> s.getBackupCubes()
            "cleanBackupFiles" -> s.cleanBackupFiles(logger).map {
                mapOf("cubeName" to it.cubeName, "backupTime" to it.backupTime.toString(), "isEmpty" to it.isEmpty)
            }
            "getBackupPath" -> s.getBackupPath()
            "slaveToMaster" -> s.slaveToMaster()
            "getReplicationDisplayInfo" -> s.getReplicationDisplayInfo()
            "getStatus" -> s.getStatus()
            "getRedoPath" -> s.getRedoPath()
            "getRedoTraceInfo" -> s.getRedoTraceInfo(p.getValue("cubeName"),
                JsonHelper.mapper.readValue(p.getValue("cellKeys"), object : TypeReference<List<Map<String, String>>>() {}),
                p.getValue("measureName"), p["token"]?.toLong(), LocalDateTime.parse(p.getValue("deadlineTime"))).use { it.iterable.toList() }
            "deleteOutDateRedoFiles" -> s.deleteOutDateRedoFiles()?.toString()
            "cleanRecoveryTmpFiles" -> s.cleanRecoveryTmpFiles()
            "getConfigItems" -> OlapConfigItems.items.values.sortedBy { it.name }
            "updateConfigItem" -> OlapConfigItems.items.getValue(p.getValue("name")).let {
                // Only items marked refreshEnabled can change at runtime; an unknown name already
                // throws in getValue.
                if (!it.refreshEnabled) throw Res.getIllegalArgumentException(Res.olapHttpHostException_5, it.name)
                it.update(p["value"])
            }
            else -> throw Res.getIllegalArgumentException(Res.olapHttpHostException_3, name)
        }
    }

    /**
     * On a master the recovery stream is first kept as <cube>_<millis>.tmp in the redo folder's
     * recoveryFiles, whose name the master plugin logs and renames to <cube>_<lsn>.backup for the
     * slaves (cleanRecoveryTmpFiles drops what a failed recovery leaves).
     */
    private fun recovery(command: RecoveryCommandInfo, session: OlapSession, body: InputStream) {
        // On a node that is not the master, the request body goes straight to the recovery without
        // being saved first.
        if (!olapServer.isMaster()) {
            return olapServer.recovery(command, session, body)
        }
        // The cube name is validated before it becomes part of a file name.
        StringValidator.validate(command.cubeName)
        // Files for cube sales, for example, are named sales_ followed by the current milliseconds
        // and .tmp.
        val file = File(RecoveryFiles.getOrCreatePath(olapServer.getRedoPath(), true), "${command.cubeName}_${System.currentTimeMillis()}.tmp")
        file.outputStream().use { body.copyTo(it) }
        // Each ready slave gets the file before the recovery is logged, so its replay finds it.
        (olapServer.currentNode() as ReplicationMaster).getReadySlaves()?.forEach {
            HttpTools.transportRecoveryFile(it, olapServer.getProxyToken(), command.cubeName, file)
        }
        // The request body has already been used up, so the recovery reads the saved copy and is
        // also given its file name.
        FileInputStream(file).use { olapServer.recovery(command, session, it, file.name) }
    }

    /**
     * An unknown id throws IllegalArgumentException, and the client receives a 500.
     */
    private fun transaction(id: String): HostTransaction = transactions[id] ?: throw Res.getIllegalArgumentException(Res.olapHttpHostException_1, id)

    // The commit or rollback runs on the transaction's thread; the transaction leaves the map once it has run.
    private fun end(id: String, end: (ITransaction) -> Unit) {
        val transaction = transaction(id)
        try {
            transaction.execute { end(transaction.transaction) }
        } finally {
            // A transaction still active after a failed end keeps its thread, so a rollback can follow.
            if (transaction.transaction.state != TransactionStatus.Active) {
                transactions.remove(id)
                transaction.thread.shutdown()
            }
        }
    }

    /**
     * Without a transaction the body runs directly on the calling thread.
     */
    private fun <T> inTransaction(transaction: HostTransaction?, body: () -> T): T = if (transaction == null) body() else transaction.execute(body)

    /**
     * A transaction of the host and its own thread: the metadata read lock that a write
     * transaction takes at its begin belongs to that thread, so its begin, the commands in it and
     * its commit or rollback all run there, in the context of the host's requests.
     */
    private class HostTransaction(private val context: Any, begin: () -> ITransaction) {
        // A single thread runs the submitted bodies one at a time, in the order they are
        // submitted.
        val thread: ExecutorService = Executors.newSingleThreadExecutor()
        val transaction: ITransaction = try {
            // begin runs on the new thread; if it fails, the thread is shut down before the error
            // is rethrown, so nothing is left behind.
            execute(begin)
        } catch (t: Throwable) {
            thread.shutdown()
            throw t
        }

        fun <T> execute(body: () -> T): T = try {
            // The request thread blocks until the body has finished. The context is set on the
            // transaction's thread, not taken over from the caller.
            thread.submit(Callable { OlapContext.withContext(context, body) }).get()
        } catch (e: ExecutionException) {
            // Unwrapping the ExecutionException lets the original exception reach handle's catch
            // and its ExceptionInfo.
            throw e.cause ?: e
        }
    }

    private fun authorize(exchange: HttpExchange) {
        // A blank token rejects every call; otherwise the Authorization header must equal the
        // token exactly.
        if (token.isBlank() || exchange.requestHeaders.getFirst("Authorization") != token) throw Res.getIllegalArgumentException(Res.olapHttpHostException_4)
    }

    // The 200 goes out with the first byte written, so a call that fails before it answers 500.
    private fun stream(exchange: HttpExchange, write: (OutputStream) -> Unit) {
        // lazy delays the headers until the first write. A length of 0 makes the JDK server use
        // chunked encoding, because the size is not known in advance.
        val body = lazy { exchange.sendResponseHeaders(200, 0); exchange.responseBody }
        write(object : OutputStream() {
            override fun write(b: Int) = body.value.write(b)
            override fun write(b: ByteArray, off: Int, len: Int) = body.value.write(b, off, len)
            override fun flush() { if (body.isInitialized()) body.value.flush() }
        })
        // If the writer wrote nothing, reading body.value here still sends a 200 with an empty
        // body before closing.
        body.value.close()
    }

    private fun json(exchange: HttpExchange, value: Any?) {
        // responseCode stays -1 until headers are sent, so a reply that stream has already started
        // is left alone.
        if (exchange.responseCode != -1) {
            return
        }
        // Unit, the result of a call that returns nothing, is sent as {}; null is sent as the JSON
        // null.
        val body = JsonHelper.mapper.writeValueAsBytes(if (value == Unit) mapOf<String, Any>() else value)
        exchange.responseHeaders.add("Content-Type", "application/json")
        exchange.sendResponseHeaders(200, body.size.toLong())
        exchange.responseBody.use { it.write(body) }
    }

    /**
     * "a,,b" gives [a, b], and a missing value gives an empty list.
     */
    private fun list(value: String?): List<String> = value?.split(',')?.filter { it.isNotBlank() } ?: listOf()

    /**
     * "cubeName=a%20b&flag" gives cubeName = "a b" and flag = "". For a repeated key, associate
     * keeps the last value.
     */
    private fun queryParams(query: String?): Map<String, String> = query?.split('&')?.filter { it.isNotEmpty() }?.associate {
        val i = it.indexOf('=')
        if (i < 0) URLDecoder.decode(it, Charsets.UTF_8) to "" else
            URLDecoder.decode(it.substring(0, i), Charsets.UTF_8) to URLDecoder.decode(it.substring(i + 1), Charsets.UTF_8)
    } ?: mapOf()

    // Reads up to the end of the first line, and not a byte further, so the rest stays in the stream.
    private fun readLine(input: InputStream): String {
        val bytes = java.io.ByteArrayOutputStream()
        var b = input.read()
        // Reads one byte at a time. A newline ends the line and is consumed; the end of the stream
        // also ends it.
        while (b != -1 && b != '\n'.code) {
            bytes.write(b)
            b = input.read()
        }
        // The collected bytes are decoded as UTF-8.
        return bytes.toString(Charsets.UTF_8)
    }

    companion object {
        const val ROOT = "/bos-olap-webserver/services/"
    }
}
