package kd.bos.olapServer2.backup.sequenceLog

import java.io.Closeable

class NeedCloseThings : Closeable {
    private val needCloseList = ArrayList<Closeable>()

    val size: Int get() = needCloseList.size

    fun add(closeable: Closeable): Boolean {
        return needCloseList.add(closeable)
    }

    fun remove(closeable: Closeable): Boolean {
        return needCloseList.remove(closeable)
    }

    /**
     * Closes in the order added. Every item is closed, the list is cleared, and the first exception is rethrown.
     */
    override fun close() {
        var error: Throwable? = null
        for (closeable in needCloseList) {
            try {
                closeable.close()
            } catch (e: Throwable) {
                if (error == null) error = e else error.addSuppressed(e)
            }
        }
        needCloseList.clear()
        if (error != null) throw error
    }
}
