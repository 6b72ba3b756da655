/*
 * Checks during recovery that an existing cube matches a cube-recover redo record. The record's
 * body holds an MD5 digest, and recoveryCube recomputes a digest from the live cube's id and name
 * and throws when the two differ. The head supplies the redo type, cube id and transaction id, and
 * the record always reports itself as OLAP level.
 */
package kd.bos.olapServer2.replication

import java.nio.ByteBuffer
import java.security.MessageDigest

import kd.bos.olapServer2.storages.CubeWorkspace
import kd.bos.olapServer2.storages.OlapWorkspace
import kd.bos.olapServer2.tools.Res

/**
 * Cube恢复日志记录, 恢复时校验Cube的MD5是否与日志一致
 */
class CubeRecoverRecordV0(val head: RedoRecordHead, val body: ByteBuffer) : ICubeRecoverRecord {
    override val redoType: RedoType
        get() = head.type
    override val cubeId: Int
        get() = head.cubeId
    override val isOlapLevel: Boolean
        get() = true
    override val tid: Long
        get() = head.tid

    private val md5: ByteArray
        get() {
            // Reading the stored digest is allowed only on CubeRecover records; any other type
            // fails the require.
            require(head.type == RedoType.CubeRecover)
            val bms = body.array()
            return bms
        }

    override fun recoveryCube(olapWorkspace: OlapWorkspace, redoPath: String, backupPath: String, pageLsn: Long, isIncrement: Boolean) {
        val workspace = olapWorkspace.tryGetByCubeId(cubeId)
        // A cube id with no workspace cannot be checked, so recovery stops here with an error.
        if (workspace == null) throw Res.getRuntimeException(Res.format(Res.replayCoordinatorException_2, cubeId))
        val cube = workspace
        val expectmMd5 = getMd5(cube)
        val actualMd5 = this.md5
        if (!expectmMd5.contentEquals(actualMd5)) throw Res.getRuntimeException(Res.format(Res.replayCoordinatorException_3, cubeId, cube.metadata.name))
    }

    private fun getMd5(cube: CubeWorkspace): ByteArray {
        val md = MessageDigest.getInstance("MD5")
        // The digest input is the decimal id text followed by the name, both as UTF-8; id 42 with
        // name Sales hashes the bytes of "42Sales".
        md.update(cube.cubeId.toString().toByteArray())
        md.update(cube.metadata.name.toByteArray())
        val bms = md.digest()
        return bms
    }

    override fun toString(): String {
        return "cubeID: ${this.head.cubeId}, tid: ${this.head.tid}, " +
            "cubeRecover" +
            "\n"
    }
}
