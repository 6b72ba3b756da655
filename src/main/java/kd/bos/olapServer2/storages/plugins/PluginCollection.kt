package kd.bos.olapServer2.storages.plugins

import java.io.Closeable
import java.util.concurrent.ConcurrentHashMap

import kd.bos.olapServer2.tools.Res

/**
 * The plugins of one workspace, one per key, all sharing context.
 */
class PluginCollection<TPlugin : IPlugin, TContext>(val context: TContext) : Closeable, Iterable<TPlugin> {
    private val _items = ConcurrentHashMap<Any, TPlugin>()
    private val _lock = Any()
    @Volatile
    private var _isClosed = false

    /**
     * Returns the plugin kept under key, or creates it with creator and keeps it.
     */
    fun getOrCreate(key: Any, creator: (TContext) -> TPlugin): TPlugin {
        _items[key]?.let { return it }
        synchronized(_lock) {
            _items[key]?.let { return it }
            check(!_isClosed) { Res.olapWorkspaceException_4 }
            val plugin = creator(context)
            _items[key] = plugin
            plugin.onAdded()
            return plugin
        }
    }

    override fun iterator(): Iterator<TPlugin> = _items.values.iterator()

    /**
     * Closes every plugin that is Closeable; the first failure is thrown after all were closed.
     */
    override fun close() {
        val plugins = synchronized(_lock) {
            _isClosed = true
            val list = _items.values.toList()
            _items.clear()
            list
        }
        var error: Throwable? = null
        for (plugin in plugins) {
            try {
                (plugin as? Closeable)?.close()
            } catch (t: Throwable) {
                if (error == null) error = t else error.addSuppressed(t)
            }
        }
        if (error != null) throw error
    }
}
