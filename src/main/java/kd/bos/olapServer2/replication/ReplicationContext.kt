/*
 * Keeps the replication settings for this node and computes an MD5 fingerprint of its
 * configuration. Callers feed configuration bytes into a 64-byte buffer through update until the
 * first digest is asked for. After that the buffer is frozen and further updates are rejected.
 * md5fixed hashes the buffer alone and caches the result. refreshMd5 hashes the buffer plus the
 * recovery-file MD5 under the redo path.
 */
package kd.bos.olapServer2.replication

import java.nio.ByteBuffer
import java.security.MessageDigest
import java.util.concurrent.atomic.AtomicReference

import kd.bos.olapServer2.common.Paths
import kd.bos.olapServer2.server.ReplicationWorkspace

class ReplicationContext(
    /**
     * 本机 web 端口
     */
    val webPort: Int,
    /**
     * 根目录，配置目录位于其下的 conf
     */
    val rootPath: String,

    private val getProxyTokenFun: () -> String = { "" },
    val isAutoMasterNode: Boolean = false,
) {

    companion object {
        val emptyContext: ReplicationContext = ReplicationContext(0, "", { "" }, false)
    }


    // The token function is called on every read, so the value is never cached.
    val proxyToken: String get() = getProxyTokenFun()
    val confPath get() = Paths.get(rootPath, "conf").toString()

    // The AtomicReference makes a workspace set on one thread visible to readers on other threads.
    private val _workspace: AtomicReference<ReplicationWorkspace> = AtomicReference()

    /**
     * 工作区，internal 仅限模块内访问
     */
    internal var workspace: ReplicationWorkspace
        get() = _workspace.get()
        set(value) = _workspace.set(value)


    // Updates that together pass 64 bytes make put throw BufferOverflowException. The digest reads
    // the whole backing array, so unwritten positions are hashed as zeros.
    private val bytes: ByteBuffer by lazy {
        ByteBuffer.allocate(64)
    }

    // 一旦生成 FixedConfigMd5，bytes 不再允许写入
    private var isFixed = false
    private var _fixConfigMd5: FixedConfigMd5? = null

    // Freezes the buffer on first use, so later update calls fail in require with
    // IllegalArgumentException.
    private fun getFixConfigMd5(): FixedConfigMd5 {
        val fixMd5 = _fixConfigMd5
        if (fixMd5 == null) {
            val result = FixedConfigMd5(bytes.array())
            _fixConfigMd5 = result
            isFixed = true
            return result
        }
        return fixMd5
    }

    fun update(input: ByteArray) {
        require(!isFixed) { "error,replicationContext md5 is fixed." }
        bytes.put(input)
    }

    fun update(input: Byte) {
        require(!isFixed) { "error,replicationContext md5 is fixed." }
        bytes.put(input)
    }

    fun md5fixed(): ByteArray {
        return configMd5
    }

    // This digest is recomputed on every call. When getMd5Info returns null, the cached digest of
    // the configuration alone is returned instead.
    fun refreshMd5(redoPath: String): ByteArray {
        val recoveryFilesMd5 = RecoveryFiles.getMd5Info(redoPath)
        if (recoveryFilesMd5 != null) {
            return getFixConfigMd5().build(recoveryFilesMd5)
        }
        return configMd5
    }

    private var _configMd5: ByteArray? = null
    private val configMd5: ByteArray get() {
        val md5 = _configMd5
        if (md5 == null) {
            val fixMd5 = getFixConfigMd5().fixBuild()
            _configMd5 = fixMd5
            return fixMd5
        }
        return md5
    }

    // digest() resets the MessageDigest, so repeated build calls with the same input return the
    // same bytes.
    inner class FixedConfigMd5(private val byteArray: ByteArray) {
        private val messageDigest: MessageDigest = MessageDigest.getInstance("MD5")
        fun build(otherBytes: ByteArray): ByteArray {
            messageDigest.update(byteArray)
            messageDigest.update(otherBytes)
            return messageDigest.digest()
        }

        fun fixBuild(): ByteArray {
            messageDigest.update(byteArray)
            return messageDigest.digest()
        }
    }
}
