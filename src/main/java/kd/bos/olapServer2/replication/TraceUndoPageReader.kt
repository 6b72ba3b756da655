/*
 * Reads one cube's redo pages backward, file by file, starting with the file holding
 * slaveLSNContext.nextWritePage and ending with the one holding nextReadPage, and exposes them as
 * redoPageItr. A bloom filter keyed by cube, file LSN and keys decides whether a file is read at
 * all. The sequence is lazy, so a file is opened only when iteration reaches it, and
 * needCloseThings is closed after each file and again in close.
 */
package kd.bos.olapServer2.replication

import kd.bos.olapServer2.backup.sequenceLog.NeedCloseThings
import kd.bos.olapServer2.backup.sequenceLog.RedoFilter
import kd.bos.olapServer2.backup.sequenceLog.SeqRedoLogger
import kd.bos.olapServer2.backup.sequenceLog.SeqRedoReader
import kd.bos.olapServer2.common.CancellableToken
import kd.bos.olapServer2.common.OlapContext
import kd.bos.olapServer2.common.RedoBloomFilterPerfInfo

/**
 * 获取Undo及Redo页
 */
class TraceUndoPageReader constructor(
        redoLogger: SeqRedoLogger,
        redoBloomFilterContainer: RedoBloomFilter.BloomFilterContainer,
        slaveLSNContext: SlaveLSNContext,
        cubeId: Int,
        keys:List<String>
) : AbstractTraceUndoReader(redoLogger,cubeId) {

    private val bloomFilter = RedoBloomFilter.RedoRecordBloomFilterReader(redoBloomFilterContainer)
    private val needCloseThings = NeedCloseThings()
    private val info = RedoBloomFilter.BloomFilterReaderInfo(cubeId,-1L,keys)
    /**
     * Taken from OlapContext when present, so counts build up across readers that share that
     * context.
     */
    private val perfInfo = gerOrCreateRedoBloomFilterPerfInfo()
    private var firstRedoFile = true

    override val redoPageItr: Iterator<ReadedRedoPage> = readAsSequence(redoLogger, slaveLSNContext.nextReadPage .. slaveLSNContext.nextWritePage).iterator()

    private fun readAsSequence(logger: SeqRedoLogger, lsnRange: LongRange): Sequence<ReadedRedoPage> {

        val leftLsn = lsnRange.first
        var rightLsn = lsnRange.endInclusive
        val continueToken = CancellableToken.continueToken
        return sequence {
            while (true) {
                // Each pass reads from the start of rightLsn's file up to rightLsn; only the first
                // file is cut short.
                val lsn = LSNUtil.fileLSN(rightLsn)
                info.redoLsn = lsn

                if(bloomFilter.contains(info,perfInfo)){ //如果bloom过滤器中存在正常读取页，否则跳过
                    //从seq读取本文件对应的页
                    val pages = readPage(logger, lsn, rightLsn)
                    val iter = pages.iterator()
                    if(!firstRedoFile && !iter.hasNext()){//第一个文件不检查，应该从中间开始读的
                        OlapLogger.warn("The redo file/${LSNUtil.getFileName(lsn)} lost, trace stop")
                        return@sequence
                    }
                    firstRedoFile = false


                    perfInfo.readRedoCount += 1 //统计读取文件数目
                    yieldAll(iter) //返回过滤后的seq
                }
                // This runs after yieldAll, so the caller has used up this file's pages before its
                // resources are released.
                needCloseThings.close()
                rightLsn = LSNUtil.prevFileEndLSN(rightLsn)

                // Cancellation is checked only between files; the loop ends once the previous file
                // ends before leftLsn.
                if (leftLsn > rightLsn || !continueToken.canContinue()) {
                    break
                }
            }
        }
    }

    private fun readPage(logger: SeqRedoLogger, startLsn: Long, endLsn: Long): Sequence<ReadedRedoPage> {
        val ctx = SlaveLSNContext(startLsn, endLsn, -1)

        val redoFilter = RedoFilter(ctx)
        val seqRedoReader = SeqRedoReader()
        val redoPageSeq = logger.readAsSequence(redoFilter, seqRedoReader, needCloseThings, false)
        return redoPageSeq
    }

    /**
     * Pushes a new record into OlapContext when none exists, so later readers find and reuse it.
     */
    private fun gerOrCreateRedoBloomFilterPerfInfo(): RedoBloomFilterPerfInfo {
        var perfInfo = OlapContext.tryGetContext(RedoBloomFilterPerfInfo::class.java)
        if (perfInfo == null) {
            perfInfo = RedoBloomFilterPerfInfo()
            OlapContext.push(perfInfo)
        }
        return perfInfo
    }

    override fun close() {
        needCloseThings.close()
        bloomFilter.close()
    }
}
