/*
 * Keeps sandbox cube workspaces, keyed by the source cube's metadata name plus a caller identity,
 * and governs their lifetime. createSandboxWorkspace takes a read lock on the source's metadata
 * through a shared lazy proxy, wraps the source in a SandboxCubeWorkspaceProxy, and builds a
 * CubeWorkspace over it. Each resource is registered as it is built, so a failure closes the ones
 * already made. get and drop use the same key, and gc closes sandboxes that are too old or idle
 * too long and evicts closed ones. close rejects later creates and closes every sandbox and the
 * lock proxy.
 */
package kd.bos.olapServer2.storages.sandboxs

import java.io.Closeable
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.TimeUnit

import kd.bos.olapServer2.common.ManagedResourceList
import kd.bos.olapServer2.common.OlapConfigItem
import kd.bos.olapServer2.common.OlapRuntimeException
import kd.bos.olapServer2.memoryMappedFiles.byteBufferProviders.ByteBufferResourcePool
import kd.bos.olapServer2.storages.CubeWorkspace
import kd.bos.olapServer2.storages.OlapWorkspace
import kd.bos.olapServer2.tools.Res

class SandboxWorkspaceCollection : Closeable {

    companion object {
        /**
         * The default is 30 * 60 = 1800, within 1 to Int.MAX_VALUE, and it is compared with
         * beings.initInterval in gcSandboxWorkspace, so a sandbox past this age is closed even
         * while its lock is held.
         */
        internal val sandboxCubeWorkspaceUnUseTimeoutConfigItem =
            OlapConfigItem.OlapConfigIntTypeItem("GC_SandboxCubeWorkspaceLifeSpan", 30 * 60, 1, Int.MAX_VALUE)
        var sandboxCubeWorkspaceUnUseTimeout: Int
            get() = sandboxCubeWorkspaceUnUseTimeoutConfigItem.value
            set(value) {
                sandboxCubeWorkspaceUnUseTimeoutConfigItem.value = value
            }

        /**
         * defaultValueFunc derives four times OlapWorkspace.gcTimePeriod; gc compares this with
         * the idle interval of a sandbox whose lock has no holder.
         */
        internal val sandCubeWorkspaceUnloadTimeoutConfigItem =
            OlapConfigItem.OlapConfigLongTypeItem(
                "GC_SandboxCubeWorkspaceUnloadTimeout",
                0,
                1,
                Long.MAX_VALUE,
                defaultValueFunc = { OlapWorkspace.gcTimePeriod * 4 })
        var sandCubeWorkspaceUnloadTimeout: Long
            get() = sandCubeWorkspaceUnloadTimeoutConfigItem.value
            set(value) {
                sandCubeWorkspaceUnloadTimeoutConfigItem.value = value
            }
    }

    private val _items = ConcurrentHashMap<String, CubeWorkspace>()
    /**
     * Lazy, so no proxy exists until the first sandbox is created, and close tests isInitialized
     * to avoid building one only to close it.
     */
    private val _metadataReadLockProxy: Lazy<SandboxMetadataReadLockProxy> =
        lazy { SandboxMetadataReadLockProxy() }
    /**
     * For example, cube "Sales" and identity "u1" give "Sales:u1", so different cubes may reuse
     * one identity.
     */
    private fun markKey(source: CubeWorkspace, identity: String): String =
        "${source.metadata.name}:${identity}"

    @Volatile
    private var _isClosed = false

    fun createSandboxWorkspace(
        source: CubeWorkspace,
        identity: String,
        tempPool: ByteBufferResourcePool
    ): CubeWorkspace {
        // A blank identity fails with IllegalArgumentException before any resource is made.
        require(identity.isNotBlank())
        if (_isClosed) {
            throw OlapRuntimeException(Res.olapWorkspaceException_4)
        }

        val key = markKey(source, identity)
        // This early check is not atomic with the insert; putIfAbsent below settles concurrent
        // creates for the same key.
        val newItem = _items[key]
        if (newItem != null) {
            throw OlapRuntimeException(Res.format(Res.metadataCollectionException_1, identity))
        }
        val list = ArrayList<AutoCloseable>()
        val resources = ManagedResourceList(list)
        try {
            // The read lock on the source metadata waits up to 1800 seconds and is handed to the
            // sandbox proxy.
            val metadataLockInstance = resources.put(
                _metadataReadLockProxy.value.getLock(
                    source.metadataLock,
                    1800,
                    TimeUnit.SECONDS
                )
            )
            val sandBoxProxy =
                resources.put(
                    SandboxCubeWorkspaceProxy(
                        realCubeWorkspace = source,
                        tempPool = tempPool,
                        metadataLockInstance
                    )
                )
            // The sandbox has id -1 and its own SandboxMetadataLock, and it takes its metadata
            // storage from the proxy.
            val newItem = resources.put(
                CubeWorkspace(
                    "Sandbox_${key}",
                    -1,
                    SandboxMetadataLock(),
                    sandBoxProxy.metadataStorage,
                    sandBoxProxy
                )
            )
            // If another thread inserted first, this copy is closed and the existing sandbox is
            // returned instead of raising the duplicate error.
            val oldItem = _items.putIfAbsent(key, newItem)
            if (oldItem != null) {
                newItem.close()
                return oldItem
            } else {
                return newItem
            }
        } catch (ex: Throwable) {
            // Resources close in the order they were registered, and close failures are ignored so
            // the original exception is the one rethrown.
            for (res in list) {
                try {
                    res.close()
                } catch (e: Throwable) {
                }
            }
            throw ex
        }
    }

    fun get(source: CubeWorkspace, identity: String): CubeWorkspace {
        val key = markKey(source, identity)
        return _items[key]
            ?: throw OlapRuntimeException(Res.format(Res.metadataCollectionException_4, source.metadata.name, identity))
    }

    fun drop(source: CubeWorkspace, identity: String): Boolean {
        val key = markKey(source, identity)
        // Removing before closing keeps get from returning a workspace that is being closed; an
        // absent key gives false.
        val item = _items.remove(key)
        if (item != null) {
            item.close()
            return true
        } else {
            return false
        }
    }

    fun gc() {
        // A snapshot lets the map change during the pass; the pair's first part is the full key,
        // not the bare identity.
        val items = _items.toList()
        items.forEach { (identity, item) ->
            if (item.isClosed == false) {
                gcSandboxWorkspace(item)
            }
            if (item.isClosed) {
                // The two-argument remove deletes only if the key still maps to this instance, so
                // a replacement created meanwhile stays.
                _items.remove(identity, item)
            }
        }
    }

    private fun gcSandboxWorkspace(sandBoxWorkspace: CubeWorkspace) {
        sandBoxWorkspace.gc()
        val metadataLock = sandBoxWorkspace.metadataLock
        // The order matters: age is checked first, then a held lock refreshes activity and keeps
        // the sandbox, and only then is idle time compared.
        if (metadataLock.beings.initInterval > sandboxCubeWorkspaceUnUseTimeout) {
            return sandBoxWorkspace.close()
        } else if (metadataLock.hasHolder()) {
            metadataLock.beings.active()
            return
        } else if (metadataLock.beings.lastActiveInterval > sandCubeWorkspaceUnloadTimeout) {
            //自从没有使用后超过配置的卸载间隔无人使用则卸载
            return sandBoxWorkspace.close()
        } else {
            return
        }
    }

    override fun close() {
        // The flag is set first so creates arriving after this point are rejected.
        _isClosed = true
        _items.values.forEach { it.close() }
        _items.clear()
        if (_metadataReadLockProxy.isInitialized()) {
            _metadataReadLockProxy.value.close()
        }
    }

}
