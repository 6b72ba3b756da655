package kd.bos.olapServer2.backup.sequenceLog

import java.io.InputStream

/**
 * One command of a cube's transaction log: the command JSON line, followed by its rows for a save.
 */
abstract class CommandLogRecord : ISeqLogRecord {
    /**
     * -1 when the log format carries no trace id.
     */
    abstract val traceId: Long

    abstract val command: InputStream
}
