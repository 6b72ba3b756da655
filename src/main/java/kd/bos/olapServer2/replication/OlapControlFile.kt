/*
 * Writes and reads the binary control file olap.control, which holds a head (version, CRC,
 * release1, release2) and three LSNs (checkpoint, recovery start, recovery end). save writes these
 * big-endian through DataOutputStream in a fixed order of 2+2+4+8+8+8+8 = 40 bytes.
 * readOlapControl reads the version short first and, for version 1, readV1 reads the remaining
 * fields in the same order. readControlConfig prefers olap.control, converts an existing
 * lsn.control into olap.control, and otherwise returns all-zero LSNs.
 */
package kd.bos.olapServer2.replication

import java.io.BufferedInputStream
import java.io.BufferedOutputStream
import java.io.DataInputStream
import java.io.DataOutputStream
import java.io.FileOutputStream
import java.nio.file.Files

import kd.bos.olapServer2.common.Paths
import kd.bos.olapServer2.common.fileInputStreamSafeConstructor

class OlapControlFile(val controlConfig: ControlConfig, val controlHead: ControlHead) {

    fun save(dataBasePath: String, isIncludeFileName: Boolean = false) {
        // The path must already exist: it is the control file itself when isIncludeFileName is
        // true, and otherwise the directory that holds olap.control.
        require(Paths.toFile(dataBasePath).exists())

        val olapControlFile = if (isIncludeFileName) {
            Paths.toFile(dataBasePath)
        } else {
            Paths.toFile(dataBasePath, "olap.control")
        }

        DataOutputStream(BufferedOutputStream(FileOutputStream(olapControlFile))).use { bfs ->
            bfs.writeShort(controlHead.version.toInt())
            bfs.writeShort(controlHead.CRC.toInt())
            bfs.writeInt(controlHead.release1)
            bfs.writeLong(controlHead.release2)
            bfs.writeLong(controlConfig.checkPointLSN)
            bfs.writeLong(controlConfig.recoveryStartLSN)
            bfs.writeLong(controlConfig.recoveryEndLSN)
        }
    }

    companion object {

        private fun readV1(dataInputStream: DataInputStream, version: Short): OlapControlFile {
            val crc = dataInputStream.readShort()
            val release1 = dataInputStream.readInt()
            val release2 = dataInputStream.readLong()
            val checkPointLSN = dataInputStream.readLong()
            val startLSN = dataInputStream.readLong()
            val endLSN = dataInputStream.readLong()
            // The start LSN must be non-negative and no greater than the end LSN, so start 10 with
            // end 5 throws IllegalArgumentException. The checkpoint LSN is not checked.
            require(0L <= startLSN && startLSN <= endLSN)

            val controlHead = ControlHead(
                version,
                crc,
                release1,
                release2
            )

            // ControlConfig takes its arguments as start, end and checkpoint, which is not the
            // order they have in the file (checkpoint, start, end).
            return OlapControlFile(
                ControlConfig(
                    startLSN,
                    endLSN,
                    checkPointLSN
                ),
                controlHead
            )
        }

        fun readControlConfig(path: String): OlapControlFile {
            val controlFile = if (Files.exists(Paths.get(path, "olap.control"))) {
                val olapControlPath = Paths.get(path, "olap.control").toString()
                readOlapControl(olapControlPath)
            } else {
                val isLsnControlFileExist = Files.exists(Paths.get(path, "lsn.control"))
                if (isLsnControlFileExist) {
                    val controlConfig = ControlConfig.readControlConfig(Paths.get(path, "lsn.control").toString())
                    // The legacy lsn.control is rewritten as olap.control with a default head and
                    // then deleted. The object returned carries a head with version 0 instead.
                    OlapControlFile(controlConfig, ControlHead()).save(dataBasePath = path)
                    Paths.toFile(path, "lsn.control").delete()
                    OlapControlFile(controlConfig, ControlHead(version = 0))
                } else {
                    // When neither file exists, nothing is written to disk. Every LSN is zero and
                    // the head is the default.
                    val controlConfig = ControlConfig(0, 0, 0)
                    val controlHead = ControlHead()
                    OlapControlFile(controlConfig, controlHead)
                }
            }

            return controlFile
        }

        fun readOlapControl(filePath: String): OlapControlFile {
            // use closes the stream even when the method returns or throws from inside the block.
            DataInputStream(BufferedInputStream(fileInputStreamSafeConstructor(filePath))).use { dataInputStream ->
                val version = dataInputStream.readShort()
                when (version) {
                    1.toShort() -> {
                        return readV1(dataInputStream, version)
                    }
                    else -> {
                        // Any version other than 1 is rejected here, before the rest of the file
                        // is read.
                        throw RuntimeException("This version($version) of olap.control is not supported yet")
                    }
                }
            }
        }
    }
}
