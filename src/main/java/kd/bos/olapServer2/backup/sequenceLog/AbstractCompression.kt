/*
 * Maps a configured compression name to a compressor implementation and defines the one compress
 * call that each implementation provides; the ratio settings sit in the companion as mutable
 * values shared process-wide.
 */
package kd.bos.olapServer2.backup.sequenceLog

import java.io.File

import kd.bos.olapServer2.common.IContinueToken
import kd.bos.olapServer2.common.NotSupportedException
import kd.bos.olapServer2.common.OlapConfigItems

abstract class AbstractCompression {
    companion object {
        /**
         * Mutable companion value, so any change is seen by every caller in the process.
         */
        var compressionRatio = 1

        var qatCompressionRatio = 9

        /**
         * Reads the configured drive on each call and returns a new instance, so a changed setting
         * applies to the next call.
         */
        fun getCompression(): AbstractCompression {
            return getCompression(OlapConfigItems.compressionDrive.value)
        }

        /**
         * Any name other than "" or "qat" throws NotSupportedException rather than falling back to
         * a default.
         */
        fun getCompression(type: String): AbstractCompression {
            return when (type) {
                // an empty type selects the default 7-Zip compression
                "" -> SevenZipCompression()
                "qat" -> QatZipCompression()
                else -> throw NotSupportedException(type)
            }
        }
    }

    abstract fun compress(rootPath: String, target: String, source: Array<File>, token: IContinueToken): File

}
