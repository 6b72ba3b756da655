package kd.bos.olapServer2.backup.sequenceLog

import kd.bos.olapServer2.replication.ReadedRedoPage
import kd.bos.olapServer2.replication.SlaveLSNContext

class RedoFilter : ISeqLogFilter<ReadedRedoPage> {
    constructor(startLSN: Long, endLSN: Long) {
        this.startLSN = startLSN
        this.endLSN = endLSN
    }

    constructor(lsnContext: SlaveLSNContext) {
        startLSN = lsnContext.nextReadPage
        endLSN = lsnContext.nextWritePage
    }

    /** 起始LSN */
    val startLSN: Long

    /** 结束LSN */
    val endLSN: Long

    private val readRedoFile = mutableMapOf<String, SeqLogEntry>()
    override fun matchEntry(entry: SeqLogEntry): Boolean {
        // The entry passes when its inclusive range [start, end] overlaps [startLSN, endLSN].
        var ok = startLSN <= entry.end && entry.start <= endLSN
        if (!ok) {
            return false //失败
        }
        val name = entry.name ?: return true //其它文件都可读
        if (!name.endsWith(".redo")) {
            return true
        }
        //redo文件只允许读一条记录
        // The entry that first had the name passes again when it is asked again (a container asks
        // before it reads the entry, and the entry asks once more); another entry with the same
        // name does not (重复文件).
        return readRedoFile.getOrPut(name) { entry } === entry
    }

    override fun matchRecord(record: ReadedRedoPage): Boolean {
        // Half-open range: endLSN itself is excluded, unlike the inclusive entry test.
        return startLSN <= record.pageLSN && record.pageLSN < endLSN
    }
}
