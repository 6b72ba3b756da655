/*
 * Lazily loads one cube's workspace from its directory under the parent root, caches it, and
 * unloads it again when idle. Callers reach it through value or the enterRead, enterReadForBackup
 * and enterWrite helpers; each successful lookup marks activity on the metadata lock. gc compares
 * the time since the last activity with the unload timeout and closes the workspace under the
 * write lock only when no one holds the metadata lock. A small state field blocks reloading after
 * shutdown or delete, and the last committed transaction id is kept across unloads.
 */
package kd.bos.olapServer2.storages

import java.io.Closeable

import kd.bos.olapServer2.common.OlapContext
import kd.bos.olapServer2.common.OlapRuntimeException
import kd.bos.olapServer2.common.Paths
import kd.bos.olapServer2.common.UnhandledExceptionEventArgs
import kd.bos.olapServer2.common.reasons.CloseReasons
import kd.bos.olapServer2.monitorReports.HealthReport
import kd.bos.olapServer2.monitorReports.HealthReportLevel
import kd.bos.olapServer2.security.PrivilegeType
import kd.bos.olapServer2.storages.plugins.CubeWorkspaceEventArgs
import kd.bos.olapServer2.storages.plugins.CubeWorkspacePluginContext
import kd.bos.olapServer2.tools.getCurrentTime
import kd.bos.olapServer2.tools.Res

internal class CubeWorkspaceCreator(val cubeId: Int, val cubeName: String, val parent: OlapWorkspace) {
    private val cubeDataPath: String
        get() = Paths.get(parent.rootPath, cubeName).toString()

    val metadataLock: ICubeMetadataLock = CubeMetadataLock()
    /**
     * Volatile so the unsynchronized fast path in tryGetValue sees a workspace published by create
     * or cleared by realUnload.
     */
    private @Volatile var _value: CubeWorkspace? = null
    private var _state = Ready
    /**
     * Answers lastCommittedTransactionId while nothing is loaded: -1 before any unload, the saved
     * id after an unload, -2 after delete.
     */
    private var _lastCommittedTransactionId: Long = -1

    val isInitialized: Boolean
        get() = _value != null

    /**
     * The loaded workspace, if any; unlike tryGetValue it does not count as a use.
     */
    val loadedValue: CubeWorkspace?
        get() = _value

    /**
     * Returns the workspace only while it is loaded and Ready, and refreshes activity so gc's idle
     * timer restarts; after shutdown or delete it returns null even if a workspace is still held.
     */
    fun tryGetValue(): CubeWorkspace? {
        _value?.run {
            if (_state == Ready) {
                this@CubeWorkspaceCreator.metadataLock.beings.active()
                return this
            }
        }
        return null
    }

    val value: CubeWorkspace
        get() = tryGetValue() ?: synchronized(this) { return tryGetValue() ?: create() }

    private fun create(): CubeWorkspace {
        when (_state) {
            IsDeleted -> throw Res.getRuntimeException(Res.olapWorkspaceException_1, cubeName)
            IsClosed -> throw Res.getRuntimeException(Res.olapWorkspaceException_4, cubeName)
            else -> Unit
        }
        val v = CubeWorkspace(cubeDataPath, cubeId, metadataLock)
        // If the directory's metadata names another cube, the exception stops the workspace from
        // being published.
        require(cubeName == v.metadata.name) { "cubeName:$cubeName, but metadata.Name:${v.metadata.name}" }
        // Plugins see the loading event before _value is set, so no other thread can reach the
        // workspace earlier.
        parent.cubeWorkspaceLoading(parent.pluginContext, CubeWorkspaceEventArgs(v.plugins.context))
        _value = v
        return v
    }

    inline fun <R> enterRead(body: (v: CubeWorkspace) -> R): R {
        return metadataLock.readLock.use { body(value) }
    }

    // 为了备份而锁定数据包版本级别的锁
    inline fun <R> enterReadForBackup(body: (v: CubeWorkspace, nestedCc: Closeable) -> R): R {
        return metadataLock.readLock.use { readLock ->
            // 对元数据进行锁定防止备份的时候元数据正被修改
            value.metadataStorage.extendMetadataLock.readLock().run {
                lock()
                LockInstance(this).use { lock ->
                    CombinedLockInstance(readLock, lock).use { nestedReadLock ->
                        body(value, nestedReadLock)
                    }
                }
            }
        }
    }

    inline fun <R> enterWrite(body: (v: CubeWorkspace) -> R): R {
        return metadataLock.writeLock.use { body(value) }
    }

    fun gc() {
        try {
            gcCore()
        } catch (t: Throwable) {
            // With nothing loaded, reading value below would load the workspace, so the error goes
            // to the caller instead.
            if (!isInitialized) {
                throw t
            }
            value.healthReports.commit(HealthReport("GC-${getCurrentTime()}", cubeName, t.message
                    ?: "gc error", HealthReportLevel.Error, PrivilegeType.None.code))

            val ex = if (t is OlapRuntimeException) t else OlapRuntimeException("gc error at $cubeName: ${t.message}", cubeName, t)
            UnhandledExceptionEventArgs.onError(this, ex, "gc-$cubeName")
        }
    }

    private fun gcCore() {
        val v = _value ?: return
        // Example: with a 10-minute timeout and a last use 3 minutes ago, the workspace only runs
        // its own gc; a closed workspace goes on toward unloading.
        if (metadataLock.beings.lastActiveInterval < OlapWorkspace.cubeWorkspaceUnloadTimeout && !v.isClosed) {
            v.gc()
            return
        }
        // A holder means the cube is in use, so activity is refreshed and unloading waits for a
        // later gc.
        if (v.metadataLock.hasHolder()) {
            metadataLock.beings.active()
            return
        }

        OlapContext.withContext(CloseReasons.GcUnloadClosing) { unload() }
    }

    fun unload() {
        // Waits until the write lock is free.
        realUnload { metadataLock.writeLock }
    }

    fun tryUnload() {
        // If the write lock cannot be taken, getLock yields null and nothing is unloaded.
        realUnload(metadataLock::tryGetWriteLock)
    }

    private fun realUnload(getLock: () -> Closeable?) {
        val v = _value ?: return
        getLock()?.use {
            synchronized(this) {
                val current = _value
                // Rechecked under both locks because another thread may have unloaded or reloaded
                // the workspace after v was read.
                if (current != null && v === current && !current.isClosed) {
                    // Saved before close so the lastCommittedTransactionId getter can still report
                    // it.
                    _lastCommittedTransactionId = current.transactionManager.lastCommittedTransactionId
                    _value = null
                    current.close()
                }
            }
        }
    }

    fun delete() {
        // State changes first so create refuses to reload; no lock is taken here.
        _state = IsDeleted
        _lastCommittedTransactionId = -2
        OlapContext.withContext(CloseReasons.DeleteClosing) { _value?.close() }
        _value = null
    }

    fun shutdown(): CubeWorkspace? {
        // Only marks the state; the workspace stays loaded and is handed back to the caller.
        _state = IsClosed
        return _value
    }

    val lastCommittedTransactionId: Long
        get() {
            val v = _value
            // A loaded workspace with no transaction manager falls back to the saved id.
            return if (v == null || v.transactionManager == null) {
                _lastCommittedTransactionId
            } else {
                v.transactionManager.lastCommittedTransactionId
            }
        }

    companion object {
        private const val Ready = 0
        private const val IsClosed = 1
        private const val IsDeleted = 2
    }
}
