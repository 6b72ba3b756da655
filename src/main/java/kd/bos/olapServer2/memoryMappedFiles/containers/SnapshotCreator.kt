package kd.bos.olapServer2.memoryMappedFiles.containers

import kd.bos.olapServer2.common.EventArgs
import kd.bos.olapServer2.common.EventHandlerList

/**
 * Builds the snapshot of a snapshot source on first use and keeps it until update, which drops it
 * and raises updated.
 */
class SnapshotCreator<T>(private val createImmutableObject: () -> T) {

    private class Snapshot<T>(val value: T)

    val updated = EventHandlerList<Any, EventArgs>()

    @Volatile
    private var _snapshot: Snapshot<T>? = null

    val immutableObject: T
        get() {
            val snapshot = _snapshot
            if (snapshot != null) return snapshot.value
            return synchronized(this) {
                (_snapshot ?: Snapshot(createImmutableObject()).also { _snapshot = it }).value
            }
        }

    fun update() {
        synchronized(this) {
            _snapshot = null
        }
        updated.invoke(this, EventArgs.Default)
    }

    /**
     * Handler for the updated event of a part: a changed part changes the whole.
     */
    @Suppress("UNUSED_PARAMETER")
    fun onUpdate(sender: Any, e: EventArgs) {
        update()
    }
}
