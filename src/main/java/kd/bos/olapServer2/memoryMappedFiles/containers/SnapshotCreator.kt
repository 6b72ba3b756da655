package kd.bos.olapServer2.memoryMappedFiles.containers

import kd.bos.olapServer2.common.EventArgs
import kd.bos.olapServer2.common.EventHandlerList

/**
 * Builds the snapshot of a snapshot source on first use and keeps it until update, which drops it
 * and raises updated.
 */
class SnapshotCreator<T : Any>(private val createImmutableObject: () -> T) {

    val updated = EventHandlerList<Any, EventArgs>()

    @Volatile
    private var _immutableObject: T? = null

    val immutableObject: T
        get() = _immutableObject ?: synchronized(this) {
            _immutableObject ?: createImmutableObject().also { _immutableObject = it }
        }

    fun update() {
        synchronized(this) {
            _immutableObject = null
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
