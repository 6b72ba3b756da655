/*
 * Stores the LSN range to recover and writes it as a binary file of two longs, start then end.
 * readControlConfig reads them back in that order and sets checkPointLSN to the end LSN, since the
 * checkpoint is not in the file.
 */
package kd.bos.olapServer2.replication

import java.io.BufferedInputStream
import java.io.BufferedOutputStream
import java.io.DataInputStream
import java.io.DataOutputStream

import kd.bos.olapServer2.common.fileInputStreamSafeConstructor
import kd.bos.olapServer2.common.fileOutputStreamSafeConstructor
import kd.bos.olapServer2.tools.Res

/**
 * 记录配置文件的信息
 */
class ControlConfig(
        /**
         * 表示需要恢复的区间的开始LSN
         */
        val recoveryStartLSN : Long,
        /**
         * 表示需要恢复的区间的结束LSN
         */
        val recoveryEndLSN : Long,
        // 检查点LSN，在该LSN前的状态已经完成恢复
        val checkPointLSN : Long) {
    fun save(filePath : String) {
        DataOutputStream(BufferedOutputStream(fileOutputStreamSafeConstructor(filePath))).use { out ->
            out.writeLong(recoveryStartLSN)
            out.writeLong(recoveryEndLSN)
        }
    }

    companion object {

        /**
         * 读取配置文件中的信息
         */
        fun readControlConfig(configFilePath : String) : ControlConfig {
            try {
                DataInputStream(BufferedInputStream(fileInputStreamSafeConstructor(configFilePath))).use { `in` ->
                    val startLSN = `in`.readLong()
                    val endLSN = `in`.readLong()

                    // A range of 5 to 3, a negative start, or a file shorter than 16 bytes all end
                    // in the catch below as a resource runtime exception naming the path.
                    require(0 <= startLSN && startLSN <= endLSN)

                    return ControlConfig(startLSN, endLSN, endLSN)
                }
            } catch (e : Exception) {
                throw Res.getRuntimeException(Res.controlConfigException_1, configFilePath)
            }

        }
    }
}
