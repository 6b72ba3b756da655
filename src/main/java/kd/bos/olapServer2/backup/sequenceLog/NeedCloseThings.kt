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
     * Closes in the order added. An exception stops the loop, and the list is never cleared.
     */
    override fun close() {
        for (closeable in needCloseList) {
            closeable.close()
        }
    }
}
