/*
 * Creates transactions for one cube workspace and numbers each writing one from a shared atomic
 * counter. beginTransaction picks the class from the transaction type and the replication node: a
 * master node gets replicated transactions, other nodes get the fake variants, and read-only
 * transactions take no number. The companion sets the counter's starting value from the highest
 * end recorded in the command log files under a root directory.
 */
package kd.bos.olapServer2.transactions

import java.io.File
import java.util.concurrent.atomic.AtomicLong

import kd.bos.olapServer2.backup.sequenceLog.AbstractSeqLogger
import kd.bos.olapServer2.backup.sequenceLog.CommandLogRecord
import kd.bos.olapServer2.backup.sequenceLog.DefaultSeqLogNameStrategy
import kd.bos.olapServer2.backup.sequenceLog.SeqLogFileEntry
import kd.bos.olapServer2.backup.sequenceLog.SeqLogV1FileEntry
import kd.bos.olapServer2.backup.sequenceLog.SeqLogV2FileEntry
import kd.bos.olapServer2.common.fileSafeConstructor
import kd.bos.olapServer2.replication.IReplicationNode
import kd.bos.olapServer2.replication.ReplicationMaster
import kd.bos.olapServer2.replication.ReplicationNone
import kd.bos.olapServer2.storages.CubeWorkspace
import kd.bos.olapServer2.tools.Res

class TransactionManager(lastTransactionId: Long = 0L, private val cubeWorkspace: CubeWorkspace) {

    /**
     * Holds the last id handed out; each write, metadata or extend-metadata transaction calls
     * incrementAndGet, so ids stay unique and rising across threads, e.g. a value of 41 gives the
     * next transaction 42.
     */
    private val _lastTransactionId : AtomicLong = AtomicLong(lastTransactionId)
    private val cubeTransactionContext :CubeTransactionContext = CubeTransactionContext()

    /**
     * Overwrites the counter, so the next transaction created gets newVersion + 1.
     */
    fun updateVersion(newVersion: Long) {
        _lastTransactionId.set(newVersion)
    }

    fun beginTransaction(type: TransactionTypes, node:IReplicationNode?=null): ITransaction {
        val transaction: ITransaction = when (type) {
            TransactionTypes.ReadOnlyTransaction -> ReadOnlyTransaction(cubeWorkspace)
            // Write transactions accept only a master or a none node; any other node, including
            // the default null, throws with the node in the message.
            TransactionTypes.WriteTransaction ->
                when(node) {
                    is ReplicationMaster -> WriteTransaction(_lastTransactionId.incrementAndGet(), cubeWorkspace, cubeTransactionContext, node)
                    is ReplicationNone -> FakeWriteTransaction(_lastTransactionId.incrementAndGet(), cubeWorkspace)
                    else -> throw Res.getRuntimeException(Res.transactionManagerException_3, node)
                }
            // Unlike writes, metadata transactions fall back to the fake variant for any
            // non-master node, null included.
            TransactionTypes.MetadataTransaction ->
                if (node is ReplicationMaster)
                    MetadataTransaction(_lastTransactionId.incrementAndGet(), cubeWorkspace, node)
                else
                    FakeMetadataTransaction(_lastTransactionId.incrementAndGet(), cubeWorkspace)
            TransactionTypes.ExtendMetadataTransaction ->
                if (node is ReplicationMaster)
                    ExtendMetadataTransaction(_lastTransactionId.incrementAndGet(), cubeWorkspace, node)
                else
                    FakeMetadataTransaction(_lastTransactionId.incrementAndGet(), cubeWorkspace)
            else -> throw RuntimeException("NoneTransaction Exception")
        }

        return transaction
    }

    /**
     * Returns the counter, which is the last id handed out or set, whether or not that transaction
     * has committed.
     */
    val lastCommittedTransactionId: Long
        get() = _lastTransactionId.get()

    companion object {
        const val LOG_PREFIX = "commands"

        fun createTransactionManager(rootPath:String, cubeWorkspace: CubeWorkspace):TransactionManager {
            return TransactionManager(getLastVersion(rootPath), cubeWorkspace)
        }

        // Parses the start and end from each file name of the form commands…log or .log2, and each
        // complete file (start <= end) contributes its end. A file whose end is below its start is
        // treated as still being written, and of those only the one with the largest name end is
        // kept. Returns 0 when the directory lists nothing or has no matching file.
        fun getLastVersion(rootPath: String): Long {
            var lastVersion = 0L
            val files = fileSafeConstructor(rootPath).listFiles()
            var exceptionFile:File? = null
            var exceptionFileEnd = -1L
            files?.filter { it.name.startsWith(LOG_PREFIX) && (it.name.endsWith(".log") || it.name.endsWith(".log2")) }?.forEach { file ->
                val (start, end) = DefaultSeqLogNameStrategy.getStartAndEnd(file.name, LOG_PREFIX.length)
                if (start <= end) {
                    lastVersion = Math.max(lastVersion, end)
                }
                else {
                    // a file whose end is below its start is still being written; remember the newest one
                    if (end > exceptionFileEnd) {
                        exceptionFile = file
                        exceptionFileEnd = end
                    }
                }
            }
            val file = exceptionFile
            // The file still being written is opened only if its name end is not below the
            // completed maximum. For example, with complete files ending at 100 and 200 and an
            // open file whose name end is 200, the entry is read and its real end replaces 200 if
            // larger.
            if (file != null && exceptionFileEnd >= lastVersion) {
                // Files ending in .log are read as V1 entries and files ending in .log2 as V2
                // entries.
                val seqLog: SeqLogFileEntry = if (file.name.endsWith(".log"))
                    SeqLogV1FileEntry(AbstractSeqLogger.createStrategy(CommandLogRecord::class.java, LOG_PREFIX), file)
                else
                    SeqLogV2FileEntry(AbstractSeqLogger.createStrategy(CommandLogRecord::class.java, LOG_PREFIX), file)
                lastVersion = Math.max(lastVersion, seqLog.end)
            }
            return lastVersion
        }
    }
}
