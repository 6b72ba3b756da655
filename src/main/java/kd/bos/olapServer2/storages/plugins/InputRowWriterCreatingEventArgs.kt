package kd.bos.olapServer2.storages.plugins

import kd.bos.olapServer2.common.EventArgs
import kd.bos.olapServer2.dataEntities.IDimensionKeys
import kd.bos.olapServer2.dataEntities.IMeasureValues
import kd.bos.olapServer2.storages.ICubeDataObserver
import kd.bos.olapServer2.storages.ICubeDataObserverContext

/**
 * Raised while an input row writer is created; handlers register the observers that the writer
 * notifies of its changes.
 */
class InputRowWriterCreatingEventArgs(private val dataObserverContext: ICubeDataObserverContext) : EventArgs() {
    private val _observers = ArrayList<ICubeDataObserver>()

    fun getDataObserverContext(): ICubeDataObserverContext = dataObserverContext

    fun registerObserver(observer: ICubeDataObserver) {
        _observers.add(observer)
    }

    /**
     * null when no observer was registered; several observers are notified in the order they
     * were registered.
     */
    fun createCubeDataObserver(): ICubeDataObserver? {
        return when (_observers.size) {
            0 -> null
            1 -> _observers[0]
            else -> CubeDataObserverCollection(_observers.toTypedArray())
        }
    }

    private class CubeDataObserverCollection(private val observers: Array<ICubeDataObserver>) : ICubeDataObserver {
        override fun beforeUpdate() {
            observers.forEach { it.beforeUpdate() }
        }

        override fun onAdded(key: IDimensionKeys, value: IMeasureValues) {
            observers.forEach { it.onAdded(key, value) }
        }

        override fun onUpdated(key: IDimensionKeys, value: IMeasureValues) {
            observers.forEach { it.onUpdated(key, value) }
        }

        override fun onForcePartition() {
            observers.forEach { it.onForcePartition() }
        }

        override fun onFlush() {
            observers.forEach { it.onFlush() }
        }
    }
}
